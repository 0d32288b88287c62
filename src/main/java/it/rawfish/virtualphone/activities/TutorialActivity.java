/*
 * Shows a three-page tutorial in a ViewPager with a dot indicator and marks the tutorial as seen
 * as soon as the screen is created. The activity listens for page changes and reveals the button
 * that enters the app once the last page is selected. That button only finishes the activity.
 */
package it.rawfish.virtualphone.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.fragments.TutorialFragment;
import it.rawfish.virtualphone.settings.AppSettings;

import me.relex.circleindicator.CircleIndicator;

public class TutorialActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

    private TutorialPagerAdapter mAdapter;
    private View mGotoApp;

    public static void startActivity(Context context) {
        Intent intent = new Intent(context, TutorialActivity.class);
        context.startActivity(intent);
    }

    private ViewPager mPager;
    private CircleIndicator mIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        // Set on creation, before any page has been seen, so the flag is true even if the user
        // leaves from the first page.
        AppSettings.instance(this).tutorialAlreadyShown.set(true);

        mPager = (ViewPager) findViewById(R.id.pager);
        mIndicator = (CircleIndicator) findViewById(R.id.indicator);

        mGotoApp = findViewById(R.id.button_goto_app);
        mGotoApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing returns to whichever screen launched the tutorial; nothing else is
                // started here.
                finish();
            }
        });

        mAdapter = new TutorialPagerAdapter(getSupportFragmentManager());

        mPager.setAdapter(mAdapter);
        mPager.addOnPageChangeListener(this);
        // Bound after setAdapter so the indicator can read the page count from the pager.
        mIndicator.setViewPager(mPager);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Show the button to enter the app on the last page
        if (position == mAdapter.getCount() - 1) {
            mGotoApp.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * FragmentStatePagerAdapter may destroy off-screen pages and call getItem again, so each page
     * is rebuilt by position from the two resource arrays.
     */
    private static class TutorialPagerAdapter extends FragmentStatePagerAdapter {

        private int[] mTextItems = {
                R.string.text_tutorial_1,
                R.string.text_tutorial_2,
                R.string.text_tutorial_3
        };

        private int[] mImageItems = {
                R.drawable.tutorial_android_1,
                R.drawable.tutorial_android_2,
                R.drawable.tutorial_android_3
        };

        public TutorialPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            return TutorialFragment.newInstance(mTextItems[position], mImageItems[position]);
        }

        @Override
        public int getCount() {
            // Fixed at 3 and must match the length of both arrays; a larger value would make
            // getItem index past their end.
            return 3;
        }
    }
}

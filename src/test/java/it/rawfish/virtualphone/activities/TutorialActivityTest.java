/*
 * Checks the first-run flow. A freshly set up MainActivity starts TutorialActivity. Its pager has
 * three pages, each with its own text and an image, and the go-to-app button becomes visible only
 * on the last page. Clicking that button finishes the tutorial, and a later MainActivity start
 * launches nothing.
 */
package it.rawfish.virtualphone.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.TestBackend;

import me.relex.circleindicator.CircleIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The home shows the three-page tutorial on its first start only. */
@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Test
    public void homeShowsTheThreePagesOnce() throws Exception {
        // A freshly set up context has not yet stored the tutorial-shown flag, so the home screen
        // starts the tutorial.
        TestBackend.hostService(TestBackend.setUp());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), intent.getComponent().getClassName());

        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.pager);
        View gotoApp = tutorial.findViewById(R.id.button_goto_app);
        // The indicator holds one child per page, so 3 children means three pages.
        assertEquals(3, ((CircleIndicator) tutorial.findViewById(R.id.indicator)).getChildCount());
        int[] texts = {R.string.text_tutorial_1, R.string.text_tutorial_2, R.string.text_tutorial_3};
        for (int i = 0; i < texts.length; i++) {
            // The check runs before moving to page i. The button is therefore seen invisible at
            // the start and while on pages 0 and 1, and the check after the loop sees it on page
            // 2.
            assertEquals(View.INVISIBLE, gotoApp.getVisibility());
            pager.setCurrentItem(i);
            // Idling the main looper runs the pager's pending fragment work so the page's view
            // exists.
            shadowOf(Looper.getMainLooper()).idle();
            // Takes the page's fragment from the adapter to read its inflated view.
            View page = ((Fragment) pager.getAdapter().instantiateItem(pager, i)).getView();
            assertEquals(tutorial.getString(texts[i]), ((TextView) page.findViewById(R.id.text_tutorial)).getText().toString());
            assertNotNull(((ImageView) page.findViewById(R.id.image_tutorial)).getDrawable());
        }
        assertEquals(View.VISIBLE, gotoApp.getVisibility());
        gotoApp.performClick();
        assertTrue(tutorial.isFinishing());

        Robolectric.buildActivity(MainActivity.class).setup();
        // The start queue was emptied when the tutorial intent was taken, so null means the second
        // start recorded no new activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}

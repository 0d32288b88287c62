/*
 * Shows the FAQ page full screen inside the app under a toolbar with an up arrow. A blocking
 * progress dialog appears while a page loads and closes when it finishes. Links are loaded in the
 * same WebView, so each one shows the dialog again.
 */
package it.rawfish.virtualphone;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class FAQWebActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private ProgressDialog progDailog;

    private WebView web_view;

    public static void startActivity(Context context) {
        Intent i = new Intent(context, FAQWebActivity.class);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faqweb);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("FAQ");

        setSupportActionBar(mToolbar);

        // The indeterminate dialog cannot be cancelled, so the user waits until onPageFinished
        // dismisses it.
        progDailog = ProgressDialog.show(this, "Loading", "Please wait...", true);
        progDailog.setCancelable(false);

        web_view = findViewById(R.id.webView);
        // These two settings lay out wide pages to fit the screen width.
        web_view.getSettings().setLoadWithOverviewMode(true);
        web_view.getSettings().setUseWideViewPort(true);
        web_view.loadUrl(Global.URL_FAQANDROID);
        web_view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                progDailog.show();
                view.loadUrl(url);
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                progDailog.dismiss();
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Dismissing the dialog before the activity is destroyed keeps it from outliving its
        // window.
        progDailog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}

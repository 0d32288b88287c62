/*
 * Loads a payment URL in a WebView with JavaScript enabled, shows a progress bar while pages load,
 * and closes itself once a finished page's URL contains the success or failure marker, showing a
 * toast for failure. WebView state is saved both into the instance-state bundle and into
 * mBundleState on every pause. onCreate restores from the saved instance first, then from
 * mBundleState, and loads the intent's URL only when neither exists.
 */
package it.rawfish.virtualphone.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.logging.Log;

public class PayPalWebActivity extends AppCompatActivity {

    public final static String TAG = PayPalWebActivity.class.getSimpleName();

    public static String EXTRA_URL = "extra_url";

    private WebView mWebView;

    private ProgressBar mProgress;

    private static final String PATTERN_PAYPAL = "ReturnPageOK";
    /**
     * Markers are matched as substrings anywhere in the finished URL, not as the whole URL.
     */
    private static final String PATTERN_SUCCESS = "ReturnPageOK";
    private static final String PATTERN_FAILURE = "ReturnPageKO";

    private Bundle mBundleState;

    public static void startActivity(Context context, String url) {
        Intent intent = new Intent(context, PayPalWebActivity.class);
        intent.putExtra(EXTRA_URL, url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_pal_web);

        mWebView = (WebView) findViewById(R.id.webview);

        mProgress = (ProgressBar) findViewById(R.id.progress);

        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                // The bar is hidden only at 100 and shown for any lower value.
                mProgress.setVisibility(newProgress < 100 ? View.VISIBLE : View.INVISIBLE);
                mProgress.setProgress(newProgress);
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Errors only show the WebView's description; the page stays open.
                Toast.makeText(PayPalWebActivity.this, description, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

            }

            @Override
            public void onPageFinished(WebView view, String url) {

                Log.d(TAG, url);

                // Success is tested first, so a URL that contains both markers counts as success;
                // finish sets no result for the caller.
                if (url.contains(PATTERN_SUCCESS)) {

                    finish();
                } else if (url.contains(PATTERN_FAILURE)) {

                    Toast.makeText(PayPalWebActivity.this, R.string.toast_payment_paypal_error, Toast.LENGTH_SHORT).show();

                    finish();
                }
            }
        });

        if (savedInstanceState != null) {

            mWebView.restoreState(savedInstanceState);

        } else if (mBundleState != null) {

            mWebView.restoreState(mBundleState);

        } else {

            // The URL comes from the extra put by startActivity.
            mWebView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A fresh bundle on every pause keeps only the latest WebView state for onResume, which
        // restores it only into a WebView showing no page: over a loaded one it reloads the page.
        mBundleState = new Bundle();
        mWebView.saveState(mBundleState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mBundleState != null && mWebView.getUrl() == null) {
            mWebView.restoreState(mBundleState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView history in the system bundle, which onCreate restores first when the
        // activity is recreated.
        mWebView.saveState(outState);
    }
}

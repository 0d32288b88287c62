/*
 * Starts MainActivity with the tutorial marked as shown, clicks the FAQ entry and builds
 * FAQWebActivity from the intent that click started. It then checks the URL loaded into the web
 * view and that the dialog showing at start closes once the page's client reports the load
 * finished.
 */
package it.rawfish.virtualphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import it.rawfish.virtualphone.activities.MainActivity;
import it.rawfish.virtualphone.settings.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The drawer's FAQ entry opens the FAQ page, with a progress dialog until it has loaded. */
@RunWith(RobolectricTestRunner.class)
public class FAQWebActivityTest {

    @Test
    public void drawerOpensTheFaqPage() throws Exception {
        // The flag is stored before MainActivity is built, so it is already in place when the
        // activity starts.
        AppSettings.instance(TestBackend.hostService(TestBackend.setUp())).tutorialAlreadyShown.set(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.nav_faq).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FAQWebActivity.class.getName(), intent.getComponent().getClassName());

        FAQWebActivity faq = Robolectric.buildActivity(FAQWebActivity.class, intent).setup().get();
        WebView web = faq.findViewById(R.id.webView);
        assertEquals(Global.URL_FAQANDROID, shadowOf(web).getLastLoadedUrl());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Robolectric's web view does not fetch pages, so the finish callback is called by hand on
        // the client the activity installed.
        shadowOf(web).getWebViewClient().onPageFinished(web, Global.URL_FAQANDROID);
        assertFalse(progress.isShowing());
    }
}

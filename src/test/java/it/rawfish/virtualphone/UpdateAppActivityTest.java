/*
 * Checks that the home screen compares the portal version, which arrives with the user profile and
 * is stored in the preferences, against the installed one and starts the update screen only when
 * the portal's is newer. It also checks that the download buttons on the update screen and the
 * new-app screen open a web page. Each test sets the version on the shared stub before
 * registering, so the profile reply brings that value to the home.
 */
package it.rawfish.virtualphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import it.rawfish.virtualphone.activities.MainActivity;
import it.rawfish.virtualphone.settings.AppSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The portal's version comes with the profile; the home opens the update screen when it is newer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAppActivityTest {

    /** Registers, has the portal offer version, stores the profile and starts the home. */
    private MainActivity homeWithPortalVersion(String version) throws Exception {
        Context c = TestBackend.setUp();
        TestBackend.hostService(c);
        // Marked as seen so that the tests can read the home's next started activity as the update
        // screen or as nothing at all.
        AppSettings.instance(c).tutorialAlreadyShown.set(true);
        // The stub puts this value into the profile reply. It lives on the server that all tests
        // share, which is why tearDown clears it.
        TestBackend.server().appVersionPortal = version;
        TestBackend.register(c, TestBackend.newNumber()).getUserProfile();
        // The profile reply is handled on the main looper. The home is built only once the stored
        // value matches, so it finds the version this test chose.
        TestBackend.waitFor(() -> new Preferenze(c).getStringByLabel(Global.APP_VERSION_PORTAL).equals(version));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // Resetting to null keeps later tests' profiles from offering a version and opening the
        // update screen.
        TestBackend.server().appVersionPortal = null;
    }

    @Test
    public void newerVersionOpensTheUpdateScreenAndItsDownloadPage() throws Exception {
        // 2.3.10 is newer than the installed 2.3.2 by number, older by text.
        MainActivity main = homeWithPortalVersion("2.3.10");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(UpdateAppActivity.class.getName(), intent.getComponent().getClassName());

        UpdateAppActivity update = Robolectric.buildActivity(UpdateAppActivity.class, intent).setup().get();
        assertTrue(((TextView) update.findViewById(R.id.versione_text)).getText().toString().endsWith("2.3.2. E' disponibile la nuova versione 2.3.10"));
        // Back must not close the update screen: it is still open afterwards.
        update.onBackPressed();
        assertFalse(update.isFinishing());
        update.findViewById(R.id.button_download).performClick();
        Intent download = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://www.app-download.example/APKAndroid9/APKAndroid9.html", download.getDataString());
    }

    @Test
    public void sameVersionStaysHome() throws Exception {
        // With equal versions the home starts no activity at all.
        assertNull(shadowOf(homeWithPortalVersion("2.3.2")).getNextStartedActivity());
    }

    @Test
    public void newAppScreenDownloadOpensItsPage() {
        // Built with no intent, this screen still has its download button and a fixed page to
        // open.
        LoadingNewAppActivity screen = Robolectric.buildActivity(LoadingNewAppActivity.class).setup().get();
        screen.findViewById(R.id.button_download).performClick();
        Intent download = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://www.download-host.example/download_iafy.html", download.getDataString());
    }
}

/*
 * Checks AppSettings, a singleton cached in AppSettings.sInstance whose fields are read with
 * get(default) and written with set. Values written through one instance must still be there in a
 * new instance built from another context, and clearAll must bring every read back to its default.
 * isValidUser needs both an agent id and a non-empty key, and isActivatedUser also needs
 * profileActivated. getDaysLeft counts days to profileLicenceExpiry, and findSubscription searches
 * the JSON list stored in subscriptions.
 */
package it.rawfish.virtualphone.settings;

import android.app.Activity;
import android.content.Context;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // Drops the cached singleton so each test builds AppSettings from its own application
        // instead of reusing one from an earlier test.
        AppSettings.sInstance = null;
    }

    @Test
    public void keepsSettingsAcrossInstancesUntilClearAll() {
        AppSettings.instance(mContext).apiAgentId.set(42);
        AppSettings.instance(mContext).apiPersonalAuthKey.set("key");
        AppSettings.instance(mContext).transferBusy.set(true);

        // With the cache cleared, instance(activity) must build a new object, so the reads below
        // can only pass if the earlier values were saved and not just kept in memory.
        AppSettings.sInstance = null;
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        AppSettings again = AppSettings.instance(activity);
        // The argument of get is what comes back when nothing is stored, as the reads after
        // clearAll show with -1 and null.
        assertEquals(42, again.apiAgentId.get(-1));
        assertEquals("key", again.apiPersonalAuthKey.get(null));
        assertTrue(again.transferBusy.get(false));
        assertTrue(again.isValidUser());

        again.clearAll();
        assertEquals(-1, again.apiAgentId.get(-1));
        assertNull(again.apiPersonalAuthKey.get(null));
        assertFalse(again.transferBusy.get(false));
        assertFalse(again.isValidUser());
    }

    @Test
    public void validUserNeedsBothAgentIdAndAuthKey() {
        AppSettings settings = AppSettings.instance(mContext);
        settings.apiAgentId.set(7);
        assertFalse(settings.isValidUser());
        // An empty key counts as missing, just as an absent one does.
        settings.apiPersonalAuthKey.set("");
        assertFalse(settings.isValidUser());
        settings.apiPersonalAuthKey.set("key");
        assertTrue(settings.isValidUser());
        // A valid user is not yet an activated one; setting profileActivated to 1 makes it so.
        assertFalse(settings.isActivatedUser());
        settings.profileActivated.set(1);
        assertTrue(settings.isActivatedUser());
    }

    @Test
    public void daysLeftCountsCalendarDaysToExpiry() {
        AppSettings settings = AppSettings.instance(mContext);
        // With no expiry stored, the count is 0.
        assertEquals(0, settings.getDaysLeft());
        // Midnight five days ahead counts as 5.
        settings.profileLicenceExpiry.set(new DateTime().plusDays(5).withTime(0, 0, 0, 0).toString());
        assertEquals(5, settings.getDaysLeft());
        // A moment two days back gives -2, so the count goes negative after expiry.
        settings.profileLicenceExpiry.set(new DateTime().minusDays(2).toString());
        assertEquals(-2, settings.getDaysLeft());
    }

    @Test
    public void findSubscriptionMatchesTypeOrGivesNull() {
        AppSettings settings = AppSettings.instance(mContext);
        // With no subscriptions stored, the lookup gives null instead of failing.
        assertNull(settings.findSubscription(5));
        // The objects use the capitalised keys Type, Name and PriceCent. Matching is on Type, so 5
        // finds Premium and 4, which is absent, gives null.
        settings.subscriptions.set("[{\"Type\":3,\"Name\":\"Basic\",\"PriceCent\":0},"
                + "{\"Type\":5,\"Name\":\"Premium\",\"PriceCent\":1999}]");
        assertEquals(2, settings.getSubscriptions().size());
        assertEquals("Premium", settings.findSubscription(5).Name);
        assertNull(settings.findSubscription(4));
    }
}

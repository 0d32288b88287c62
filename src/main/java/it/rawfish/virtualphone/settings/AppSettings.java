/*
 * Single app-wide holder of typed settings backed by one private SharedPreferences file. Each
 * public field is a small Boolean, Int or String wrapper that knows only its key and reads or
 * writes the preferences on every call, so no value is cached in the objects. Helper methods
 * derive answers from the stored values: whether the user is registered or activated, the
 * subscription list parsed from JSON and the days left on the licence. Other helpers reset the
 * push registration or wipe everything.
 */
package it.rawfish.virtualphone.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.rawfish.virtualphone.api.Subscription;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

/**
 * App-wide settings kept in SharedPreferences; every setting is stored under its field name.
 */
public class AppSettings {
    /**
     * Name of the preferences file; changing it would start from an empty file and leave every
     * stored value behind.
     */
    private static final String PREFS_NAME = "app_settings";

    static AppSettings sInstance;

    /**
     * Synchronized so that threads racing on the first call still share one instance; the
     * application context keeps the static field from holding an activity.
     */
    public static synchronized AppSettings instance(Context context) {
        if (sInstance == null) {
            sInstance = new AppSettings(context.getApplicationContext());
        }
        return sInstance;
    }

    private final SharedPreferences mPrefs;

    /**
     * The key strings are the field names; renaming a key orphans the value stored under the old
     * one, and two settings must never share a key.
     */
    public final BooleanSetting anonymousNotificationsBlocked = new BooleanSetting("anonymousNotificationsBlocked");
    public final IntSetting apiAgentId = new IntSetting("apiAgentId");
    public final IntSetting apiAgentTypeId = new IntSetting("apiAgentTypeId");
    public final StringSetting apiIVRCode = new StringSetting("apiIVRCode");
    public final StringSetting apiIVRCodeDateTime = new StringSetting("apiIVRCodeDateTime");
    public final StringSetting apiPersonalAuthKey = new StringSetting("apiPersonalAuthKey");
    public final StringSetting apiPhoneActivation = new StringSetting("apiPhoneActivation");
    public final StringSetting codeAllDisable = new StringSetting("codeAllDisable");
    public final StringSetting codeAnywayDisable = new StringSetting("codeAnywayDisable");
    public final StringSetting codeAnywayEnable = new StringSetting("codeAnywayEnable");
    public final StringSetting codeBusyDisable = new StringSetting("codeBusyDisable");
    public final StringSetting codeBusyEnable = new StringSetting("codeBusyEnable");
    public final StringSetting codeNoReplyDisable = new StringSetting("codeNoReplyDisable");
    public final StringSetting codeNoReplyEnable = new StringSetting("codeNoReplyEnable");
    public final StringSetting codeUnreachableDisable = new StringSetting("codeUnreachableDisable");
    public final StringSetting codeUnreachableEnable = new StringSetting("codeUnreachableEnable");
    public final StringSetting debugLastCall = new StringSetting("debugLastCall");
    public final StringSetting groupAnonymousDatetime = new StringSetting("groupAnonymousDatetime");
    public final IntSetting groupAnonymousDuration = new IntSetting("groupAnonymousDuration");
    public final IntSetting groupAnonymousId = new IntSetting("groupAnonymousId");
    public final StringSetting groupAnonymousMessage = new StringSetting("groupAnonymousMessage");
    public final StringSetting groupAnonymousUrl = new StringSetting("groupAnonymousUrl");
    public final StringSetting groupForeignDatetime = new StringSetting("groupForeignDatetime");
    public final IntSetting groupForeignDuration = new IntSetting("groupForeignDuration");
    public final IntSetting groupForeignId = new IntSetting("groupForeignId");
    public final StringSetting groupForeignMessage = new StringSetting("groupForeignMessage");
    public final StringSetting groupForeignUrl = new StringSetting("groupForeignUrl");
    public final StringSetting groupStandardDatetime = new StringSetting("groupStandardDatetime");
    public final IntSetting groupStandardDuration = new IntSetting("groupStandardDuration");
    public final IntSetting groupStandardId = new IntSetting("groupStandardId");
    public final StringSetting groupStandardMessage = new StringSetting("groupStandardMessage");
    public final StringSetting groupStandardUrl = new StringSetting("groupStandardUrl");
    public final IntSetting iafyVersion = new IntSetting("iafyVersion");
    public final IntSetting notificationsLastMaxSaved = new IntSetting("notificationsLastMaxSaved");
    public final IntSetting profileActivated = new IntSetting("profileActivated");
    public final StringSetting profileAvatar = new StringSetting("profileAvatar");
    public final IntSetting profileCompletionPercentage = new IntSetting("profileCompletionPercentage");
    public final StringSetting profileEmail = new StringSetting("profileEmail");
    public final BooleanSetting profileEmailValidated = new BooleanSetting("profileEmailValidated");
    public final StringSetting profileFriendCode = new StringSetting("profileFriendCode");
    public final BooleanSetting profileHasCro = new BooleanSetting("profileHasCro");
    public final BooleanSetting profileHasStockType = new BooleanSetting("profileHasStockType");
    /**
     * Holds the expiry as a date-time string that getDaysLeft parses with Joda's ISO parser.
     */
    public final StringSetting profileLicenceExpiry = new StringSetting("profileLicenceExpiry");
    public final IntSetting profileLicenceType = new IntSetting("profileLicenceType");
    public final StringSetting profileName = new StringSetting("profileName");
    public final StringSetting profileNumber = new StringSetting("profileNumber");
    public final IntSetting profilePaymentType = new IntSetting("profilePaymentType");
    public final IntSetting profilePremiumDays = new IntSetting("profilePremiumDays");
    public final BooleanSetting profilePurchaseRenewable = new BooleanSetting("profilePurchaseRenewable");
    public final IntSetting profilePurchaseStatus = new IntSetting("profilePurchaseStatus");
    public final StringSetting profileResp = new StringSetting("profileResp");
    public final StringSetting profileRewards = new StringSetting("profileRewards");
    public final StringSetting registrationId = new StringSetting("registrationId");
    public final BooleanSetting registrationOn = new BooleanSetting("registrationOn");
    public final StringSetting registrationSIMSerial = new StringSetting("registrationSIMSerial");
    /**
     * Holds a JSON array of Subscription objects, parsed again by getSubscriptions on each call.
     */
    public final StringSetting subscriptions = new StringSetting("subscriptions");
    public final BooleanSetting transferAlways = new BooleanSetting("transferAlways");
    public final BooleanSetting transferBusy = new BooleanSetting("transferBusy");
    public final BooleanSetting transferCodesOk = new BooleanSetting("transferCodesOk");
    public final BooleanSetting transferDisable = new BooleanSetting("transferDisable");
    public final BooleanSetting transferNotAvailable = new BooleanSetting("transferNotAvailable");
    public final BooleanSetting transferNotResponding = new BooleanSetting("transferNotResponding");
    public final BooleanSetting tutorialAlreadyShown = new BooleanSetting("tutorialAlreadyShown");
    public final StringSetting v2_text_friend = new StringSetting("v2_text_friend");
    public final StringSetting v2_text_share = new StringSetting("v2_text_share");
    public final StringSetting wsDataAudioURL = new StringSetting("wsDataAudioURL");
    public final StringSetting wsDataImagesURL = new StringSetting("wsDataImagesURL");

    /**
     * The field initializers above run before this line, which works because the wrappers touch
     * mPrefs only when get or set is called.
     */
    private AppSettings(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A user the backend has registered: it handed out an agent id and a personal auth key.
     */
    public boolean isValidUser() {
        // Both must hold. -1 is the fallback for a missing agent id, so a stored -1 also counts as
        // unregistered, and a null or empty key fails the second test.
        return apiAgentId.get(-1) != -1 && !TextUtils.isEmpty(apiPersonalAuthKey.get(null));
    }

    /**
     * The profile says the number has been activated.
     */
    public boolean isActivatedUser() {
        // A missing value reads as 0, so the user counts as activated only once a positive value
        // has been stored.
        return profileActivated.get(0) > 0;
    }

    public List<Subscription> getSubscriptions() {
        // A missing or empty value gives a new empty list rather than null.
        String json = subscriptions.get(null);
        if (TextUtils.isEmpty(json)) {
            return new ArrayList<>();
        }
        // Gson builds a fresh list on each call, so changing the result never changes the stored
        // JSON; text that is not valid JSON makes Gson throw JsonSyntaxException.
        return new Gson().fromJson(json, new TypeToken<ArrayList<Subscription>>() {
        }.getType());
    }

    /**
     * Returns null when no stored subscription has that type.
     */
    public Subscription findSubscription(int type) {
        // Scans in stored order and returns the first plan whose Type matches.
        for (Subscription subscription : getSubscriptions()) {
            if (subscription.Type == type) {
                return subscription;
            }
        }
        return null;
    }

    /**
     * Calendar days from today to the licence expiry date; negative once expired, 0 when no
     * expiry is stored.
     */
    public int getDaysLeft() {
        String expiry = profileLicenceExpiry.get(null);
        if (expiry == null) {
            return 0;
        }
        // The expiry is converted to the device's default zone before the time of day is dropped,
        // then whole days are counted: an expiry tomorrow gives 1, later today 0, yesterday -1.
        return Days.daysBetween(LocalDate.now(), new DateTime(expiry).toLocalDate()).getDays();
    }

    /**
     * Forgets the push registration, so the next token is sent to the backend again.
     */
    public void resetRegistrationData() {
        registrationOn.set(false);
        registrationId.set(null);
        iafyVersion.set(0);
    }

    public void clearAll() {
        // Wipes every key, including tutorialAlreadyShown, the agent id and the personal auth key,
        // so isValidUser turns false. apply updates memory at once and writes to disk in the
        // background.
        mPrefs.edit().clear().apply();
    }

    /**
     * An inner class, not a static one, so each wrapper reads the outer mPrefs; IntSetting and
     * StringSetting follow the same pattern.
     */
    public class BooleanSetting {
        private final String mKey;

        BooleanSetting(String key) {
            mKey = key;
        }

        public boolean get(boolean defaultValue) {
            // Reading a key stored with another type throws ClassCastException, so each key keeps
            // a single type.
            return mPrefs.getBoolean(mKey, defaultValue);
        }

        public void set(boolean value) {
            // apply makes the value visible to the next get at once and writes to disk later; each
            // set is its own edit, so setting several values is not atomic.
            mPrefs.edit().putBoolean(mKey, value).apply();
        }
    }

    public class IntSetting {
        private final String mKey;

        IntSetting(String key) {
            mKey = key;
        }

        public int get(int defaultValue) {
            // Returns defaultValue only when the key is absent; a stored 0 is returned as 0.
            return mPrefs.getInt(mKey, defaultValue);
        }

        public void set(int value) {
            mPrefs.edit().putInt(mKey, value).apply();
        }
    }

    public class StringSetting {
        private final String mKey;

        StringSetting(String key) {
            mKey = key;
        }

        public String get(String defaultValue) {
            // With a null default a missing key yields null, which the callers above guard with
            // TextUtils.isEmpty or a null check.
            return mPrefs.getString(mKey, defaultValue);
        }

        /**
         * A null value removes the setting, so get then returns its default.
         */
        public void set(String value) {
            mPrefs.edit().putString(mKey, value).apply();
        }
    }
}

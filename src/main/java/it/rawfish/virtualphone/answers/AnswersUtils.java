/*
 * Writes call-filtering events to Bugfender: a number sent for filtering, the block decision with
 * its error text, and a number put on a list. Each logging method returns without effect unless
 * BuildConfig.ENABLE_ANSWERS is true. When it is on, the method sets the ATTR_USER_AGENT device
 * attribute to the agent id from AppSettings, then emits one colon-separated debug line under its
 * LOG_ tag, with the agent id first. The id is read again on every call, so each line carries
 * whatever AppSettings holds at that moment.
 */
package it.rawfish.virtualphone.answers;

import android.content.Context;

import com.bugfender.sdk.Bugfender;

import it.rawfish.virtualphone.BuildConfig;
import it.rawfish.virtualphone.model.Contact;
import it.rawfish.virtualphone.settings.AppSettings;

import java.util.Locale;

public class AnswersUtils {

    public static final String ATTR_ADDED = "ATTR_ADDED";
    public static final String ATTR_NUMBER = "ATTR_NUMBER";
    public static final String ATTR_ADDED_STATUS = "ATTR_ADDED_STATUS";
    public static final String ATTR_BLOCKED_STATUS = "ATTR_BLOCKED_STATUS";
    public static final String ATTR_BLOCKED_REASON = "ATTR_BLOCKED_REASON";
    public static final String ATTR_USER_AGENT = "ATTR_USER_AGENT";

    /**
     * Words put into the colon-separated lines: the added- and blocked- values give the yes or no
     * flag, and the status- values name the list.
     */
    public static final String ADDED_YES = "added-yes";
    public static final String ADDED_NO = "added-no";
    public static final String BLOCKED_YES = "blocked-yes";
    public static final String BLOCKED_NO = "blocked-no";
    public static final String STATUS_WHITE = "status-white";
    public static final String STATUS_BLACK = "status-black";
    public static final String STATUS_NONE = "status-none";

    /**
     * Tags passed first to Bugfender.d, so each kind of line can be filtered on its own.
     */
    public static final String LOG_CALL_TO_FILTER = "LOG_CALL_TO_FILTER";
    public static final String LOG_NUMBER_ADDED = "LOG_NUMBER_ADDED";
    public static final String LOG_BLOCKED_REASON = "LOG_BLOCKED_REASON";


    public static void logSetAccountId(Context context, String accountId) {
    }

    /**
     * The line format is agentId:number, e.g. 42:5550100 for agent id 42; the fixed Locale.ITALY
     * keeps the formatting independent of the device locale.
     */
    public static void logCallToFilter(Context context, String phoneNumber) {
        if (BuildConfig.ENABLE_ANSWERS) {
            Bugfender.setDeviceInteger("ATTR_USER_AGENT", AppSettings.instance(context).apiAgentId.get(-1));
            Bugfender.d(LOG_CALL_TO_FILTER,
                    String.format(Locale.ITALY, "%d:%s",
                            AppSettings.instance(context).apiAgentId.get(-1), phoneNumber));
        }
    }

    /**
     * The line format is agentId:number:blocked-yes or blocked-no:error; a null error is printed
     * as the text null.
     */
    public static void logBlockedReason(Context context, String phoneNumber, boolean blocked, String error) {
        if (BuildConfig.ENABLE_ANSWERS) {
            Bugfender.setDeviceInteger("ATTR_USER_AGENT", AppSettings.instance(context).apiAgentId.get(-1));
            Bugfender.d(LOG_BLOCKED_REASON,
                    String.format(Locale.ITALY, "%d:%s:%s:%s",
                            AppSettings.instance(context).apiAgentId.get(-1),
                            phoneNumber, (blocked ? BLOCKED_YES : BLOCKED_NO), error));
        }
    }

    /**
     * With agent id 42, logNumberInList(ctx, "5550100", true, Contact.STATUS_BLACKLIST) logs
     * 42:5550100:added-yes:status-black.
     */
    public static void logNumberInList(Context context, String phoneNumber, boolean inserted, int status) {
        if (BuildConfig.ENABLE_ANSWERS) {
            // Any status other than the two Contact constants, including unknown values, stays
            // status-none.
            String list = AnswersUtils.STATUS_NONE;
            switch (status) {
                case Contact.STATUS_WHITELIST:
                    list = AnswersUtils.STATUS_WHITE;
                    break;
                case Contact.STATUS_BLACKLIST:
                    list = AnswersUtils.STATUS_BLACK;
                    break;
            }

            Bugfender.setDeviceInteger("ATTR_USER_AGENT", AppSettings.instance(context).apiAgentId.get(-1));
            Bugfender.d(LOG_NUMBER_ADDED,
                    String.format(Locale.ITALY, "%d:%s:%s:%s",
                            AppSettings.instance(context).apiAgentId.get(-1),
                            phoneNumber, (inserted ? ADDED_YES : ADDED_NO), list));
        }
    }

}

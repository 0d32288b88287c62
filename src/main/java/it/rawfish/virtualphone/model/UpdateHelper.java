/*
 * Signals other components, through a broadcast with one fixed action, that some locally held data
 * has changed. The extras act as boolean flags whose keys name what changed, and one broadcast may
 * carry one or two of them. Receivers register with sIntentFilter, which matches on the action
 * alone, and then check which flag keys are present. Both sendUpdateSignal overloads build the
 * same intent and do nothing when the context is null.
 */
package it.rawfish.virtualphone.model;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class UpdateHelper {

    /**
     * Every broadcast from this class carries this action; receivers tell updates apart only by
     * the extras.
     */
    public static final String UPDATE_ACTION = "it.rawfish.virtualphone.iafy_update_action";

    public static final String EXTRA_AVATAR = "it.rawfish.virtualphone.iafy_updated_extra_avatar";
    public static final String EXTRA_CONTACTS = "it.rawfish.virtualphone.iafy_updated_extra_contacts";
    public static final String EXTRA_GROUPS = "it.rawfish.virtualphone.iafy_updated_extra_groups";
    public static final String EXTRA_IVR_CODE = "it.rawfish.virtualphone.iafy_updated_extra_ivr_code";
    public static final String EXTRA_NOTIFICATIONS = "it.rawfish.virtualphone.iafy_updated_extra_notifications";
    public static final String EXTRA_PROFILE_INFO = "it.rawfish.virtualphone.iafy_updated_extra_profile_info";
    public static final String EXTRA_REGISTRATION = "it.rawfish.virtualphone.iafy_updated_extra_registration";
    public static final String EXTRA_SUBSCRIPTIONS = "it.rawfish.virtualphone.iafy_updated_extra_subscriptions";
    public static final String EXTRA_TOKEN_REGISTRATION = "it.rawfish.virtualphone.iafy_updated_extra_token_registration";
    public static final String EXTRA_TIME_SLOTS = "it.rawfish.virtualphone.iafy_updated_extra_time_slots";
    public static final String EXTRA_TRANSFER_CODES = "it.rawfish.virtualphone.iafy_updated_extra_transfer_codes";


    /**
     * Sets the given key to true and broadcasts. A null context skips the broadcast silently
     * instead of failing.
     */
    public static void sendUpdateSignal(Context context, String updateExtra) {

        if (context != null) {

            Intent intent = new Intent(UpdateHelper.UPDATE_ACTION);
            intent.putExtra(updateExtra, true);
            context.sendBroadcast(intent);

        }

    }

    /**
     * Puts both flags into a single broadcast, so a receiver sees both changes in one onReceive
     * call. If both keys are equal, the result is the same as the one-flag overload.
     */
    public static void sendUpdateSignal(Context context, String updateExtra1, String updateExtra2) {

        if (context != null) {

            Intent intent = new Intent(UpdateHelper.UPDATE_ACTION);
            intent.putExtra(updateExtra1, true);
            intent.putExtra(updateExtra2, true);
            context.sendBroadcast(intent);

        }

    }

    /**
     * The filter matches on the action only, so a receiver registered with it gets every update
     * signal, whatever extras it carries.
     */
    public static IntentFilter sIntentFilter;
    static {

        sIntentFilter = new IntentFilter();
        sIntentFilter.addAction(UPDATE_ACTION);

    }

}

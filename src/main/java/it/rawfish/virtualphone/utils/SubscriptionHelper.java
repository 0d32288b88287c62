/*
 * Turns the licence type, purchase status, renewability and days left stored in AppSettings into
 * UI decisions: which label goes before the licence end date, which status colour to use, whether
 * to show a days-left message or a buy button, and whether custom messages are allowed.
 * getStatusColorResource is the hub, because showStatusMessage, showBuyButton, getStatusColor and
 * getStatusMessage all derive from the colour it returns. Changing one colour rule therefore
 * changes all of them. Settings are read again on every call.
 */
package it.rawfish.virtualphone.utils;

import android.content.Context;

import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.settings.AppSettings;

public class SubscriptionHelper {
    public static String getLicenceBeginText(Context c) {
        return c.getString(R.string.label_licence_date_begin);
    }

    public static boolean isPremiumRewardsFromBasic(Context c) {
        // True when the stored purchase status is 0, which is also the fallback when no status is
        // stored.
        return (AppSettings.instance(c).profilePurchaseStatus.get(0) == 0);
    }

    public static String getLicenceEndText(Context c) {
        // An unset type falls back to 7, which reaches the default branch and the plain end label.
        // The renew label appears for types 3 and 4 when renewable, and for type 6 only when
        // renewable and the purchase status is 0.
        int type = AppSettings.instance(c).profileLicenceType.get(7);
        boolean renewable = AppSettings.instance(c).profilePurchaseRenewable.get(false);
        switch (type) {
            case 6:
                return c.getString(
                        (isPremiumRewardsFromBasic(c) && renewable) ?
                                R.string.label_licence_date_renew : R.string.label_licence_date_end);
            case 3:
            case 4:
                return c.getString(
                        (renewable) ?
                                R.string.label_licence_date_renew : R.string.label_licence_date_end);
            default:
                return c.getString(R.string.label_licence_date_end);
        }
    }

    private static boolean fewDaysLeft(Context c) {
        // Fewer than 6 days left: for example, 5 gives true and 6 gives false.
        return AppSettings.instance(c).getDaysLeft() < 6;
    }

    public static int getStatusColorResource(Context c) {
        // Unlike getLicenceEndText, an unset type falls back to -1 here, so it yields white rather
        // than the type-7 red.
        int type = AppSettings.instance(c).profileLicenceType.get(-1);
        int purchase_status = AppSettings.instance(c).profilePurchaseStatus.get(0);
        boolean renewable = AppSettings.instance(c).profilePurchaseRenewable.get(false);
        boolean isTimeToBuy = fewDaysLeft(c);
        // Types 1, 2 and 5 turn yellow whenever few days are left. Types 3 and 4 use the
        // renewable-aware variant below.
        int licenceWillExpireColor = (isTimeToBuy) ? R.color.yellowTimeToBuy : R.color.jade;
        // not renewable and few days left
        int licenceExpiredColor = ((isTimeToBuy) && (renewable == false)) ? R.color.yellowTimeToBuy : R.color.jade;

        switch (type) {
            case 1:
            case 2:
                return licenceWillExpireColor;
            case 3:
            case 4:
                return licenceExpiredColor;
            case 5:
                return licenceWillExpireColor;
            case 6:
                return (isTimeToBuy && (purchase_status == 0)) ? R.color.yellowTimeToBuy : R.color.jade;
            case 7:
                return R.color.redTimeToBuy;
            default:
                return R.color.white;
        }
    }

    public static int getStatusColor(Context c) {
        return c.getResources().getColor(getStatusColorResource(c));
    }

    public static String getStatusMessage(Context c) {
        String res = null;

        int days_left = AppSettings.instance(c).getDaysLeft();

        // Even when the colour calls for a message, zero or negative days give null, so callers
        // must handle a null result.
        if ((showStatusMessage(c)) && (days_left > 0)) {
            res = String.format(c.getString(R.string.text_days_left), days_left);
        }

        return res;
    }

    public static boolean showStatusMessage(Context c) {
        int color = getStatusColorResource(c);
        // Any colour other than jade counts, so yellow, red and the white of an unknown type all
        // show the message.
        return (color != R.color.jade);
    }

    public static boolean showBuyButton(Context c) {
        int color = getStatusColorResource(c);
        return (color != R.color.jade);
    }

    public static boolean isCustomMessagesEnabled(Context c) {
        int licence_type = AppSettings.instance(c).profileLicenceType.get(-1);
        int purchase_status = AppSettings.instance(c).profilePurchaseStatus.get(0);
        boolean cro_enabled = AppSettings.instance(c).profileHasCro.get(false);

        switch (licence_type) {
            case 1:
            case 2:
            case 4:
            case 6:
                return true;
            case 5:
                // For type 5, status 2 enables custom messages, as does status 1 or more with the
                // stored cro flag. For example, status 1 without the flag gives false.
                return ((purchase_status == 2)
                        || (purchase_status >= 1
                                && cro_enabled));
            default:
                return false;
        }
    }
}

/*
 * Normalizes phone numbers: strips separators, screens out emergency and very short numbers, and
 * reduces numbers to their national significant form using Google's libphonenumber, with the
 * device locale's country as the default region.
 */
package it.rawfish.virtualphone.model;

import android.telephony.PhoneNumberUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

public class PhoneNumbers {
    /**
     * One shared PhoneNumberUtil for all calls.
     */
    private static PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

    public static boolean isGoodPhoneNumber(String phoneNumber) {
        phoneNumber = formatPhoneNumber(phoneNumber);
        // After separators are stripped, emergency numbers are rejected, and so is anything of
        // five or fewer characters; "555-12" becomes "55512", length 5, so it fails.
        return !PhoneNumberUtils.isEmergencyNumber(phoneNumber) && (phoneNumber.length() > 5);
    }

    public static String formatPhoneNumber(String phoneNumber) {
        return PhoneNumberUtils.stripSeparators(phoneNumber);
    }

    /**
     * Strips country code and national prefix, so "+1 650-253-0000" gives "6502530000". Numbers
     * without a country code are parsed against the device locale's country, and unparseable input
     * returns null.
     */
    public static String getLocalPhoneNumber(String phoneNumber) {
        Phonenumber.PhoneNumber phoneNumberObject = null;
        try {
            phoneNumberObject = phoneNumberUtil.parse(phoneNumber, Locale.getDefault().getCountry());
            return phoneNumberUtil.getNationalSignificantNumber(phoneNumberObject);
        } catch (NumberParseException e) {
            e.printStackTrace();
            return null;
        }
    }
}

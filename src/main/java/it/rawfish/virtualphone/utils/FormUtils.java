/*
 * Validates a trimmed email: a non-null value that is empty fails, otherwise the platform email
 * pattern must match it fully.
 */
package it.rawfish.virtualphone.utils;

import android.text.TextUtils;
import android.util.Patterns;

public class FormUtils {

    public static boolean isValidEmail(String email) {
        email = email.trim();
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

}

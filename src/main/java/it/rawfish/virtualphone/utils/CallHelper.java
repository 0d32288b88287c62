/*
 * Starts a direct phone call to a trimmed number, percent-encoding every "#" so USSD codes survive
 * being parsed as a tel: URI.
 */
package it.rawfish.virtualphone.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class CallHelper {

    public static void callNumberFromNotification(Context context, String phoneNumber){
        // Trimming runs before encoding, so " *123# " becomes "tel:*123%23".
        String uri = "tel:"+makeStringUSSD(phoneNumber.trim());
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse(uri));
        context.startActivity(intent);
    }

    private static String makeStringUSSD(String phoneNumber){
        return phoneNumber.replaceAll("#", Uri.encode("#"));
    }

}

/*
 * Opens a messaging app with the message body already filled in, either for a comma-joined list of
 * recipients or for one number through an app chooser; the user sends it from there. A failure to
 * start the activity shows a toast instead of throwing.
 */
package it.rawfish.virtualphone.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.List;

public class SmsUtils {

    public static void sendSMSToNumbers(Context context, List<String> phoneNumbers, String message)
    {
        try {

            Intent smsVIntent = new Intent(Intent.ACTION_VIEW);
            // Recipients become one "address" extra, so ["111","222"] gives "111,222"; an empty
            // list gives an empty string.
            smsVIntent.putExtra("address",  TextUtils.join(",", phoneNumbers));
            smsVIntent.putExtra("sms_body", message);
            smsVIntent.setType("vnd.android-dir/mms-sms");
            context.startActivity(smsVIntent);
        } catch (Exception ex) {
            Toast.makeText(context, "SMS failed, please try again later!", Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        }
    }

    public static void sendSMSToNumber(Context context, String phoneNumber, String message)
    {
        try {
            Uri uri = Uri.parse("smsto:"+phoneNumber);
            Intent smsSenderIntent = new Intent(Intent.ACTION_SENDTO, uri);
            smsSenderIntent.putExtra("sms_body", message);
            // The chooser lists the apps that handle smsto:, and the body travels in the sms_body
            // extra.
            context.startActivity(Intent.createChooser(smsSenderIntent, "Seleziona l'applicazione"));
        } catch (Exception ex) {
            Toast.makeText(context, "SMS failed, please try again later!", Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        }
    }

}

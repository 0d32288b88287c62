/*
 * Builds the text for each kind of share and hands it to one ACTION_SEND chooser of plain-text
 * type. The app and friend-code texts are read from AppSettings first and fall back to string
 * resources when the stored value is null or empty; notification shares use the message and audio
 * link passed in.
 */
package it.rawfish.virtualphone.utils;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.settings.AppSettings;

/**
 * Shares plain text through the system chooser. The app texts come from the backend
 * (IAFYBackend.getTextMessages), with a built-in text until they have been fetched.
 */
public class ShareUtils {

    public static void shareText(FragmentActivity activity) {
        String text = AppSettings.instance(activity).v2_text_share.get(null);
        if (TextUtils.isEmpty(text)) {
            text = activity.getString(R.string.text_share_app);
        }
        share(activity, text);
    }

    public static void shareFriendCode(FragmentActivity activity, String friendCode) {
        String text = AppSettings.instance(activity).v2_text_friend.get(null);
        if (TextUtils.isEmpty(text)) {
            text = activity.getString(R.string.text_share_friend_code);
        }
        // The code follows the text after one space, whether the text was stored or built in.
        share(activity, text + " " + friendCode);
    }

    public static void shareNotificationMessage(Activity activity, String message) {
        share(activity, message);
    }

    public static void shareNotificationAudio(Activity activity, String audioUrl, boolean hasAudio) {
        // With no audio nothing is shared; the user only gets a long toast.
        if (!hasAudio) {
            Toast.makeText(activity, activity.getString(R.string.toast_notification_no_message), Toast.LENGTH_LONG).show();
            return;
        }
        share(activity, audioUrl);
    }

    public static void shareNotificationMessageAndAudio(Activity activity, String message, String audioUrl, boolean hasAudio) {
        // Without audio only the message is shared, without a message only the audio link
        if (!hasAudio) {
            share(activity, message);
        } else {
            // With both present, the message comes first, then a line break, then the link.
            // Without audio the message is shared even when it is empty.
            share(activity, TextUtils.isEmpty(message) ? audioUrl : message + "\n" + audioUrl);
        }
    }

    private static void share(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // A chooser is shown every time, even if the user has set a default app for sending text.
        activity.startActivity(Intent.createChooser(intent, "Seleziona l'applicazione"));
    }
}

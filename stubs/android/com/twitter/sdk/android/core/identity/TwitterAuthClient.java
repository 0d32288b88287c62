// Stand-in for Twitter Kit's TwitterAuthClient (not served by any registry): signs in the device's user without Twitter's servers.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.UUID;

/**
 * The user id comes from the device's ANDROID_ID, the name from the id, and each sign-in gets a
 * new random token and secret. The answer reaches the callback on the main thread after
 * authorize returns, as the real client's does after the Twitter app's screen.
 */
public class TwitterAuthClient {

    public void authorize(Activity activity, final Callback<TwitterSession> callback) {
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        long userId = UUID.nameUUIDFromBytes(String.valueOf(androidId).getBytes()).getMostSignificantBits() & Long.MAX_VALUE;
        TwitterAuthToken token = new TwitterAuthToken(UUID.randomUUID().toString(), UUID.randomUUID().toString());
        final TwitterSession session = new TwitterSession(token, userId, "user" + userId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.success(new Result<>(session));
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}

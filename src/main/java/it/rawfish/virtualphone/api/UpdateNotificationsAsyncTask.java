package it.rawfish.virtualphone.api;

import android.content.Context;
import android.os.AsyncTask;

import it.rawfish.virtualphone.logging.Log;
import it.rawfish.virtualphone.settings.AppSettings;

import retrofit.RetrofitError;

/**
 * Fetches notifications and saves them: with false the ones newer than the last saved id, with
 * true the newest OLD_NOTIFICATIONS_LIMIT already on the server (after login).
 */
class UpdateNotificationsAsyncTask extends AsyncTask<Boolean, Void, Boolean> {
    private static final String TAG = UpdateNotificationsAsyncTask.class.getSimpleName();

    // Same "from the top" id that IAFYBackend.notificationsGetLastNotificationId asks back from.
    static final long NEWEST_NOTIFICATION_ID = 10000000L;
    private static final int OLD_NOTIFICATIONS_LIMIT = 100;

    private Context mContext;

    public UpdateNotificationsAsyncTask(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    protected Boolean doInBackground(Boolean... params) {
        boolean old = params[0];
        IAFYBackend backend = IAFYBackend.instance(mContext);
        try {
            RespNotifications data;
            if (old) {
                data = backend.getApi().notificationsGetBack(NEWEST_NOTIFICATION_ID, OLD_NOTIFICATIONS_LIMIT);
            } else {
                long lastId = AppSettings.instance(mContext).notificationsLastMaxSaved.get(0);
                data = backend.getApi().notificationsGetForward(lastId);
            }
            Log.d(TAG, "doInBackground: " + data);
            if (data == null || data.getCode() != 1) {
                return false;
            }
            backend.saveNotifications(data, true);
            return true;
        } catch (RetrofitError e) {
            Log.e(TAG, "doInBackground: " + e);
            return false;
        }
    }
}

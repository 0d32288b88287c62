/*
 * Keeps incoming-call filtering running in the background. On creation it starts a handler thread
 * that asks IAFYBackend for notification updates every five minutes and refreshes the transfer
 * notification. It registers a phone state listener only when the stored registration value
 * matches the current one and READ_PHONE_STATE is granted. Each ringing call, if no other call is
 * active, is normalised, checked against isBlockedNumber's ordered rules, and ended through
 * TelecomManager or a reflected ITelephony. UpdateHelper broadcasts received by mReceiver refresh
 * the transfer notification, and the started flag makes starting and stopping the listener
 * repeatable.
 */
package it.rawfish.virtualphone.services;

import android.Manifest;
import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.android.internal.telephony.ITelephony;

import it.rawfish.virtualphone.Preferenze;
import it.rawfish.virtualphone.answers.AnswersUtils;
import it.rawfish.virtualphone.api.IAFYBackend;
import it.rawfish.virtualphone.logging.Log;
import it.rawfish.virtualphone.model.Contact;
import it.rawfish.virtualphone.model.PhoneNumbers;
import it.rawfish.virtualphone.model.TimeSlot;
import it.rawfish.virtualphone.model.UpdateHelper;
import it.rawfish.virtualphone.settings.AppSettings;
import it.rawfish.virtualphone.utils.NotificationHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.joda.time.DateTime;

public class IAFYService extends Service {


    /**
     * Returns the LocalBinder, so clients bound in the same process get this instance and call its
     * public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * The bitwise OR subscribes to both call-state and service-state callbacks with one listen
     * call.
     */
    private static final int PHONE_EVENTS = PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_SERVICE_STATE;

    /**
     * 5 * 60 * 1000 = 300000 ms, so checkStuff runs every five minutes.
     */
    private static final int CHECK_NOTIFICATIONS_TIMEOUT = 5 * 60 * 1000;

    /**
     * mTelephonyManager is assigned in startIAFYService, which onCreate calls, so this depends on
     * onCreate having run.
     */
    public int getCallState() { return mTelephonyManager.getCallState();}

    /**
     * True only when there is neither a ringing call nor an off-hook call.
     */
    public boolean canCall() { return getCallState() == TelephonyManager.CALL_STATE_IDLE;}

    /**
     * Stores the current preference value as the registration value that hasValidSIMSerial
     * compares against. Until this has been called, canStartTheService stays false.
     */
    public void saveSIMSerial() {

        AppSettings

                .instance(this)

                .registrationSIMSerial.set(mPref.getStringByLabel("Telefono"));

    }

    /**
     * True only when the stored registration value is non-empty and equal to the current one. A
     * null current value, or an absent or empty stored value, gives false.
     */
    public boolean hasValidSIMSerial() {


        String simSerial = mPref.getStringByLabel("Telefono");

        String registrationSIMSerial = AppSettings

                .instance(this)

                .registrationSIMSerial.get(null);

        return

                !TextUtils.isEmpty(registrationSIMSerial) &&
                        simSerial != null &&
                        simSerial.equals(registrationSIMSerial);

    }

    @Override
    public void onCreate() {

        Log.i(TAG, "onCreate");

        // The handler is bound to this background thread's looper, so both runnables run off the
        // main thread.
        mThread = new HandlerThread("IAFY Service thread", Process.THREAD_PRIORITY_BACKGROUND);
        mThread.start();
        mHandler = new Handler(mThread.getLooper());

        // The first notifications check waits one full period, while the transfer notification is
        // refreshed at once.
        mHandler.postDelayed(mCheckStuffRunnable, CHECK_NOTIFICATIONS_TIMEOUT);
        mHandler.post(mCheckTransferRunnable);

        mTalkingNumber = null;

        mDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        // read by hasValidSIMSerial and saveSIMSerial, also when the system creates the service itself
        mPref = new Preferenze(this);

        // This must come after mPref is set, because canStartTheService reads it through
        // hasValidSIMSerial.
        startIAFYService();

        registerReceiver(mReceiver, UpdateHelper.sIntentFilter);

    }

    /**
     * Prevents registering the listener twice and keeps filtering off until registration matches.
     */
    private boolean canStartTheService() {

        return !started && hasValidSIMSerial();

    }

    /**
     * Safe to call again, for example after registration or a permission grant: it returns without
     * effect once started is true.
     */
    public void startIAFYService() {

        if (mTelephonyManager == null) {

            mTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        }

        Log.i(TAG, "startIAFYService: " + " " + started + ", " + hasValidSIMSerial());

        if (canStartTheService()) {

            // From API 28 calls are ended through TelecomManager. Older levels use the ITelephony
            // obtained by reflection, and endCurrentCall picks the same branch.
            if (android.os.Build.VERSION.SDK_INT >= 28) {

                tm = (TelecomManager)getApplicationContext().getSystemService(getApplicationContext().TELECOM_SERVICE);


            } else {

                mTelephonyService = getTelephonyService();

            }
            int permissionStatus = ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.READ_PHONE_STATE);

            // Returns with started still false, so a later call retries once the permission is
            // granted.
            if (permissionStatus != PackageManager.PERMISSION_GRANTED) {

                return;

            }

            mTelephonyManager.listen(mPhoneStateListener, PHONE_EVENTS);

            started = true;

        }

    }

    /**
     * Reports true until the first service-state callback arrives, because mServiceState starts as
     * STATE_IN_SERVICE.
     */
    public boolean isServiceStateGood() {

        return mServiceState == ServiceState.STATE_IN_SERVICE;

    }

    @Override
    public void onDestroy() {

        Log.i(TAG, "onDestroy");

        // The receiver is unregistered first, so no broadcast reaches updateTransferNotification
        // during teardown.
        unregisterReceiver(mReceiver);

        stopIAFYService();

        mHandler.removeCallbacks(mCheckStuffRunnable);
        // Quitting the looper drops every message still pending on the handler thread.
        mThread.quit();

    }

    private void stopIAFYService() {

        // Stops the listener only if it was registered; started is then cleared so
        // startIAFYService can register it again.
        if (started) {

            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);

            started = false;

        }

    }


    /**
     * Only forwards each callback to the outer service, which keeps the logic and state there.
     */
    private class IAFYPhoneStateListener extends PhoneStateListener {

        /**
         * @param state state of telephony call ringing
         * @param incomingNumber number of incoming phone call
         */
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            Log.d("NUMERO", incomingNumber);
            IAFYService.this.onCallStateChangedImpl(state, incomingNumber);

        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {

            IAFYService.this.onServiceStateChangedImpl(serviceState);

        }

    }

    /**
     * The backend is polled only while the listener is active and the registration still matches.
     */
    private void checkStuff() {
        Log.d(TAG, "checkStuff " + started + ", " + hasValidSIMSerial());
        if (started && hasValidSIMSerial()) {
            IAFYBackend.instance(this).notificationsUpdate();
        }

    }

    private Runnable mCheckStuffRunnable = new Runnable() {
        @Override
        public void run() {

            IAFYService.this.checkStuff();

            // Re-posting itself after each run makes the check repeat every five minutes until
            // onDestroy removes it.
            mHandler.postDelayed(this, CHECK_NOTIFICATIONS_TIMEOUT);

        }

    };

    private static final int CHECK_TRANSFER_IS_ACTIVE = 30000;

    /**
     * Posted once from onCreate. Later refreshes come from mReceiver.
     */
    private Runnable mCheckTransferRunnable = new Runnable() {
        @Override
        public void run() {
            IAFYService.this.updateTransferNotification();
        }
    };

    /**
     * These flags limit the EXTRA_TIME_SLOTS broadcast to once per service instance for each
     * branch. Without them, mReceiver would call updateTransferNotification again on every
     * broadcast, which would broadcast again, and so on.
     */
    private boolean avvio = false;
    private boolean avvio_fasce = false;

    /**
     * Transfer-always takes priority. Otherwise the notification shows only while the current time
     * falls in a time slot, and it is hidden in every other case.
     */
    public void updateTransferNotification() {

        if (AppSettings.instance(this).transferAlways.get(false)) {

            NotificationHelper.showTransferNotification(this,
                    "IAFY",
                    "Il trasferimento di chiamata SEMPRE è attivo.");


            if(!avvio) {
                Log.d("updateTransferNotification", "Eccomi");
                UpdateHelper.sendUpdateSignal(this, UpdateHelper.EXTRA_TIME_SLOTS);
                avvio=true;
            }

        } else {

            if (TimeSlot.isInSomeTimeSlot(new DateTime())) {

                NotificationHelper.showTransferNotification(

                        this,
                        "IAFY",
                        "Il trasferimento di chiamata è attivo in questa fascia oraria");

                if(!avvio_fasce){
                    Log.d("updateTransferNotification", "Eccomi");
                    UpdateHelper.sendUpdateSignal(this, UpdateHelper.EXTRA_TIME_SLOTS);
                    avvio_fasce=true;
                }

            }

            else {

                NotificationHelper.hideTransferNotification(this);

            }

        }

    }

    /**
     * Looks up getITelephony declared on the runtime class of mTelephonyManager, makes it
     * accessible and invokes it. Any of the four reflection exceptions gives null, which leaves
     * endCurrentCall unable to end calls below API 28.
     */
    private ITelephony getTelephonyService() {

        ITelephony telephonyService;

        try {

            String className = mTelephonyManager.getClass().getName();
            Class c = Class.forName(className);
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            telephonyService = (ITelephony)m.invoke(mTelephonyManager);

        } catch (ClassNotFoundException e) {

            e.printStackTrace();

            return null;

        } catch (InvocationTargetException e) {

            e.printStackTrace();

            return null;

        } catch (NoSuchMethodException e) {

            e.printStackTrace();

            return null;

        } catch (IllegalAccessException e) {

            e.printStackTrace();

            return null;

        }

        return telephonyService;

    }

    /**
     * Returns true only when the platform call returned without RemoteException. It returns false
     * when neither backend is available, or when ANSWER_PHONE_CALLS is missing on API 28 and
     * above.
     */
    private boolean endCurrentCall() {

        boolean ret = false;

        if (mTelephonyService != null || tm != null) {

            try {

                if (android.os.Build.VERSION.SDK_INT >= 28) {


                    int permissionStatus = ActivityCompat.checkSelfPermission(this,
                            Manifest.permission.ANSWER_PHONE_CALLS);

                    if (permissionStatus != PackageManager.PERMISSION_GRANTED) {

                        return false;

                    }

                    tm.endCall();
                    Log.d("TELEPHONYSERVICE", "TM");

                } else {
                    Log.d("TELEPHONYSERVICE", "MTELEPHONY");
                    mTelephonyService.endCall();
                }


                ret = true;

            } catch (RemoteException e) {

                e.printStackTrace();

            }

        }

        return ret;

    }

    private static final int REQUEST_READ_PHONE_STATE = 102;


    /**
     * The checks run in a fixed order and the first match decides: disabled, whitelist,
     * transfer-always, anonymous or blacklist, then time slot. For example, with transferAlways
     * set, a whitelisted number is still let through, because the whitelist is checked first.
     */
    private boolean isBlockedNumber(String number, DateTime date) {

        if (AppSettings.instance(this).transferDisable.get(false)) {

            AnswersUtils.logBlockedReason(this, number, false, "transfer is disabled");

            return false;

        }

        if (Contact.isNumberInWhiteList(number)) {

            Log.d(TAG, String.format("The number is in white list [%s]", number));

            AnswersUtils.logBlockedReason(this, number, false, "number in whitelist");

            return false;

        }

        if (AppSettings.instance(this).transferAlways.get(false)) {

            AnswersUtils.logBlockedReason(this, number, true, "because transfer always");

            return true;

        }

        // A null or empty number counts as anonymous. It is blocked here only when both
        // transferBusy and anonymousNotificationsBlocked are set.
        boolean isAnonymousCallBlocked = TextUtils.isEmpty(number);

        boolean transferBusy = AppSettings.instance(this).transferBusy.get(false);

        boolean anonymousBlocked = AppSettings.instance(this).anonymousNotificationsBlocked.get(false);

        if (isAnonymousCallBlocked) {

            if (transferBusy && anonymousBlocked) {

                Log.d(TAG, "The number is anonymous: blocked");

                AnswersUtils.logBlockedReason(this, number, true, "number is anonymous");

                return true;

            }

        } else {

            boolean numberInBlackList = Contact.isNumberInBlackList(number);

            if (transferBusy && numberInBlackList) {

                Log.d(TAG, String.format("The number is in black list [%s]", number));

                AnswersUtils.logBlockedReason(this, number, true, "number in blacklist");

                return true;

            }



        }

        // This applies to any number that reached it, including anonymous or blacklisted numbers
        // whose flag combination did not block them above.
        if (TimeSlot.isInSomeTimeSlot(date)) {

            Log.d(TAG, String.format("The number is in a blocked slot [%s]", number));

            AnswersUtils.logBlockedReason(this, number, true, "number in time slot");

            return true;

        }

        return false;

    }

    /**
     * Holds the number of the call in progress. OFFHOOK with "A" sets it, a ringing call from "B"
     * is then not filtered, and only IDLE reporting "A" clears it.
     */
    private String mTalkingNumber = null;
    private void onCallStateChangedImpl(int state, String incomingNumber) {

        DateTime now = new DateTime();

        String stateString = "none";

        switch(state) {

            case TelephonyManager.CALL_STATE_IDLE:
                stateString = "idle";
                break;

            case TelephonyManager.CALL_STATE_OFFHOOK:
                stateString = "off hook";
                break;

            case TelephonyManager.CALL_STATE_RINGING:
                stateString = "ringing";
                break;

        }

        Log.d(TAG, String.format("onCsC [%s, %s]", stateString, incomingNumber));

        if (mTalkingNumber == null && state == TelephonyManager.CALL_STATE_OFFHOOK) {

            mTalkingNumber = incomingNumber;

        } else if (mTalkingNumber != null && mTalkingNumber.equals(incomingNumber) && state == TelephonyManager.CALL_STATE_IDLE) {

            mTalkingNumber = null;

        }

        Log.d(TAG, String.format("onCsC talking number [%s]", mTalkingNumber));

        // Only a ringing call with no other active call is filtered, so a call waiting during a
        // conversation is never ended.
        if (state == TelephonyManager.CALL_STATE_RINGING && mTalkingNumber == null) {

            // Null is stored as the text "NULL", so the debug setting always holds a non-null
            // value.
            AppSettings.instance(this).debugLastCall.set(incomingNumber == null ? "NULL" : incomingNumber);

            String num = incomingNumber;

            Log.d(TAG, String.format("anonymous ?? [%s, %b]", num, AppSettings.instance(this).anonymousNotificationsBlocked.get(false)));

            // The whitelist, blacklist and anonymity checks all see the number in the form
            // returned by getLocalPhoneNumber, not the raw one.
            num = PhoneNumbers.getLocalPhoneNumber(num);


            AnswersUtils.logCallToFilter(this, num);

            if (isBlockedNumber(num, now)) {

                Log.d(TAG, String.format("onCsC: prepare to end [%s]", num));

                boolean ended = endCurrentCall();

                Log.d(TAG, String.format("onCsC: ended [%s, %b]", num, ended));

            }

        } else {

            Log.d(TAG, String.format("onCsC not checking number [%s]", incomingNumber));

        }

        Log.d(TAG, String.format("onCsC end [%s]", incomingNumber));

    }

    private void onServiceStateChangedImpl(ServiceState serviceState) {

        mServiceState = serviceState.getState();

        Log.d(TAG, "onServiceStateChanged " + mServiceState);

    }

    private static final String TAG = IAFYService.class.getSimpleName();
    private TelephonyManager mTelephonyManager;
    private DownloadManager mDownloadManager;

    private boolean started = false;
    /**
     * Starts as in-service, so isServiceStateGood is true before any callback.
     */
    private int mServiceState = ServiceState.STATE_IN_SERVICE;
    private PhoneStateListener mPhoneStateListener = new IAFYPhoneStateListener();

    private ITelephony mTelephonyService;
    private TelecomManager tm;
    /**
     * Static, so every instance shares it; each onCreate replaces it.
     */
    private static Preferenze mPref;
    private Handler mHandler;
    private HandlerThread mThread;

    /**
     * Builds the intent with the application context and calls startService on every SDK level.
     */
    public static void startService(Context context) {

        Intent intent = new Intent(context.getApplicationContext(), IAFYService.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            context.startService(intent);

        } else {

            context.startService(intent);

        }

    }

    /**
     * Lets same-process clients reach this exact service instance after binding.
     */
    public class LocalBinder extends Binder {

        public IAFYService getService() {

            return IAFYService.this;

        }

    }

    IBinder mBinder = new LocalBinder();

    /**
     * Registered without a handler, so onReceive runs on the main thread, not on mThread. Every
     * update signal refreshes the transfer notification, whatever extras it carries.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            IAFYService.this.updateTransferNotification();

        }

    };

    /**
     * START_STICKY asks the system to recreate the service after it is killed. That reruns
     * onCreate, which restarts the listener and timers if registration still matches.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

}

package it.rawfish.virtualphone.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import it.rawfish.virtualphone.IAFYApplication;
import it.rawfish.virtualphone.services.IAFYService;

/**
 * Activity that starts the call-filter service and stays bound to it while it exists.
 */
public class IAFYServiceActivity extends IAFYActivity {

    private IAFYService mService;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = ((IAFYService.LocalBinder) binder).getService();
            // the filter starts only once the SIM serial is saved and READ_PHONE_STATE granted: retry on each bind
            mService.startIAFYService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IAFYService.startService(this);
        bindService(new Intent(this, IAFYService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(mConnection);
        mService = null;
        super.onDestroy();
    }

    /**
     * The bound service, or null until the binding completes.
     */
    public IAFYService getService() {
        return mService;
    }

    public IAFYApplication getIAFYApplication() {
        return (IAFYApplication) getApplication();
    }
}

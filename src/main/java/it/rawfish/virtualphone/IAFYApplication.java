package it.rawfish.virtualphone;

import android.app.Application;

import com.activeandroid.ActiveAndroid;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;

import it.rawfish.virtualphone.model.UpdateHelper;

/**
 * Sets up the libraries every screen relies on (ActiveAndroid database, Facebook SDK), keeps the
 * Facebook callback manager that the social sign-in screens share and keeps the launcher badge
 * in step with the update broadcasts.
 */
public class IAFYApplication extends Application {

    private CallbackManager mFacebookCallbackManager;

    @Override
    public void onCreate() {
        super.onCreate();
        ActiveAndroid.initialize(this);
        // The app id comes from the com.facebook.sdk.ApplicationId meta-data in the manifest.
        FacebookSdk.sdkInitialize(this);
        mFacebookCallbackManager = CallbackManager.Factory.create();
        // The update broadcast is implicit, so from target SDK 26 a manifest receiver never gets it.
        registerReceiver(new NotificationBadgeReceiver(), UpdateHelper.sIntentFilter);
    }

    public CallbackManager getFacebookCallbackManager() {
        return mFacebookCallbackManager;
    }
}

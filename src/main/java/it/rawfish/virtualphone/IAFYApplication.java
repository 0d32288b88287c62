package it.rawfish.virtualphone;

import android.app.Application;

import com.activeandroid.ActiveAndroid;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;

/**
 * Sets up the libraries every screen relies on (ActiveAndroid database, Facebook SDK) and keeps the
 * Facebook callback manager that the social sign-in screens share.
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
    }

    public CallbackManager getFacebookCallbackManager() {
        return mFacebookCallbackManager;
    }
}

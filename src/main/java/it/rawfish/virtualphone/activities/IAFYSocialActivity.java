/*
 * Runs Twitter and Facebook sign-in for the activities that extend this one. Each login first
 * checks that the network's own app is installed, and shows a toast if it is not. Twitter replies
 * through a TwitterAuthClient callback. Facebook replies through the LoginManager callback
 * registered in onCreate, which then fetches id, name and email with a Graph "me" request. Both
 * paths end in setSocialRegistrationCredentials with a short network code. onActivityResult passes
 * every activity result to both SDKs, and that is how their login screens report back.
 */
package it.rawfish.virtualphone.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.logging.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IAFYSocialActivity extends IAFYServiceActivity {

    private static final String TAG = IAFYSocialActivity.class.getSimpleName();

    private static final int REQUEST_GOOGLE_PLUS_SIGN = 29479;

    private TwitterAuthClient mTwitterAuthClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // This has to happen before doFacebookLogin runs, because the application-wide callback
        // manager only gets results through onActivityResult below.
        LoginManager.getInstance().registerCallback(getIAFYApplication().getFacebookCallbackManager(), mFacebookCallbacks);

        // doTwitterLogin and onActivityResult both use this client, so both rely on onCreate
        // having already run.
        mTwitterAuthClient = new TwitterAuthClient();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public static final String APP_FB = "com.facebook.katana";
    public static final String APP_TW = "com.twitter.android";

    /**
     * Returns true only when the package lookup succeeds; a NameNotFoundException means the app is
     * not installed.
     */
    private boolean appInstalledOrNot(String packageName) {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    public void doTwitterLogin() {
        if (appInstalledOrNot(APP_TW)) {
            // The outcome comes back through the onActivityResult forwarding below, not straight
            // from this call.
            mTwitterAuthClient.authorize(this, new Callback<TwitterSession>() {
                @Override
                public void success(Result<TwitterSession> result) {
                    Log.d(TAG, "Logged with twitter");

                    final String username = result.data.getUserName();
                    final String userid = String.valueOf(result.data.getUserId());
                    final String token = result.data.getAuthToken().token;
                    // Twitter supplies no email here, so null goes in that slot, and the numeric
                    // user id is passed as text.
                    setSocialRegistrationCredentials("tw", username, null, userid, token);
                }

                @Override
                public void failure(TwitterException e) {
                    // A failure is only logged; the user sees no message.
                    Log.e(TAG, "Failed login with twitter");
                    e.printStackTrace();
                }
            });
        } else {
            Toast.makeText(this, R.string.toast_error_twitter_not_installed, Toast.LENGTH_LONG).show();
        }
    }

    public void doFacebookLogin() {
        if (appInstalledOrNot(APP_FB)) {
            List<String> permissions = new ArrayList<String>();
            permissions.add("email");
            permissions.add("public_profile");
            // Clears any current Facebook session first, so each call starts a new login.
            LoginManager.getInstance().logOut();
            LoginManager.getInstance().logInWithReadPermissions(this, permissions);
        } else {
            Toast.makeText(this, R.string.toast_error_facebook_not_installed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The base version only logs. Subclasses override it to use the values: social is "tw" or
     * "fb", and email is null for Twitter.
     */
    public void setSocialRegistrationCredentials(String social, String name, String email, String id, String token) {
        Log.d(TAG, "setSocialRegistrationCredentials " + social);
    }

    private FacebookCallback<LoginResult> mFacebookCallbacks = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            Log.d(TAG, "FacebookCallback.onSuccess " + loginResult);
            // The access token comes from this login, and the reply arrives later on the callback
            // below.
            GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject me, GraphResponse response) {
                    Log.v(TAG, response.getJSONObject().toString());
                    JSONObject meJSONObject = response.getJSONObject();
                    String email;
                    // Placeholders stand in for any field the response lacks. For example, a reply
                    // without "email" keeps the no-email text.
                    String name = getString(R.string.placeholder_registration_social_no_name);
                    String facebookId = null;
                    email = getString(R.string.placeholder_registration_social_no_email);
                    try {
                        // If a JSONException is thrown partway through, the fields read before it
                        // keep their values and the rest keep their defaults.
                        if (meJSONObject.has("id")) facebookId = meJSONObject.getString("id");
                        if (meJSONObject.has("name")) name = meJSONObject.getString("name");
                        if (meJSONObject.has("email")) email = meJSONObject.getString("email");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // facebookId can still be null here, and the token is read from the current
                    // access token, not from loginResult.
                    setSocialRegistrationCredentials("fb", name, email, facebookId,
                            AccessToken.getCurrentAccessToken().getToken());
                    Toast.makeText(IAFYSocialActivity.this, R.string.error_login_ok, Toast.LENGTH_SHORT).show();
                }
            });
            Bundle params = new Bundle();
            // Limits the reply to these three fields; the email permission requested in
            // doFacebookLogin is what allows "email" to appear.
            params.putString("fields", "id,name,email");
            request.setParameters(params);
            request.executeAsync();
        }

        @Override
        public void onCancel() {
            Log.d(TAG, "onCancel");
        }

        @Override
        public void onError(FacebookException exception) {
            Toast.makeText(IAFYSocialActivity.this, R.string.error_facebook_login, Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to both the Twitter client and the Facebook callback manager, whatever
        // its request code.
        mTwitterAuthClient.onActivityResult(requestCode, resultCode, data);
        getIAFYApplication().getFacebookCallbackManager().onActivityResult(requestCode, resultCode, data);
    }
}

/*
 * Routes the user on launch by whether a service endpoint is saved. With no endpoint, it wipes
 * stored data and opens login while staying on the stack. With an endpoint, it goes to the main
 * screen and closes itself.
 */
package it.rawfish.virtualphone;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import it.rawfish.virtualphone.activities.LoginActivity;
import it.rawfish.virtualphone.activities.MainActivity;
import it.rawfish.virtualphone.utils.LogoutHelper;

public class LoadingActivity extends AppCompatActivity {

    Preferenze mPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        mPref = new Preferenze(this);

        // getStringByLabel returns an empty string, never null, when the key is missing, so equals
        // is safe here.
        if (mPref.getStringByLabel(Global.ENDPOINT_GIVE).equals("")) {

            LogoutHelper.clearAllData(this);
            // finish is not called, so this activity resumes through onRestart after login.
            LoginActivity.startActivity(this);


        } else {

            startActivity(new Intent(this, MainActivity.class));
            finish();

        }

    }

    /**
     * Back here once the login screen closes: the endpoint is saved by then, so home follows.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (!mPref.getStringByLabel(Global.ENDPOINT_GIVE).equals("")) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }
}

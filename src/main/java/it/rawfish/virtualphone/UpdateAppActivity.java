package it.rawfish.virtualphone;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class UpdateAppActivity extends AppCompatActivity {
    TextView version_text;
    Preferenze mPref;

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, UpdateAppActivity.class));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_app);
        version_text    = (TextView) findViewById(R.id.versione_text);
        mPref = new Preferenze(this);

        PackageInfo pInfo;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // If "appVersionPortal" was never stored, whatever getStringByLabel returns for it is
            // appended as is.
            String version = "La tua app IAFY installata è alla versione "+pInfo.versionName+". E' disponibile la nuova versione "+mPref.getStringByLabel("appVersionPortal");
            version_text.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // back navigation is disabled on this screen
    }

    public void ActionDownload(View view) {
        Uri uri = Uri.parse("http://www.app-download.example/APKAndroid9/APKAndroid9.html");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }
}

/*
 * Screen that tells the user a newer app version is available and offers a download link.
 * startIfNewer decides whether to open it by comparing the version text stored in Preferenze with
 * BuildConfig.VERSION_NAME, one dotted part at a time. onCreate shows the installed versionName
 * next to the stored portal version. Back presses are swallowed.
 */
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

    /** Opens this screen when the version the portal gave with the profile is newer than this one. */
    public static void startIfNewer(Context context) {
        String[] portal = new Preferenze(context).getStringByLabel(Global.APP_VERSION_PORTAL).split("\\.");
        String[] installed = BuildConfig.VERSION_NAME.split("\\.");
        // Walks to the length of the longer version, and a missing part counts as 0, so "1.2" and
        // "1.2.0" are equal and nothing opens. Example: portal "1.10" against installed "1.9"
        // gives 0 at part 0 and 10-9=1 at part 1, so the screen opens.
        for (int i = 0; i < Math.max(portal.length, installed.length); i++) {
            int diff = versionPart(portal, i) - versionPart(installed, i);
            if (diff != 0) {
                if (diff > 0) {
                    startActivity(context);
                }
                // The first differing part decides. If the installed version is newer, it returns
                // without opening. If every part is equal, the loop ends and nothing opens.
                return;
            }
        }
    }

    private static int versionPart(String[] parts, int i) {
        // Drops every non-digit and prefixes "0", so an empty or letters-only part parses as 0.
        // For example, "3-beta" becomes "03", which is 3.
        return i < parts.length ? Integer.parseInt("0" + parts[i].replaceAll("\\D", "")) : 0;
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

    /**
     * Hands a fixed page address to whatever app handles ACTION_VIEW for it.
     */
    public void ActionDownload(View view) {
        Uri uri = Uri.parse("http://www.app-download.example/APKAndroid9/APKAndroid9.html");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }
}

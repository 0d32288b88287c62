/*
 * Tells the user a newer app exists and opens its download page in a browser.
 */
package it.rawfish.virtualphone;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class LoadingNewAppActivity extends AppCompatActivity {

    public static void startActivity(Context context) {
        Intent i = new Intent(context, LoadingNewAppActivity.class);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading_new_app);
    }

    /**
     * It is public with a single View parameter, the form Android requires for an onClick handler
     * named in a layout.
     */
    public void ActionDownload(View view) {

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.download-host.example/download_iafy.html"));
        startActivity(i);

    }
}

/*
 * Base activity that keeps at most one non-cancellable progress dialog and closes it when the
 * activity is destroyed.
 */
package it.rawfish.virtualphone.activities;

import android.app.ProgressDialog;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens: an AppCompat activity with one blocking progress dialog.
 */
public class IAFYActivity extends AppCompatActivity {

    private ProgressDialog mProgressDialog;

    public void showProgressDialog(int stringRes) {
        // Closing the old dialog first leaves only one on screen.
        dismissProgressDialog();
        mProgressDialog = ProgressDialog.show(this, null, getString(stringRes), true);
        mProgressDialog.setCancelable(false);
    }

    public void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }

    @Override
    protected void onDestroy() {
        // Closing it before destruction keeps the dialog window from outliving its activity.
        dismissProgressDialog();
        super.onDestroy();
    }
}

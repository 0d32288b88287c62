/*
 * Background task that moves a picked contact into a message group of its own. It is executed with
 * the contact-pick Intent as its first argument. onPreExecute shows a progress dialog that cannot
 * be cancelled. doInBackground resolves the contact, and when it has no custom message, first
 * takes its number out of any existing group and then asks the backend to create a user group
 * holding only that number. Each backend response is passed to IAFYBackend.updateGroups.
 * onPostExecute shows an error toast on false and closes the dialog.
 */
package it.rawfish.virtualphone.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.api.IAFYBackend;
import it.rawfish.virtualphone.api.RespGroups;
import it.rawfish.virtualphone.logging.Log;
import it.rawfish.virtualphone.model.Contact;
import it.rawfish.virtualphone.model.MessageGroup;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

class AddCustomMessageForUserAsyncTask extends AsyncTask<Intent, Integer, Boolean> {
    private static final String TAG = AddCustomMessageForUserAsyncTask.class.getSimpleName();
    /**
     * Kept for the task's whole life; it supplies context for the backend, the strings and the
     * toasts.
     */
    private Activity mActivity;

    private ProgressDialog mProgressDialog;

    public AddCustomMessageForUserAsyncTask(Activity activity) {
        mActivity = activity;
        mProgressDialog = new ProgressDialog(activity);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(mActivity.getString(R.string.dialog_add_contact));
        mProgressDialog.show();
    }

    @Override
    protected void onPostExecute(Boolean bool) {
        super.onPostExecute(bool);
        // False comes from a null updateGroup response or a caught RetrofitError. The dialog is
        // dismissed on both paths.
        if (!bool) {
            Toast.makeText(mActivity, R.string.toast_request_generic_error, Toast.LENGTH_LONG).show();
        }
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected Boolean doInBackground(Intent... intents) {
        // Only the first Intent passed to execute is used.
        Intent intent = intents[0];
        Contact contactPick = Contact.getOrCreatePersonFromPickIntent(mActivity, intent, false);
        Log.d(TAG, "doInBackground: " + contactPick);

        try {
            // se l'utente scelto appartiene a un gruppo, rimuovere il numero dal gruppo
            if (!contactPick.hasCustomMessage && contactPick.messageGroup != null) {
                // A contact that already has a custom message skips both blocks, and the task
                // returns true without calling the backend.
                MessageGroup messageGroup = contactPick.messageGroup;
                List<String> content = messageGroup.loadNumbers();
                // Removes the first entry equal to the number; if the number is absent, the list
                // is unchanged. The list is then sent as its toString form, for example "[111,
                // 222]".
                content.remove(contactPick.number);
                Log.d(TAG, "doInBackground: remove " + content);
                RespGroups newGroups = IAFYBackend
                        .instance(mActivity)
                        .getApi()
                        .updateGroup((int) messageGroup.remoteId, messageGroup.name, content.toString());
                Log.d(TAG, "doInBackground: updateGroup " + newGroups);
                // A null response stops the task here, before the new group is created.
                if (newGroups == null) {
                    return false;
                }
                IAFYBackend.instance(mActivity).updateGroups(newGroups);
            }

            // crea un nuovo gruppo
            if (!contactPick.hasCustomMessage) {
                List<String> content = new ArrayList<>();
                content.add(contactPick.number);
                Log.d(TAG, "doInBackground: createGroup");
                RespGroups newGroups = IAFYBackend
                        .instance(mActivity)
                        .getApi()
                        .createGroup(
                                IAFYBackend.GROUP_TYPE_USER,
                                contactPick.number,
                                content.toString());
                Log.d(TAG, "doInBackground: createGroup " + newGroups);
                IAFYBackend.instance(mActivity).updateGroups(newGroups);
            }

        } catch (RetrofitError error) {
            error.printStackTrace();
            return false;
        }
        return true;
    }
}

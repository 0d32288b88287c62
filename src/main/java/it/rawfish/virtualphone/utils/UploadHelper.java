/*
 * Sends a group's audio or text message to IAFYBackend while a non-cancellable progress dialog
 * blocks the screen. Each entry point shows the dialog first, then starts the backend call, and
 * relies on the OnSuccessFailure callback to dismiss it. Any path that never reaches the backend
 * must therefore dismiss the dialog itself. A recorded file is sent by its URI path directly. A
 * picked file is first copied through FileHelper into a temporary .mp3, which is deleted once the
 * upload reports either outcome.
 */
package it.rawfish.virtualphone.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.api.IAFYBackend;
import it.rawfish.virtualphone.logging.Log;

import java.io.File;
import java.io.FileNotFoundException;

public class UploadHelper {
    public static void uploadRecordedFile(final Context context, Intent data, int groupId) {
        // The URI's path is handed to the backend as a file path, so the recording URI must name a
        // local file.
        Uri recordUri = data.getData();
        final ProgressDialog dialogLoading = ProgressDialog.show(context, null, context.getString(R.string.label_wait), true);
        dialogLoading.setIndeterminate(true);
        dialogLoading.setCancelable(false);

        IAFYBackend.instance(context).updateGroupMessageAudio(groupId, recordUri.getPath(), new IAFYBackend.OnSuccessFailure() {
            @Override
            public void onSuccess() {
                dialogLoading.dismiss();

            }

            @Override
            public void onFailure(int errorCode) {
                dialogLoading.dismiss();
                // Only failure is reported to the user; success just closes the dialog.
                Toast.makeText(context, context.getString(R.string.error_loading_file), Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void uploadPickedFile(final Context context, Intent data, int groupId) {
        final ProgressDialog dialogLoading = ProgressDialog.show(context, null, context.getString(R.string.label_wait), true);
        dialogLoading.setIndeterminate(true);
        dialogLoading.setCancelable(false);

        Uri recordUri = data.getData();
        final String lastPathSegment = recordUri.getLastPathSegment();
        // Keeps the text after the last colon of the last path segment to name the temp file:
        // "audio:42" becomes "42". With no colon, lastIndexOf gives -1 and the whole segment is
        // kept.
        String last = lastPathSegment.substring(lastPathSegment.lastIndexOf(":") + 1);
        try {
            // The resolver stream is copied to a temp file because the backend call takes a file
            // path.
            final File file = FileHelper.inputStreamToTempFile(context, context.getContentResolver().openInputStream(recordUri), last, ".mp3");
            if (file != null) {

                IAFYBackend.instance(context).updateGroupMessageAudio(groupId, file.getAbsolutePath(), new IAFYBackend.OnSuccessFailure() {
                    @Override
                    public void onSuccess() {
                        dialogLoading.dismiss();
                        file.delete();
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        Toast.makeText(context, context.getString(R.string.error_loading_file), Toast.LENGTH_LONG).show();
                        dialogLoading.dismiss();
                        file.delete();
                    }
                });
            } else {
                // Without a file there is no backend call, so the dialog is closed here and the
                // user sees no message.
                dialogLoading.dismiss();
            }
        } catch (FileNotFoundException e) {
            // A URI the resolver cannot open closes the dialog silently and only prints the stack
            // trace.
            dialogLoading.dismiss();
            e.printStackTrace();
        }
    }

    public static void uploadMessage(final Context context, Intent data, int groupId) {
        // The text comes from the "extra_message" extra, the same key that is read for the backend
        // call below.
        Log.d("TAG", "uploadMessage + " + data.getStringExtra("extra_message"));
        final ProgressDialog dialogLoading = ProgressDialog.show(context, null, context.getString(R.string.label_wait), true);
        dialogLoading.setIndeterminate(true);
        dialogLoading.setCancelable(false);

        IAFYBackend.instance(context).updateGroupMessage(groupId, data.getStringExtra("extra_message"), new IAFYBackend.OnSuccessFailure() {
            @Override
            public void onSuccess() {
                dialogLoading.dismiss();
            }

            @Override
            public void onFailure(int errorCode) {
                dialogLoading.dismiss();
                Toast.makeText(context, context.getString(R.string.progress_error_generic), Toast.LENGTH_LONG).show();
            }
        });
    }
}

/*
 * Hands an audio file to the system DownloadManager, which fetches it from the backend URL built
 * for the given path and saves it in the public Downloads folder under the path's last segment,
 * notifying when done.
 */
package it.rawfish.virtualphone.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import it.rawfish.virtualphone.api.IAFYBackend;

public class DownloadHelper {

    public static void downloadRequest(Context context, String audioPath){
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(IAFYBackend.instance(context).getAudioUrl(audioPath)));
        // Keeps the text after the last '/', so "rec/2/a.mp3" gives "a.mp3"; a path with no '/'
        // gives index -1, and the whole path is used.
        String fileName = audioPath.substring(audioPath.lastIndexOf('/') + 1);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        downloadManager.enqueue(request);
    }

}

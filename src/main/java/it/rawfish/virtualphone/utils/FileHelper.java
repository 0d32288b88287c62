/*
 * Copies an input stream into a new temp file in the app cache directory and returns it, or null
 * when any read or write fails.
 */
package it.rawfish.virtualphone.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileHelper {


    public static File inputStreamToTempFile(Context context, InputStream inputStream, String path, String extension) {
        File file = null;
        File directory = context.getCacheDir();
        try {
            // The name is the prefix "aaa-" plus path, a random part, then the extension as
            // suffix; a null extension yields ".tmp", and the prefix is always longer than the
            // three characters Java requires.
            file = File.createTempFile("aaa-"+path, extension, directory);
            byte[] buffer = new byte[1024];
            OutputStream out = new FileOutputStream(file);
            int length;
            // read returns -1 only at end of stream, and each pass writes exactly the bytes read,
            // so a short final chunk is not padded.
            while ((length = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            inputStream.close();
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            // a partial copy is no copy
            if (file != null) {
                file.delete();
            }
            file = null;
        }
        return file;
    }


}

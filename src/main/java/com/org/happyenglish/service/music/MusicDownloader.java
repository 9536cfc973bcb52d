/*
 * Copies the bytes at a URL into a file in a folder under external storage, 8 KB at a time, on the
 * calling thread. An IOException is printed rather than thrown, so the caller learns nothing of a
 * failure.
 */
package com.org.happyenglish.service.music;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class MusicDownloader {

    /**
     * Saves the bytes at url as dir + fileName under external storage, making the folder.
     */
    public void download(String url, String dir, String fileName) {
        File folder = new File(Environment.getExternalStorageDirectory(), dir);
        // Its result is ignored, so a folder that already exists is fine.
        folder.mkdirs();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new URL(url).openStream();
            out = new FileOutputStream(new File(folder, fileName));
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

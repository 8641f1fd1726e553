/*
 * Static helpers read files packaged in the application's assets through the given Activity's
 * AssetManager. FileExists only tests whether the asset can be opened. ReadBytesFile copies the
 * whole stream, and ReadBytes copies at most a caller-given number of bytes. Both readers collect
 * data in a ByteArrayOutputStream, return null when an IOException occurs, and close their streams
 * in finally blocks.
 */
package quavotor.com.androidplugins;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {
    static final String TAG = "Unity";

    public static boolean FileExists(Activity activity, String fullPath) {
        InputStream fileIs = null;
        try {
            fileIs = activity.getAssets().open(fullPath);
        } catch (IOException e) {
            e.printStackTrace();
            // A failed open, such as a missing asset, is the only false case; a successful open
            // returns true even if the later close fails.
            return false;
        } finally {
            try {
                fileIs.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    public static byte[] ReadBytesFile(Activity activity, String fullPath) {
        InputStream fileIs = null;
        ByteArrayOutputStream outputStream = null;
        byte[] content = null;
        try {
            try {
                fileIs = activity.getAssets().open(fullPath);
                outputStream = new ByteArrayOutputStream();
                // Copies in 1024-byte chunks until read returns -1, so the asset's size need not
                // be known in advance.
                byte[] buffer = new byte[1024];
                int length;
                while ((length = fileIs.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }
                content = outputStream.toByteArray();
                outputStream.close();
                // Clearing the reference after closing keeps the finally block from closing it a
                // second time; after an exception it stays set and is closed there.
                outputStream = null;
            } catch (IOException e) {
                // content is still null at this point, so a failed read returns null rather than a
                // partial array.
                e.printStackTrace();
            }
        } finally {
            try {
                if (fileIs != null) {
                    fileIs.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return content;
    }

    public static byte[] ReadBytes(Activity activity, String fullPath, int maxReadLength) {
        InputStream fileIs = null;
        ByteArrayOutputStream outputStream = null;
        byte[] content = null;
        try {
            fileIs = activity.getAssets().open(fullPath);
            outputStream = new ByteArrayOutputStream();
            // A negative limit is clamped to 0, which makes the buffer empty and the result a
            // zero-length array.
            if (maxReadLength < 0)
                maxReadLength = 0;
            // The buffer takes the smaller of the limit and the bytes available without blocking,
            // e.g. a limit of 4096 with 10000 available gives 4096, and with 300 available gives
            // 300.
            content = new byte[Math.min(maxReadLength, fileIs.available())];

            // a zero-length buffer always reads 0 bytes, so stop on anything but a positive count
            int length;
            // Each read asks only for what is left of the buffer, so at most content.length bytes
            // are read in all.
            while ((length = fileIs.read(content, 0, content.length - outputStream.size())) > 0) {
                outputStream.write(content, 0, length);
            }
            // Copying out of the stream trims the result to the bytes actually read, which can be
            // fewer than the buffer length if the stream ends early.
            content = outputStream.toByteArray();
            outputStream.close();
            outputStream = null;
        } catch (IOException e) {
            e.printStackTrace();
            // Resetting to null discards any buffer already allocated, so every IOException yields
            // null, as in ReadBytesFile.
            content = null;
        } finally {
            try {
                if (fileIs != null) {
                    fileIs.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return content;
    }
}

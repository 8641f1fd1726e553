/*
 * Decodes image bytes into a bitmap and saves it as a PNG in the device gallery. SaveImage picks
 * the path by Android version. On Q and later it inserts a MediaStore row under DCIM and streams
 * the compressed bitmap into it. On older versions it writes a file under external storage plus
 * save_path, then registers it and broadcasts a media scan. The two public entry points share the
 * same null and empty checks: one saves on a new thread, the other on the caller's thread and
 * returns the result.
 */
package quavotor.com.androidplugins;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ImageUtils {
    /**
     * Tag shared by every log call in this class.
     */
    static final String TAG = "Unity";

    /**
     * Returns null both when data is null and when BitmapFactory cannot decode the bytes.
     */
    public static Bitmap GetBitmaoByStream(byte[] data) {
        Bitmap bmp = null;
        if (null != data) {
            ByteArrayInputStream fs = new ByteArrayInputStream(data);
            bmp = BitmapFactory.decodeStream(fs);
        }
        return bmp;
    }

    /***
     **将已保存的图片文件登记到系统媒体库
     ***/
    private static Uri InsertImageOnlyOneImage(ContentResolver cr, String path){
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, path);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
        return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Returns true only when a decoded bitmap was written. Every exception ends in false through
     * the outer catch.
     */
    private static boolean SaveImage(final Activity target_activity, final String save_path, final byte[] data) {
        try {
            // The name is the current epoch milliseconds plus ".png", so two saves in the same
            // millisecond get the same name.
            String title = System.currentTimeMillis() + ".png";
            String fileName = null;
            // save_path is not read on this branch; the image always lands under DCIM.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues newImage = new ContentValues();
                newImage.put(MediaStore.Images.Media.DESCRIPTION, title);
                newImage.put(MediaStore.Images.Media.DISPLAY_NAME, title);
                newImage.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                newImage.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM);

                Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                ContentResolver cr = target_activity.getContentResolver();
                // insert returns null when no row can be created, which the else branch reports as
                // a failure.
                Uri localUri = cr.insert(contentUri, newImage);
                // Decoding happens after the insert, so an undecodable array still creates a row,
                // which the delete below removes.
                Bitmap bitmap = GetBitmaoByStream(data);
                if (localUri != null) {
                    OutputStream outStream = null;
                    try {
                        outStream = cr.openOutputStream(localUri);
                        // The bytes are re-encoded as PNG, so the quality of 60 has no effect. A
                        // failed save removes the inserted row again.
                        if (bitmap != null && bitmap.compress(Bitmap.CompressFormat.PNG, 60, outStream)) {
                            return true;
                        }
                        cr.delete(localUri, null, null);
                        return false;
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                        cr.delete(localUri, null, null);
                        return false;
                    } finally {
                        try {
                            if (outStream != null) outStream.close();
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }
                } else {
                    Log.e(TAG, "save image failed");
                    return false;
                }
            }else{
                // For example, save_path "Pictures/App" gives the external storage root followed
                // by "/Pictures/App".
                String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + save_path;
                fileName = title;
                File file = new File(dirPath);
                // mkdirs also creates any missing parent folder in save_path.
                if (!file.exists()) file.mkdirs();
                File targetFile = new File(file, fileName);

                Log.d(TAG, "图片，保存目录：" + file + ", 文件名：" + fileName);

                Bitmap bitmap = GetBitmaoByStream(data);
                // Returning here comes before the FileOutputStream is created, so no empty file is
                // left behind.
                if (bitmap == null) return false;
                FileOutputStream out = new FileOutputStream(targetFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 60, out);
                out.flush();
                out.close();
                //通知系统相册刷新
                InsertImageOnlyOneImage(target_activity.getContentResolver(), targetFile.getAbsolutePath());
                target_activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.fromFile(targetFile)));
                return true;
            }
        }catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns at once and discards SaveImage's result, so callers get no success signal. The data
     * array is read later on the new thread, so it should not be changed after this call.
     */
    public static void AsyncSaveImageToGallery(final Activity target_activity, final String save_path, final byte[] data) {
        if (data == null)
        {
            Log.w(TAG, "保存图片，data空");
            return;
        }
        if(save_path == null || save_path.isEmpty())
        {
            Log.w(TAG, "保存图片，保存目录空");
            return;
        }
        new Thread() {
            public void run() {
                SaveImage(target_activity, save_path, data);
            }
        }.start();
    }

    /**
     * Runs the decode and disk I/O on the calling thread, so calling it from the UI thread blocks
     * it until the save ends.
     */
    public static boolean SaveImageToGallery(Activity target_activity, String save_path, byte[] data) {
        if (data == null)
        {
            Log.w(TAG, "保存图片，data空");
            return false;
        }
        if(save_path == null || save_path.isEmpty())
        {
            Log.w(TAG, "保存图片，保存目录空");
            return false;
        }
        return SaveImage(target_activity, save_path, data);
    }
}

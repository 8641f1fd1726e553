/*
 * Shares a photo, given as encoded image bytes, or a local video file to Facebook through the
 * Facebook SDK. Each share method validates its input, wraps it in SDK share content, and then
 * picks one of two paths. If ShareDialog can show that content type, the dialog opens over the
 * given activity. Otherwise the content is posted directly through ShareApi with a callback that
 * only logs. GetBitmaoByStream supplies the decoded Bitmap that PhotoShare needs.
 */
package com.quavotor.kittenmatch;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;

import java.io.ByteArrayInputStream;
import java.io.File;

public class facebook_share {
    public static final String TAG = "Unity";

    /**
     * Returns true only when the dialog was shown. It returns false when the bytes give no bitmap
     * and also after the ShareApi fallback, whatever that share's later outcome.
     */
    static public boolean PhotoShare(Activity activity, byte[] bitmapBytes,String content)
    {
        Log.d(TAG,"开始Facebook分享图片");

        // A null or empty caption becomes an empty string, so the photo builder never receives
        // null.
        if(content == null || content.isEmpty())
        {
            content ="";
        }

        // Null or undecodable bytes give a null bitmap, which ends the share before any SDK object
        // is built.
        Bitmap bitmap = GetBitmaoByStream(bitmapBytes);
        if(bitmap == null)
        {
            Log.e(TAG,"外部传来数据不能生成bitmap");
            return false;
        }

        Log.d(TAG,"生成bitmap："+bitmap.getByteCount());

        SharePhoto sharePhoto = new SharePhoto.Builder()
                .setBitmap(bitmap)
                .setCaption(content)
                .build();


        SharePhotoContent sharePhotoContent = new SharePhotoContent.Builder()
                .addPhoto(sharePhoto).build();

        Log.d(TAG,"当前activity："+activity);

        // The dialog check is made per content class, so photo and video shares can take different
        // paths on the same device.
        if(ShareDialog.canShow(SharePhotoContent.class))
        {
            ShareDialog shareDialog = new ShareDialog(activity);
            Log.d(TAG,"可以显示分享对话框："+shareDialog.toString());
            shareDialog.show(sharePhotoContent);
            return true;
        }
        else
        {
            Log.d(TAG,"不能显示分享对话框,使用ShareAPI");
            // ShareApi.share completes asynchronously, and the callback only logs, so success,
            // cancel or error never reach the caller.
            ShareApi.share(sharePhotoContent, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    Log.d(TAG,"分享成功,使用ShareAPI");
                }

                @Override
                public void onCancel() {
                    Log.d(TAG,"取消分享,使用ShareAPI");
                }

                @Override
                public void onError(FacebookException error) {
                    Log.d(TAG,"分享出错,使用ShareAPI,"+error.toString());
                }
            });
        }

        return false;
    }

    static public boolean VideoShare(Activity activity, String videoPath){
        // An empty or null path fails before any file access.
        if(videoPath == null || videoPath.isEmpty())
        {
            Log.e(TAG, "videoPath is empty");
            return false;
        }
        Log.d(TAG,"开始Facebook分享视频");

        File videoFile = new File(videoPath);
        // The file must already exist; Uri.fromFile then builds a file Uri that the SDK reads the
        // video from.
        if(!videoFile.exists()){
            Log.e(TAG, "VideoShare：not exist "+videoPath);
            return false;
        }

        Uri localUrl = Uri.fromFile(videoFile);
        ShareVideo shareVideo = new ShareVideo.Builder()
                .setLocalUrl(localUrl)
                .build();

        ShareVideoContent shareVideoContent = new ShareVideoContent.Builder()
                .setVideo(shareVideo)
                .build();

        Log.d(TAG,"当前activity："+activity);
        if(ShareDialog.canShow(ShareVideoContent.class))
        {
            ShareDialog shareDialog = new ShareDialog(activity);
            Log.d(TAG,"可以显示分享对话框："+shareDialog.toString());
            shareDialog.show(shareVideoContent);
            return true;
        }else{
            Log.d(TAG,"不能显示分享对话框,使用ShareAPI");
            ShareApi.share(shareVideoContent, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    Log.d(TAG,"分享成功,使用ShareAPI");
                }

                @Override
                public void onCancel() {
                    Log.d(TAG,"取消分享,使用ShareAPI");
                }

                @Override
                public void onError(FacebookException error) {
                    Log.d(TAG,"分享出错,使用ShareAPI,"+error.toString());
                }
            });
        }
        return false;
    }

    /**
     * Wraps the array in a stream for BitmapFactory.decodeStream. Null input skips decoding, and
     * bytes BitmapFactory cannot decode also leave the result null.
     */
    static public Bitmap GetBitmaoByStream(byte[] data)
    {
        Bitmap bitmap = null;

        if(data != null)
        {
            ByteArrayInputStream ins  = new ByteArrayInputStream(data);
            bitmap = BitmapFactory.decodeStream(ins);
        }

        return bitmap;
    }
}

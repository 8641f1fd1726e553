/*
 * Checks photo and video sharing in facebook_share against ShareDialog.shown, the list of contents
 * handed to the dialog, which setUp clears. Photos are passed as PNG bytes made by png and videos
 * as a file path; each call returns whether a dialog was shown.
 */
package com.quavotor.kittenmatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.net.Uri;

import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/** Sharing a photo or a video through the Facebook share dialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FacebookShareTest {
    private SDKActivity activity;

    @Before
    public void setUp() {
        activity = GameStartTest.launch().get();
        ShareDialog.shown.clear();
    }

    public static byte[] png(int width, int height) {
        // Encodes a blank ARGB_8888 bitmap of the given size as PNG; PNG is lossless and ignores
        // the quality of 100, so decoding gives back the same width and height.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void photoAndVideoAreShownInTheShareDialog() throws Exception {
        assertTrue(facebook_share.PhotoShare(activity, png(6, 4), "My best score"));
        SharePhoto photo = ((SharePhotoContent) ShareDialog.shown.get(0)).getPhotos().get(0);
        assertEquals(6, photo.getBitmap().getWidth());
        assertEquals("My best score", photo.getCaption());

        File video = new File(activity.getFilesDir(), "replay.mp4");
        // An empty file is enough to share, while a path to a missing file is rejected in
        // shareRules.
        new FileOutputStream(video).close();
        assertTrue(facebook_share.VideoShare(activity, video.getPath()));
        assertEquals(Uri.fromFile(video), ((ShareVideoContent) ShareDialog.shown.get(1)).getVideo().getLocalUrl());
    }

    @Test
    public void shareRules() {
        assertTrue(facebook_share.PhotoShare(activity, png(2, 2), null));
        // A null caption reaches the dialog as an empty string.
        assertEquals("", ((SharePhotoContent) ShareDialog.shown.get(0)).getPhotos().get(0).getCaption());

        // Bytes that are not an image, null bytes, a missing file and an empty path each return
        // false and show nothing, so the count stays at the one successful share.
        assertFalse(facebook_share.PhotoShare(activity, "not an image".getBytes(), "caption"));
        assertFalse(facebook_share.PhotoShare(activity, null, "caption"));
        assertFalse(facebook_share.VideoShare(activity, new File(activity.getFilesDir(), "missing.mp4").getPath()));
        assertFalse(facebook_share.VideoShare(activity, ""));
        assertEquals(1, ShareDialog.shown.size());
    }
}

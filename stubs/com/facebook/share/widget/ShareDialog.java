package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.ShareContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's share dialog (a sign-in service, not here). It stands in for the
 * installed Facebook app, so it can always show; each content shown is logged and kept, in order.
 */
public class ShareDialog {
    public static final List<ShareContent> shown = Collections.synchronizedList(new ArrayList<ShareContent>());

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return true;
    }

    public void show(ShareContent content) {
        Log.d("ShareDialog", "show " + content.getClass().getSimpleName() + " over " + activity);
        shown.add(content);
    }
}

/*
 * Holds one scheduled notification: id, texts, icon resource names, channel name, vibration flag,
 * trigger time, repeat interval and lockscreen visibility. The channel name doubles as the channel
 * id, while importance and priority are fixed constants. Serialize and UnSerialize turn an entry
 * into a flat JSON object and back. LocalNotficationDatabase stores entries that way, so the key
 * names in the two methods must match.
 */
package com.quavotor.notification;

import android.app.NotificationManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import org.json.JSONObject;

public class NotificationData {
    /**
     * Used as the SparseArray key, as the id the notification is posted and cancelled under, and
     * as the notify_id extra.
     */
    protected int mNotificationId;
    protected String mContentTitle;
    protected String mContentText;
    protected String mSmallIcon;
    protected String mLargeIcon;
    protected boolean mChannelEnableVibrate;
    protected CharSequence mChannelName;
    /**
     * Epoch milliseconds at which the entry is due; the receiver shows it once the current time
     * reaches this value.
     */
    protected long mNotificationDate;
    /**
     * Milliseconds. A value of 0 or less makes the entry one-shot, deleted after showing. A
     * positive value pushes the date forward by this amount after each firing.
     */
    protected long mRepeatInterval;
    /**
     * Starts true, so entries are public on the lockscreen unless set otherwise.
     */
    protected boolean mLockscreenVisibility = true;

    public NotificationData(String channelName)
    {
        mChannelName = channelName;
    }

    public int GetNotificationId()
    {
        return mNotificationId;
    }

    public void SetNotificationId(int notificationId)
    {
        mNotificationId = notificationId;
    }

    public String GetTitle()
    {
        return mContentTitle;
    }

    public void SetTitle(String title)
    {
        mContentTitle = title;
    }

    public String GetContent()
    {
        return mContentText;
    }

    public void SetContent(String content)
    {
        mContentText = content;
    }

    public String GetChannelId()
    {
        return mChannelName.toString();
    }

    public CharSequence GetChannelName()
    {
        return mChannelName;
    }

    /**
     * Importance and priority are fixed and not stored.
     */
    public int GetChannelImportance()
    {
        return NotificationManager.IMPORTANCE_DEFAULT;
    }

    public boolean IsChannelEnableVibrate()
    {
        return mChannelEnableVibrate;
    }

    public int GetPriority()
    {
        return NotificationCompat.PRIORITY_DEFAULT;
    }

    public void SetNotificationDate(long date)
    {
        mNotificationDate = date;
    }

    public long GetNotificationDate()
    {
        return mNotificationDate;
    }

    public void SetLargeIcon(String icon) {
        mLargeIcon = icon;
    }

    public String GetLargeIcon() {
        return mLargeIcon;
    }

    public void SetSmallIcon(String icon) {
        mSmallIcon = icon;
    }

    public String GetSmallIcon() {
        return mSmallIcon;
    }


    public void SetChannelEnableVibrate(boolean enable) {
        mChannelEnableVibrate = enable;
    }

    public void setRepeatInterval(long interval) {
        mRepeatInterval = interval;
    }

    public long getRepeatInterval() {
        return mRepeatInterval;
    }

    public void SetLockscreenVisibility(boolean visible) {
        mLockscreenVisibility = visible;
    }

    public int getChannelLockscreenVisibility(){
        // True maps to VISIBILITY_PUBLIC and false to VISIBILITY_SECRET; the same value is used
        // for both the notification and its channel.
        return mLockscreenVisibility ? NotificationCompat.VISIBILITY_PUBLIC : NotificationCompat.VISIBILITY_SECRET;
    }

    /**
     * JSONObject.put drops the key when the value is null, so a null text or icon is left out.
     * UnSerialize then rejects that entry at getString. Exceptions are logged, and whatever was
     * put so far is still returned.
     */
    public String Serialize() {
        JSONObject jData = new JSONObject();
        try {
            jData.put("id", mNotificationId);
            jData.put("channel", mChannelName);
            jData.put("title", mContentTitle);
            jData.put("content", mContentText);
            jData.put("vibrate", mChannelEnableVibrate);
            jData.put("date", mNotificationDate);
            jData.put("large_icon", mLargeIcon);
            jData.put("small_icon", mSmallIcon);
            jData.put("repeat_interval", mRepeatInterval);
            jData.put("lockscreen_visibility", mLockscreenVisibility);
        } catch (Exception e) {
            Log.e("Notification", e.getMessage());
        }
        return jData.toString();
    }

    /**
     * Any missing field except repeat_interval and lockscreen_visibility makes the whole entry
     * null; a missing repeat interval means it does not repeat, a missing visibility means public.
     */
    public static NotificationData UnSerialize(String serializedBundle) {
        NotificationData notification = null;
        try {
            // Malformed JSON or a value of the wrong type also makes the result null, and
            // LoadNotifications skips such entries.
            JSONObject jData = new JSONObject(serializedBundle);
            notification = new NotificationData(jData.getString("channel"));
            notification.mNotificationId = jData.getInt("id");
            notification.mContentTitle = jData.getString("title");
            notification.mContentText = jData.getString("content");
            notification.mChannelEnableVibrate = jData.getBoolean("vibrate");
            notification.mNotificationDate = jData.getLong("date");
            notification.mLargeIcon = jData.getString("large_icon");
            notification.mSmallIcon = jData.getString("small_icon");
            if (jData.has("repeat_interval")) {
                notification.mRepeatInterval = jData.getLong("repeat_interval");
            } else {
                notification.mRepeatInterval = 0;
            }
            notification.mLockscreenVisibility = jData.optBoolean("lockscreen_visibility", true);
        } catch (Exception e) {
            Log.e("Notification", e.getMessage());
            notification = null;
        }
        return notification;
    }
}

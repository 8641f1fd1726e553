/*
 * Entry point the app uses to manage local notifications. It owns one LocalNotficationDatabase,
 * converts times given in seconds to milliseconds, and hands display, cancelling and settings to
 * NotificaionUtil. Create, or Init, must run first, because the database field is null until then.
 * Scheduling is driven by pause and resume: pause saves the list, clears the receiver's foreground
 * flag and sets the receiver alarm. Resume sets the flag again and reloads the list. Init also
 * fetches the Firebase messaging token asynchronously and stores it.
 */
package com.quavotor.notification;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Date;

public class NotificationController {
    /**
     * AddNotification takes seconds, while stored dates and intervals are milliseconds compared
     * with the current epoch time.
     */
    private static long MILLISECONDS_PER_SECOND = 1000;
    private Context mContext;
    private String TAG = "NotificationController";
    private LocalNotficationDatabase mLocalNotificationData = null;

    public static NotificationController Create(Context context)
    {
        NotificationController c = new NotificationController();
        c.Init(context);
        return c;
    }

    public void Init(Context context)
    {
        mContext = context;
        mLocalNotificationData = new LocalNotficationDatabase(mContext);

        try {
            // The token arrives later in the listener. A synchronous exception here, such as from
            // an uninitialised Firebase, is only logged.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            if (!task.isSuccessful()) {
                                Log.w(TAG, "Fetching FCM registration token failed");
                                return;
                            }

                            String token = task.getResult();
                            Log.d(TAG,"firebase token = " + token);
                            if(mLocalNotificationData.GetToken() != token)
                            {
                                mLocalNotificationData.SetToken(token);
                            }
                        }
                    });
        }catch (Exception e)
        {
            Log.e(TAG, "Init: "+e.getMessage());
        }
    }

    public String GetToken()
    {
       return mLocalNotificationData.GetToken();
    }

    /**
     * The notificationDate is an absolute time in epoch seconds, and the repeatInterval is in
     * seconds, with 0 meaning no repeat. For example, a repeatInterval of 3600 is stored as
     * 3,600,000 ms, an hourly repeat. The channel name also becomes the channel id. The entry
     * replaces any with the same id and is only persisted by Save or by pausing.
     */
    public void AddNotification(int notificationId,
                                String channelName,
                                String title,
                                String content,
                                String smallIcon,
                                String largeIcon,
                                long notificationDate,
                                long repeatInterval,
                                boolean enableVibrate,
                                boolean isLockscreenVisible)
    {
        NotificationData data = new NotificationData(channelName);
        data.SetNotificationId(notificationId);
        data.SetTitle(title);
        data.SetContent(content);
        data.SetSmallIcon(smallIcon);
        data.SetLargeIcon(largeIcon);
        data.SetNotificationDate(notificationDate * MILLISECONDS_PER_SECOND);
        data.SetChannelEnableVibrate(enableVibrate);
        data.setRepeatInterval(repeatInterval * MILLISECONDS_PER_SECOND);
        data.SetLockscreenVisibility(isLockscreenVisible);
        mLocalNotificationData.AddNotification(data);
    }

    /**
     * Cancels any posted copy and drops the entry in memory; the drop reaches storage only on the
     * next Save.
     */
    public void ClearNotification(int notificationId)
    {
        mLocalNotificationData.ClearNotification(notificationId);
        NotificaionUtil.ClearNotification(mContext, notificationId);
    }

    public boolean AreNotificationsEnabled()
    {
        return NotificaionUtil.areNotificationsEnabled(this.mContext);
    }

    public void OpenNotificationSettingsForApp()
    {
        NotificaionUtil.openNotificationSettingsForApp(this.mContext);
    }

    public boolean IsNotificationToggle(){
        return mLocalNotificationData.IsNotificationToggle();
    }

    public void SetNotificationToggle(boolean toggle){
        mLocalNotificationData.SetNotificationToggle(toggle);
    }

    /**
     * Saving must come before the alarm, because the receiver builds its own database from storage
     * and would not see unsaved entries.
     */
    public void NotificationAppPause(boolean isPaused)
    {
        NotificationReceiver.gisForeground = !isPaused;

        if (isPaused) {
            mLocalNotificationData.Save();
            // Pausing at time T schedules the first receiver run at T plus 100,000 ms; from then
            // on the receiver sets its own next alarm.
            long when = new Date().getTime() + NotificationReceiver.DEFAULT_SCHEDULE_INTERVAL;
            NotificationScheduler.setReminder(mContext, NotificationReceiver.class, when);
        } else {
            // Reloading picks up dates the receiver advanced and one-shot entries it removed while
            // the app was paused.
            mLocalNotificationData.LoadNotifications();
        }
    }

    /**
     * Shows the entry at once, ignoring its scheduled date and the on/off toggle.
     */
    public void ShowNotification(int notificationId) {
        NotificationData notificationData = mLocalNotificationData.GetNotification(notificationId);
        if (notificationData != null) {
            NotificaionUtil.ShowNotification(mContext, null, notificationData);
        }
    }

    /**
     * Returns the launching notification's id. It returns 0 when there is no extra, when the
     * context is not an Activity (the cast failure is caught), or on error, so an id of 0 cannot
     * be told apart from no notification.
     */
    public int IsOpenedUsingNotification() {
        try {
            Activity activity = (Activity)mContext;
            if (activity != null && activity.getIntent() != null && activity.getIntent().getExtras() != null) {
                Bundle extras = activity.getIntent().getExtras();
                return extras.getInt("notify_id", 0);
            }
        }catch (Exception e)
        {
            Log.e(TAG, "IsOpenedUsingNotification: "+e.getMessage());
        }
        return 0;
    }


    public void Save()
    {
        mLocalNotificationData.Save();
    }
}

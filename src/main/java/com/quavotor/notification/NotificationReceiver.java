/*
 * Alarm receiver that, while the app is not in the foreground, fires every stored notification
 * that is due and then sets the next alarm. ScheduleMessage loads the database from storage and
 * repeatedly takes the earliest entry. It shows the entry if the toggle is on, then deletes it or
 * moves its date on by the interval, and saves. The loop stops at the first entry still in the
 * future, whose date becomes the next alarm time.
 */
package com.quavotor.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Date;

public class NotificationReceiver extends BroadcastReceiver {
    private String TAG = "NotificationReceiver";
    /**
     * Static within the process and false by default, so a receiver run in a freshly started
     * process treats the app as not in the foreground.
     */
    public static boolean gisForeground = false;
    public static long DEFAULT_SCHEDULE_INTERVAL = 100000; // 100 seconds

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");
        ScheduleMessage(context);
    }

    private void ScheduleMessage(Context context)
    {
        LocalNotficationDatabase db = null;
        long nextNotificationTime = 0;
        long currentTime = new Date().getTime();

        // This fallback time is used when no entries remain or the app is in the foreground.
        nextNotificationTime = currentTime + DEFAULT_SCHEDULE_INTERVAL;

        while(!isForeground(context)) {

            if (db == null) {
                db = new LocalNotficationDatabase(context);
            }

            NotificationData selectedNotification = db.GetFirstNotification();
            if (selectedNotification == null) {
                break;
            }
            long notificationDate = selectedNotification.GetNotificationDate();
            long repeatInterval = selectedNotification.getRepeatInterval();

            Log.d(TAG, "ScheduleMessage: " + selectedNotification.GetContent() + "at " + notificationDate + "for interval " + repeatInterval);

            // Example with current time 10,000 and an entry at 9,000 repeating every 500. It is
            // shown and moved to 9,500, shown and moved to 10,000, and shown again, since 10,000
            // is not later than 10,000. It then moves to 10,500, which sets the next alarm. Each
            // missed interval fires once.
            if (notificationDate > currentTime) {
                nextNotificationTime = selectedNotification.GetNotificationDate();
                break;
            }

            if(db.IsNotificationToggle()) {
                NotificaionUtil.ShowNotification(context, NotificationReceiver.class, selectedNotification);
            }

            if (repeatInterval <= 0) {
                db.ClearNotification(selectedNotification.GetNotificationId());
            } else {
                nextNotificationTime = notificationDate + repeatInterval;
                selectedNotification.SetNotificationDate(nextNotificationTime);
            }
            // Saving each pass keeps storage in step, so a later load by the controller sees
            // advanced dates and removed entries.
            db.Save();
        }

        NotificationScheduler.setReminder(context, NotificationReceiver.class, nextNotificationTime);
    }

    private boolean isForeground(Context context)
    {
        Log.d(TAG, "isForeground: " + gisForeground);
        return gisForeground;
    }
}

/*
 * Sets and cancels the single AlarmManager alarm that wakes a given broadcast receiver class,
 * matched by request code DAILY_REMINDER_REQUEST_CODE. setReminder first cancels any existing
 * alarm, which also disables the receiver component. It then re-enables the component and
 * registers an inexact repeating RTC_WAKEUP alarm at the given epoch millisecond. Both methods log
 * errors instead of throwing.
 */
package com.quavotor.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

public class NotificationScheduler {
    public final static int DAILY_REMINDER_REQUEST_CODE = 100;
    public final static String TAG = "NotificationScheduler";

    public static void setReminder(Context context, Class<?> cls, long millisecond)
    {
        try {
            // Cancelling first keeps at most one alarm. It has to precede the enable below,
            // because cancelling disables the component.
            cancelReminder(context, cls);
            Log.d(TAG, "setReminder");

            ComponentName receiver = new ComponentName(context, cls);
            PackageManager pm = context.getPackageManager();

            // DONT_KILL_APP lets the component state change without stopping the running process.
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);

            Intent intent = new Intent(context, cls);

            // Uses the same request code and target class as cancelReminder, so cancelReminder
            // later matches and cancels this PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, DAILY_REMINDER_REQUEST_CODE, intent, android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // The daily repeat is only a fallback because each receiver run sets the next time
            // itself.
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, millisecond, AlarmManager.INTERVAL_DAY, pendingIntent);
        } catch (Exception e) {
            Log.e(TAG, "setReminder: " + e.getMessage());
        }
    }

    public static void cancelReminder(Context context, Class<?> cls)
    {
        Log.d(TAG, "cancelReminder");
        try {
            // Disable the receiver
            ComponentName receiver = new ComponentName(context, cls);
            PackageManager pm = context.getPackageManager();

            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);

            Intent intent = new Intent(context, cls);
            // Rebuilt with the same request code and class as setReminder so that
            // AlarmManager.cancel matches the stored alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, DAILY_REMINDER_REQUEST_CODE, intent, android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            // Also invalidates the PendingIntent itself, so the next getBroadcast creates a new
            // one.
            pendingIntent.cancel();

        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
    }
}

/*
 * Static helpers for the Android notification system. They check whether notifications are
 * allowed, open the app's notification settings, cancel a posted notification, and build and post
 * one from a NotificationData. ShowNotification first registers the data's channel on Android O
 * and later. It then builds a big-text notification whose tap reopens the app's launch activity
 * with a notify_id extra. The notification is posted under the data's id, so ClearNotification can
 * cancel it by that id. Icons are looked up by drawable name at run time.
 */
package com.quavotor.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

public class NotificaionUtil {
    private static String TAG = "Notification";
    public static boolean areNotificationsEnabled(Context context) {
        NotificationManagerCompat notificationManagerCompat =
                NotificationManagerCompat.from(context);
        return notificationManagerCompat.areNotificationsEnabled();
    }

    public static void openNotificationSettingsForApp(Context context) {
        // No FLAG_ACTIVITY_NEW_TASK is set, so the context passed here needs to be an Activity for
        // startActivity to succeed.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra("app_package", context.getPackageName());
        intent.putExtra("app_uid", context.getApplicationInfo().uid);
        intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
        context.startActivity(intent);
    }

    public static void ClearNotification(Context context, int notificationId) {
        // Cancels only the notification on screen; the stored schedule entry is removed separately
        // by LocalNotficationDatabase.
        NotificationManagerCompat.from(context).cancel(notificationId);
    }

    public static void ShowNotification(Context context, Class<?> receiverClass, NotificationData data)
    {
        // Any exception while building or posting, for example from a package with no launch
        // intent, is logged and swallowed, so callers never see a failure.
        try {
            Log.d(TAG, "ShowNotification: " + data.GetContent());
            // Below Android O this is null, and the compat builder then posts without a channel,
            // which those versions do not use.
            String channelId = CreateNotificationChannel(context, data);

            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle()
                    .bigText(data.GetContent()).setBigContentTitle(data.GetTitle());

            Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // SINGLE_TOP reuses the activity instance already on top instead of stacking a second
            // one.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            // NotificationController.IsOpenedUsingNotification reads this extra back to learn
            // which notification opened the app.
            notificationIntent.putExtra("notify_id", data.GetNotificationId());
            // Request code 0 is shared by all notifications, so the latest extras replace earlier
            // ones; from Android S the intent is also immutable.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    notificationIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);
            int smallIcon = GetDrawableImage(context, data.GetSmallIcon());
            // Both icons are resource names resolved in this package; a name with no matching
            // drawable resolves to 0.
            int largeIcon = GetDrawableImage(context, data.GetLargeIcon());
            Notification notification = notificationBuilder.setStyle(bigTextStyle)
                    .setContentTitle(data.GetTitle())
                    .setContentText(data.GetContent())
                    .setSmallIcon(smallIcon)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon))
                    .setContentIntent(pendingIntent)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setColor(ContextCompat.getColor(context, R.color.colorNotificationBg))
                    .setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_REMINDER)
                    .setPriority(data.GetPriority())
                    .setVisibility(data.getChannelLockscreenVisibility())
                    .build();

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.notify(data.GetNotificationId(), notification);

        } catch (Exception e) {
            Log.e(TAG, "ShowNotification: " + e.getMessage());
        }
    }

    /**
     * Called before every post. The channel id is the channel name, so entries with the same name
     * share one channel. Returns the id for the builder.
     */
    private static String CreateNotificationChannel(Context context, NotificationData data)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = data.GetChannelId();
            CharSequence name = data.GetChannelName();
            int importance = data.GetChannelImportance();
            boolean enableVibrate = data.IsChannelEnableVibrate();
            int lockscreenVisibility = data.getChannelLockscreenVisibility();
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.enableVibration(enableVibrate);
            channel.setLockscreenVisibility(lockscreenVisibility);

            // Register the channel with the system
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            return channelId;
        }
        return null;
    }

    private static int GetDrawableImage(Context context, String image) {
        return context.getResources().getIdentifier(image, "drawable", context.getPackageName());
    }
}

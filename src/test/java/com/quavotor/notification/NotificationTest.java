/*
 * Checks NotificationController's local notifications end to end. Entries are added with dates in
 * seconds and stored in milliseconds in LocalNotficationDatabase; pausing the app schedules an
 * alarm, and firing it runs NotificationReceiver, which shows due entries, removes one-shots and
 * moves repeating ones forward. The toggle, the receiver's foreground flag, lockscreen visibility,
 * opening the game from a notification, the settings intent and the manifest registration of the
 * two services are checked as well. Each test launches SDKActivity, creates a controller and idles
 * the main looper before inspecting the notification and alarm managers.
 */
package com.quavotor.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;

import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.quavotor.kittenmatch.GameStartTest;
import com.quavotor.kittenmatch.SDKActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashSet;
import java.util.Set;

/** Local notifications, notification control and the two services. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * One hour in seconds, the unit the controller takes for dates and repeat intervals.
     */
    private static final long HOUR = 3600;
    private SDKActivity activity;
    private NotificationController controller;
    private ShadowNotificationManager shown;
    private ShadowAlarmManager alarms;
    private long now;

    @Before
    public void setUp() {
        activity = GameStartTest.launch().get();
        controller = NotificationController.Create(activity);
        // Lets the work posted by Create, such as fetching the token, finish before any test step.
        idle();
        shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Seconds since the epoch, the unit AddNotification expects.
        now = System.currentTimeMillis() / 1000;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void add(int id, long date, long repeat) {
        // Both trailing flags are true: the first comes back as IsChannelEnableVibrate, and the
        // second gives VISIBILITY_PUBLIC, whereas false gives VISIBILITY_SECRET.
        controller.AddNotification(id, "rewards", "Title " + id, "Text " + id, "ic_small", "ic_large",
                date, repeat, true, true);
    }

    /** Adds a due one-shot, a due repeating and a future entry, and goes to the background. */
    private void scheduleThreeAndPause() {
        // A one-shot 10 s overdue, an hourly entry 5 s overdue and a one-shot two hours ahead;
        // pausing with true marks the app as being in the background.
        add(1, now - 10, 0);
        add(2, now - 5, HOUR);
        add(3, now + 2 * HOUR, 0);
        controller.NotificationAppPause(true);
    }

    private void fireAlarm() throws Exception {
        // peek leaves the alarm in place; sending its PendingIntent runs the receiver, and idling
        // runs whatever the receiver posts.
        alarms.peekNextScheduledAlarm().operation.send();
        idle();
    }

    @Test
    public void dueEntriesAreShownWhenTheAlarmFiresInTheBackground() throws Exception {
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), controller.GetToken());
        scheduleThreeAndPause();
        long firstAlarm = alarms.peekNextScheduledAlarm().triggerAtTime;
        // The first alarm falls after now and no later than one DEFAULT_SCHEDULE_INTERVAL from the
        // current time.
        assertTrue(firstAlarm > now * 1000 && firstAlarm <= System.currentTimeMillis() + NotificationReceiver.DEFAULT_SCHEDULE_INTERVAL);

        fireAlarm();
        // Only the two overdue entries are shown, because entry 3 is still two hours ahead.
        assertEquals(2, shown.size());
        Notification notification = shown.getNotification(1);
        assertEquals("Title 1", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text 1", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("rewards", notification.getChannelId());
        assertEquals(ContextCompat.getColor(activity, R.color.colorNotificationBg), notification.color);
        assertNotNull(shown.getNotification(2));
        // The repeating entry moves forward one interval, to (now - 5 + 3600) s in milliseconds,
        // and becomes the next alarm, ahead of entry 3 at now + 7200 s.
        assertEquals((now - 5 + HOUR) * 1000, alarms.peekNextScheduledAlarm().triggerAtTime);

        LocalNotficationDatabase stored = new LocalNotficationDatabase(activity);
        // One-shot 1 is removed once shown, while the future entry 3 keeps its original date.
        assertNull(stored.GetNotification(1));
        assertEquals((now - 5 + HOUR) * 1000, stored.GetNotification(2).GetNotificationDate());
        assertEquals((now + 2 * HOUR) * 1000, stored.GetNotification(3).GetNotificationDate());

        ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // After everything is cancelled and the app returns to the foreground, showing the used-up
        // entry 1 adds nothing.
        controller.NotificationAppPause(false);
        controller.ShowNotification(1);
        assertEquals(0, shown.size());
    }

    @Test
    public void nothingIsShownWithTheToggleOffButOneShotsAreStillUsedUp() throws Exception {
        controller.SetNotificationToggle(false);
        assertFalse(controller.IsNotificationToggle());
        scheduleThreeAndPause();
        fireAlarm();
        // With the toggle off nothing is shown, yet the due one-shot is still removed from
        // storage.
        assertEquals(0, shown.size());
        assertNull(new LocalNotficationDatabase(activity).GetNotification(1));
    }

    @Test
    public void nothingIsShownOrUsedUpInTheForeground() throws Exception {
        scheduleThreeAndPause();
        // The flag is static and shared by every test, so it is reset right after the alarm; while
        // it is true the receiver shows nothing, keeps entry 1 and sets the next alarm at least
        // DEFAULT_SCHEDULE_INTERVAL ahead.
        NotificationReceiver.gisForeground = true;
        fireAlarm();
        NotificationReceiver.gisForeground = false;
        assertEquals(0, shown.size());
        assertNotNull(new LocalNotficationDatabase(activity).GetNotification(1));
        assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime >= now * 1000 + NotificationReceiver.DEFAULT_SCHEDULE_INTERVAL);
    }

    @Test
    public void storedEntriesSurviveAReloadAndBrokenOnesAreSkipped() {
        controller.AddNotification(5, "lives", "Lives", "Full again", "small", "large", now, HOUR, true, false);
        // Save writes the entries to the NotificationPref preferences as a set of JSON strings
        // under the key notifications.
        controller.Save();
        Set<String> saved = new HashSet<>(activity.getSharedPreferences("NotificationPref", Context.MODE_PRIVATE)
                .getStringSet("notifications", null));
        // An entry holding only an id is incomplete, so reloading skips it instead of failing.
        saved.add("{\"id\":6}");
        activity.getSharedPreferences("NotificationPref", Context.MODE_PRIVATE).edit()
                .putStringSet("notifications", saved).commit();

        LocalNotficationDatabase reloaded = new LocalNotficationDatabase(activity);
        NotificationData data = reloaded.GetNotification(5);
        assertEquals("lives", data.GetChannelId());
        assertEquals("Lives", data.GetTitle());
        assertEquals("Full again", data.GetContent());
        assertEquals("small", data.GetSmallIcon());
        assertEquals("large", data.GetLargeIcon());
        assertTrue(data.IsChannelEnableVibrate());
        // Dates and intervals come back in milliseconds: now * 1000 and 3600 * 1000.
        assertEquals(now * 1000, data.GetNotificationDate());
        assertEquals(HOUR * 1000, data.getRepeatInterval());
        assertEquals(Notification.VISIBILITY_SECRET, data.getChannelLockscreenVisibility());
        assertNull(reloaded.GetNotification(6));
    }

    @Test
    public void notificationsAreShownClearedAndOpenTheGameWithTheirId() {
        add(3, now + HOUR, 0);
        controller.AddNotification(4, "secret", "Title 4", "Text 4", "ic_small", "ic_large", now + HOUR, 0, true, false);
        controller.ShowNotification(3);
        controller.ShowNotification(4);
        Notification notification = shown.getNotification(4);
        assertEquals(Notification.VISIBILITY_SECRET, notification.visibility);
        // The channel created for the entry also has secret lockscreen visibility.
        assertEquals(Notification.VISIBILITY_SECRET, ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("secret").getLockscreenVisibility());
        assertEquals(Notification.VISIBILITY_PUBLIC, shown.getNotification(3).visibility);
        // The notification's content intent launches a new activity, which reports the id 4 it was
        // opened with, while the activity started from the launcher reports 0.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        SDKActivity reopened = Robolectric.buildActivity(SDKActivity.class, opened).setup().get();
        assertEquals(4, NotificationController.Create(reopened).IsOpenedUsingNotification());
        assertEquals(0, controller.IsOpenedUsingNotification());

        // ClearNotification removes the shown notification, and after Save the entry is also gone
        // from storage.
        controller.ClearNotification(4);
        controller.Save();
        assertNull(shown.getNotification(4));
        assertNull(new LocalNotficationDatabase(activity).GetNotification(4));
    }

    @Test
    public void notificationSettings() {
        assertTrue(controller.AreNotificationsEnabled());
        shown.setNotificationsEnabled(false);
        // AreNotificationsEnabled follows the notification manager's setting.
        assertFalse(controller.AreNotificationsEnabled());

        controller.OpenNotificationSettingsForApp();
        // Opens the app's notification settings screen, passing the package name as the extra.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void servicesAreRegisteredAndCanBeCreated() {
        Intent messaging = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(activity.getPackageName());
        // Both services are found through the manifest's intent filters for this package.
        assertEquals(CustomFirebaseMessageService.class.getName(),
                activity.getPackageManager().resolveService(messaging, 0).serviceInfo.name);
        Intent listener = new Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(activity.getPackageName());
        ServiceInfo info = activity.getPackageManager().resolveService(listener, 0).serviceInfo;
        assertEquals(CustomNotificationListenerService.class.getName(), info.name);
        // Binding to the listener service requires the notification listener bind permission.
        assertEquals("android.permission.BIND_NOTIFICATION_LISTENER_SERVICE", info.permission);
        assertNotNull(Robolectric.buildService(CustomFirebaseMessageService.class).create().get());
        assertNotNull(Robolectric.buildService(CustomNotificationListenerService.class).create().get());
    }
}

/*
 * Exercises SDKActivity's smaller calls and AppUtils: Firebase events with parameters, game logs
 * split into parts, Crashlytics user data, permission checks, requests and results, consume
 * timing, toasts, the formatted time and the recording calls. Each test launches a new activity
 * and then clears the recorded analytics events, so events from the launch are not counted. The
 * permission tests first reset AppUtils through freshAppUtils, so it binds to that test's
 * activity.
 */
package com.quavotor.kittenmatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import quavotor.com.androidplugins.AppUtils;

/** Analytics, crash keys, permissions, timing, toast and recording calls. */
@RunWith(RobolectricTestRunner.class)
public class SDKActivityCallsTest {
    /**
     * This is the same list object that FirebaseAnalytics records into, so clearing it here clears
     * the recorded events.
     */
    private final List<Pair<String, Bundle>> events = FirebaseAnalytics.getInstance(null).events;
    private SDKActivity activity;

    @Before
    public void setUp() {
        activity = GameStartTest.launch().get();
        events.clear();
    }

    /** AppUtils keeps the first activity it finds for the whole process, so each test starts anew. */
    public static AppUtils freshAppUtils() throws Exception {
        // Sets the private static mInstance to null by reflection, so getInstance builds a new
        // instance; init is called on it before it is returned.
        Field instance = AppUtils.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        AppUtils utils = AppUtils.getInstance();
        utils.init();
        return utils;
    }

    @Test
    public void eventsAreLoggedWithTheirParameters() {
        activity.LogFirebaseEvent("level_start");
        activity.LogFirebaseEventParams("level_end", "{\"value\":\"2.5\",\"level\":\"12\"}");
        assertEquals("level_start", events.get(0).first);
        // An event logged without parameters carries an empty Bundle.
        assertTrue(events.get(0).second.isEmpty());
        Bundle params = events.get(1).second;
        // Parameters arrive as JSON strings: value is read as a double (2.5), while other keys
        // stay strings.
        assertEquals(2.5, params.getDouble("value"), 0);
        assertEquals("12", params.getString("level"));
    }

    @Test
    public void eventParamsThatAreNotJsonStringsDropTheEvent() {
        // Malformed JSON, a non-string value (level 12) and a value that is not a number each drop
        // the whole event.
        activity.LogFirebaseEventParams("bad", "{value:");
        activity.LogFirebaseEventParams("bad", "{\"level\":12}");
        activity.LogFirebaseEventParams("bad", "{\"value\":\"many\"}");
        assertTrue(events.isEmpty());
    }

    @Test
    public void gameLogIsSplitIntoHundredCharacterParts() {
        // 250 characters: two full 100-character parts and a 50-character rest, stored as log0 to
        // log2 beside branch, which gives 4 keys.
        String text = "a".repeat(100) + "b".repeat(100) + "c".repeat(50);
        activity.LogFirebaseEventGameLog("main", text);
        // Empty text produces no log parts, only the branch key.
        activity.LogFirebaseEventGameLog("side", "");
        Bundle split = events.get(0).second;
        assertEquals("game_log_event", events.get(0).first);
        assertEquals(4, split.size());
        assertEquals("main", split.getString("branch"));
        assertEquals("a".repeat(100), split.getString("log0"));
        assertEquals("b".repeat(100), split.getString("log1"));
        assertEquals("c".repeat(50), split.getString("log2"));
        assertEquals(1, events.get(1).second.size());
        assertEquals("side", events.get(1).second.getString("branch"));
    }

    @Test
    public void userIdAndInfoReachCrashlytics() {
        activity.SetUserIdentifier("player-7");
        activity.SetUserInfo("{\"level\":\"12\",\"server\":\"eu\"}");
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        assertEquals("player-7", crashlytics.userId);
        assertEquals("12", crashlytics.customKeys.get("level"));
        assertEquals("eu", crashlytics.customKeys.get("server"));
    }

    @Test
    public void permissionsAreCheckedRequestedAndReportedToTheListener() throws Exception {
        AppUtils utils = freshAppUtils();
        String[] wanted = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS};
        // None of the three permissions is held yet, so the check fails.
        assertFalse(utils.HasPermissions(wanted));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // CAMERA was granted just before the request, so only the two still missing are asked for.
        utils.RequestPermission(wanted);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS), List.of(asked));

        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        activity.SetPermissionListener(new SDKActivity.PermissionListener() {
            public void granted(String permission) {
                granted.add(permission);
            }

            public void denied(String deniedPermissions) {
                denied.add(deniedPermissions);
            }
        });
        // Granted permissions reach the listener one at a time; the denied ones are joined into
        // one string, each followed by &, for example RECORD_AUDIO&READ_CONTACTS&.
        activity.onRequestPermissionsResult(1, wanted, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(List.of(Manifest.permission.CAMERA), granted);
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO + "&" + Manifest.permission.READ_CONTACTS + "&"), denied);
    }

    @Test
    public void permissionRules() throws Exception {
        AppUtils utils = freshAppUtils();
        // An empty array counts as not held.
        assertFalse(utils.HasPermissions(new String[0]));
        // WRITE_EXTERNAL_STORAGE counts as held here without being granted.
        assertTrue(utils.HasPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(utils.HasPermissions(new String[]{Manifest.permission.CAMERA}));
        utils.RequestPermission(new String[]{Manifest.permission.CAMERA});
        // When every permission asked for is already held, no request is made.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void timingToastAndTime() throws Exception {
        activity.ResetConsumeTime();
        Thread.sleep(60);
        // ResetConsumeTime marks a start and UpdateConsumeTime returns the milliseconds since
        // then, at least 60 after a 60 ms sleep.
        assertTrue(activity.UpdateConsumeTime() >= 60);

        activity.ShowToast("Saved!");
        // The toast is posted to the main looper, so the looper must run before the toast exists.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved!", ShadowToast.getTextOfLatestToast());
        // Local time as a four-digit year, then two-digit month and day, each followed by 年, 月 or
        // 日, and two-digit hh:mm:ss.
        assertTrue(activity.GetNowTime().matches("\\d{4}年\\d{2}月\\d{2}日 \\d{2}:\\d{2}:\\d{2}"));
    }

    @Test
    public void recordingIsNotSupported() {
        // The flag starts as true, so the assertion passes only if the callback ran and reported
        // false.
        boolean[] result = {true};
        activity.startRecord(success -> result[0] = success);
        assertFalse(result[0]);
        assertFalse(activity.isRecordAvailable());
        assertFalse(activity.isRecording());
        activity.stopRecord();
        // With nothing recorded, stopRecord still leaves the file path empty.
        assertEquals("", activity.getRecordFilePath());
    }
}

/*
 * Checks what launching the game does. The launcher intent must resolve to SDKActivity, and
 * startup logs data_check, followed by km_prediction_Purchase only when the will_pay remote config
 * value is true. Destroying the activity after Init logs the end of billing. launch is also how
 * the other test classes start the activity.
 */
package com.quavotor.kittenmatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
    private FirebaseAnalytics analytics;

    @Before
    public void setUp() {
        analytics = FirebaseAnalytics.getInstance(null);
        // The events list outlives a test, so it is emptied and only this test's events are
        // counted.
        analytics.events.clear();
    }

    public static ActivityController<SDKActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        // Starting from the package's launcher intent makes any test that uses launch fail if the
        // manifest launches another activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(intent);
        assertEquals(SDKActivity.class.getName(), intent.getComponent().getClassName());
        // setup drives the activity through create, start and resume until it is visible, so its
        // startup work has run by the time the controller is returned.
        return Robolectric.buildActivity(SDKActivity.class, intent).setup();
    }

    private List<String> eventNames() {
        List<String> names = new ArrayList<>();
        for (Pair<String, Bundle> event : analytics.events) {
            names.add(event.first);
        }
        return names;
    }

    @Test
    public void launchFetchesRemoteConfigAndLogsPredictionWhenWillPay() {
        // The default must be set before launch because the value is read during startup.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.<String, Object>singletonMap("will_pay", true));
        launch();
        assertEquals(List.of("data_check", "km_prediction_Purchase"), eventNames());
    }

    @Test
    public void launchWithoutWillPayLogsOnlyTheDataCheck() {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.<String, Object>singletonMap("will_pay", false));
        launch();
        assertEquals(List.of("data_check"), eventNames());
    }

    @Test
    public void destroyEndsBillingAndLogsIt() {
        ActivityController<SDKActivity> controller = launch();
        // Init with an empty key is enough to start billing; messages and events are cleared
        // afterwards, so only what destroy causes remains.
        controller.get().Init("{\"RecvObjectName\":\"IAP\",\"PublicKey\":\"\",\"Debug\":false}");
        UnityPlayer.messages.clear();
        analytics.events.clear();
        controller.pause().stop().destroy();
        assertEquals(List.of("iap_purchase_info"), eventNames());
        // on_destroy 1 marks the log written on destroy, and the same Bundle text must be the only
        // sendServerLog message sent to Unity.
        assertEquals("1", analytics.events.get(0).second.getString("on_destroy"));
        assertEquals(List.of(analytics.events.get(0).second.toString()), BillingTest.sent("IAP", "sendServerLog"));
    }
}

package com.quavotor.kittenmatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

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
        analytics.events.clear();
    }

    static ActivityController<SDKActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(intent);
        assertEquals(SDKActivity.class.getName(), intent.getComponent().getClassName());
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
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.<String, Object>singletonMap("will_pay", true));
        launch();
        assertEquals(List.of("data_check", "km_prediction_Purchase"), eventNames());
    }
}

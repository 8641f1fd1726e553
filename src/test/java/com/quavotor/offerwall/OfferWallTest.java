/*
 * Drives OfferWallBridge through init, showOfferWall and isOfferWallAvailable, and checks the
 * order of messages it sends to the OfferWallEvents object, read back from UnityPlayer.messages.
 * Tapjoy's connected flag and balance, and the bridge's placement, are static or singleton state
 * that carries over between tests, so setUp resets them by reflection before it relaunches the
 * game activity and clears earlier messages. events() turns the recorded messages into names, adds
 * the amount only for rewards, and empties the list so that each assertion sees only what the
 * latest steps sent.
 */
package com.quavotor.offerwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavotor.kittenmatch.GameStartTest;
import com.tapjoy.Tapjoy;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The Tapjoy offer wall, as Unity drives it once SDKActivity runs. */
@RunWith(RobolectricTestRunner.class)
public class OfferWallTest {
    /**
     * Holds the singleton itself, so setUp's reflective resets act on the same object the tests
     * call.
     */
    private final OfferWallBridge bridge = OfferWallBridge.getInstance();

    /** Tapjoy and the bridge live for the whole process; each test starts unconnected. */
    @Before
    public void setUp() throws Exception {
        set(Tapjoy.class, null, "connected", false);
        set(Tapjoy.class, null, "balance", 0);
        set(OfferWallBridge.class, bridge, "offerWallPlacement", null);
        GameStartTest.launch();
        UnityPlayer.messages.clear();
    }

    /**
     * Writes a private field by reflection, and a null target sets a static field; a name not
     * declared on that exact class throws NoSuchFieldException.
     */
    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static List<String> events() {
        List<String> events = new ArrayList<>();
        for (String[] m : UnityPlayer.messages) {
            // Every message must go to OfferWallEvents; any other target fails the test.
            assertEquals("OfferWallEvents", m[0]);
            events.add(m[1] + (m[1].equals("onOfferWallReward") ? " " + m[2] : ""));
        }
        UnityPlayer.messages.clear();
        return events;
    }

    @Test
    public void wallIsRequestedShownAndRewardsWhatWasEarned() {
        bridge.init("sdk-key", true);
        assertEquals(List.of("onOfferWallPlacementRequestSuccess", "onOfferWallContentReady"), events());
        assertTrue(bridge.isOfferWallAvailable());

        // Crediting 40 before the wall opens gives dismissal an earned balance, so the reward
        // follows the dismiss event and a new placement request comes after it.
        Tapjoy.creditCurrency(40);
        bridge.showOfferWall();
        assertEquals(List.of("onOfferWallContentShow", "onOfferWallContentDismiss", "onOfferWallReward 40",
                "onOfferWallPlacementRequestSuccess", "onOfferWallContentReady"), events());
        assertTrue(bridge.isOfferWallAvailable());
    }

    @Test
    public void nothingEarnedSendsNoReward() {
        bridge.init("sdk-key", false);
        events();
        bridge.showOfferWall();
        assertEquals(List.of("onOfferWallContentShow", "onOfferWallContentDismiss",
                "onOfferWallPlacementRequestSuccess", "onOfferWallContentReady"), events());
    }

    @Test
    public void emptyKeyAndMissingPlacementDoNothing() {
        // Called before init, so there is no placement yet; the empty key that follows leaves
        // Tapjoy unconnected, so nothing is sent.
        bridge.showOfferWall();
        bridge.init("", true);
        bridge.showOfferWall();
        assertFalse(Tapjoy.isConnected());
        assertFalse(bridge.isOfferWallAvailable());
        assertTrue(events().isEmpty());
    }

    @Test
    public void initOnceConnectedOnlyRebuildsThePlacement() {
        bridge.init("sdk-key", true);
        events();
        // A fresh start with an empty key does nothing, but once Tapjoy is connected init still
        // rebuilds the placement and sends both request events again.
        bridge.init("", true);
        assertEquals(List.of("onOfferWallPlacementRequestSuccess", "onOfferWallContentReady"), events());
        assertTrue(bridge.isOfferWallAvailable());
    }
}

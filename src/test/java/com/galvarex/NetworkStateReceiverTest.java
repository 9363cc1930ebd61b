/*
 * Drives NetworkStateReceiver through Robolectric's connectivity shadow. Each test delivers
 * onAvailable and onLost to every registered callback, as the system would, then checks both
 * IsConnected and the exact sequence of statuses the listener received.
 */
package com.galvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import com.galvarex.br.play.BRUnityActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateReceiverTest {
    private final List<Boolean> statuses = new ArrayList<>();
    private ShadowConnectivityManager connectivity;
    private NetworkStateReceiver receiver;

    @Before
    public void listen() {
        // Launching the activity makes it UnityPlayer.currentActivity before the receiver is
        // built.
        Robolectric.buildActivity(BRUnityActivity.class).setup();
        connectivity = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        receiver = new NetworkStateReceiver();
        // Each reported status is appended in arrival order, so the lists below check both the
        // values and how many reports there were.
        receiver.SetListener(statuses::add);
    }

    /** Delivers a network change to every registered callback, as the system does. */
    private void network(Network network, boolean available) {
        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks()) {
            if (available) {
                callback.onAvailable(network);
            } else {
                callback.onLost(network);
            }
        }
    }

    @Test
    public void reportsEachChangeAndStopsAfterShutdown() {
        Network wifi = ShadowNetwork.newInstance(1);
        network(wifi, true);
        assertTrue(receiver.IsConnected());
        network(wifi, false);
        assertFalse(receiver.IsConnected());
        // One status per change: up then down gives true, then false.
        assertEquals(List.of(true, false), statuses);

        network(wifi, true);
        receiver.Shutdown();
        assertFalse(receiver.IsConnected());
        // Shutdown is expected to unregister the callback and report disconnected, even though
        // wifi was still up.
        assertTrue(connectivity.getNetworkCallbacks().isEmpty());
        // A second Shutdown must not throw.
        receiver.Shutdown();
    }

    @Test
    public void staysConnectedWhileAnyNetworkIsUp() {
        Network wifi = ShadowNetwork.newInstance(1);
        Network cellular = ShadowNetwork.newInstance(2);
        network(wifi, true);
        network(cellular, true);
        network(wifi, false);
        assertTrue(receiver.IsConnected());
        network(cellular, false);
        // A status is reported after every event, not only when the overall value flips: wifi up
        // gives true, cellular up gives true, wifi down is still true because cellular remains,
        // and cellular down gives false.
        assertEquals(List.of(true, true, true, false), statuses);
    }
}

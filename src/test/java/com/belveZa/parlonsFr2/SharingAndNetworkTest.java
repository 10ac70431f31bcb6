/*
 * Checks the share action and the network receiver: sharedAction must start a chooser wrapping a
 * plain-text send, and connectivity broadcasts must reach the page until the activity stops while
 * finishing.
 */
package com.belveZa.parlonsFr2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

public class SharingAndNetworkTest extends AppTest {

    /**
     * Each broadcast copies it before adding extras, so this shared intent stays bare and is also
     * used to query the receiver.
     */
    private static final Intent CONNECTIVITY_CHANGE = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

    @Test
    public void sharedActionOpensTheChooser() throws Exception {

        // Subject first, then the lines of text.
        exec("sharedAction", "Au café", "Bonjour", "Un café s'il vous plaît.");

        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Choose sharing method", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Au café", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text arguments joined with a newline.
        assertEquals("Bonjour\nUn café s'il vous plaît.", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private void broadcast(NetworkInfo.State state) {

        // CONNECTED maps to the same detailed state, anything else to DISCONNECTED.
        NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        // Arguments are detailed state, type, subtype, available and state: a Wi-Fi network,
        // subtype 0, marked available.
        NetworkInfo info = ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(CONNECTIVITY_CHANGE).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
    }

    @Test
    public void networkChangesReachThePage() {

        // Reaching the plug-in creates it, which registers its receiver.
        engine();

        broadcast(NetworkInfo.State.CONNECTED);
        assertEquals("javascript:connectionInternetOnline()", lastJs());
        broadcast(NetworkInfo.State.DISCONNECTED);
        assertEquals("javascript:connectionInternetOffline()", lastJs());
    }

    @Test
    public void stopWhileFinishingUnregistersTheReceiver() {

        engine();
        // A stop while not finishing keeps the receiver.
        controller.pause().stop();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(CONNECTIVITY_CHANGE));

        // Back to resumed, so the next pause and stop follow the activity lifecycle in order.
        controller.restart().resume();
        controller.get().finish();
        controller.pause().stop();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(CONNECTIVITY_CHANGE));
    }
}

/*
 * Drives three device events through the app and checks what each leaves behind. Connectivity
 * broadcasts sent to the router activity must show or hide the offline notice and be passed on as
 * local broadcasts. A push token refresh must be stored in preferences and reach the backend,
 * whose console output is polled. An incoming push message must turn into a local
 * "newnotification" broadcast. The listen helper gathers local broadcasts into a list that the
 * assertions read once the main looper has run.
 */
package com.lorletro.ovrhead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Connectivity changes, a refreshed push token and an incoming push message. */
public class DeviceEventsTest extends AppTest {

    /**
     * Registers a receiver on LocalBroadcastManager for one action and returns the list it appends
     * to, so the caller reads it after idling the looper.
     */
    private static List<Intent> listen(String action) {
        List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    @Test
    public void offlineShowsTheNoticeAndOnlineHidesIt() {
        // The router is set up before listen is called, so only broadcasts sent after this point
        // are counted in changes.
        Activity router = Robolectric.buildActivity(ApplicationRouter.class).setup().get();
        List<Intent> changes = listen(ConnectionReceiver.NETWORK_AVAILABLE_ACTION);
        ConnectivityManager connectivity = (ConnectivityManager) router.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null active network makes the next connectivity broadcast read as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        router.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling runs the receivers queued by sendBroadcast, so the notice exists before it is
        // looked up.
        shadowOf(router.getMainLooper()).idle();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertEquals("You do not have access to the internet", shadowOf(notice).getMessage().toString());
        // a second offline change, as when the network type changes while none is connected
        router.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(router.getMainLooper()).idle();
        // This dialog may be the same one or a new one; either way it must close once the network
        // is back.
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();

        // A connected Wi-Fi network makes the next broadcast read as online.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        router.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(router.getMainLooper()).idle();
        assertFalse(notice.isShowing());
        assertFalse(again.isShowing());

        // Three broadcasts give three relayed changes: offline, offline, online. Each default
        // value is the opposite of the expected extra, so a change that lacks the extra fails.
        assertEquals(3, changes.size());
        assertFalse(changes.get(1).getBooleanExtra(ConnectionReceiver.IS_NETWORK_AVAILABLE, true));
        assertTrue(changes.get(2).getBooleanExtra(ConnectionReceiver.IS_NETWORK_AVAILABLE, false));
    }

    @Test
    public void refreshedTokenIsStoredAndReachesTheBackend() throws Exception {
        // The login gives the token upload a session that is tied to this e-mail address.
        String email = newEmail();
        loggedInHome(email, "Max", "Ford");

        // onTokenRefresh is called directly on a service that Robolectric created.
        Robolectric.buildService(InstanceIdService.class).create().get().onTokenRefresh();

        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, prefs().getString("firebase_token", ""));
        // The backend prints the account's e-mail and token when the upload arrives. The upload
        // runs asynchronously, so the console is polled.
        waitFor(() -> consoleText().contains("Push token of " + email + ": " + token));
    }

    @Test
    public void pushMessageIsBroadcastLocally() {
        // The listener is registered before the message arrives, so the broadcast is not missed.
        List<Intent> received = listen("newnotification");

        Robolectric.buildService(MessageReceiver.class).create().get()
                .onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("story", "1"), "A new story"));

        // Exactly one local broadcast is expected. Delivery may go through the main looper, which
        // waitFor keeps running.
        waitFor(() -> received.size() == 1);
    }
}

/*
 * Drives NearbyLink through hosting, joining, queued admission, refusals and disconnects. The test
 * plays the other phone through the process-wide ConnectionsClient, whose peer methods call back
 * into the callbacks NearbyLink handed it. Events come from pollEvent as a kind byte then UTF-8
 * text. event() first runs the main looper so work posted there is done, then demands that the
 * next event has the given kind. Setup closes the link and empties the client's rejected and sent
 * lists, since the one client lasts across tests.
 */
package com.veldatro.wwemayhem.localmp.nearby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.ConnectionsClient;
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/** The run plays the other phone through the Nearby stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NearbyLinkTest {
    private Context app;
    /**
     * The same client NearbyLink gets, as Nearby hands out one for the whole process.
     */
    private ConnectionsClient peer;

    @Before
    public void closedLink() {
        app = RuntimeEnvironment.getApplication();
        peer = Nearby.getConnectionsClient(app);
        NearbyLink.close();
        peer.rejected.clear();
        peer.sent.clear();
    }

    private static String event(int kind) {
        shadowOf(Looper.getMainLooper()).idle();
        // A null poll makes event[0] throw, which fails the test just as a wrong kind would.
        byte[] event = NearbyLink.pollEvent();
        assertEquals(kind, event[0]);
        return new String(event, 1, event.length - 1, StandardCharsets.UTF_8);
    }

    private static void noEvent() {
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(NearbyLink.pollEvent());
    }

    private void hostConnectedTo(String endpoint, String name) {
        // Advertising reports kind 6 with 1. Without queued joins, an incoming initiation is
        // accepted at once, and a SUCCESS result reports kind 1 as endpoint and name,
        // tab-separated.
        NearbyLink.startAdvertising(app, "host", null);
        assertEquals("1", event(6));
        peer.connectionInitiated(endpoint, name, true);
        assertTrue(peer.isAccepted(endpoint));
        peer.connectionResult(endpoint, CommonStatusCodes.SUCCESS);
        assertEquals(endpoint + "\t" + name, event(1));
    }

    /** Discovers the host and dials it; the host has yet to accept. */
    private void dialed(String endpoint) {
        // Discovery reports kind 7 with 1 and each found endpoint as kind 4. The endpoint must be
        // found first, because the client fails requests to endpoints it never reported.
        NearbyLink.startDiscovery(app, null);
        assertEquals("1", event(7));
        peer.endpointFound(endpoint, "host");
        assertEquals(endpoint + "\thost", event(4));
        NearbyLink.requestConnection(app, endpoint);
        peer.connectionInitiated(endpoint, "host", false);
        // Our outgoing initiation reports kind 11 with the endpoint.
        assertEquals(endpoint, event(11));
    }

    @Test
    public void hostAndJoinCarryData() {
        hostConnectedTo("e1", "joiner");
        // Advertising stops once a peer is linked.
        assertFalse(peer.isAdvertising());
        peer.payloadReceived("e1", "hi".getBytes(StandardCharsets.UTF_8));
        assertEquals("hi", event(0));
        NearbyLink.send("yo".getBytes(StandardCharsets.UTF_8));
        // sent holds each payload's bytes in order, and setup emptied it, so this is the first.
        assertArrayEquals("yo".getBytes(StandardCharsets.UTF_8), peer.sent.get(0));

        // After close the same process can join; a successful dial reports kind 1 and stops
        // discovery.
        NearbyLink.close();
        dialed("e2");
        peer.connectionResult("e2", CommonStatusCodes.SUCCESS);
        assertEquals("e2\thost", event(1));
        assertFalse(peer.isDiscovering());
    }

    @Test
    public void queuedJoinersWaitForAdmitOrRefuse() {
        // With joins queued, incoming initiations wait as kind 9 events instead of being accepted.
        NearbyLink.setQueueJoins(true);
        NearbyLink.startAdvertising(app, "host", null);
        assertEquals("1", event(6));
        peer.connectionInitiated("j1", "first", true);
        peer.connectionInitiated("j2", "second", true);
        assertEquals("j1\tfirst", event(9));
        assertEquals("j2\tsecond", event(9));
        assertFalse(peer.isAccepted("j1"));

        // admit returns true for a waiting joiner and accepts it, while refuse rejects j2.
        assertTrue(NearbyLink.admit("j1"));
        NearbyLink.refuse("j2");
        assertTrue(peer.isAccepted("j1"));
        assertEquals("j2", peer.rejected.get(0));
        // j2's rejected result queues nothing, and j1's success reports kind 1 with nothing after
        // it.
        peer.connectionResult("j2", ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED);
        peer.connectionResult("j1", CommonStatusCodes.SUCCESS);
        assertEquals("j1\tfirst", event(1));
        noEvent();
    }

    @Test
    public void secondJoinerWhileALinkIsHeldIsRefusedSilently() {
        hostConnectedTo("e1", "joiner");
        // A newcomer while e1 is linked is rejected; neither its rejected result nor its
        // disconnect queues an event.
        peer.connectionInitiated("e3", "late", true);
        peer.connectionResult("e3", ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED);
        peer.disconnected("e3");

        assertEquals("e3", peer.rejected.get(0));
        noEvent();
    }

    @Test
    public void rejectedOrUnknownDialsAreReported() {
        dialed("e4");
        peer.connectionResult("e4", ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED);
        // The text names the status and its code, kind 8 for a rejected dial.
        assertEquals("connect rejected: STATUS_CONNECTION_REJECTED (8004)", event(8));

        // nobody was never found, so the client's Task fails with STATUS_ENDPOINT_UNKNOWN,
        // reported as kind 2.
        NearbyLink.requestConnection(app, "nobody");
        assertEquals("connect failed: STATUS_ENDPOINT_UNKNOWN (8011)", event(2));
    }

    /** A joiner accepted here whose result has yet to come holds the link until it is dropped. */
    @Test
    public void whileAJoinerIsPendingOurDialFailsAndDroppingDisconnectsIt() {
        NearbyLink.startAdvertising(app, "host", null);
        assertEquals("1", event(6));
        // j1 is accepted without queuing, but no result comes, so it holds the link.
        peer.connectionInitiated("j1", "joiner", true);
        NearbyLink.startDiscovery(app, null);
        assertEquals("1", event(7));
        peer.endpointFound("e7", "host");
        assertEquals("e7\thost", event(4));
        NearbyLink.requestConnection(app, "e7");
        // Our own dial, on reaching initiation, is rejected and reported as busy, naming the
        // endpoint held.
        peer.connectionInitiated("e7", "host", false);
        assertEquals("e7", peer.rejected.get(0));
        assertEquals("connect failed: busy (holding j1)", event(2));

        // Dropping the pending joiner un-accepts it; its later disconnect callback queues no
        // event.
        NearbyLink.disconnectPeer();
        assertFalse(peer.isAccepted("j1"));
        peer.disconnected("j1");
        noEvent();
    }

    @Test
    public void peerDisconnectIsReportedAndNothingAfterClose() {
        hostConnectedTo("e1", "joiner");
        peer.disconnected("e1");
        // Losing the linked peer reports kind 2.
        assertEquals("peer disconnected", event(2));

        NearbyLink.startAdvertising(app, "host", null);
        // Closing before the looper runs leaves nothing to poll, not even advertising's kind 6.
        NearbyLink.close();
        noEvent();
    }

    /** Play services' own answer, not the failed-probe 8: this machine lacks the Play Store. */
    @Test
    public void playServicesGiveTheirRealAnswer() {
        assertEquals(ConnectionResult.SERVICE_INVALID, NearbyLink.playServicesStatus(app));
    }
}

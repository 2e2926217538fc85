/*
 * Stand-in for Play services' Nearby Connections client, which no registry here serves and which
 * can't run here: the calls NearbyLink makes, completed as the service would, with real Tasks.
 * It keeps the callbacks it is handed, the endpoints it reported and the payloads sent, and its
 * "other phone" methods let a run play the peer through those callbacks.
 */
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectionsClient {
    private volatile ConnectionLifecycleCallback lifecycle;
    private volatile EndpointDiscoveryCallback discovery;
    private volatile boolean advertising;
    private volatile boolean discovering;
    private final Set<String> found = ConcurrentHashMap.newKeySet();
    /** Endpoints this side accepted, with the callback their payloads go to. */
    private final Map<String, PayloadCallback> accepted = new ConcurrentHashMap<>();
    public final List<String> rejected = new CopyOnWriteArrayList<>();
    public final List<byte[]> sent = new CopyOnWriteArrayList<>();

    public Task<Void> startAdvertising(String name, String serviceId, ConnectionLifecycleCallback callback, AdvertisingOptions options) {
        lifecycle = callback;
        advertising = true;
        return Tasks.forResult(null);
    }

    public Task<Void> startDiscovery(String serviceId, EndpointDiscoveryCallback callback, DiscoveryOptions options) {
        discovery = callback;
        discovering = true;
        return Tasks.forResult(null);
    }

    public void stopAdvertising() {
        advertising = false;
    }

    public void stopDiscovery() {
        discovering = false;
    }

    /** Fails for an endpoint that discovery never reported. */
    public Task<Void> requestConnection(String name, String endpointId, ConnectionLifecycleCallback callback) {
        if (!found.contains(endpointId)) {
            return Tasks.forException(new ApiException(new Status(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN)));
        }
        lifecycle = callback;
        return Tasks.forResult(null);
    }

    public Task<Void> acceptConnection(String endpointId, PayloadCallback callback) {
        accepted.put(endpointId, callback);
        return Tasks.forResult(null);
    }

    public Task<Void> rejectConnection(String endpointId) {
        rejected.add(endpointId);
        return Tasks.forResult(null);
    }

    public Task<Void> sendPayload(String endpointId, Payload payload) {
        sent.add(payload.asBytes());
        return Tasks.forResult(null);
    }

    public void disconnectFromEndpoint(String endpointId) {
        accepted.remove(endpointId);
    }

    public void stopAllEndpoints() {
        advertising = false;
        discovering = false;
        accepted.clear();
    }

    public boolean isAdvertising() {
        return advertising;
    }

    public boolean isDiscovering() {
        return discovering;
    }

    public boolean isAccepted(String endpointId) {
        return accepted.containsKey(endpointId);
    }

    // The other phone.

    public void endpointFound(String endpointId, String name) {
        found.add(endpointId);
        discovery.onEndpointFound(endpointId, new DiscoveredEndpointInfo(name));
    }

    public void connectionInitiated(String endpointId, String name, boolean incoming) {
        lifecycle.onConnectionInitiated(endpointId, new ConnectionInfo(name, incoming));
    }

    public void connectionResult(String endpointId, int statusCode) {
        lifecycle.onConnectionResult(endpointId, new ConnectionResolution(new Status(statusCode)));
    }

    public void payloadReceived(String endpointId, byte[] bytes) {
        accepted.get(endpointId).onPayloadReceived(endpointId, Payload.fromBytes(bytes));
    }

    public void disconnected(String endpointId) {
        accepted.remove(endpointId);
        lifecycle.onDisconnected(endpointId);
    }
}

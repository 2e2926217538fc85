/*
 * Stand-in for Play services' Nearby Connections, which no registry here serves and which
 * can't run here: only the members NearbyLink calls.
 */
package com.google.android.gms.nearby.connection;

public abstract class EndpointDiscoveryCallback {
    public abstract void onEndpointFound(String endpointId, DiscoveredEndpointInfo info);

    public abstract void onEndpointLost(String endpointId);
}

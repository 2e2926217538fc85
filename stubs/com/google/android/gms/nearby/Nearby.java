/*
 * Stand-in for Play services' Nearby Connections, which no registry here serves and which
 * can't run here: only the members NearbyLink calls. One client serves the whole process.
 */
package com.google.android.gms.nearby;

import android.content.Context;

import com.google.android.gms.nearby.connection.ConnectionsClient;

public final class Nearby {
    private static final ConnectionsClient CLIENT = new ConnectionsClient();

    private Nearby() {
    }

    public static ConnectionsClient getConnectionsClient(Context context) {
        return CLIENT;
    }
}

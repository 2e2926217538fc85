/*
 * Stand-in for Play services' Nearby Connections, which no registry here serves and which
 * can't run here: only the members NearbyLink calls. Codes it doesn't name are the common ones.
 */
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class ConnectionsStatusCodes {
    public static final int STATUS_CONNECTION_REJECTED = 8004;
    public static final int STATUS_ENDPOINT_UNKNOWN = 8011;

    private ConnectionsStatusCodes() {
    }

    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case STATUS_CONNECTION_REJECTED:
                return "STATUS_CONNECTION_REJECTED";
            case STATUS_ENDPOINT_UNKNOWN:
                return "STATUS_ENDPOINT_UNKNOWN";
            default:
                return CommonStatusCodes.getStatusCodeString(statusCode);
        }
    }
}

package com.veldatro.plugins.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Runs a reachability check on every connectivity change. It keeps the context it is registered
 * with, so that it can unregister itself from it.
 */
public class RGNetworkChangeReceiver extends BroadcastReceiver {
    private final Context context;

    RGNetworkChangeReceiver(Context context) {
        this.context = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        RGPluginsLog.d("Connectivity changed, checking internet");
        RGInternetConnectionUtil.checkInternetConnectivity();
    }

    void unregisterReceiver() {
        context.unregisterReceiver(this);
    }
}

/*
 * Static helpers the plug-ins share: they open this app's settings page, show a toast on the UI
 * thread, decode an image from the assets, and read the display size in pixels.
 */
package com.veldatro.plugins.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

/**
 * Small helpers shared by the plug-ins.
 */
public class Util {

    /** Opens this app's details screen in the system settings. */
    public static void openAppSettings(Context context) {
        // A package: URI built from this app's name selects its own details screen;
        // PermissionFlowTest checks this exact data string.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        // Without NEW_TASK, starting an activity from a context that is not an Activity throws,
        // and any context may be passed here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void showToast(final Activity activity, final String message, final int duration) {
        // Toasts must be shown from the UI thread, so callers on any thread go through
        // runOnUiThread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, duration).show();
            }
        });
    }

    /** The image at the given path in the app's assets, or null when it can't be read. */
    public static Bitmap readBitmapFromAssets(Context context, String path) {
        if (path == null) {
            return null;
        }
        try (InputStream in = context.getAssets().open(path)) {
            // decodeStream returns null for bytes it can't decode, so null covers both a missing
            // asset and an unreadable image.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    public static int getScreenWidth(Context context) {
        // Pixels, not dp, so the value depends on the screen density.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}

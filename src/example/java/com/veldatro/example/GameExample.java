/*
 * Drives the plug-ins in the order a game would call them, all on one plain activity. The order
 * is: create the watchdog provider, run the permission flow (accept its dialog and grant both
 * permissions), show and hide the spinner, monitor the internet against a URL, send the game a
 * message, then probe Bluetooth and Nearby. Work that is posted or committed to the main looper
 * stays pending until idle() runs, so each such step is followed by it. Results print with a
 * [game] prefix. The log lines under UnityPlayer.TAG are printed at the end as what reached the
 * game.
 */
package com.veldatro.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.unity3d.player.UnityPlayer;
import com.veldatro.crashlytics.watchdog.RGStallWatchdogProvider;
import com.veldatro.plugins.permission.PermissionManager;
import com.veldatro.plugins.progressbar.circle.ProgressBarCircleManager;
import com.veldatro.plugins.utilities.RGInternetConnectionUtil;
import com.veldatro.plugins.utilities.UnityController;
import com.veldatro.wwemayhem.localmp.BtLink;
import com.veldatro.wwemayhem.localmp.nearby.NearbyLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The game's part, since Unity can't be had: under Robolectric it opens the player activity, calls
 * each plug-in's entry as the game's scripts do, and prints what came back and what reached the
 * game. The URL to watch is the system property example.url.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    /**
     * Runs every task queued on the main looper, such as fragment commits and posted dialogs,
     * which otherwise stay pending.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(String line) {
        System.out.println("[game] " + line);
    }

    /**
     * The first byte is printed as the event's kind and the rest is decoded as UTF-8 text, so the
     * bytes {2, 'o', 'k'} print as kind 2 "ok"; null prints as none.
     */
    private static String event(byte[] event) {
        return event == null ? "none" : "kind " + event[0] + " \"" + new String(event, 1, event.length - 1, StandardCharsets.UTF_8) + "\"";
    }

    @Test
    public void playTheGame() throws Exception {
        // Process start: Android creates the watchdog's provider before any screen.
        print("stall watchdog provider created: " + (Robolectric.setupContentProvider(RGStallWatchdogProvider.class) != null));
        // setup() takes the activity through create, start and resume and makes it visible, so it
        // has a window and a content view before any plug-in attaches to it.
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        Activity player = game.get();

        // Null permissions means every entry of the settings file is managed, and the
        // acknowledgement goes to GameManager.OnPermissionsReady.
        PermissionManager.start(player, "GameManager", "OnPermissionsReady", null);
        idle();
        // The dialog shown first by the flow; line breaks in its message become spaces so it
        // prints on one line.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        print("permission dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage().toString().replace("\n", " "));
        // Accepting makes the flow issue the system request, which Robolectric records as an
        // activity started for result that carries the asked names.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        print("system asked for: " + Arrays.toString(shadowOf(player).getNextStartedActivityForResult().intent
                .getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
        // The grant only changes what permission checks return; pausing and resuming afterwards is
        // what returning from the system screen looks like to the activity.
        shadowOf(player.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        game.pause().resume();
        print("the player granted both and came back");

        // The ring image is given for both rotating layers.
        ProgressBarCircleManager.setImagesAndLayout(player, new String[]{"spinner_ring.png", "spinner_ring.png"},
                "spinner_frame.png", new int[]{0, 1}, 2);
        ProgressBarCircleManager.showProgressBar(player, "CENTER", 0);
        idle();
        // Read after the spinner is shown, so the size printed is that of the laid-out screen.
        View content = player.findViewById(android.R.id.content);
        print("spinner running: " + ProgressBarCircleManager.isProgressBarRunning()
                + ", over a " + content.getWidth() + "x" + content.getHeight() + " screen");
        ProgressBarCircleManager.hideProgressBar(player);
        idle();
        print("spinner running after hide: " + ProgressBarCircleManager.isProgressBarRunning());

        // The default URL is used when example.url is not set.
        String url = System.getProperty("example.url", "https://localhost:9/date.txt");
        RGInternetConnectionUtil.initializeInternetMonitoring(player, url, 5, "GameManager", "OnInternetChanged");
        // Waits three seconds of real time so that monitoring can run a check before availability
        // and strength are read.
        Thread.sleep(3000);
        print("internet at " + url + ": available " + RGInternetConnectionUtil.isInternetAvailable()
                + ", strength " + RGInternetConnectionUtil.getReachabilityStrength());
        RGInternetConnectionUtil.stopMonitoringInternetConnection();

        // Its arrival shows among the UnityPlayer.TAG log lines printed at the end.
        UnityController.sendMessageToUnity("GameManager", "OnMessage", "hello from the plug-ins");

        print("Bluetooth " + BtLink.version() + ": supported " + BtLink.isSupported() + ", enabled " + BtLink.isEnabled()
                + ", bonded " + Arrays.toString(BtLink.listBonded()));
        BtLink.probeHosts(player, "6f1c2a9e-5b4d-4c3e-9a7b-2d8e1f0a3b6c");
        // The probe's outcome is read by polling a single event, which may be none.
        print("Bluetooth probe: " + event(BtLink.pollEvent()));

        print("Nearby " + NearbyLink.version() + ": Play services status " + NearbyLink.playServicesStatus(player));
        NearbyLink.startAdvertising(player, "player", null);
        idle();
        print("Nearby advertising: " + event(NearbyLink.pollEvent()));

        // Leaves time for messages sent from other threads to be logged before the log is read.
        Thread.sleep(1000);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            print("reached the game: " + item.msg);
        }
    }
}

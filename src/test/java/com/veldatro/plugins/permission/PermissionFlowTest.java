/*
 * Tests the permission flow on a fresh activity. Each test starts the flow, clicks the buttons of
 * the latest dialog, and answers the system request with answer(). Release is confirmed by waiting
 * for the acknowledgement message through Game.awaitMessage. The tests expect BLUETOOTH_CONNECT to
 * be required and ACCESS_FINE_LOCATION to be optional in the settings file, unless a selective
 * array makes its entries the required ones.
 */
package com.veldatro.plugins.permission;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.veldatro.testing.Game;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PermissionFlowTest {
    /**
     * How a message to the game shows up for Game.awaitMessage: object.function(argument).
     */
    private static final String ACK = "GameManager.OnPermissions(GameLaunchAck)";
    private ActivityController<Activity> game;
    private Activity activity;

    @Before
    public void openGame() {
        game = Robolectric.buildActivity(Activity.class).setup();
        activity = game.get();
    }

    private void start(String[] permissions) {
        PermissionManager.start(activity, "GameManager", "OnPermissions", permissions);
        // Idling lets the fragment's commit run, so its first dialog, or its acknowledgement,
        // happens before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(int button) {
        dialog().getButton(button).performClick();
        // Each click can post the next step, so the looper is idled after it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the system's permission request as the user would; returns the names it asked. */
    private String[] answer(boolean grant, boolean rationale) {
        // The system request shows up as an activity started for result, whose extra lists the
        // permission names that were asked.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        // The same result is given for every asked name, so a request is granted or denied as a
        // whole.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // The result codes alone don't change permission checks, so a grant must also be made
            // on the shadow application for the flow's checks to see it.
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        for (String name : names) {
            // After a denial, true means the user may still be asked and false means the request
            // can no longer be shown; the flow chooses its follow-up dialog from this.
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(name, rationale);
        }
        Intent result = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // Delivers the answer back to the activity as the system would, completing the pending
        // request.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        // Sorted so comparisons don't depend on request order; ACCESS_FINE_LOCATION sorts before
        // BLUETOOTH_CONNECT.
        Arrays.sort(names);
        return names;
    }

    @Test
    public void explainsRequestsAndReleasesTheGameOnceGranted() throws Exception {
        start(null);

        String message = shadowOf(dialog()).getMessage().toString();
        assertTrue(message, message.contains("Nearby devices") && message.contains("Location"));
        click(DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION, BLUETOOTH_CONNECT}, answer(true, false));

        Game.awaitMessage(ACK);
        // Once the game is released, the flow's fragment is gone, so a later start could run
        // again.
        assertNull(activity.getFragmentManager().findFragmentByTag(PermissionManagerFragment.FRAGEMENT_NAME));
    }

    @Test
    public void deniedRequiredPermissionOffersRetryOrQuit() throws Exception {
        start(null);
        click(DialogInterface.BUTTON_POSITIVE);
        // Denied with the rationale still allowed, which leads to the Retry or Quit dialog.
        answer(false, true);

        assertEquals("Retry", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Quit", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The optional one was asked once and is not asked again.
        click(DialogInterface.BUTTON_POSITIVE);
        // Only the required permission is asked again.
        assertArrayEquals(new String[]{BLUETOOTH_CONNECT}, answer(true, false));
        Game.awaitMessage(ACK);
    }

    @Test
    public void permissionThatCanNoLongerBeAskedLeadsToAppSettingsOrQuit() {
        start(null);
        click(DialogInterface.BUTTON_POSITIVE);
        // Denied with no rationale, so the request can't be shown again and the flow offers the
        // app's settings page.
        answer(false, false);

        assertEquals("App settings", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        // The application's shadow records the settings intent, which is started with NEW_TASK.
        Intent settings = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());

        // Pausing and resuming is what returning from settings looks like; the permission is still
        // denied, so Quit finishes the activity.
        game.pause().resume();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void requiredPermissionAlreadyGrantedReleasesTheGameWithoutDialog() throws Exception {
        // The required permission is granted before the start, so the game is released at once
        // even though the optional one was never asked.
        shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH_CONNECT);
        start(null);

        Game.awaitMessage(ACK);
        assertNull(dialog());
    }

    @Test
    public void selectiveRequestAsksOnlyThosePermissions() throws Exception {
        // BLUETOOTH_CONNECT is already granted, and the selective array makes location the only
        // permission asked and required.
        shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH_CONNECT);
        start(new String[]{ACCESS_FINE_LOCATION});

        click(DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION}, answer(true, false));
        Game.awaitMessage(ACK);
    }
}

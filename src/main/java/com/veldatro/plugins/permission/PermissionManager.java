package com.veldatro.plugins.permission;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.veldatro.plugins.utilities.RGPluginsLog;
import com.veldatro.plugins.utilities.UnityController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Entry of the runtime permission flow, called by the game. The permissions to manage are listed
 * in the settings file in the app's assets.
 */
public class PermissionManager {
    private static final String SETTINGS_FILE = "rg_permissions.json";
    private static final String GAME_LAUNCH_ACK = "GameLaunchAck";
    private static String gameObjectName;
    private static String ackFunctionName;
    /** The permissions asked selectively, or null when all are managed. */
    private static String[] selectivePermissions;

    /**
     * Starts the flow on the game's activity; the game is acknowledged through the given object
     * and function once the required permissions are granted. With a permissions array only those
     * are asked, and each of them is required; null asks all.
     */
    public static void start(final Activity activity, final String gameObject, final String function, final String[] permissions) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentManager fragmentManager = activity.getFragmentManager();
                if (fragmentManager.findFragmentByTag(PermissionManagerFragment.FRAGEMENT_NAME) != null) {
                    RGPluginsLog.d("Permission flow already running");
                    return;
                }
                gameObjectName = gameObject;
                ackFunctionName = function;
                selectivePermissions = permissions;
                PermissionManagerFragment fragment = new PermissionManagerFragment();
                Bundle arguments = new Bundle();
                arguments.putStringArray("", permissions);
                fragment.setArguments(arguments);
                fragmentManager.beginTransaction().add(fragment, PermissionManagerFragment.FRAGEMENT_NAME).commit();
            }
        });
    }

    /** A new map on every call, read from the settings file; empty when it can't be read. */
    public static HashMap<String, PermissionInfo> getPermissionsMap(Context context) {
        HashMap<String, PermissionInfo> map = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(SETTINGS_FILE), "UTF-8"))) {
            StringBuilder text = new StringBuilder();
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                text.append(line).append('\n');
            }
            JSONArray permissions = new JSONArray(text.toString());
            for (int i = 0; i < permissions.length(); i++) {
                JSONObject permission = permissions.getJSONObject(i);
                String name = permission.getString("name");
                map.put(name, new PermissionInfo(name, permission.getString("displayableName"),
                        permission.getString("educationMessage"), permission.getBoolean("required")));
            }
        } catch (IOException | JSONException e) {
            RGPluginsLog.e("RG_Permission", e);
        }
        return map;
    }

    /** With a selective array, the selected permissions are the required ones. */
    public static boolean isAllRequiredPermissionsGranted(Activity activity) {
        for (PermissionInfo info : getPermissionsMap(activity).values()) {
            boolean required = selectivePermissions == null
                    ? info.isRequired() : Arrays.asList(selectivePermissions).contains(info.getName());
            if (required && !isPermissionGranted(activity, info.getName())) {
                return false;
            }
        }
        return true;
    }

    public static boolean isPermissionGranted(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Ends the flow: removes the fragment and lets the game go on. */
    public static void sendGameLaunchAckToUnity(Activity activity) {
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(PermissionManagerFragment.FRAGEMENT_NAME);
        if (fragment != null) {
            activity.getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        UnityController.sendMessageToUnity(gameObjectName, ackFunctionName, GAME_LAUNCH_ACK);
    }
}

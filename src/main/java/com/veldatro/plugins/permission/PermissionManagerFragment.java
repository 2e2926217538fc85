/*
 * Runs an Android runtime-permission flow for the permissions that
 * PermissionManager.getPermissionsMap returns, optionally narrowed by a string array in the
 * fragment arguments. Each resume re-checks the grants. If required permissions are missing, it
 * shows an education dialog when any permission can still be requested, or else an app-settings
 * dialog. When everything is granted, it sends the launch acknowledgement through
 * PermissionManager. The education dialog's positive button calls askPermissions, and its answer
 * comes back to onRequestPermissionsResult, which records per-permission state and returns to the
 * same dialogs until the grants pass or the user quits. Both dialogs share permissionsMap and are
 * dismissed on pause, so resume can rebuild them.
 */
package com.veldatro.plugins.permission;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.veldatro.plugins.R;
import com.veldatro.plugins.utilities.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@RequiresApi(api = Build.VERSION_CODES.M)
public class PermissionManagerFragment extends Fragment {
    static final String FRAGEMENT_NAME = "RGPermissionManagerFragment";
    /**
     * Results carrying a different code are only logged, but they still reach the all-granted
     * check below.
     */
    private static final int REQUEST_CODE = 12345698;
    /**
     * Set once a result leaves a required permission ungranted, and never cleared afterwards. From
     * then on the education dialog uses the settings title and message and offers retry and quit
     * instead of OK.
     */
    private boolean isErrorInPermission = false;
    private boolean isAskingSelectivePermissions = false;
    /**
     * Keyed by permission name; onCreate replaces it with a smaller map when the arguments ask for
     * specific permissions.
     */
    private HashMap<String, PermissionInfo> permissionsMap;
    /**
     * Both dialog references are kept so that onResume can avoid stacking a second copy and
     * onPause can dismiss them.
     */
    private AlertDialog educationDialog;
    private AlertDialog appSettingsDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be loaded before filtering, because the filter looks names up in this map.
        permissionsMap = PermissionManager.getPermissionsMap(getContext());
        filterPermissionIfAskSelective(getArguments());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // A plain view with colour 0, which is fully transparent, so the fragment shows nothing of
        // its own besides its dialogs.
        View v = new View(getActivity());
        v.setBackgroundColor(0);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including returns from the app settings screen, so grants changed
        // outside the app are picked up.
        if (!PermissionManager.isAllRequiredPermissionsGranted(getActivity())) {

            if (canAskPermissions(permissionsMap)) {
                if (educationDialog == null || !educationDialog.isShowing()) {
                    showEducationDialog();
                }
            } else {
                if (appSettingsDialog == null || !appSettingsDialog.isShowing()) {
                    showAppSettingsDialog();
                }
            }
        } else {
            PermissionManager.sendGameLaunchAckToUnity(getActivity());
        }
    }

    @Override
    public void onPause() {
        // Dismissing here means a later onResume, which only checks isShowing, builds a fresh
        // dialog whose text reflects the current grants.
        printLog("Called pause");
        super.onPause();
        if (appSettingsDialog != null) {
            appSettingsDialog.dismiss();
        }
        if (educationDialog != null) {
            educationDialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        printLog("onRequestPermissionsResult()->>called, Permissions: " + Arrays.toString(permissions));
        if (requestCode == REQUEST_CODE) {
            //click of request permission button
            for (String permission : permissions) {
                // On Android, shouldShowRequestPermissionRationale is true after a denial unless
                // the user asked not to be asked again. Storing it together with the asked mark is
                // what lets canAskPermission tell a retryable denial from a blocked one.
                PermissionInfo perm = permissionsMap.get(permission);
                perm.setCanShowRationalDialog(canShowRationalDialog(perm.getName()));
                perm.setHasAskedAlready(getActivity());
            }
        } else {
            printLog("Request Code is not matched: " + requestCode);
        }

        for (PermissionInfo info : permissionsMap.values()) {
            printLog("Permission Check: " + info.toString());
        }
        // Evaluated whatever the request code was, so any result can end the flow.
        if (PermissionManager.isAllRequiredPermissionsGranted(getActivity())) {
            printLog("All Required Permissions Granted, Allowing game to Procees");
            PermissionManager.sendGameLaunchAckToUnity(getActivity());
        } else {
            // Switches the next education dialog to the retry/quit form.
            isErrorInPermission = true;
            if (canAskPermissions(permissionsMap)) {
                showEducationDialog();
            } else {
                printLog("Show App settings dialog");
                showAppSettingsDialog();
            }
        }
    }

    /**
     * Names missing from the full map are dropped. An argument array that is present but empty
     * leaves an empty map, so getPermissionsToAsk finds nothing and nothing is requested.
     */
    private void filterPermissionIfAskSelective(Bundle bundle) {
        //check if there is "" arg, if so then ask only these permissions for now
        if (bundle != null) {
            String[] askedPermissionArr = bundle.getStringArray("");
            if (askedPermissionArr != null) {
                HashMap<String, PermissionInfo> map = new HashMap<>();
                for (int i = 0; i < askedPermissionArr.length; i++) {
                    String askedPermission = askedPermissionArr[i];
                    if (permissionsMap.containsKey(askedPermission)) {
                        PermissionInfo permissionInfo = permissionsMap.get(askedPermission);
                        //every selectively asked permission is treated as "required"
                        permissionInfo.setRequired(true);
                        map.put(askedPermission, permissionInfo);
                    }
                }
                isAskingSelectivePermissions = true;
                this.permissionsMap = map;
            }
        }
    }

    /**
     * When nothing qualifies, the launch acknowledgement is sent straight away instead of opening
     * an empty system request.
     */
    private void askPermissions() {
        String[] permissions = getPermissionsToAsk();
        if (permissions.length > 0) {
            requestPermissions(permissions, REQUEST_CODE);
        } else {
            PermissionManager.sendGameLaunchAckToUnity(getActivity());
        }
    }

    /**
     * An ungranted required permission is always included. An ungranted optional one is included
     * only if it has no rationale flag and was never asked, so an optional permission is requested
     * at most once; for example, an optional permission denied once has its asked mark set and is
     * skipped afterwards.
     */
    private String[] getPermissionsToAsk() {
        ArrayList<String> finalPermissions = new ArrayList<>();
        for (PermissionInfo perm : permissionsMap.values()) {
            if (!PermissionManager.isPermissionGranted(getActivity(), perm.getName())) {
                if (perm.isRequired()) {
                    finalPermissions.add(perm.getName());
                } else {
                    if (!perm.isCanShowRationalDialog() && !perm.isHasAskedAlready(getActivity())) {
                        finalPermissions.add(perm.getName());
                    }
                }
            }
        }
        return finalPermissions.toArray(new String[finalPermissions.size()]);
    }

    /**
     * True as soon as one permission passes canAskPermission; an empty map gives false, which
     * leads callers to the app-settings dialog.
     */
    private boolean canAskPermissions(HashMap<String, PermissionInfo> permissions) {
        boolean result = false;
        for (PermissionInfo permission : permissions.values()) {
            if (canAskPermission(permission)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Granted permissions give false. A required permission can be asked again if it was never
     * asked or if the rationale is still allowed; once it has been asked and the rationale is
     * false, only the settings screen can grant it. An optional permission qualifies only if it
     * was never asked.
     */
    private boolean canAskPermission(PermissionInfo permission) {
        boolean result = false;
        if (!PermissionManager.isPermissionGranted(getActivity(), permission.getName())) {
            if (permission.isRequired()) {
                result = canShowRationalDialog(permission.getName()) || !permission.isHasAskedAlready(getActivity());
            } else {
                result = !permission.isHasAskedAlready(getActivity());
            }
        }
        return result;
    }

    private boolean canShowRationalDialog(String name) {
        return ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), name);
    }


    private void showEducationDialog() {
        String message;
        // Both branches append the same permission list; only the lead-in string differs.
        if (isErrorInPermission) {
            message = getString(R.string.app_settings_popup_message);
            message += prepareTextForEducationPopup(permissionsMap);
        } else {
            message = getString(R.string.education_popup_message);
            message += prepareTextForEducationPopup(permissionsMap);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
        // Parsed as HTML because prepareTextForEducationPopup joins its entries with line-break
        // and bold tags.
        builder.setMessage(Html.fromHtml(message));
        // Taps outside cannot dismiss the dialog; the back key is consumed separately by
        // getOnKeyListener.
        builder.setCancelable(false);
        if (isErrorInPermission) {
            builder.setTitle(R.string.app_settings_popup_title);
            builder.setPositiveButton(R.string.rg_retry, new EducationPopupDialogListener());
            builder.setNegativeButton(R.string.rg_quit, new EducationPopupDialogListener());
        } else {
            builder.setTitle(R.string.education_popup_title);
            builder.setPositiveButton(android.R.string.ok, new EducationPopupDialogListener());
        }

        educationDialog = builder.create();
        educationDialog.setOnKeyListener(getOnKeyListener());
        educationDialog.show();
    }


    /**
     * Positive requests the pending permissions, negative finishes the host activity, and neutral
     * only logs, since neither dialog sets a neutral button.
     */
    @RequiresApi(api = 16)
    private class EducationPopupDialogListener implements DialogInterface.OnClickListener {
        @TargetApi(23)
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    printLog("BUTTON_POSITIVE Pressed");
                    // The request is made before the dialog is dismissed, while the fragment is
                    // still attached.
                    askPermissions();
                    dialog.dismiss();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    closeGame();
                    printLog("BUTTON_NEGATIVE Pressed");
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    printLog("BUTTON_NEUTRAL Pressed");
                    break;
            }
        }
    }

    /**
     * The positive button opens the system settings for the app through Util.openAppSettings. On
     * return, onResume re-checks the grants and picks the next dialog.
     */
    private void showAppSettingsDialog() {
        String message = getString(R.string.app_settings_popup_message);
        message += prepareTextForEducationPopup(permissionsMap);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
        builder.setTitle(R.string.app_settings_popup_title);
        builder.setMessage(Html.fromHtml(message));
        builder.setPositiveButton(R.string.rg_app_settings, new AppSettingsPopupDialogListener());
        builder.setNegativeButton(R.string.rg_quit, new AppSettingsPopupDialogListener());
        builder.setCancelable(false);
        appSettingsDialog = builder.create();
        appSettingsDialog.setOnKeyListener(getOnKeyListener());
        appSettingsDialog.show();
    }

    @RequiresApi(api = 23)
    private class AppSettingsPopupDialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    printLog("BUTTON_POSITIVE Pressed");
                    Util.openAppSettings(((AlertDialog) dialog).getContext());
                    dialog.dismiss();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    printLog("BUTTON_NEGATIVE Pressed");
                    closeGame();
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    printLog("BUTTON_NEUTRAL Pressed");
                    break;
            }
        }
    }

    /**
     * Lists ungranted required permissions first, then ungranted optional ones that were never
     * asked, each as a bold name followed by its education message. Unlike getPermissionsToAsk,
     * the optional filter ignores the rationale flag. A null map gives an empty string.
     */
    private String prepareTextForEducationPopup(HashMap<String, PermissionInfo> permissions) {
        StringBuilder requiredText = new StringBuilder();
        StringBuilder optionalText = new StringBuilder();
        if (permissions != null) {
            for (PermissionInfo info : permissions.values()) {
                if (!PermissionManager.isPermissionGranted(getActivity(), info.getName())) {
                    if (info.isRequired()) {
                        requiredText.append("<br/><b>" + info.getDisplayableName() + "</b>: ");
                        requiredText.append(info.getEducationMessage());
                    } else {
                        if (!info.isHasAskedAlready(getContext())) {
                            optionalText.append("<br/><b>" + info.getDisplayableName() + "</b>: ");
                            optionalText.append(info.getEducationMessage());
                        }
                    }
                }
            }
        }
        return requiredText.toString() + optionalText.toString();
    }

    private static void printLog(String message) {
        Log.d("RG_Permission", message);
    }

    /**
     * Returns true for every key, so the dialog consumes all key events; only the back key also
     * shows a toast.
     */
    private DialogInterface.OnKeyListener getOnKeyListener() {
        return new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    Util.showToast(getActivity(), "Sorry! You Cannot Go Back At This Stage", Toast.LENGTH_SHORT);
                }
                return true;
            }
        };
    }

    /**
     * Ends the host activity, which is the only exit the dialogs offer besides granting.
     */
    private void closeGame() {
        getActivity().finish();
    }
}

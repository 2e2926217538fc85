/*
 * Holds one permission as read from the settings file: its name, display name, education message
 * and required flag, plus a rationale flag that the flow sets. Whether it was already asked is
 * stored in the rg_permissions SharedPreferences under the permission's name. That record
 * therefore survives relaunches and is shared by every instance with the same name.
 */
package com.veldatro.plugins.permission;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One managed permission, as the settings file describes it. Whether it was asked already is kept
 * across launches.
 */
public class PermissionInfo {
    private static final String PREFS = "rg_permissions";
    private final String name;
    private final String displayableName;
    private final String educationMessage;
    /**
     * Not final, because setRequired can change what the settings file gave.
     */
    private boolean required;
    private boolean canShowRationalDialog;

    PermissionInfo(String name, String displayableName, String educationMessage, boolean required) {
        this.name = name;
        this.displayableName = displayableName;
        this.educationMessage = educationMessage;
        this.required = required;
    }

    public String getName() {
        return name;
    }

    public String getDisplayableName() {
        return displayableName;
    }

    public String getEducationMessage() {
        return educationMessage;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isCanShowRationalDialog() {
        return canShowRationalDialog;
    }

    public void setCanShowRationalDialog(boolean canShowRationalDialog) {
        this.canShowRationalDialog = canShowRationalDialog;
    }

    /**
     * False until setHasAskedAlready has stored true, so a permission never recorded counts as not
     * yet asked.
     */
    public boolean isHasAskedAlready(Context context) {
        return prefs(context).getBoolean(name, false);
    }

    public void setHasAskedAlready(Context context) {
        // apply() writes to disk in the background, but the in-memory value changes at once, so a
        // read right after it in the same process already sees true.
        prefs(context).edit().putBoolean(name, true).apply();
    }

    private static SharedPreferences prefs(Context context) {
        // MODE_PRIVATE keeps the file readable by this app only.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public String toString() {
        return "PermissionInfo{name=" + name + ", required=" + required
                + ", canShowRationalDialog=" + canShowRationalDialog + "}";
    }
}

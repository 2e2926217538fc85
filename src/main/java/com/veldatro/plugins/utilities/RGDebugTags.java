package com.veldatro.plugins.utilities;

/**
 * Log tags shared by the plug-ins. RGPluginsLog's one-argument calls log under {@link #TAG}.
 */
public interface RGDebugTags {
    String TAG = "RGPlugins";
}

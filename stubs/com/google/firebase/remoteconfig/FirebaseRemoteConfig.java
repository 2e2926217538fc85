/*
 * Stand-in for Firebase Remote Config, which no registry here serves: only the members the stall
 * watchdog calls by reflection. No config is fetched, so every flag is false.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public boolean getBoolean(String key) {
        return false;
    }
}

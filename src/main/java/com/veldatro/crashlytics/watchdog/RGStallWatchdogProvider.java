/*
 * Starts the stall watchdog from this provider's onCreate, which Android runs during process
 * start; the provider serves no data, so its query, insert, delete and update methods return null
 * or zero.
 */
package com.veldatro.crashlytics.watchdog;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public final class RGStallWatchdogProvider extends ContentProvider
{
    @Override
    public boolean onCreate()
    {
        try
        {
            RGStallWatchdog.onProcessStart(getContext());
        }
        catch (Throwable t)
        {
            // Never let the watchdog affect app startup.
        }
        // Returning true marks the provider as loaded even when the watchdog failed to start.
        return true;
    }

    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}

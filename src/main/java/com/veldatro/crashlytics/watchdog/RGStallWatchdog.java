package com.veldatro.crashlytics.watchdog;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Main-thread stall watchdog that reports stalls to Crashlytics, with the
 * Unity main thread ("UnityMain") state and stack attached to each report.
 * Reporting is gated by a Remote Config flag or a local override, and is
 * limited per session and per day. A stall that later turned into an ANR is
 * reported on the next launch. The app is never crashed or interrupted.
 */
public final class RGStallWatchdog
{
    /**
     * Recorded to Crashlytics as a non-fatal; its stack trace is replaced with the sampled
     * main-thread stack, so reports group by where the main thread was stuck.
     */
    public static final class StallException extends Exception
    {
        StallException(String message) { super(message); }
    }

    private static final String TAG = "RGStallWatchdog";
    private static final String PREFS = "rg_stall_watchdog";
    public static final String REMOTE_CONFIG_KEY = "anr_watchdog_enabled";

    private static final long POLL_MS = 500;
    private static final long TICK_MS = 100;
    private static final long GIVE_UP_MS = 60_000;
    private static final long MIN_GAP_MS = 30_000;
    private static final long EXPECTED_MAX_MS = 30_000;
    private static final long REMOTE_REFRESH_DELAY_MS = 30_000;
    private static final int MAX_PER_SESSION = 3;
    private static final int MAX_PER_DAY = 10;
    private static final long ANR_MATCH_MS = 10 * 60_000;

    /** Stall ages at which the main and Unity stacks are sampled. */
    private static final long[] SAMPLE_AT_MS = {1_000, 2_500, 4_000};
    private static final int MAX_FRAMES = 30;

    private static final String K_REMOTE = "remote_enabled";
    private static final String K_DAY = "day";
    private static final String K_DAY_COUNT = "day_count";
    private static final String K_STALL_WALL = "stall_wall";
    private static final String K_STALL_ID = "stall_id";
    private static final String K_STALL_STACK = "stall_stack";
    private static final String K_EXIT_CHECKED = "exit_checked";
    /** Local override of the remote-config gate.
        Stored as int: -1 = none (use remote flag), 1 = force-enable, 0 = force-disable. Takes precedence over the RC flag.*/
    private static final String K_OVERRIDE = "override";


    /**
     * Stays 0 unless the lifecycle counter was registered, and then no ack is ever posted.
     */
    private static final AtomicInteger sActivities = new AtomicInteger();
    /** Expected-stall ref count + the uptime it was last raised, behind the expiry safety valve. */
    private static final AtomicInteger sExpected = new AtomicInteger();
    /** ack presented to the watchdog thread by the Android main thread.  */
    private static volatile long sAck;
    private static volatile long sExpectedSince;
    /** watchdog has disabled itself. Never re-enabled within the session. */
    private static volatile boolean sDisabled;
    private static volatile Thread sUnityThread;
    private static volatile Context sApp;
    private static volatile boolean sStarted;


    /**
     * Touched only from the watchdog thread, through report().
     */
    private static int sSessionReports;
    /**
     * Starts one gap in the past so the first report passes the 30s gap check even right after
     * boot: now - (-30000) >= 30000 for any now >= 0.
     */
    private static long sLastReportAt = -MIN_GAP_MS;

    private RGStallWatchdog() {}

    /** Called once per process on ContentProvider launch */
    static void onProcessStart(Context context)
    {
        // Repeat calls return here, so the watchdog thread is started at most once per call
        // sequence that sees sStarted set.
        if (sStarted || context == null)
        {
            return;
        }
        sStarted = true;
        try
        {
            // Falls back to the given context when there is no application context.
            sApp = context.getApplicationContext() != null ? context.getApplicationContext() : context;

            boolean enabled;
            SharedPreferences prefs = prefs();
            // -1 means no override is stored; setOverride only ever stores 0 or 1.
            int override = prefs.getInt(K_OVERRIDE, -1);
            if (override >= 0)
            {
                enabled = override == 1;
            }
            else
            {
                // Mirrored by refreshRemoteFlag in an earlier run; defaults to off, so a fresh
                // install stays off until a refresh stores true and the app is relaunched.
                enabled = prefs.getBoolean(K_REMOTE, false);
            }

            // Foreground gate: count started Activities; the watchdog only acts while one is started.
            if (enabled && sApp instanceof Application)
            {
                ((Application) sApp).registerActivityLifecycleCallbacks(new ActivityCounter());
            }

            Thread watchdog = new Thread(new Runnable()
            {
                @Override public void run() { runThread(enabled); }
            }, TAG);
            // Daemon, so this thread never keeps the process alive.
            watchdog.setDaemon(true);
            watchdog.setPriority(Thread.NORM_PRIORITY);
            watchdog.start();
        }
        catch (Throwable t)
        {
            // Any startup failure turns the watchdog off for the session; the thread may not have
            // started.
            disable(t);
        }
    }

    /**
     * Bracket an operation that is legitimately allowed to block the main thread
     * past the stall threshold. The report is suppressed for as long as a span is open, on
     * top of a 30s self-expiry so an imbalanced begin can never blind the watchdog.
     * Calls must be balanced.
     */
    public static void beginExpectedStall(String reason)
    {
        try
        {
            // Only the first open bracket stamps the time, so nested begins don't push back the
            // 30s expiry: begin at 0s, nested begin at 20s, both expire at 30s.
            if (sExpected.getAndIncrement() == 0)
            {
                sExpectedSince = SystemClock.uptimeMillis();
            }
        }
        catch (Throwable ignored)
        {
        }
    }

    public static void endExpectedStall(String reason)
    {
        try
        {
            // CAS loop so an unmatched end never drives the count below zero.
            for (;;)
            {
                int cur = sExpected.get();
                if (cur <= 0 || sExpected.compareAndSet(cur, cur - 1))
                {
                    break;
                }
            }
        }
        catch (Throwable ignored)
        {
        }
    }

    /**
     * Persist (or clear with a negative {@code value}) a LOCAL override of the remote-config gate.
     * Takes precedence over the remote flag. 1 = on, 0 = off, any negative like -1 = clear (revert to remote flag).
     * It is read on the next process start.
     */
    public static void setOverride(Context context, int value)
    {
        try
        {
            // Allows setting the override before onProcessStart; with no context and no sApp,
            // prefs() throws and the call is silently dropped.
            if (sApp == null && context != null)
            {
                sApp = context.getApplicationContext();
            }
            SharedPreferences.Editor editor = prefs().edit();
            if (value < 0)
            {
                editor.remove(K_OVERRIDE);
            }
            else
            {
                // Any non-negative value other than 1 is stored as 0 (off), e.g. 2 -> 0.
                editor.putInt(K_OVERRIDE, value == 1 ? 1 : 0);
            }
            editor.apply();
        }
        catch (Throwable ignored)
        {
        }
    }


    private static void runThread(boolean enabled)
    {
        try
        {
            // Stay off the launch critical path.
            sleep(5_000);

            // Runs whether or not reporting is enabled, so a stall saved while enabled is still
            // matched after the flag turns off.
            checkPreviousAnr();

            if (!enabled)
            {
                // Refresh the flag once so turning it on takes effect on the next launch.
                sleep(REMOTE_REFRESH_DELAY_MS);
                refreshRemoteFlag();
                return;
            }
            Log.i(TAG, "enabled");

            long nextFlagCheckAt = SystemClock.uptimeMillis() + REMOTE_REFRESH_DELAY_MS;
            // Poll loop: one ack posted to the Android main thread per iteration.
            final Handler mainHandler = new Handler(Looper.getMainLooper());

            long ackSeq = 0;
            while (!sDisabled)
            {
                long now = SystemClock.uptimeMillis();
                // 0 marks the one-shot refresh as done.
                if (nextFlagCheckAt > 0 && now >= nextFlagCheckAt)
                {
                    refreshRemoteFlag();
                    nextFlagCheckAt = 0; // one-shot; later flag changes take effect next launch
                }

                // No ack is posted while nothing is in the foreground or a bracket is open, so
                // such time is never measured.
                if (sActivities.get() <= 0 || expectedActive())
                {
                    sleep(POLL_MS);
                    continue;
                }

                // Sequence numbers keep a late ack from an abandoned iteration from satisfying a
                // newer one.
                final long my = ++ackSeq;
                mainHandler.post(new Runnable()
                {
                    @Override public void run() { sAck = my; }
                });
                // Blocks until this ack lands or the give-up, so only one ack is watched at a
                // time.
                watchOne(my);
                sleep(POLL_MS);
            }
        }
        catch (Throwable t)
        {
            disable(t);
        }
    }

    /**
     * Tracks one ack from presentation to outcome. While the Android
     * main thread hasn't acked, it samples the main and Unity stacks,
     * until the ack finally arrives (or the give-up).
     */
    private static void watchOne(long my)
    {
        long t0 = SystemClock.uptimeMillis();
        List<Sample> samples = new ArrayList<Sample>(SAMPLE_AT_MS.length);
        long wall0 = 0;
        String stallId = null;
        boolean reported = false;
        boolean expectedSeen = false;

        while (sAck != my && !sDisabled)
        {
            sleep(TICK_MS);
            // Measured after 100ms sleeps, so each sample lands up to about one tick after its
            // threshold.
            long stalledMs = SystemClock.uptimeMillis() - t0;
            if (expectedActive())
            {
                expectedSeen = true; // sticky: never report a window that overlapped a bracket
            }
            // The next threshold is indexed by the number of samples already taken: 1000, 2500,
            // then 4000 ms.
            if (samples.size() < SAMPLE_AT_MS.length && stalledMs >= SAMPLE_AT_MS[samples.size()])
            {
                if (samples.isEmpty())
                {
                    // Wall-clock estimate of when the stall began, e.g. a first sample at 1040 ms
                    // gives wall0 = now - 1040.
                    wall0 = System.currentTimeMillis() - stalledMs;
                    // First 8 characters of a random UUID string.
                    stallId = UUID.randomUUID().toString().substring(0, 8);
                }
                samples.add(Sample.take(stalledMs));

                // Report as ongoing once the last sample is taken.
                if (samples.size() == SAMPLE_AT_MS.length && !expectedSeen)
                {
                    reported = report(stallId, stalledMs, true, samples, wall0);
                }
            }
            // Past 60s this ack is dropped; a stall already reported as ongoing stays saved for
            // the ANR check.
            if (stalledMs >= GIVE_UP_MS)
            {
                // Give up on this ack without a recovery report.
                return;
            }
        }

        // Ack landed: report a sampled stall that wasn't reported yet.
        if (!samples.isEmpty() && !reported && !expectedSeen)
        {
            report(stallId, SystemClock.uptimeMillis() - t0, false, samples, wall0);
        }
    }

    /** True while an expected-stall bracket is open; a bracket older than 30s is reset and no longer counts. */
    private static boolean expectedActive()
    {
        if (sExpected.get() <= 0)
        {
            return false;
        }
        if (SystemClock.uptimeMillis() - sExpectedSince > EXPECTED_MAX_MS)
        {
            // Expiry zeroes the count, so later ends are no-ops and the next begin restamps the
            // time.
            sExpected.set(0);
            return false;
        }
        return true;
    }

    private static boolean report(String stallId, long stalledMs, boolean ongoing, List<Sample> samples, long wall0)
    {
        try
        {
            long now = SystemClock.uptimeMillis();
            // At most 3 reports per session, at least 30s apart.
            if (sSessionReports >= MAX_PER_SESSION || now - sLastReportAt < MIN_GAP_MS)
            {
                return false;
            }
            if (!takeDailySlot())
            {
                return false;
            }

            Sample last = samples.get(samples.size() - 1);
            // ">=" when ongoing, since the stall was still in progress.
            String message = "Main thread stalled " + (ongoing ? ">= " : "") + stalledMs + " ms";
            StallException t = new StallException(message);
            t.setStackTrace(trim(last.main));
            Object crashlytics = crashlytics();
            if (crashlytics == null)
            {
                return false;
            }
            setKey(crashlytics, "stall_id", stallId);
            setKey(crashlytics, "stall_ms", String.valueOf(stalledMs));
            setKey(crashlytics, "stall_ongoing", String.valueOf(ongoing));
            setKey(crashlytics, "stall_unity_state", last.unityState);
            for (Sample sample : samples)
            {
                log(crashlytics, "[stall " + stallId + "] @" + sample.atMs + " ms main=" + sample.mainState + " unity=" + sample.unityState + "\nUnityMain:\n" + format(sample.unity));
            }
            // Reflection, so there is no compile-time dependency on Firebase; failures are only
            // logged.
            invoke(crashlytics, "recordException", new Class[]{Throwable.class}, t);

            sSessionReports++;
            sLastReportAt = now;

            // Armed for the later-ANR check - the next launch decides if this stall became an ANR.
            saveStall(stallId, wall0, last.main);

            Log.w(TAG, message + " (id " + stallId + ")");
            return true;
        }
        catch (Throwable t)
        {
            disable(t);
            return false;
        }
    }

    /**
     * If the previous session saved a stall and the last process exit is an ANR
     * within 10 minutes after that stall, reports that the stall became an ANR.
     */
    private static void checkPreviousAnr()
    {
        // ApplicationExitInfo needs API 30.
        if (Build.VERSION.SDK_INT < 30)
        {
            return;
        }
        try
        {
            SharedPreferences prefs = prefs();
            // 0 means no stall is saved.
            long stallWall = prefs.getLong(K_STALL_WALL, 0);
            if (stallWall == 0)
            {
                return;
            }
            ActivityManager am = (ActivityManager) sApp.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null)
            {
                return;
            }
            // Own package, any pid, most recent exit only.
            List<ApplicationExitInfo> exits = am.getHistoricalProcessExitReasons(null, 0, 1);
            if (exits == null || exits.isEmpty())
            {
                return;
            }
            ApplicationExitInfo exit = exits.get(0);
            long exitAt = exit.getTimestamp();
            long checked = prefs.getLong(K_EXIT_CHECKED, 0);
            // The timestamp watermark stops the same exit from being examined on every launch.
            if (exitAt <= checked)
            {
                return; // already examined
            }
            // Marked before matching, so a non-ANR exit is not looked at again either.
            prefs.edit().putLong(K_EXIT_CHECKED, exitAt).apply();

            // The ANR must fall within 10 minutes after the stall start: stall at T, exit at
            // T+5min matches, T+11min or before T does not.
            if (exit.getReason() != ApplicationExitInfo.REASON_ANR || exitAt < stallWall || exitAt - stallWall > ANR_MATCH_MS)
            {
                return;
            }

            String stallId = prefs.getString(K_STALL_ID, "?");
            Object crashlytics = crashlytics();
            if (crashlytics == null)
            {
                return;
            }
            StallException t = new StallException("Stall " + stallId + " became an ANR");
            // With no saved frames the exception keeps its own construction stack.
            StackTraceElement[] stack = parseStack(prefs.getString(K_STALL_STACK, ""));
            if (stack.length > 0)
            {
                t.setStackTrace(stack);
            }
            setKey(crashlytics, "stall_confirmed_anr", stallId);
            log(crashlytics, "[stall " + stallId + "] confirmed ANR: " + exit.getDescription());
            invoke(crashlytics, "recordException", new Class[]{Throwable.class}, t);
            // Only the wall time is cleared; id and stack are left but ignored while it is 0.
            prefs.edit().remove(K_STALL_WALL).apply();
            Log.w(TAG, "stall " + stallId + " became an ANR");
        }
        catch (Throwable t)
        {
            Log.w(TAG, "exit-reason check failed: " + t);
        }
    }

    /** Consumes one of the day's report slots. */
    private static boolean takeDailySlot()
    {
        SharedPreferences prefs = prefs();
        // UTC day number, so the daily limit rolls over at UTC midnight, not local midnight.
        long today = System.currentTimeMillis() / 86_400_000L;
        // A stored day other than today counts as 0.
        int count = prefs.getLong(K_DAY, -1) == today ? prefs.getInt(K_DAY_COUNT, 0) : 0;
        if (count >= MAX_PER_DAY)
        {
            return false;
        }
        prefs.edit().putLong(K_DAY, today).putInt(K_DAY_COUNT, count + 1).apply();
        return true;
    }

    private static void saveStall(String stallId, long wallMs, StackTraceElement[] main)
    {
        StringBuilder sb = new StringBuilder();
        StackTraceElement[] trimmed = trim(main);
        // At most 15 frames are persisted.
        for (int i = 0; i < trimmed.length && i < 15; i++)
        {
            StackTraceElement e = trimmed[i];
            // One frame per line as class|method|file|line; a null file name becomes empty.
            sb.append(e.getClassName()).append('|').append(e.getMethodName()).append('|').append(e.getFileName() == null ? "" : e.getFileName()).append('|').append(e.getLineNumber()).append('\n');
        }
        prefs().edit()
                .putLong(K_STALL_WALL, wallMs).putString(K_STALL_ID, stallId).putString(K_STALL_STACK, sb.toString()).apply();
    }

    private static StackTraceElement[] parseStack(String serialized)
    {
        List<StackTraceElement> out = new ArrayList<StackTraceElement>();
        String[] lines = serialized.split("\n");
        for (String line : lines)
        {
            // Limit -1 keeps trailing empty fields, so an empty file name still yields 4 parts.
            String[] p = line.split("\\|", -1);
            if (p.length != 4)
            {
                continue;
            }
            int ln;
            try
            {
                ln = Integer.parseInt(p[3]);
            }
            catch (NumberFormatException e)
            {
                // An unparsable line number becomes -1.
                ln = -1;
            }
            out.add(new StackTraceElement(p[0], p[1], p[2].isEmpty() ? null : p[2], ln));
        }
        return out.toArray(new StackTraceElement[0]);
    }

    /** Mirrors a Firebase Remote Config boolean ("anr_watchdog_enabled") into prefs. */
    private static void refreshRemoteFlag()
    {
        try
        {
            Class<?> rcClass = Class.forName("com.google.firebase.remoteconfig.FirebaseRemoteConfig");
            Object rc = rcClass.getMethod("getInstance").invoke(null);
            // Read by reflection; on any failure the stored flag is left unchanged.
            boolean enabled = (Boolean) rcClass.getMethod("getBoolean", String.class).invoke(rc, REMOTE_CONFIG_KEY);
            prefs().edit().putBoolean(K_REMOTE, enabled).apply();
        }
        catch (Throwable t)
        {
            Log.i(TAG, "remote flag not read: " + t.getClass().getSimpleName());
        }
    }

    private static Object crashlytics()
    {
        try
        {
            Class<?> c = Class.forName("com.google.firebase.crashlytics.FirebaseCrashlytics");
            return c.getMethod("getInstance").invoke(null);
        }
        catch (Throwable t)
        {
            return null;
        }
    }

    private static void setKey(Object crashlytics, String key, String value)
    {
        // Null values are sent as "".
        invoke(crashlytics, "setCustomKey", new Class[]{String.class, String.class}, key, value == null ? "" : value);
    }

    private static void log(Object crashlytics, String line)
    {
        invoke(crashlytics, "log", new Class[]{String.class}, line);
    }

    private static void invoke(Object crashlytics, String method, Class<?>[] sig, Object... args)
    {
        try
        {
            crashlytics.getClass().getMethod(method, sig).invoke(crashlytics, args);
        }
        catch (Throwable t)
        {
            Log.w(TAG, method + " failed: " + t);
        }
    }

    /**
     * The Unity main thread, found by its name "UnityMain" by walking all live threads,
     * and cached while it is alive. Only its state and stack are read. Returns null if not found.
     */
    private static Thread unityThread()
    {
        Thread cached = sUnityThread;
        if (cached != null && cached.isAlive())
        {
            return cached;
        }
        // Climbs to the root group so that enumerate sees threads outside this thread's group.
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        while (root != null && root.getParent() != null)
        {
            root = root.getParent();
        }
        if (root == null)
        {
            return null;
        }
        // Slack for threads started between activeCount and enumerate; enumerate drops any beyond
        // the array.
        Thread[] all = new Thread[root.activeCount() + 16];
        int n = root.enumerate(all, true);
        for (int i = 0; i < n; i++)
        {
            if (all[i] != null && "UnityMain".equals(all[i].getName()))
            {
                sUnityThread = all[i];
                return all[i];
            }
        }
        return null;
    }

    private static StackTraceElement[] trim(StackTraceElement[] st)
    {
        if (st == null)
        {
            return new StackTraceElement[0];
        }
        if (st.length <= MAX_FRAMES)
        {
            return st;
        }
        StackTraceElement[] out = new StackTraceElement[MAX_FRAMES];
        System.arraycopy(st, 0, out, 0, MAX_FRAMES);
        return out;
    }

    private static String format(StackTraceElement[] st)
    {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement e : trim(st))
        {
            sb.append("  at ").append(e).append('\n');
        }
        return sb.toString();
    }

    private static SharedPreferences prefs()
    {
        // Needs sApp set; before that this throws.
        return sApp.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    private static void disable(Throwable t)
    {
        // Stops both the poll loop and any watchOne in progress; nothing clears it.
        sDisabled = true;
        Log.w(TAG, "disabled for this session: " + t);
    }


    private static final class Sample
    {
        final long atMs;
        final StackTraceElement[] main;
        final String mainState;
        final StackTraceElement[] unity;
        final String unityState;

        private Sample(long atMs, StackTraceElement[] main, String mainState, StackTraceElement[] unity, String unityState)
        {
            this.atMs = atMs;
            this.main = main;
            this.mainState = mainState;
            this.unity = unity;
            this.unityState = unityState;
        }

        static Sample take(long atMs)
        {
            // Runs on the watchdog thread and reads other threads' stacks without stopping them.
            Thread mainThread = Looper.getMainLooper().getThread();
            Thread unity = unityThread();
            StackTraceElement[] mainStack = mainThread.getStackTrace();
            String mainState = mainThread.getState().name();
            StackTraceElement[] unityStack = unity != null ? unity.getStackTrace() : new StackTraceElement[0];
            String unityState = unity != null ? unity.getState().name() : "NOT_FOUND";
            return new Sample(atMs, mainStack, mainState, unityStack, unityState);
        }
    }

    /** Counts started Activities so the watchdog only acts when a screen is showing. */
    private static final class ActivityCounter implements Application.ActivityLifecycleCallbacks
    {
        @Override public void onActivityStarted(Activity a) { sActivities.incrementAndGet(); }

        /**
         * Clamped at zero, e.g. a stop for an Activity started before the callbacks were
         * registered.
         */
        @Override public void onActivityStopped(Activity a) { if (sActivities.decrementAndGet() < 0) sActivities.set(0); }

        @Override public void onActivityCreated(Activity a, Bundle s) {}

        @Override public void onActivityResumed(Activity a) {}

        @Override public void onActivityPaused(Activity a) {}

        @Override public void onActivitySaveInstanceState(Activity a, Bundle o) {}

        @Override public void onActivityDestroyed(Activity a) {}
    }
}

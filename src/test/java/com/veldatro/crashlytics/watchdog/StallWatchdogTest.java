/*
 * Tests RGStallWatchdog as a process would start it: the override is set, the provider is created,
 * then an activity is shown. The watchdog keeps its state in static fields, which are reset by
 * reflection before each test so that each test begins as a new process. A stall is produced by
 * moving the uptime clock while the main looper runs nothing, with real sleeps kept in step for
 * the watchdog's own thread. Reports are read back from the log lines written under
 * FirebaseCrashlytics.TAG.
 */
package com.veldatro.crashlytics.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Looper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * The watchdog measures stalls on Android's uptime clock, which Robolectric moves only when told:
 * a stall is that clock moving on while the main looper runs nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StallWatchdogTest {
    private Context app;

    /**
     * The two counters are AtomicIntegers and are reset in place, because only their values are
     * changed, not the objects the fields point to.
     */
    @Before
    public void newProcess() throws Exception {
        set("sStarted", false);
        set("sDisabled", false);
        set("sApp", null);
        set("sSessionReports", 0);
        set("sLastReportAt", -30_000L);
        ((AtomicInteger) field("sActivities").get(null)).set(0);
        ((AtomicInteger) field("sExpected").get(null)).set(0);
        app = RuntimeEnvironment.getApplication();
    }

    /** Ends the process's watchdog thread. */
    @After
    public void endProcess() throws Exception {
        set("sDisabled", true);
        // Leaves the watchdog thread time to see sDisabled before the next test resets the static
        // fields under it.
        Thread.sleep(700);
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field field = RGStallWatchdog.class.getDeclaredField(name);
        // The fields are private, so access must be opened before they can be read or written.
        field.setAccessible(true);
        return field;
    }

    private static void set(String name, Object value) throws Exception {
        // The target is null because every field reached here is static.
        field(name).set(null, value);
    }

    /** Android starts the provider at process start, then the game's screen shows. */
    private void startGame(int override) {
        // The override is set before the provider is created, since the provider starts the
        // watchdog at process start; 0 keeps it from reporting and 1 lets it report.
        RGStallWatchdog.setOverride(app, override);
        Robolectric.setupContentProvider(RGStallWatchdogProvider.class);
        Robolectric.buildActivity(Activity.class).setup();
    }

    /** The main thread answering as usual for the given real time. */
    private static void runMainThread(long ms) throws InterruptedException {
        // Idles the looper every 20 ms of real time without moving the uptime clock, so the main
        // thread looks responsive; 5,500 ms is about 275 rounds.
        for (long end = System.nanoTime() + ms * 1_000_000; System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The main thread held for 5 s, then answering again. */
    private static void stallMainThread() throws InterruptedException {
        // Fifty steps of 100 ms move the uptime clock by 5,000 ms while the looper is never idled,
        // and each real 100 ms sleep keeps the watchdog's thread in step; the 500 ms of normal
        // running that follows lets the watchdog see the main thread answer again.
        for (int i = 0; i < 50; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        runMainThread(500);
    }

    /**
     * Crashlytics calls appear as lines such as "exception ...", "key name=value" and "log ...",
     * so the tests match on these prefixes.
     */
    private static List<String> reported() {
        return ShadowLog.getLogsForTag(FirebaseCrashlytics.TAG).stream()
                .map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void stallIsReportedToCrashlytics() throws Exception {
        startGame(1);
        runMainThread(5_500);
        stallMainThread();

        List<String> reported = reported();
        // The failure message is the full list of reported lines, so a mismatch shows what was
        // actually sent.
        assertTrue(reported.toString(), reported.stream().anyMatch(m -> m.matches("exception Main thread stalled >= \\d+ ms")));
        assertTrue(reported.contains("key stall_ongoing=true"));
        assertTrue(reported.contains("key stall_unity_state=NOT_FOUND"));
        assertTrue(reported.stream().anyMatch(m -> m.matches("key stall_id=\\w{8}")));
        assertTrue(reported.stream().anyMatch(m -> m.matches("key stall_ms=\\d+")));
        // Exactly three breadcrumb lines, each beginning with "log [stall ".
        assertEquals(3, reported.stream().filter(m -> m.startsWith("log [stall ")).count());
    }

    @Test
    public void stallInsideExpectedStallBracketIsNotReported() throws Exception {
        startGame(1);
        runMainThread(5_500);
        // Begin and end use the same label, and the whole stall happens between them.
        RGStallWatchdog.beginExpectedStall("loading");
        stallMainThread();
        RGStallWatchdog.endExpectedStall("loading");
        runMainThread(500);

        // Comparing with an empty list shows that nothing at all was sent to Crashlytics.
        assertEquals(List.of(), reported());
    }

    @Test
    public void overrideOffKeepsItFromReporting() throws Exception {
        startGame(0);
        runMainThread(5_500);
        stallMainThread();

        assertEquals(List.of(), reported());
    }

    @Test
    public void reportedStallThatEndedInAnAnrIsReportedOnTheNextStart() throws Exception {
        startGame(1);
        runMainThread(5_500);
        stallMainThread();
        // substring(13) drops the 13 characters of "key stall_id=" (3 + 1 + 9), leaving the
        // eight-character id.
        String id = reported().stream().filter(m -> m.startsWith("key stall_id=")).findFirst().get().substring(13);
        // Stops the first watchdog before the restart is simulated.
        endProcess();

        ShadowActivityManager activityManager = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        // The ANR exit record is timestamped now, so it falls after the stall that was reported.
        activityManager.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setReason(ApplicationExitInfo.REASON_ANR).setTimestamp(System.currentTimeMillis()).build());
        // Clearing the log leaves only what the second start reports.
        ShadowLog.clear();
        newProcess();
        startGame(1);
        runMainThread(5_500);

        assertTrue(reported().toString(), reported().contains("exception Stall " + id + " became an ANR"));
    }
}

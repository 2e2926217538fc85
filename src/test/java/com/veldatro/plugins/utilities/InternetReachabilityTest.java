/*
 * Drives the reachability monitor against a local HTTPS server. The server's handler counts each
 * request, sleeps delayMs, then answers with the current status code. Each test sets status or
 * delay, waits for the hit count to reach a number, then asserts. Setup trusts the server's own
 * certificate for the whole process, initializes monitoring while the server answers 500, waits
 * for that first check and clears the log. Each test therefore starts from an unreachable result
 * with no game messages recorded. Game messages are read back as log lines, and teardown stops
 * monitoring and puts the strength thresholds back to 2, 7, 10.
 */
package com.veldatro.plugins.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.veldatro.testing.Game;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** Against an HTTPS server on this machine whose certificate the run trusts. */
@RunWith(RobolectricTestRunner.class)
public class InternetReachabilityTest {
    /**
     * The message the game is expected to get: object GameManager, method OnInternet, argument
     * hello.
     */
    private static final String TOLD = "GameManager.OnInternet(hello)";
    /**
     * Requests the server has handled; tests count checks by it through checked().
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Starts at 500 so setup's check sees the server as unreachable; volatile because the handler
     * reads it on the server's pool threads.
     */
    private volatile int status = 500;
    /**
     * Zero unless a test sets it; checked() also waits this long past the last hit.
     */
    private volatile long delayMs;
    private HttpsServer server;
    private String url;
    private Application app;

    @Before
    public void startServerAndSettleOnUnreachable() throws Exception {
        // The same password opens the PKCS12 store and the key inside it.
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/localhost.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The store that holds the server's key also serves as the trust store, so the client side
        // accepts the certificate the server presents.
        trust.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // Set as the default for every HttpsURLConnection in the process, so such connections
        // trust the server; nothing resets it afterwards.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        // Port 0 lets the system pick a free port, read back below for the URL; only loopback is
        // bound.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // A cached pool keeps one request's sleep from holding up another.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException ignored) {
            }
            // Length -1 sends the headers with no body, so only the status code carries the
            // result.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        // The root context matches every path, so /date.txt reaches the same handler.
        url = "https://localhost:" + server.getAddress().getPort() + "/date.txt";

        app = RuntimeEnvironment.getApplication();
        // The util is used through static calls, so any monitoring left from an earlier test is
        // stopped first.
        RGInternetConnectionUtil.stopMonitoringInternetConnection();
        RGInternetConnectionUtil.initializeInternetMonitoring(app, url, 1, "GameManager", "OnInternet");
        // Waits for the check initialization makes, answered 500, then clears its message so no
        // test counts it.
        checked(1);
        ShadowLog.clear();
    }

    @After
    public void stop() {
        RGInternetConnectionUtil.stopMonitoringInternetConnection();
        // Undoes responseTimeFallsIntoTheStrengthBands' thresholds so the next test sees 2, 7, 10.
        RGInternetConnectionUtil.setReachabilityStrengthTime(2, 7, 10);
        // stop(0) closes at once without waiting for exchanges in progress.
        server.stop(0);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 polls 50 ms apart, about 5 seconds; the final assert turns a timeout into a
        // failure instead of a quiet return.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits until the server has had the given number of checks, and for the last to settle. */
    private void checked(int count) throws InterruptedException {
        await(() -> hits.get() >= count);
        // The extra time covers the handler's sleep and the recording of the result after the hit
        // is counted; with delayMs 1200 this waits 1.5 s.
        Thread.sleep(delayMs + 300);
    }

    private void connectivityChanged() {
        // Running the main looper delivers the broadcast to registered receivers; in these tests
        // each such broadcast makes one check.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long receivers() {
        // Counts only receivers of type RGNetworkChangeReceiver, ignoring any others registered.
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.getBroadcastReceiver() instanceof RGNetworkChangeReceiver).count();
    }

    @Test
    public void reachableServerIsAvailableAndGoodAndTheGameIsTold() throws Exception {
        status = 200;
        // Re-initializing with status 200 makes a second check, so hits reach 2: setup's plus this
        // one.
        RGInternetConnectionUtil.initializeInternetMonitoring(app, url, 1, "GameManager", "OnInternet");
        checked(2);

        assertTrue(RGInternetConnectionUtil.isInternetAvailable());
        // An immediate answer reads as strength 1.
        assertEquals(1, RGInternetConnectionUtil.getReachabilityStrength());
        Game.awaitMessage(TOLD);
    }

    @Test
    public void eachChangeTellsTheGameOnceAndErrorsOrNoServerAreUnreachable() throws Exception {
        status = 200;
        // The first 200 flips unreachable to reachable and tells the game; the second finds no
        // change, so there is still one message.
        connectivityChanged();
        checked(2);
        connectivityChanged();
        checked(3);
        assertEquals(1, Game.messages().size());

        status = 500;
        // A 500 flips back to unavailable with strength 0, sending a second message.
        connectivityChanged();
        checked(4);
        assertFalse(RGInternetConnectionUtil.isInternetAvailable());
        assertEquals(0, RGInternetConnectionUtil.getReachabilityStrength());
        assertEquals(2, Game.messages().size());

        status = 200;
        connectivityChanged();
        checked(5);
        // With the server stopped, no hit is counted, so a fixed sleep replaces checked(); the
        // failed connection counts as unreachable, giving message four after the third, from the
        // 200.
        server.stop(0);
        connectivityChanged();
        Thread.sleep(1000);
        assertFalse(RGInternetConnectionUtil.isInternetAvailable());
        assertEquals(0, RGInternetConnectionUtil.getReachabilityStrength());
        assertEquals(4, Game.messages().size());
    }

    @Test
    public void monitoringChecksEveryIntervalUntilStopped() throws Exception {
        RGInternetConnectionUtil.startMonitoringInternetConnection();
        // Setup's check is hit 1; with interval 1, hits reach 4 only through repeated checks.
        checked(4);
        assertTrue(RGInternetConnectionUtil.isInternetMonitoringInProgress());

        RGInternetConnectionUtil.stopMonitoringInternetConnection();
        assertFalse(RGInternetConnectionUtil.isInternetMonitoringInProgress());
        // The first sleep lets a check already under way finish; the count must then stay flat for
        // another 1.5 s, longer than one interval.
        Thread.sleep(1500);
        int afterStop = hits.get();
        Thread.sleep(1500);
        assertEquals(afterStop, hits.get());
    }

    @Test
    public void connectivityChangeIsCheckedWhileMonitoring() throws Exception {
        // Interval 30 keeps periodic checks out of the test's few seconds, so each hit comes from
        // the call or broadcast before it.
        RGInternetConnectionUtil.initializeInternetMonitoring(app, url, 30, "GameManager", "OnInternet");
        checked(2);
        RGInternetConnectionUtil.startMonitoringInternetConnection();
        // Starting makes a check of its own (hit 3), and the broadcast during monitoring makes hit
        // 4.
        checked(3);
        connectivityChanged();
        checked(4);
    }

    @Test
    public void oneReceiverWhileInitializedAndNoneAfterStop() throws Exception {
        // Setup already initialized once, yet a second initialize leaves one receiver, not two.
        RGInternetConnectionUtil.initializeInternetMonitoring(app, url, 1, "GameManager", "OnInternet");
        assertEquals(1, receivers());

        RGInternetConnectionUtil.stopMonitoringInternetConnection();
        // Stopping unregisters the receiver, and initializing again registers exactly one.
        assertEquals(0, receivers());
        RGInternetConnectionUtil.initializeInternetMonitoring(app, url, 1, "GameManager", "OnInternet");
        assertEquals(1, receivers());
    }

    @Test
    public void responseTimeFallsIntoTheStrengthBands() throws Exception {
        status = 200;
        // With thresholds 0, 1, 3, a 1.2 s answer reads as strength 2 and a 2.2 s answer as
        // strength 3.
        RGInternetConnectionUtil.setReachabilityStrengthTime(0, 1, 3);
        delayMs = 1200;
        connectivityChanged();
        checked(2);
        assertEquals(2, RGInternetConnectionUtil.getReachabilityStrength());

        delayMs = 2200;
        connectivityChanged();
        checked(3);
        assertEquals(3, RGInternetConnectionUtil.getReachabilityStrength());
    }
}

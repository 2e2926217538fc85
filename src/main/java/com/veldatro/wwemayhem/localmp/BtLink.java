/*
 * Runs one Bluetooth RFCOMM link for local multiplayer, as host or joiner, and hands what happens
 * to a polling consumer as byte-array events in a shared queue. startServer and connect first tear
 * down any previous link and bump a generation counter. They then wait on a daemon thread and pass
 * the socket to begin, which wraps it in a BtSession that reports back through SINK. Background
 * threads compare their captured generation with the current one, so work from a replaced link
 * closes its socket and stays silent. probeHosts separately runs SDP queries on bonded devices
 * under its own generation counter and reports matching hosts, then a final PROBE_DONE event.
 */
package com.veldatro.wwemayhem.localmp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Parcelable;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class BtLink {
    public static final String VERSION = "phase5-sdp1";

    private static final byte KIND_CONNECTED = 1;
    private static final byte KIND_DATA = 0;
    private static final byte KIND_DISCONNECTED = 2;
    private static final byte KIND_ERROR = 3;
    private static final byte KIND_HOST = 4;
    private static final byte KIND_PROBE_DONE = 5;
    /**
     * Cap on undrained events; reaching it makes offer drop the queue and fail the link.
     */
    private static final int MAX_PENDING_EVENTS = 2048;
    /**
     * Bumped by every close or replace; a thread holding an older value must discard its socket
     * and suppress its errors.
     */
    private static final AtomicInteger GENERATION = new AtomicInteger();
    private static final ConcurrentLinkedQueue<byte[]> EVENTS = new ConcurrentLinkedQueue<>();
    /**
     * Mirrors the queue length so offer can test the cap cheaply; every add and poll must adjust
     * it together with EVENTS.
     */
    private static final AtomicInteger PENDING = new AtomicInteger();
    /**
     * Set while the host waits in accept, so a close from another thread can close it and end the
     * wait.
     */
    private static volatile BluetoothServerSocket serverSocket;
    /**
     * Joiner socket created but not yet connected, kept so closeInternal can close it and abort a
     * blocking connect.
     */
    private static volatile BluetoothSocket pendingSocket;
    private static volatile BtSession session;
    private static volatile Context probeContext;
    private static volatile BroadcastReceiver uuidReceiver;
    private static volatile String probeUuid;
    private static final AtomicInteger PROBE_GENERATION = new AtomicInteger();
    private static final AtomicInteger probeFound = new AtomicInteger();
    private static final AtomicInteger probeResponded = new AtomicInteger();
    /**
     * Target for probeResponded; finishProbe runs once the number of responses reaches it.
     */
    private static final AtomicInteger probeExpected = new AtomicInteger();
    /**
     * Starts true; offerProbeDone clears it, and cancelProbe sets it again before a new probe.
     */
    private static final AtomicBoolean probeRunning = new AtomicBoolean(true);
    private static final int PROBE_TIMEOUT_MS = 8000;
    /**
     * Callbacks from the active BtSession: data arrives raw under KIND_DATA, a disconnect clears
     * the session and queues its reason, and sessionEnded clears the session with no event.
     */
    private static final EventSink SINK = new EventSink() {
        public void data(byte[] bytes) {
            offer(encode(KIND_DATA, bytes));
        }

        public void disconnected(String reason) {
            session = null;
            offer(encodeText(KIND_DISCONNECTED, reason));
        }

        public void sessionEnded() {
            session = null;
        }

        public void error(String message) {
            offer(encodeText(KIND_ERROR, message));
        }
    };

    private BtLink() {
    }

    public static String version() {
        return VERSION;
    }

    public static boolean isSupported() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public static boolean isEnabled() {
        try {
            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            if (defaultAdapter == null || !defaultAdapter.isEnabled()) {
                return false;
            }
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }

    /** Each entry is "address\tname\tisPhone" with isPhone as "1" or "0". */
    public static String[] listBonded() {
        // Any failure is queued as a KIND_ERROR event and yields an empty array instead of
        // propagating.
        try {
            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            String[] noDevices = new String[0];
            if (defaultAdapter == null) {
                return noDevices;
            }
            Set<BluetoothDevice> bondedDevices = defaultAdapter.getBondedDevices();
            List<String> entries = new ArrayList<>(bondedDevices.size());
            for (BluetoothDevice device : bondedDevices) {
                String name = null;
                try {
                    name = device.getName();
                } catch (SecurityException ignored) {
                }
                boolean isPhone = false;
                try {
                    BluetoothClass bluetoothClass = device.getBluetoothClass();
                    if (bluetoothClass != null && bluetoothClass.getMajorDeviceClass() == BluetoothClass.Device.Major.PHONE) {
                        isPhone = true;
                    }
                } catch (Throwable ignored) {
                }
                // A name hidden by a permission denial becomes empty, so each entry keeps its
                // three tab-separated fields.
                entries.add(device.getAddress() + "\t" + (name != null ? name : "") + "\t" + (isPhone ? "1" : "0"));
            }
            return entries.toArray(new String[0]);
        } catch (SecurityException e) {
            offer(encodeText(KIND_ERROR, "listBonded denied: " + e.getMessage()));
            return new String[0];
        } catch (Throwable t) {
            offer(encodeText(KIND_ERROR, "listBonded failed: " + t));
            return new String[0];
        }
    }

    public static void startServer(String name, String uuid) {
        // Captured before the thread starts; a close or another start before accept returns makes
        // it stale.
        final int generation = replaceLink();
        Thread thread = new Thread(() -> {
            try {
                BluetoothServerSocket listener = BluetoothAdapter.getDefaultAdapter().listenUsingRfcommWithServiceRecord(name, UUID.fromString(uuid));
                serverSocket = listener;
                // A close may have run between the generation read and the assignment above and
                // missed this socket, so the socket is closed here.
                if (generation != GENERATION.get()) {
                    closeQuietly(listener);
                    return;
                }
                // Accepts a single client; the listener is closed right after, so no further
                // clients are accepted until startServer runs again.
                BluetoothSocket socket = listener.accept();
                closeServerSocket();
                begin(socket, generation);
                return;
            } catch (SecurityException e) {
                reportIfCurrent(generation, "host denied: " + e.getMessage());
            } catch (IOException e) {
                // A local close aborts accept with an IOException; reportIfCurrent then stays
                // silent because the generation has moved on.
                reportIfCurrent(generation, "host failed: " + e.getMessage());
            } catch (Throwable t) {
                reportIfCurrent(generation, "host thread died: " + t);
            }
        }, "localmp-bt-accept");
        thread.setDaemon(true);
        thread.start();
    }

    public static void connect(final String address, final String uuid) {
        final int generation = replaceLink();
        Thread thread = new Thread(() -> {
            BluetoothSocket socket = null;
            try {
                socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).createRfcommSocketToServiceRecord(UUID.fromString(uuid));
                // Published before the stale check, so a concurrent close either sees and closes
                // it or is caught by the check below.
                pendingSocket = socket;
                if (generation != GENERATION.get()) {
                    closeQuietly(socket);
                    return;
                }
                socket.connect();
                pendingSocket = null;
                begin(socket, generation);
                return;
            } catch (SecurityException e) {
                reportIfCurrent(generation, "join denied: " + e.getMessage());
            } catch (IOException e) {
                // Clear the field only if it still holds this socket, since a newer connect may
                // already have stored its own.
                if (pendingSocket == socket) {
                    pendingSocket = null;
                }
                closeQuietly(socket);
                reportIfCurrent(generation, "join failed: " + e.getMessage());
            } catch (Throwable t) {
                reportIfCurrent(generation, "join thread died: " + t);
            }
        }, "localmp-bt-connect");
        thread.setDaemon(true);
        thread.start();
    }

    /** Tears down any current link and returns the generation the new link belongs to. */
    private static int replaceLink() {
        // closeInternal increments GENERATION, so the value returned is fresh and any earlier
        // thread is now stale.
        closeInternal(false);
        return GENERATION.get();
    }

    private static void begin(BluetoothSocket socket, int generation) {
        // Checked again here because a close can land after accept or connect returned but before
        // the session is stored.
        if (generation != GENERATION.get()) {
            closeQuietly(socket);
            return;
        }
        String address = "";
        try {
            address = socket.getRemoteDevice().getAddress();
        } catch (Throwable ignored) {
        }
        BtSession newSession = new BtSession(socket, SINK);
        session = newSession;
        newSession.start();
        // The CONNECTED event carries the peer address, or nothing when it cannot be read.
        offer(encodeText(KIND_CONNECTED, address));
    }

    public static void send(byte[] data) {
        BtSession current = session;
        if (current != null) {
            current.send(data);
        }
    }

    public static void close() {
        closeInternal(true);
    }

    /**
     * Order matters: the generation is bumped first so threads still running see they are stale
     * before their sockets are closed. The queue is cleared so no event from the old link reaches
     * the consumer.
     */
    private static void closeInternal(boolean explicit) {
        GENERATION.incrementAndGet();
        EVENTS.clear();
        PENDING.set(0);
        closeServerSocket();
        BluetoothSocket socket = pendingSocket;
        pendingSocket = null;
        if (socket != null) {
            closeQuietly(socket);
        }
        BtSession current = session;
        session = null;
        if (current != null) {
            // explicit is true only when called from close(), and false when a new link replaces
            // this one.
            current.closeAfterDrain("closed locally", explicit);
        }
    }

    private static void closeServerSocket() {
        BluetoothServerSocket bluetoothServerSocket = serverSocket;
        serverSocket = null;
        closeQuietly(bluetoothServerSocket);
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Errors from replaced or closed attempts are swallowed so they cannot be taken as failures of
     * the current link.
     */
    private static void reportIfCurrent(int generation, String message) {
        if (generation == GENERATION.get()) {
            offer(encodeText(KIND_ERROR, message));
        }
    }

    /** Runs an SDP query on every bonded device and reports those advertising the given service UUID. */
    public static void probeHosts(Context context, String uuid) {
        // cancelProbe unregisters any earlier receiver and marks probeRunning true; the second
        // increment below then gives the new probe its own generation.
        cancelProbe();
        final int generation = PROBE_GENERATION.incrementAndGet();
        try {
            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            if (defaultAdapter == null || context == null) {
                // With no adapter, context or bonded devices, the probe ends at once with found=0
                // responded=0 expected=0.
                offerProbeDone(0, 0, 0);
                return;
            }
            Set<BluetoothDevice> bondedDevices = defaultAdapter.getBondedDevices();
            if (bondedDevices.isEmpty()) {
                offerProbeDone(0, 0, 0);
                return;
            }
            probeContext = context.getApplicationContext();
            probeUuid = uuid;
            probeFound.set(0);
            probeResponded.set(0);
            // No answer may end the probe until every request has been made.
            probeExpected.set(Integer.MAX_VALUE);
            BroadcastReceiver receiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    // Broadcasts after a cancel or a newer probe carry an old generation and are
                    // ignored.
                    if (generation == PROBE_GENERATION.get()) {
                        onUuidBroadcast(intent, generation);
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_UUID);
            // From API 33 an export flag is passed; RECEIVER_NOT_EXPORTED keeps other apps from
            // sending to this receiver.
            if (Build.VERSION.SDK_INT >= 33) {
                probeContext.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                probeContext.registerReceiver(receiver, intentFilter);
            }
            uuidReceiver = receiver;
            int requested = 0;
            for (BluetoothDevice device : bondedDevices) {
                try {
                    // Only devices whose SDP request was started count toward expected. When all of
                    // them have answered already, the probe finishes at once; otherwise the timeout
                    // bounds the wait at 8000 ms.
                    if (device.fetchUuidsWithSdp()) {
                        requested++;
                    }
                } catch (Throwable ignored) {
                }
            }
            probeExpected.set(requested);
            // Example: three requests started and all three broadcasts already counted gives
            // responded 3 >= 3, so PROBE_DONE is sent now. With only two counted, the 8000 ms
            // timeout finishes the probe instead.
            if (probeResponded.get() >= requested) {
                finishProbe(generation);
            } else {
                startProbeTimeout(generation);
            }
        } catch (SecurityException e) {
            offer(encodeText(KIND_ERROR, "probeHosts denied: " + e.getMessage()));
            offerProbeDone(0, 0, 0);
        } catch (Throwable t) {
            offer(encodeText(KIND_ERROR, "probeHosts failed: " + t));
            offerProbeDone(0, 0, 0);
        }
    }

    /**
     * Handles one ACTION_UUID broadcast. If the device lists the probed UUID, compared
     * case-insensitively as text, it is counted as found and queued as a HOST event of address and
     * name separated by a tab. Every broadcast counts as one response, whether it matches or not
     * and even if it repeats a device.
     */
    private static void onUuidBroadcast(Intent intent, int generation) {
        try {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Parcelable[] uuids = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
            if (device != null && uuids != null && probeUuid != null) {
                int length = uuids.length;
                int index = 0;
                while (index < length) {
                    Parcelable parcelable = uuids[index];
                    if (parcelable == null || !probeUuid.equalsIgnoreCase(parcelable.toString())) {
                        index++;
                    } else {
                        String name = null;
                        try {
                            name = device.getName();
                        } catch (SecurityException ignored) {
                        }
                        probeFound.incrementAndGet();
                        offer(encodeText(KIND_HOST, device.getAddress() + "\t" + (name != null ? name : "")));
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            offer(encodeText(KIND_ERROR, "uuid broadcast failed: " + t));
        }
        // Counted outside the try so a failed parse still moves the probe toward completion.
        if (probeResponded.incrementAndGet() >= probeExpected.get()) {
            finishProbe(generation);
        }
    }

    /**
     * cancelProbe does not interrupt this sleeping thread; after a cancel, the generation check in
     * finishProbe makes it do nothing.
     */
    private static void startProbeTimeout(final int generation) {
        Thread thread = new Thread(() -> {
            try {
                Thread.sleep(PROBE_TIMEOUT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            finishProbe(generation);
        }, "localmp-bt-probe-timeout");
        thread.setDaemon(true);
        thread.start();
    }

    private static void finishProbe(int generation) {
        // Both checks are needed: the generation drops a cancelled probe, and the compare-and-set
        // lets only one caller, either the timeout or the last broadcast, emit PROBE_DONE.
        if (generation == PROBE_GENERATION.get() && probeRunning.compareAndSet(true, false)) {
            int found = probeFound.get();
            int responded = probeResponded.get();
            int expected = probeExpected.get();
            unregisterProbeReceiver();
            offerProbeDone(found, responded, expected);
        }
    }

    public static void cancelProbe() {
        PROBE_GENERATION.incrementAndGet();
        probeRunning.set(true);
        unregisterProbeReceiver();
    }

    private static void unregisterProbeReceiver() {
        BroadcastReceiver broadcastReceiver = uuidReceiver;
        uuidReceiver = null;
        Context context = probeContext;
        if (broadcastReceiver != null && context != null) {
            try {
                context.unregisterReceiver(broadcastReceiver);
            } catch (Throwable ignored) {
            }
        }
    }

    private static void offerProbeDone(int found, int responded, int expected) {
        probeRunning.set(false);
        offer(encodeText(KIND_PROBE_DONE, "found=" + found + " responded=" + responded + " expected=" + expected));
    }

    /**
     * Returns null when the queue is empty; the consumer must call this repeatedly to drain
     * events.
     */
    public static byte[] pollEvent() {
        byte[] event = EVENTS.poll();
        if (event != null) {
            PENDING.decrementAndGet();
        }
        return event;
    }

    public static void clearEvents() {
        EVENTS.clear();
        PENDING.set(0);
    }

    /** Queues an event; if the consumer falls too far behind, the queue is dropped and the link is closed. */
    private static void offer(byte[] event) {
        // On overflow the incoming event itself is dropped along with the queue. PENDING becomes 1
        // to count the single error event left, and the current session is closed directly.
        if (PENDING.get() >= MAX_PENDING_EVENTS) {
            EVENTS.clear();
            PENDING.set(1);
            EVENTS.add(encodeText(KIND_ERROR, "receive queue overflow (" + MAX_PENDING_EVENTS + " events undrained) - link failed"));
            BtSession current = session;
            session = null;
            if (current != null) {
                current.close("receive queue overflow", false);
            }
            return;
        }
        EVENTS.add(event);
        PENDING.incrementAndGet();
    }

    /** Event layout: one kind byte followed by the payload. */
    private static byte[] encode(byte kind, byte[] payload) {
        // Example: encodeText(KIND_ERROR, "hi") gives three bytes {3, 'h', 'i'}; a null or empty
        // payload gives just the kind byte.
        byte[] result = new byte[((payload == null ? 0 : payload.length) + 1)];
        result[0] = kind;
        if (payload != null && payload.length > 0) {
            System.arraycopy(payload, 0, result, 1, payload.length);
        }
        return result;
    }

    private static byte[] encodeText(byte kind, String text) {
        return encode(kind, text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Implemented here only by SINK, which begin hands to each BtSession so it can report back
     * into the event queue.
     */
    interface EventSink {
        void data(byte[] data);

        void disconnected(String reason);

        void error(String message);

        void sessionEnded();
    }
}

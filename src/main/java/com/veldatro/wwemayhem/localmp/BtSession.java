package com.veldatro.wwemayhem.localmp;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One connected Bluetooth socket (BtLink.java) with a dedicated reader thread and a
 * dedicated writer thread, fed by a BOUNDED queue.
 *
 * Writes only ever go through the single writer thread of this session via the queue -
 * send(byte[]) never blocks, so the producers never feel a slow or blocked peer.
 */
final class BtSession {

    /** Frames waiting to be written. Full = link not draining anymore -> overflow is treated
     *  as an error. */
    private static final int WRITE_QUEUE_CAPACITY = 128;

    /** How long the writer waits for the read side to end after draining the queue in closeAfterDrain. */
    private static final long DRAIN_TIMEOUT_MS = 1_500;

    private final BluetoothSocket socket;
    private final BtLink.EventSink events;
    private final ArrayBlockingQueue<byte[]> outbound = new ArrayBlockingQueue<>(WRITE_QUEUE_CAPACITY);
    private final AtomicBoolean closing = new AtomicBoolean(false);
    /** Counted down by the read loop when it ends. */
    private final CountDownLatch peerClosed = new CountDownLatch(1);
    private volatile boolean running;
    /** Set by closeAfterDrain: reader stops delivering data, writer drains the queue and then
     *  the socket is hard-closed. */
    private volatile boolean draining;
    private Thread reader;
    private Thread writer;

    BtSession(BluetoothSocket socket, BtLink.EventSink events) {
        this.socket = socket;
        this.events = events;
    }

    void start() {
        running = true;
        reader = new Thread(this::readLoop, "localmp-bt-read");
        writer = new Thread(this::writeLoop, "localmp-bt-write");
        reader.setDaemon(true);
        writer.setDaemon(true);
        reader.start();
        writer.start();
    }

    /** Non-blocking producer side: enqueue and return immediately - throughput issues are the
     *  writer thread's problem, never the caller's. */
    void send(byte[] data) {
        // Once closing has begun, frames are silently dropped.
        if (!running) {
            return;
        }
        // offer never blocks; a full queue ends the whole session instead of dropping a single
        // frame.
        if (!outbound.offer(data)) {
            events.error("write queue full (" + WRITE_QUEUE_CAPACITY + ") - link not draining");
            close("write queue overflow", true);
        }
    }

    /** Idempotent teardown - whoever reaches it first (reader error, writer error, local
     *  BtLink.close()) owns the single close announcement. Pending queue content is irrelevant at
     *  this point; interrupting the writer gets it out of its blocking wait. */
    void close(String reason, boolean reportDisconnect) {
        // This flag is shared with closeAfterDrain, so whichever of the two runs first is the only
        // one that announces.
        if (!closing.compareAndSet(false, true)) {
            return;
        }
        running = false;
        try {
            socket.close();
        } catch (IOException ignored) {
            // best-effort
        }
        Thread writerThread = writer;
        if (writerThread != null) {
            writerThread.interrupt();
        }
        announceClose(reason, reportDisconnect);
    }

    /** Teardown for the EXPECTED end of the session: hand the queue to the writer, announce the
     *  end immediately, and close the socket once the remaining frames had time to go out.
     *  The announcement happens while running is still true. */
    void closeAfterDrain(String reason, boolean reportDisconnect) {
        if (!closing.compareAndSet(false, true)) {
            return;
        }
        Thread writerThread = writer;
        // With no live writer nothing can drain the queue, so this falls back to an immediate
        // close.
        if (writerThread == null || !writerThread.isAlive()) {
            running = false;
            try {
                socket.close();
            } catch (IOException ignored) {
                // best-effort
            }
            announceClose(reason, reportDisconnect);
            return;
        }
        draining = true;
        announceClose(reason, reportDisconnect);
        // Hard-close shortly after the drain window, regardless of how far the writer got.
        Thread closer = new Thread(() -> {
            try {
                // The closer waits 2,000 ms (the 1,500 ms drain timeout plus 500), so the socket
                // is closed even if the writer is stuck in a blocking write.
                Thread.sleep(DRAIN_TIMEOUT_MS + 500);
            } catch (InterruptedException ignored) {
                // best-effort
            }
            // Clearing running ends both loops, and closing the socket unblocks a reader stuck in
            // read.
            running = false;
            closeSocketQuietly();
        }, "localmp-bt-close");
        closer.setDaemon(true);
        closer.start();
    }

    /** Reports a lost link as a disconnect, otherwise as a regular end of the session. */
    private void announceClose(String reason, boolean reportDisconnect) {
        if (reportDisconnect) {
            events.disconnected(reason);
            return;
        }
        events.sessionEnded();
    }

    private void closeSocketQuietly() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // best-effort
        }
    }

    boolean isRunning() {
        return running;
    }

    private void readLoop() {
        byte[] buffer = new byte[4096];
        try {
            InputStream in = socket.getInputStream();
            while (running) {
                int read = in.read(buffer); // blocking - exception the moment the socket dies
                if (read < 0) {
                    close("peer closed the socket (read returned -1)", true);
                    break;
                }
                // While draining, incoming bytes are still read but dropped, so the loop keeps
                // running until the peer closes and the latch is counted down.
                if (read > 0 && !draining) {
                    // The buffer is reused by the next read, so each delivery gets its own copy of
                    // exactly the bytes read.
                    byte[] copy = new byte[read];
                    System.arraycopy(buffer, 0, copy, 0, read);
                    events.data(copy);
                }
            }
        } catch (IOException e) {
            // When this session closed the socket itself, the read fails here, but close returns
            // at once because closing is already set, so nothing is announced twice.
            close("read failed: " + e.getMessage(), true);
        } catch (Throwable t) {
            // Any other death of the read thread must not leave the link "connected" silently.
            close("read thread died: " + t, true);
        } finally {
            // writeLoop may be waiting on this while draining.
            peerClosed.countDown();
        }
    }

    private void writeLoop() {
        try {
            OutputStream out = socket.getOutputStream();
            while (running) {
                // The 200 ms timeout lets the loop recheck running and draining even when nothing
                // is queued.
                byte[] frame = outbound.poll(200, TimeUnit.MILLISECONDS);
                if (frame != null) {
                    out.write(frame); // blocking if peer does not drain, but now on this thread
                    out.flush();
                    continue;
                }
                // The drain ends only once a poll finds the queue empty, so every frame queued
                // before closeAfterDrain gets a chance to go out.
                if (draining) {
                    break;
                }
            }
            if (draining) {
                // Wait (bounded) for the READ side to end before the socket is closed.
                peerClosed.await(DRAIN_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException ignored) {
            // An interrupt from close() ends the writer without an error report; the flag is
            // restored for the thread.
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // Failures after a local close or during a drain are expected and are not reported as
            // errors.
            if (running && !draining) {
                events.error("write failed: " + e.getMessage());
            }
            close("write failed", true);
        } catch (Throwable t) {
            close("write thread died: " + t, true);
        } finally {
            if (draining) {
                // A draining session always ends with a hard close of the socket.
                running = false;
                closeSocketQuietly();
            }
        }
    }
}

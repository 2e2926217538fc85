/*
 * Exercises BtLink's hosting, joining, bonded-device listing and host probing against
 * Robolectric's Bluetooth shadows. The test plays the other phone through shadow sockets and
 * broadcasts. BtLink is used through static calls and reports through pollEvent as a kind byte
 * followed by UTF-8 text. Kind 1 carries a connected address, 0 received data, 2 a closing reason,
 * 4 a found host and 5 a probe summary. Setup grants BLUETOOTH_CONNECT, enables the adapter and
 * closes any link left by an earlier test.
 */
package com.veldatro.wwemayhem.localmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.Parcelable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.UUID;

/** Robolectric's Bluetooth stands in for the radio and the other phone. */
@RunWith(RobolectricTestRunner.class)
public class BtLinkTest {
    /**
     * Service UUID both sides use; the probe reports a device as a host only when its UUID answer
     * lists it.
     */
    private static final String GAME_UUID = "6f1c2a9e-5b4d-4c3e-9a7b-2d8e1f0a3b6c";
    private Application app;
    private BluetoothAdapter adapter;

    @Before
    public void bluetoothOn() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Closing first matters because BtLink's state outlives each test.
        BtLink.close();
    }

    /**
     * Takes the first event that appears within about 5 s and fails if its kind differs, showing
     * the whole event as text. Events of other kinds are not skipped, so tests await them in the
     * order BtLink queues them.
     */
    private static String awaitEvent(int kind) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            byte[] event = BtLink.pollEvent();
            if (event != null) {
                assertEquals(new String(event, StandardCharsets.UTF_8), kind, event[0]);
                return new String(event, 1, event.length - 1, StandardCharsets.UTF_8);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no event of kind " + kind);
    }

    private static BluetoothServerSocket awaitListening() throws Exception {
        // Reads BtLink's private static serverSocket by reflection, waiting up to about 5 s for
        // startServer to open it; the result is null if it never appears.
        Field field = BtLink.class.getDeclaredField("serverSocket");
        field.setAccessible(true);
        for (int i = 0; i < 100 && field.get(null) == null; i++) {
            Thread.sleep(50);
        }
        return (BluetoothServerSocket) field.get(null);
    }

    /**
     * Sets a device's name, class and whether its SDP UUID fetch succeeds; it counts as bonded
     * only once passed to setBondedDevices.
     */
    private BluetoothDevice bonded(String address, String name, int deviceClass, boolean offersSdp) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
        shadowOf(device).setFetchUuidsWithSdpResult(offersSdp);
        return device;
    }

    @Test
    public void hostAndJoinCarryDataBothWays() throws Exception {
        BtLink.startServer("game", GAME_UUID);
        BluetoothDevice peer = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        // The listening shadow accepts this peer and returns the accepted socket, whose shadow
        // lets the test feed its input and read its output.
        BluetoothSocket peerSocket = shadowOf(awaitListening()).deviceConnected(peer);
        assertEquals("AA:BB:CC:DD:EE:01", awaitEvent(1));

        OutputStream fromPeer = shadowOf(peerSocket).getInputStreamFeeder();
        // Bytes written to the feeder appear on the socket's input, which BtLink reports as data,
        // kind 0.
        fromPeer.write("hi".getBytes(StandardCharsets.UTF_8));
        fromPeer.flush();
        assertEquals("hi", awaitEvent(0));
        BtLink.send("yo".getBytes(StandardCharsets.UTF_8));
        InputStream toPeer = shadowOf(peerSocket).getOutputStreamSink();
        byte[] received = new byte[2];
        // Reading exactly the two bytes shows send wrote the payload as is, with nothing before
        // it.
        assertEquals(2, toPeer.read(received));
        assertArrayEquals("yo".getBytes(StandardCharsets.UTF_8), received);

        // Closing the feeder ends the socket's input, which BtLink reports as kind 2 with a reason
        // starting "peer closed".
        fromPeer.close();
        assertTrue(awaitEvent(2).startsWith("peer closed"));

        // Robolectric's joining socket doesn't know its device, so the address is left unchecked.
        BtLink.connect("AA:BB:CC:DD:EE:02", GAME_UUID);
        awaitEvent(1);
    }

    @Test
    public void bondedDevicesAreListedAndProbedForTheGame() throws Exception {
        BluetoothDevice phone = bonded("AA:BB:CC:DD:EE:03", "Host phone", BluetoothClass.Device.PHONE_SMART, true);
        BluetoothDevice headset = bonded("AA:BB:CC:DD:EE:04", "Headset", BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES, false);
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(phone, headset)));

        // Each line is address, name and a 1 or 0 flag, tab-separated; here the smartphone gets 1
        // and the headphones 0.
        String[] listed = BtLink.listBonded();
        // Sorting removes any dependence on the set's order.
        Arrays.sort(listed);
        assertArrayEquals(new String[]{"AA:BB:CC:DD:EE:03\tHost phone\t1", "AA:BB:CC:DD:EE:04\tHeadset\t0"}, listed);

        // The headset's UUID fetch fails, so only the phone is expected. The phone's answer lists
        // the game UUID, giving a host event, then found=1 responded=1 expected=1.
        BtLink.probeHosts(app, GAME_UUID);
        answer(phone, GAME_UUID);
        assertEquals("AA:BB:CC:DD:EE:03\tHost phone", awaitEvent(4));
        assertEquals("found=1 responded=1 expected=1", awaitEvent(5));
    }

    private void answer(BluetoothDevice device, String uuid) {
        // Mimics the broadcast a device's SDP fetch produces, carrying the UUIDs it offers.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_UUID)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_UUID, new Parcelable[]{new ParcelUuid(UUID.fromString(uuid))}));
        // Running the main looper delivers it to the probe's receiver before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The phone answers while the probe still asks the tablet, as when the probe runs off the main thread. */
    @Test
    public void anAnswerDuringTheRequestsWaitsForTheRest() throws Exception {
        BluetoothDevice phone = bonded("AA:BB:CC:DD:EE:03", "Host phone", BluetoothClass.Device.PHONE_SMART, true);
        BluetoothDevice tablet = bonded("AA:BB:CC:DD:EE:05", "Tablet", BluetoothClass.Device.COMPUTER_LAPTOP, true);
        // The iterator sends the phone's answer as the probe reaches the tablet, so an answer
        // arrives before every device has been asked.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<BluetoothDevice>(Arrays.asList(phone, tablet)) {
            @Override
            public Iterator<BluetoothDevice> iterator() {
                Iterator<BluetoothDevice> devices = super.iterator();
                return new Iterator<BluetoothDevice>() {
                    public boolean hasNext() {
                        return devices.hasNext();
                    }

                    public BluetoothDevice next() {
                        BluetoothDevice device = devices.next();
                        if (device == tablet) answer(phone, GAME_UUID);
                        return device;
                    }
                };
            }
        });

        BtLink.probeHosts(app, GAME_UUID);
        assertEquals("AA:BB:CC:DD:EE:03\tHost phone", awaitEvent(4));
        // The tablet offers another UUID, so it counts as responded but not found. Only now, with
        // both answered, does the summary come.
        answer(tablet, "00001101-0000-1000-8000-00805f9b34fb");
        assertEquals("found=1 responded=2 expected=2", awaitEvent(5));
    }

    @Test
    public void probeWithNoBondedDevicesEndsAtOnce() throws Exception {
        // With no device to ask, the summary comes at once with all counts 0.
        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        BtLink.probeHosts(app, GAME_UUID);

        assertEquals("found=0 responded=0 expected=0", awaitEvent(5));
    }

    @Test
    public void closeWhileHostingReportsNoError() throws Exception {
        BtLink.startServer("game", GAME_UUID);
        awaitListening();
        // Closing the listening socket ends its accept; no event, an error included, may be queued
        // after half a second.
        BtLink.close();
        Thread.sleep(500);

        assertNull(BtLink.pollEvent());
    }
}

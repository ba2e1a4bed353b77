/*
 * Exercises CanIsoTpComLayer, built on a GTIoTHidAdapter through ComLayerWrapperImpl. It covers
 * device selection, the transport handshake, UDS request and answer pairs, writes that wait for no
 * answer, reopening a closed device, and message timing. Each test first opens a device with
 * initHidDevice and then picks a transport with selectProtocol, as the helper open does, and sends
 * requests only after both. The adapter's second argument limits which transports the handshake
 * offers: in the cases below the handshake answers with the lower of the requested and the offered
 * transport, and with 0 it fails.
 */
package com.valsato.bosch.ebike.hid;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsato.beds.service.hiddriverwrapper.api.GTIoTHidAdapter;
import com.valsato.ebike.common.configuration.Constants.HidDevice;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CanIsoTpComLayerTest {

    /**
     * Request ids paired with the ids their answers come from: the ECU answers 8 above its request
     * id, the HMI 3 above.
     */
    private static final short ECU = 0x7E0;
    private static final short ECU_ANSWER = 0x7E8;
    private static final short HMI = 0x3A;
    private static final short HMI_ANSWER = 0x3D;

    /**
     * Takes ints so values above 0x7F need no casts; each one keeps only its low 8 bits, so 0xF1
     * becomes -15.
     */
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    /**
     * Fails the test unless initHidDevice returns the device asked for and selectProtocol returns
     * 0, the success code used throughout these tests.
     */
    private static CanIsoTpComLayer open(GTIoTHidAdapter adapter, HidDevice device, int protocol) {
        CanIsoTpComLayer layer = new CanIsoTpComLayer(new ComLayerWrapperImpl(adapter));
        assertEquals(device, layer.initHidDevice(device));
        assertEquals(0, layer.selectProtocol(protocol));
        return layer;
    }

    @Test
    void devicesAndTransportsAreChosenByHandshake() {
        GTIoTHidAdapter adapter = new GTIoTHidAdapter(HidDevice.BUI330_APP.getPid(), 4);
        HandshakeHmiProtocol handshake = new HandshakeHmiProtocol(new ComLayerWrapperImpl(adapter));
        // Before any device is opened, the handshake reports NOT_CONNECTED even though the adapter
        // offers four transports.
        assertEquals(UsbTransportType.NOT_CONNECTED, handshake.handshakeHMI(4));

        CanIsoTpComLayer layer = new CanIsoTpComLayer(new ComLayerWrapperImpl(adapter));
        // A device whose product id differs from the adapter's gives NONE instead of an exception.
        // The matching id gives the device back.
        assertEquals(HidDevice.NONE, layer.initHidDevice(HidDevice.BUI25X_APP));
        assertEquals(HidDevice.BUI330_APP, layer.initHidDevice(HidDevice.BUI330_APP));
        // Once a device is open, each protocol number maps to one transport: 1 to LEGACY, 2 to
        // SLIDING_WINDOW_A, 3 to B and 4 to C.
        assertEquals(UsbTransportType.LEGACY, handshake.handshakeHMI(1));
        assertEquals(UsbTransportType.SLIDING_WINDOW_A, handshake.handshakeHMI(2));
        assertEquals(UsbTransportType.SLIDING_WINDOW_B, handshake.handshakeHMI(3));
        assertEquals(UsbTransportType.SLIDING_WINDOW_C, handshake.handshakeHMI(4));
        for (int protocol = 1; protocol <= 4; protocol++) {
            assertEquals(0, layer.selectProtocol(protocol));
        }

        // closeDevice resets getDevice to NONE, and initDevice then reopens BUI330_APP without
        // naming it again.
        layer.closeDevice();
        assertEquals(HidDevice.NONE, layer.getDevice());
        assertEquals(HidDevice.BUI330_APP, layer.initDevice());

        // An adapter offering two transports answers a request for 4 with the highest it has,
        // SLIDING_WINDOW_A.
        GTIoTHidAdapter legacyOnly = new GTIoTHidAdapter(HidDevice.BUI330_APP.getPid(), 2);
        legacyOnly.initHidDevice(IComLayerWrapper.VID_BOSCH, HidDevice.BUI330_APP.getPid());
        assertEquals(UsbTransportType.SLIDING_WINDOW_A, new HandshakeHmiProtocol(new ComLayerWrapperImpl(legacyOnly)).handshakeHMI(4));

        // With no transport offered the handshake fails and initHidDevice gives NONE, so opening a
        // device depends on a successful handshake.
        GTIoTHidAdapter noTransport = new GTIoTHidAdapter(HidDevice.BCT_APP.getPid(), 0);
        noTransport.initHidDevice(IComLayerWrapper.VID_BOSCH, HidDevice.BCT_APP.getPid());
        assertEquals(UsbTransportType.HANDSHAKE_FAILURE, new HandshakeHmiProtocol(new ComLayerWrapperImpl(noTransport)).handshakeHMI(1));
        assertEquals(HidDevice.NONE, new CanIsoTpComLayer(new ComLayerWrapperImpl(noTransport)).initHidDevice(HidDevice.BCT_APP));

        // A boot loader device opens over four transports, yet a direct 65-byte write on its
        // adapter returns false.
        GTIoTHidAdapter bootLoader = new GTIoTHidAdapter(HidDevice.BUI270_FBL.getPid(), 4);
        assertEquals(HidDevice.BUI270_FBL, new CanIsoTpComLayer(new ComLayerWrapperImpl(bootLoader)).initHidDevice(HidDevice.BUI270_FBL));
        assertFalse(bootLoader.writeRequest(new byte[65], false));
    }

    @Test
    void udsRequestsOverEveryTransport() {
        // The value is 17 bytes, so write is 3 + 17 = 20 bytes: service 0x2E, identifier F1 90 and
        // the data. read is the matching 0x62 answer carrying the same data.
        byte[] value = "seventeen bytes..".getBytes();
        byte[] write = new byte[20];
        System.arraycopy(bytes(0x2E, 0xF1, 0x90), 0, write, 0, 3);
        System.arraycopy(value, 0, write, 3, value.length);
        byte[] read = Arrays.copyOf(bytes(0x62, 0xF1, 0x90), 20);
        System.arraycopy(value, 0, read, 3, value.length);

        // Repeats every request over each of the four transports, with the adapter limited to the
        // selected one. The message argument names the protocol on failure.
        for (int protocol = 1; protocol <= 4; protocol++) {
            GTIoTHidAdapter adapter = new GTIoTHidAdapter(HidDevice.BUI350_APP.getPid(), protocol);
            CanIsoTpComLayer layer = open(adapter, HidDevice.BUI350_APP, protocol);
            String transport = "protocol " + protocol;

            // A request that fits one frame: 0x10 0x03 is answered by 0x50 0x03, the service id
            // plus 0x40.
            assertArrayEquals(bytes(0x50, 0x03), layer.sendRequest(ECU, ECU_ANSWER, bytes(0x10, 0x03)), transport);
            // At 20 bytes the request needs segmenting. The answer echoes only the service and the
            // identifier.
            assertArrayEquals(bytes(0x6E, 0xF1, 0x90), layer.sendRequest(ECU, ECU_ANSWER, write), transport);
            // Reading the identifier back is expected to return the data just written.
            assertArrayEquals(read, layer.sendRequest(ECU, ECU_ANSWER, bytes(0x22, 0xF1, 0x90)), transport);
            // The 8 consecutive frames of 62 bytes fill one block: the answer follows, not a flow control.
            byte[] block = Arrays.copyOf(bytes(0x2E, 0xF1, 0x91), 62);
            Arrays.fill(block, 3, block.length, (byte) 0x5A);
            assertArrayEquals(bytes(0x6E, 0xF1, 0x91), layer.sendRequest(ECU, ECU_ANSWER, block), transport);
            // Changing the first byte to 0x62 turns the written block into the expected read
            // answer.
            block[0] = 0x62;
            assertArrayEquals(block, layer.sendRequest(ECU, ECU_ANSWER, bytes(0x22, 0xF1, 0x91)), transport);
            // A negative answer, 7F 22 31, is returned as plain bytes instead of raising an
            // exception.
            assertArrayEquals(bytes(0x7F, 0x22, 0x31), layer.sendRequest(ECU, ECU_ANSWER, bytes(0x22, 0x01, 0x7F)), transport);
            assertArrayEquals(bytes(0x71, 0x01, 0x02, 0x03), layer.sendRequest(ECU, ECU_ANSWER, bytes(0x31, 0x01, 0x02, 0x03)), transport);

            // Without ISO-TP framing, the same layer serves both the ECU and the HMI ids. A value
            // written to the HMI at 0x0100 is read back unchanged.
            assertArrayEquals(bytes(0x7E, 0x00), layer.sendRequestWithoutIsoTp(ECU, ECU_ANSWER, bytes(0x3E, 0x00)), transport);
            assertArrayEquals(bytes(0x6E, 0x01, 0x00), layer.sendRequestWithoutIsoTp(HMI, HMI_ANSWER, bytes(0x2E, 0x01, 0x00, 0xAA, 0xBB)), transport);
            assertArrayEquals(bytes(0x62, 0x01, 0x00, 0xAA, 0xBB), layer.sendRequestWithoutIsoTp(HMI, HMI_ANSWER, bytes(0x22, 0x01, 0x00)), transport);
            // The same HMI ids with ISO-TP framing get a negative answer for service 0x19.
            assertArrayEquals(bytes(0x7F, 0x19, 0x11), layer.sendRequest(HMI, HMI_ANSWER, bytes(0x19, 0x02)), transport);
        }
    }

    @Test
    void unsynchronizedWrites() {
        GTIoTHidAdapter adapter = new GTIoTHidAdapter(HidDevice.BUI330_APP.getPid(), 1);
        CanIsoTpComLayer layer = open(adapter, HidDevice.BUI330_APP, 1);

        // Tester present with its positive answer suppressed, so the next request gets its own answer.
        assertTrue(layer.writeNonSynchronizedRequest(ECU, bytes(0x3E, 0x80)));
        assertArrayEquals(bytes(0x50, 0x03), layer.sendRequest(ECU, ECU_ANSWER, bytes(0x10, 0x03)));
        // An empty request and an 8-byte request are both refused with false rather than an
        // exception.
        assertFalse(layer.writeNonSynchronizedRequest(ECU, new byte[0]));
        assertFalse(layer.writeNonSynchronizedRequest(ECU, new byte[8]));
    }

    @Test
    void requestWithoutIsoTpReconnectsAClosedDevice() {
        GTIoTHidAdapter adapter = new GTIoTHidAdapter(HidDevice.BUI330_APP.getPid(), 1);
        CanIsoTpComLayer layer = open(adapter, HidDevice.BUI330_APP, 1);
        layer.closeDevice();
        // After closeDevice, selectProtocol fails with -1. sendRequestWithoutIsoTp still reopens
        // the device by itself and gets its answer, as getDevice then confirms.
        assertEquals(-1, layer.selectProtocol(1));
        assertArrayEquals(bytes(0x7E, 0x00), layer.sendRequestWithoutIsoTp(ECU, ECU_ANSWER, bytes(0x3E, 0x00)));
        assertEquals(HidDevice.BUI330_APP, layer.getDevice());
    }

    @Test
    void intervalsTimeoutsAndSettings(@TempDir Path dir) throws Exception {
        Path settings = dir.resolve("settings.properties");
        // A delay of 40 ms gives at least 80 ms for three requests: the first needs no wait and
        // each of the other two waits once.
        Files.writeString(settings, "hidMessageDelay=40\n");
        // The property is cleared in finally, so the file must be read while the layer opens.
        // Other tests then see the default file.
        System.setProperty("beds.settings.file", settings.toString());
        CanIsoTpComLayer layer;
        try {
            layer = open(new GTIoTHidAdapter(HidDevice.BUI330_APP.getPid(), 1), HidDevice.BUI330_APP, 1);
        } finally {
            System.clearProperty("beds.settings.file");
        }

        layer.setHidMessageIntervalDefault();
        assertTrue(millisFor(layer, 3) >= 80);
        // The interval is in nanoseconds: 70_000_000 is 70 ms, and the two waits between three
        // requests add up to at least 140 ms.
        layer.setHidMessageInterval(70_000_000L);
        assertTrue(millisFor(layer, 3) >= 140);
        // Zero turns the wait off, so the same three requests finish in under 140 ms.
        layer.setHidMessageInterval(0);
        assertTrue(millisFor(layer, 3) < 140);

        // Nothing answers from 0x7F0, so sendRequest returns an empty array once the user-defined
        // 400 ms read timeout has passed.
        layer.setUserdefinedCanReadTimeout(400);
        long start = System.nanoTime();
        assertArrayEquals(new byte[0], layer.sendRequest(ECU, (short) 0x7F0, bytes(0x3E, 0x00)));
        assertTrue((System.nanoTime() - start) / 1_000_000 >= 400);
    }

    /**
     * Checks each answer while timing, so a failed request can't pass as a fast one. The result is
     * in whole milliseconds.
     */
    private static long millisFor(CanIsoTpComLayer layer, int requests) {
        long start = System.nanoTime();
        for (int i = 0; i < requests; i++) {
            assertArrayEquals(bytes(0x50, 0x01), layer.sendRequest(ECU, ECU_ANSWER, bytes(0x10, 0x01)));
        }
        return (System.nanoTime() - start) / 1_000_000;
    }
}

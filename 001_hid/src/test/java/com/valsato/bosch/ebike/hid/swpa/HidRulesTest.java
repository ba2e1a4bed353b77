/*
 * Checks the sliding-window transport's HID reports and the ISO-TP and UDS helper rules, using a
 * fake IComLayerWrapper fed from a queue. HidBufferReader is checked on how it splits a report
 * into CAN records and updates the free-length and acknowledge holders it shares. UsbSwpaTransport
 * is checked on how many consecutive frames it packs into each report under a flow-control block
 * size. IsoTpUtils and UdsUtils are checked on frame kinds, lengths, answer matching and
 * flow-control handling.
 */
package com.valsato.bosch.ebike.hid.swpa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsato.bosch.ebike.hid.IComLayerWrapper;
import com.valsato.bosch.ebike.hid.uds.IsoTpUtils;
import com.valsato.bosch.ebike.hid.uds.UdsUtils;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class HidRulesTest {

    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    /** Hands out the given reports, one per read, and keeps each report written. */
    private static IComLayerWrapper reports(Deque<byte[]> reports, List<byte[]> written) {
        // Open and write always succeed. A read takes the next queued report and gives an empty
        // array once the queue is empty. Written reports are cloned so that later changes to the
        // caller's buffer don't alter what the test checks.
        return new IComLayerWrapper() {
            @Override
            public int initHidDevice(short vendorId, short productId) {
                return 1;
            }

            @Override
            public void closeHidDevice() {
            }

            @Override
            public boolean writeRequest(byte[] requestBuffer, boolean clearResponseBuffer) {
                written.add(requestBuffer.clone());
                return true;
            }

            @Override
            public byte[] readResponse(long timeout) {
                return reports.isEmpty() ? new byte[0] : reports.poll();
            }

            @Override
            public byte[] sendRequest(byte[] requestBuffer, long waitTimeBetweenWriteRead, long readTimeout) {
                return readResponse(readTimeout);
            }

            @Override
            public void setMinimumMessageInterval(long delay) {
            }
        };
    }

    @Test
    void bufferReaderParsesRecordsAndFreeLength() {
        Deque<byte[]> reports = new ArrayDeque<>();
        // kind 2, ack 7, 300 bytes free, records up to index 18: 0x0123 [AA BB], 0x0456 [CC], then one too long
        reports.add(bytes(2, 0, 7, 0, 0x01, 0x2C, 18, 0, 0x01, 0x23, 2, 0xAA, 0xBB, 0x04, 0x56, 1, 0xCC, 0x07, 0x89, 9, 1));
        // A kind-3 report with zeros where kind 2 holds the free length. The test expects free to
        // become 200 and the acknowledge number 9.
        reports.add(bytes(3, 0, 9, 0, 0, 0, 8, 0));
        // Message type 1 in byte 1: the free length 10 is taken, but its record is not added to
        // the input buffer.
        reports.add(bytes(2, 1, 5, 0, 0, 10, 20, 0, 0x01, 0x23, 1, 0xAA));
        SyncMessageInputBuffer input = new SyncMessageInputBuffer();
        HmiFreeBufferLength free = new HmiFreeBufferLength();
        HmiMessageAcknowledgeNumber ack = new HmiMessageAcknowledgeNumber();
        HidBufferReader reader = new HidBufferReader(input, reports(reports, new ArrayList<>()), free,
                new HmiMessageSequenceNumber(), ack, 2);

        // The result is the report length, 21. The third record, 0x0789, is dropped because its
        // length 9 runs past the end of the report.
        assertEquals(21, reader.readFromHidInputBuffer(10));
        assertEquals(2, input.getBufferLength());
        assertEquals(0x0123, input.get(0).getCanId());
        assertArrayEquals(bytes(0xAA, 0xBB), input.get(0).getPayload());
        assertArrayEquals(bytes(0xCC), input.get(1).getPayload());
        assertEquals(300, free.get());
        assertEquals(7, ack.get());

        reader.readFromHidInputBuffer(10);
        assertEquals(200, free.get());
        assertEquals(9, ack.get());

        // message type 1 carries no records
        reader.readFromHidInputBuffer(10);
        assertEquals(2, input.getBufferLength());
        assertEquals(10, free.get());
        // An empty read from the drained queue returns 0 and changes nothing.
        assertEquals(0, reader.readFromHidInputBuffer(10));
    }

    @Test
    void consecutiveFramesKeepToTheBlockSize() {
        // kind 3 report with one record from 0x7E8: a flow control frame asking for blocks of 3
        byte[] blocksOf3 = bytes(3, 0, 0, 0, 0, 0, 19, 0, 0x07, 0xE8, 8, 0x30, 3, 0, 0, 0, 0, 0, 0);
        // Only byte 12 changes, the block size in the flow-control frame that follows 0x30.
        byte[] blocksOf128 = blocksOf3.clone();
        blocksOf128[12] = (byte) 128;
        Deque<byte[]> reports = new ArrayDeque<>(List.of(blocksOf3, blocksOf3));
        List<byte[]> written = new ArrayList<>();
        UsbSwpaTransport transport = new UsbSwpaTransport(reports(reports, written), (short) 0x3A, (byte) 3, 0);
        assertTrue(transport.initCommunication(10, 3));
        // a first frame and 4 consecutive frames; header byte 7 holds 11 bytes per frame sent
        byte[] request = new byte[34];

        // The 34 bytes split into a first frame of 6 and four consecutive frames of 7. With block
        // size 3 the reports carry the first frame (11), three consecutive frames (33) after the
        // first flow control, and the last frame (11) after the second, so a report never passes a
        // block.
        transport.sendSegmentedMessage((short) 0x7E0, (short) 0x7E8, request, 10);
        assertEquals(List.of(11, 33, 11), written.stream().map(report -> (int) report[7]).collect(Collectors.toList()));

        // With block size 128 all four consecutive frames follow the first flow control in one
        // 44-byte report. The preemptive timeout fails the test if the transport waits for another
        // flow control.
        reports.add(blocksOf128);
        written.clear();
        assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> transport.sendSegmentedMessage((short) 0x7E0, (short) 0x7E8, request, 10));
        assertEquals(List.of(11, 44), written.stream().map(report -> (int) report[7]).collect(Collectors.toList()));
    }

    @Test
    void isoTpFrameRules() {
        // A first frame is found by high nibble 1 in byte 4, after the 4-byte header. A report
        // holding only the header is not a first frame.
        assertTrue(IsoTpUtils.isFirstFrame(bytes(0, 0, 0, 8, 0x1F)));
        assertFalse(IsoTpUtils.isFirstFrame(bytes(0, 0, 0, 8, 0x21)));
        assertFalse(IsoTpUtils.isFirstFrame(bytes(0, 0, 0, 8)));
        // The length takes the low nibble of byte 4 and all of byte 5, so 0x1 and 0x2C give 300. A
        // single-frame byte 0x02 gives 0.
        assertEquals(300, IsoTpUtils.getDataLengthFromFirstFrame(bytes(0, 0, 0, 8, 0x11, 0x2C)));
        assertEquals(0, IsoTpUtils.getDataLengthFromFirstFrame(bytes(0, 0, 0, 8, 0x02, 0x2C)));
        // 0x32 counts as a flow-control frame and 0x33 does not.
        assertTrue(IsoTpUtils.isFlowControlFrame(bytes(0, 0, 0, 3, 0x32)));
        assertFalse(IsoTpUtils.isFlowControlFrame(bytes(0, 0, 0, 3, 0x33)));
        // Bytes 1 and 2 are compared as a big-endian id. An array too short to hold both gives
        // false.
        assertTrue(IsoTpUtils.isFromCanId((short) 0x7E8, bytes(0, 0x07, 0xE8)));
        assertFalse(IsoTpUtils.isFromCanId((short) 0x7E8, bytes(0, 0x07)));
        assertTrue(IsoTpUtils.isHidDevice((short) 0x99));
        assertFalse(IsoTpUtils.isHidDevice((short) 0x7E0));

        // For the HID answer id 0x3D the length is byte 4 (20). For a CAN id, a single frame gives
        // its low nibble (3), first and consecutive frames the full 8, flow control 3, and a
        // missing byte 4 gives 0.
        assertEquals(20, IsoTpUtils.getResponseLengthFromHidResponse(bytes(0, 0, 0x3D, 21, 20)));
        assertEquals(3, IsoTpUtils.getResponseLengthFromHidResponse(bytes(0, 0x07, 0xE8, 8, 0x03)));
        assertEquals(8, IsoTpUtils.getResponseLengthFromHidResponse(bytes(0, 0x07, 0xE8, 8, 0x10)));
        assertEquals(8, IsoTpUtils.getResponseLengthFromHidResponse(bytes(0, 0x07, 0xE8, 8, 0x21)));
        assertEquals(3, IsoTpUtils.getResponseLengthFromHidResponse(bytes(0, 0x07, 0xE8, 8, 0x30)));
        assertEquals(0, IsoTpUtils.getResponseLengthFromHidResponse(bytes(0, 0x07, 0xE8, 8)));
    }

    @Test
    void udsResponseRules() {
        // A negative answer with code 0x78 counts as pending; code 0x11 does not.
        assertTrue(UdsUtils.isPendingResponse(bytes(0x7F, 0x31, 0x78)));
        assertFalse(UdsUtils.isPendingResponse(bytes(0x7F, 0x31, 0x11)));
        // A positive answer is the service plus 0x40 with the same identifier, and extra data may
        // follow. A negative answer must name the request's service. For 0x31 all three following
        // bytes must be echoed, while for 0x19 only the service is compared. An empty answer never
        // matches.
        assertTrue(UdsUtils.isMatchingResponse(bytes(0x22, 0xF1, 0x90), bytes(0x62, 0xF1, 0x90, 1)));
        assertFalse(UdsUtils.isMatchingResponse(bytes(0x22, 0xF1, 0x90), bytes(0x62, 0xF1, 0x91)));
        assertTrue(UdsUtils.isMatchingResponse(bytes(0x22, 0xF1, 0x90), bytes(0x7F, 0x22, 0x31)));
        assertFalse(UdsUtils.isMatchingResponse(bytes(0x22, 0xF1, 0x90), bytes(0x7F, 0x2E, 0x31)));
        assertTrue(UdsUtils.isMatchingResponse(bytes(0x10, 0x03), bytes(0x50, 0x03)));
        assertFalse(UdsUtils.isMatchingResponse(bytes(0x31, 0x01, 0x02, 0x03), bytes(0x71, 0x01, 0x02)));
        assertTrue(UdsUtils.isMatchingResponse(bytes(0x19, 0x02), bytes(0x59, 0x04)));
        assertFalse(UdsUtils.isMatchingResponse(bytes(0x19, 0x02), new byte[0]));

        // 0x30 passes at once, and 0x31 passes only after a sleep of at least 25 ms. 0x32 is
        // refused, as is a frame shorter than three bytes.
        assertTrue(UdsUtils.handleFlowControlFrame(bytes(0x30, 8, 0)));
        long start = System.nanoTime();
        assertTrue(UdsUtils.handleFlowControlFrame(bytes(0x31, 0, 0)));
        assertTrue(System.nanoTime() - start >= 25_000_000);
        assertFalse(UdsUtils.handleFlowControlFrame(bytes(0x32, 0, 0)));
        assertFalse(UdsUtils.handleFlowControlFrame(bytes(0x30)));
    }
}

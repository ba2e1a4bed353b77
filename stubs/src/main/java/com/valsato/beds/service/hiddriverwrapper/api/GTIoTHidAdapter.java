package com.valsato.beds.service.hiddriverwrapper.api;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the HID driver wrapper with an eBike HMI on USB, and an ECU behind it on CAN. It is
 * told the product id of the HMI it plays and the highest transport type it offers (1 legacy, 2
 * to 4 the sliding window protocols, 0 none). It answers the PC Hello, legacy frames and sliding
 * window messages, and serves UDS over ISO-TP: an ECU addressed at CAN id X answers from X + 8.
 * The HMI itself (CAN ids 0x3A and 0x98) answers from 0x3D and 0x99 in one report, without ISO-TP.
 * Every answer is ready at once; a read with none waits for its timeout and returns nothing.
 */
public class GTIoTHidAdapter {

    private static final short VID_BOSCH = 0x108C;
    private static final int REPORT_LENGTH = 64;
    /** Free bytes of the HMI's receive buffer, reported in every sliding window answer. */
    private static final int FREE_BUFFER = 100;
    /** Block size and separation time the ECU asks for in its flow control frames. */
    private static final int ECU_BLOCK_SIZE = 8;
    private static final Map<Integer, Integer> HMI_ANSWER_IDS = Map.of(0x3A, 0x3D, 0x98, 0x99);

    private final short productId;
    private final int highestTransportType;
    private final Deque<byte[]> responses = new ArrayDeque<>();
    private final Map<Integer, Map<Integer, byte[]>> dataIdentifiers = new HashMap<>();
    private final Map<Integer, Transfer> receiving = new HashMap<>();
    private final Map<Integer, Transfer> sending = new HashMap<>();
    private boolean open;
    /** Byte 1 of the message in hand: 1 for legacy frames, else the sliding window protocol. */
    private int protocol;
    private int sequenceNumber;

    /** A segmented message on its way, in one direction. */
    private static final class Transfer {
        final byte[] data;
        int offset;
        int sequence = 1;
        int framesInBlock;

        Transfer(byte[] data, int offset) {
            this.data = data;
            this.offset = offset;
        }
    }

    public GTIoTHidAdapter(short productId, int highestTransportType) {
        this.productId = productId;
        this.highestTransportType = highestTransportType;
    }

    /**
     * @return 1 when the device is there and open, 0 otherwise
     */
    public synchronized int initHidDevice(short vid, short pid) {
        open = vid == VID_BOSCH && pid == productId;
        responses.clear();
        return open ? 1 : 0;
    }

    public synchronized void closeHidDevice() {
        open = false;
        responses.clear();
    }

    public synchronized byte[] sendRequest(byte[] request, long readTimeout) {
        if (!writeRequest(request, false)) {
            return new byte[0];
        }
        return readResponse(readTimeout);
    }

    public synchronized boolean writeRequest(byte[] request, boolean clearResponseBuffer) {
        if (!open || request.length < 9) {
            return false;
        }
        if (clearResponseBuffer) {
            responses.clear();
        }
        protocol = request[1];
        if (protocol == 0) {
            hello(request);
        } else if (protocol == 1) {
            frame(request, 2);
        } else {
            slidingWindowMessage(request);
        }
        return true;
    }

    public synchronized byte[] readResponse(long timeout) {
        if (!open) {
            return new byte[0];
        }
        if (responses.isEmpty()) {
            try {
                if (timeout > 0) {
                    wait(timeout);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return new byte[0];
        }
        return responses.poll();
    }

    /** PC Hello: byte 3 the count of offered types, from byte 4 the types. */
    private void hello(byte[] request) {
        responses.clear();
        int chosen = 0;
        for (int i = 0; i < request[3]; i++) {
            int offered = request[4 + i];
            if (offered <= highestTransportType && offered > chosen) {
                chosen = offered;
            }
        }
        byte[] reply = new byte[REPORT_LENGTH];
        reply[1] = (byte) (chosen == 0 ? 0xFF : 1);
        reply[2] = (byte) chosen;
        responses.add(reply);
    }

    /** Sliding window: header up to byte 8, byte 7 the payload length, 11-byte frames from 9. */
    private void slidingWindowMessage(byte[] request) {
        sequenceNumber = request[3] & 0xFF;
        int frames = (request[7] & 0xFF) / 11;
        if (frames == 0 || protocol == 4) {
            responses.add(slidingWindowReport());
        }
        for (int i = 0; i < frames && 9 + 11 * i + 11 <= request.length; i++) {
            frame(request, 9 + 11 * i);
        }
    }

    /** One CAN frame: CAN id, length, then the data; a message to the HMI carries its own length. */
    private void frame(byte[] message, int offset) {
        int canId = ((message[offset] & 0xFF) << 8) | (message[offset + 1] & 0xFF);
        if (message[offset + 2] == 0) {
            return;
        }
        int start = offset + 3;
        if (HMI_ANSWER_IDS.containsKey(canId)) {
            int length = Math.min(message[start] & 0xFF, message.length - start - 1);
            for (byte[] answer : serve(canId, Arrays.copyOfRange(message, start + 1, start + 1 + length))) {
                byte[] payload = new byte[answer.length + 1];
                payload[0] = (byte) answer.length;
                System.arraycopy(answer, 0, payload, 1, answer.length);
                emit(HMI_ANSWER_IDS.get(canId), payload);
            }
        } else {
            isoTp(canId, Arrays.copyOfRange(message, start, start + 8));
        }
    }

    private void isoTp(int canId, byte[] data) {
        int answerId = canId + 8;
        switch ((data[0] & 0xF0) >> 4) {
        case 0:
            answer(canId, serve(canId, Arrays.copyOfRange(data, 1, 1 + Math.min(data[0], 7))));
            break;
        case 1: {
            byte[] request = new byte[((data[0] & 0x0F) << 8) | (data[1] & 0xFF)];
            System.arraycopy(data, 2, request, 0, Math.min(6, request.length));
            receiving.put(canId, new Transfer(request, 6));
            emit(answerId, new byte[] {0x30, ECU_BLOCK_SIZE, 0, 0, 0, 0, 0, 0});
            break;
        }
        case 2: {
            Transfer transfer = receiving.get(canId);
            if (transfer == null || (data[0] & 0x0F) != transfer.sequence % 16) {
                receiving.remove(canId);
                break;
            }
            int length = Math.min(7, transfer.data.length - transfer.offset);
            System.arraycopy(data, 1, transfer.data, transfer.offset, length);
            transfer.offset += length;
            transfer.sequence++;
            if (transfer.offset == transfer.data.length) {
                receiving.remove(canId);
                answer(canId, serve(canId, transfer.data));
            } else if (++transfer.framesInBlock == ECU_BLOCK_SIZE) {
                transfer.framesInBlock = 0;
                emit(answerId, new byte[] {0x30, ECU_BLOCK_SIZE, 0, 0, 0, 0, 0, 0});
            }
            break;
        }
        case 3:
            if (data[0] == 0x30 && sending.containsKey(canId)) {
                sendBlock(canId, data[1] & 0xFF);
            }
            break;
        default:
            break;
        }
    }

    /** Sends each answer as a single frame, or starts a segmented one with its first frame. */
    private void answer(int canId, List<byte[]> answers) {
        for (byte[] answer : answers) {
            byte[] frame = new byte[8];
            if (answer.length <= 7) {
                frame[0] = (byte) answer.length;
                System.arraycopy(answer, 0, frame, 1, answer.length);
            } else {
                frame[0] = (byte) (0x10 | (answer.length >> 8));
                frame[1] = (byte) answer.length;
                System.arraycopy(answer, 0, frame, 2, 6);
                sending.put(canId, new Transfer(answer, 6));
            }
            emit(canId + 8, frame);
        }
    }

    /** Consecutive frames up to the tester's block size (0: all), then waits for flow control. */
    private void sendBlock(int canId, int blockSize) {
        Transfer transfer = sending.get(canId);
        for (int sent = 0; transfer.offset < transfer.data.length && (blockSize == 0 || sent < blockSize); sent++) {
            byte[] frame = new byte[8];
            frame[0] = (byte) (0x20 | (transfer.sequence++ % 16));
            int length = Math.min(7, transfer.data.length - transfer.offset);
            System.arraycopy(transfer.data, transfer.offset, frame, 1, length);
            transfer.offset += length;
            emit(canId + 8, frame);
        }
        if (transfer.offset == transfer.data.length) {
            sending.remove(canId);
        }
    }

    /** The UDS server of the node at canId. */
    private List<byte[]> serve(int canId, byte[] request) {
        List<byte[]> answers = new ArrayList<>();
        if (request.length == 0) {
            return answers;
        }
        Map<Integer, byte[]> store = dataIdentifiers.computeIfAbsent(canId, id -> new HashMap<>());
        byte service = request[0];
        switch (service) {
        case 0x22:
        case 0x2E:
            if (request.length < (service == 0x22 ? 3 : 4)) {
                answers.add(new byte[] {0x7F, service, 0x13});
                break;
            }
            int identifier = ((request[1] & 0xFF) << 8) | (request[2] & 0xFF);
            if (service == 0x2E) {
                store.put(identifier, Arrays.copyOfRange(request, 3, request.length));
                answers.add(new byte[] {0x6E, request[1], request[2]});
            } else if (store.containsKey(identifier)) {
                byte[] value = store.get(identifier);
                byte[] answer = Arrays.copyOf(new byte[] {0x62, request[1], request[2]}, 3 + value.length);
                System.arraycopy(value, 0, answer, 3, value.length);
                answers.add(answer);
            } else {
                answers.add(new byte[] {0x7F, service, 0x31});
            }
            break;
        case 0x10:
        case 0x3E:
            // Bit 7 of the sub-function suppresses the positive answer.
            if (request.length < 2 || (request[1] & 0x80) == 0) {
                answers.add(new byte[] {(byte) (service + 0x40), request.length > 1 ? request[1] : 0});
            }
            break;
        case 0x31:
            answers.add(new byte[] {0x7F, service, 0x78});
            byte[] answer = Arrays.copyOf(request, Math.min(request.length, 4));
            answer[0] = 0x71;
            answers.add(answer);
            break;
        default:
            answers.add(new byte[] {0x7F, service, 0x11});
            break;
        }
        return answers;
    }

    /** Queues a CAN frame from canId: a legacy report, or a sliding window report with one record. */
    private void emit(int canId, byte[] payload) {
        byte[] report = protocol == 1 ? new byte[REPORT_LENGTH] : slidingWindowReport();
        int offset = protocol == 1 ? 1 : 8;
        int length = Math.min(payload.length, REPORT_LENGTH - offset - 3);
        report[offset] = (byte) (canId >> 8);
        report[offset + 1] = (byte) canId;
        report[offset + 2] = (byte) length;
        System.arraycopy(payload, 0, report, offset + 3, length);
        if (protocol != 1) {
            report[6] = (byte) (offset + 3 + length);
        }
        responses.add(report);
    }

    /** A sliding window report without records: the acknowledgement and the free buffer size. */
    private byte[] slidingWindowReport() {
        byte[] report = new byte[REPORT_LENGTH];
        report[0] = (byte) protocol;
        report[2] = (byte) sequenceNumber;
        report[4] = (byte) (FREE_BUFFER >> 8);
        report[5] = (byte) FREE_BUFFER;
        report[6] = 8;
        return report;
    }
}

/*
 * Static helpers that read ISO-TP frame information out of HID buffers and convert big-endian
 * shorts. In the buffers checked here, bytes 1–2 hold the CAN ID and byte 4 holds the first
 * protocol control byte of the CAN payload. The frame-type tests look only at that byte. The
 * length helpers build on those tests, and the short helpers do the byte-order work for CAN IDs.
 */
package com.valsato.bosch.ebike.hid.uds;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IsoTpUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(IsoTpUtils.class);

    public static final short BUI_TX_CAN_ID = 0x3A;
    private static final short BUI_RX_CAN_ID = 0x3D;
    private static final short BCT_TX_CAN_ID = 0x98;
    private static final short BCT_RX_CAN_ID = 0x99;

    private IsoTpUtils() {}

    /**
     * True only when the high nibble of byte 4 is exactly 1: bit 4 is set and bits 5–7 are clear.
     * For example, 0x12 gives true, while 0x21 and 0x30 give false.
     */
    public static boolean isFirstFrame(byte[] hidBuffer) {
        if (hidBuffer != null && hidBuffer.length > 4) {
            return checkBit(hidBuffer[4],4) != 0
                    && checkBit(hidBuffer[4],5) == 0
                    && checkBit(hidBuffer[4],6) == 0
                    && checkBit(hidBuffer[4],7) == 0;
        } else {
            return false;
        }
    }

    /**
     * Only the exact values 0x30, 0x31 and 0x32 count, so any other low nibble, such as 0x35,
     * gives false.
     */
    public static boolean isFlowControlFrame(byte[] hidBuffer) {
        if (hidBuffer != null && hidBuffer.length > 4) {
            return hidBuffer[4] == 0x30 || hidBuffer[4] == 0x31 || hidBuffer[4] == 0x32;
        } else {
            return false;
        }
    }

    public static int getDataLengthFromFirstFrame(byte[] hidBuffer){
        if (isFirstFrame(hidBuffer)) {
            // The length has 12 bits: the low nibble of byte 4 is the high part. For example,
            // bytes 0x11, 0x2C give 0x100 + 0x2C = 300.
            return (hidBuffer[5] & 0xFF) + ((hidBuffer[4] & 0xF) << 8);
        }
        return 0;
    }

    public static boolean isFromCanId(short canId, byte[] hidBuffer) {
        // The length check guarantees that bytes 1 and 2 exist before the short is read.
        if (hidBuffer != null && hidBuffer.length > 2) {
            return getShortFromByteArray(hidBuffer, 1) == canId;
        } else {
            return false;
        }
    }

    private static int checkBit(byte in, int bitPos){
        // Returns the masked bit value, not 0 or 1, so callers compare it only against zero.
        return (in & 0xFF) & (1 << bitPos);
    }

    /**
     * puts a short value in a byte array at the given position in big-endian byte order
     */
    public static void putShortInByteArray(short value, byte[] array, int position) {
        // For example, 0x0123 stores 0x01 at position and 0x23 at position + 1. The array needs
        // two free bytes there, or an ArrayIndexOutOfBoundsException is thrown.
        ByteBuffer bBuffer = ByteBuffer.allocate(Short.BYTES);
        bBuffer.order(ByteOrder.BIG_ENDIAN);
        bBuffer.putShort(value);
        array[position] = bBuffer.get(0);
        array[position + 1] = bBuffer.get(1);
    }
    /**
     * reads a short value in big-endian byte order at the given position from a byte array
     */
    public static short getShortFromByteArray(byte[] array, int position) {
        ByteBuffer bBuffer = ByteBuffer.allocate(Short.BYTES);
        bBuffer.order(ByteOrder.BIG_ENDIAN);
        bBuffer.put(array[position]);
        bBuffer.put(array[position+1]);
        return bBuffer.getShort(0);
    }

    public static boolean isHidDevice(short canAdr) {
        return canAdr == BUI_TX_CAN_ID || canAdr == BUI_RX_CAN_ID || canAdr == BCT_TX_CAN_ID || canAdr == BCT_RX_CAN_ID;
    }

    public static int getResponseLengthFromHidResponse(byte[] response){
        if (response != null && response.length >= 5) {
            // Only the low byte at index 2 is taken as the CAN ID, so byte 1 is ignored for this
            // test.
            if (IsoTpUtils.isHidDevice((short)(response[2]&0xFF))) {
                return response[4];
            } else {
                // Java bytes are signed, so values of 0x80 and above are negative, fall into this
                // first branch and are returned negative.
                if(response[4] < 0x10){ // CAN Single Frame (SF)
                    return response[4];
                } else if( response[4] < 0x20){ // CAN First Frame (FF)
                    return 8;
                } else if( response[4] < 0x30){ // CAN Consecutive Frame (CF)
                    return 8;
                } else if( response[4] < 0x40){ // CAN Flow Control (FC)
                    return 3;
                } else {
                    LOGGER.warn("Unexpected CAN response frame type {} received, return this value.", response[4]);
                    return response[4];
                }
            }
        } else {
            return 0;
        }
    }

}

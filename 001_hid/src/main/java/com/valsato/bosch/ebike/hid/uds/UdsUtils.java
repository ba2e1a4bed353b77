/*
 * Static helpers for UDS exchanges: spotting a pending negative response, checking that a received
 * PDU starts with the header a request should produce, reading an ISO-TP flow control status, and
 * parking the calling thread. isMatchingResponse picks a negative or positive expected header from
 * the request's service byte and compares it byte by byte with the start of the response.
 * UsbSwpaTransport calls handleFlowControlFrame to decide whether it may keep sending consecutive
 * frames.
 */
package com.valsato.bosch.ebike.hid.uds;

import java.util.concurrent.locks.LockSupport;

@SuppressWarnings("PMD.AvoidDuplicateLiterals")
public class UdsUtils {

    private static final byte NR_VALUE = 0x07F;
    private static final byte PR_OFFSET = 0x040;

    private UdsUtils() {}

    /**
     * @param response response from the device
     * @return true, if the response indicates that it is a pending message,
     * otherwise false
     */
    public static boolean isPendingResponse(byte[] response) {
        // Needs at least three bytes. Byte 0 must be the negative response marker and byte 2 must
        // be 0x78; byte 1 is not checked.
        return response != null && response.length > 2 && response[0] == NR_VALUE && response[2] == 0x78;
    }

    /**
     *
     * @param txUdsPdu Data sent to ECU
     * @param receivedPDU Data received from ECU
     * @return true if the rxPDU looks like a possible valid response matching txPDU, false otherwise
     */
    @SuppressWarnings("PMD.UselessParentheses")
    public static boolean isMatchingResponse(byte[] txUdsPdu, byte[] receivedPDU) {
        if (isPduValid(txUdsPdu) && isPduValid(receivedPDU)){
            // For example, request {0x22, 0xF1, 0x90} expects {0x62, 0xF1, 0x90}. A response that
            // starts with 0x7F is compared against {0x7F, 0x22} instead.
            byte[] expectedHeader = (receivedPDU[0] == NR_VALUE)
                ? getExpectedNegativeResponseHeader(txUdsPdu)
                : getExpectedPositiveResponseHeader(txUdsPdu);

            // A response shorter than the header fails here, which keeps the loop's indexing in
            // range. Bytes after the header are ignored.
            if(receivedPDU.length < expectedHeader.length){
                return false;
            }

            for (int indexHeaderByte = 0; indexHeaderByte < expectedHeader.length; indexHeaderByte++){
                if(receivedPDU[indexHeaderByte] != expectedHeader[indexHeaderByte]){
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    public static boolean handleFlowControlFrame(byte[] udsRX){
        boolean flowReturnValue = false;

        // Only byte 0 decides the result, but two bytes are required because the transport reads
        // byte 1 as the block size.
        if(udsRX != null && udsRX.length > 1){
            switch(udsRX[0]){
                case 0x30:
                    flowReturnValue = true;
                    break;
                case 0x31:
                    // 25,000,000 ns is 25 ms.
                    waitNanoSeconds(25000000);
                    flowReturnValue = true;
                    break;
                case 0x32:
                // 0x32 and any unlisted status leave the result false.
                default:
                    break;
            }
        }
        return flowReturnValue;
    }

    public static void waitNanoSeconds(long ns){
        if (ns > 0){
            LockSupport.parkNanos(ns);
        }
    }

    public static void waitMilliSeconds(long ms){
        // parkNanos returns at once for a time of zero or less, and it may return before the time
        // has passed.
        LockSupport.parkNanos(ms*1000*1000);
    }

    private static boolean isPduValid(byte[] pdu){
        return pdu != null && pdu.length > 0;
    }

    private static byte[] getExpectedPositiveResponseHeader(byte[] txPdu){

        byte[] rxExpected;

        // Listed services echo one, two or three request bytes after the service byte. If the
        // request is too short to supply them, only the service byte is expected.
        switch (txPdu[0]){
            case 0x10:
            case 0x11:
            case 0x27:
            case 0x28:
            case 0x3E:
            case (byte)0x85:
                rxExpected = getTwoByteResponse(txPdu);
                break;
            case 0x22:
            case 0x2E:
                rxExpected = getThreeByteResponse(txPdu);
                break;
            case 0x2F:
            case 0x31:
                rxExpected = getFourByteResponse(txPdu);
                break;
            default:
                // The cast wraps to a byte. For example, 0x19 gives 0x59.
                rxExpected = new byte[]{(byte) (txPdu[0] + PR_OFFSET)};
                break;
        }

        return rxExpected;
    }

    private static byte[] getTwoByteResponse(byte[] txPdu){
        return (txPdu.length > 1) ? new byte[]{(byte) (txPdu[0] + PR_OFFSET), txPdu[1]} : new byte[]{(byte) (txPdu[0] + PR_OFFSET)};
    }

    private static byte[] getThreeByteResponse(byte[] txPdu){
        return (txPdu.length > 2) ? new byte[]{(byte) (txPdu[0] + PR_OFFSET), txPdu[1], txPdu[2]} : new byte[]{(byte) (txPdu[0] + PR_OFFSET)};
    }

    private static byte[] getFourByteResponse(byte[] txPdu){
        return (txPdu.length > 3) ? new byte[]{(byte) (txPdu[0] + PR_OFFSET), txPdu[1], txPdu[2], txPdu[3]} : new byte[]{(byte) (txPdu[0] + PR_OFFSET)};
    }

    private static byte[] getExpectedNegativeResponseHeader(byte[] txPdu){
        // The sub-function is not part of this header, so any negative reply to the same service
        // matches.
        return new byte[]{NR_VALUE, txPdu[0]};
    }

}

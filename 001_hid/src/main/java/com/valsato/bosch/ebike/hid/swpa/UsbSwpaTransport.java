package com.valsato.bosch.ebike.hid.swpa;

import com.valsato.bosch.ebike.hid.IComLayerWrapper;
import com.valsato.bosch.ebike.hid.IUsbTransportLayer;
import com.valsato.bosch.ebike.hid.uds.IsoTpUtils;
import com.valsato.bosch.ebike.hid.uds.UdsUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps CAN frames into 65-byte HID reports: a report ID byte, an 8-byte header, then CAN frames
 * of 11 bytes each (2-byte ID, length byte, 8 data bytes). hidBufferReader is null until
 * initCommunication runs, so every send or read before that fails.
 */
@SuppressWarnings("PMD.AvoidDuplicateLiterals")
public class UsbSwpaTransport implements IUsbTransportLayer {

    private static final Logger LOGGER = LoggerFactory.getLogger(IUsbTransportLayer.class);
    private final SyncMessageInputBuffer inputBuffer = new SyncMessageInputBuffer();
    /**
     * Local estimate of the HMI's free receive buffer. It is reduced by each sent message's header
     * length and refreshed from the device only by getHmiBufferSize.
     */
    private final HmiFreeBufferLength hmiFreeBufferLength = new HmiFreeBufferLength();
    @SuppressWarnings("ConstantConditions")
    private final HmiMessageSequenceNumber hmiMessageSequenceNumber = new HmiMessageSequenceNumber(); // NOSONAR
    @SuppressWarnings("ConstantConditions")
    private final HmiMessageAcknowledgeNumber hmiMessageAcknowledgeNumber = new HmiMessageAcknowledgeNumber();// NOSONAR
    private final IComLayerWrapper comLayerWrapper; //NOPMD
    private HidBufferReader hidBufferReader; //NOPMD
    private short hmiCanId;
    private byte protocolId; //NOPMD

    private static final byte COMPAR_CAN_FRAME_FILLER_BYTE = 0;
    private static final boolean COMPAR_FILLER_BYTE_HANDLING = true;

    /**
     * Constructor
     *
     * @param comLayerWrapper wrapped communication interface to send and receive
     *                        HID bytes
     * @param hmiCanId              CAN-ID of the HMI
     * @param protocolId            Bosch protocol ID
     * @param hidInterval           minimum interval between two HID messages
     */
    @SuppressWarnings({"PMD.ConstructorCallsOverridableMethod"})
    public UsbSwpaTransport(IComLayerWrapper comLayerWrapper, short hmiCanId, byte protocolId, long hidInterval) {
        this.comLayerWrapper = comLayerWrapper;
        this.hmiCanId = hmiCanId;
        this.protocolId = protocolId;
        comLayerWrapper.setMinimumMessageInterval(hidInterval);
    }

    /**
     * The order is fixed: the first frame's flow control reply sets the block size for the
     * consecutive frames, and the ECU's answer is read only after the last of them.
     */
    public synchronized byte[] sendSegmentedMessage(short toCanId, short fromCanId, byte[] txUdsPdu, long readInputBufferTimeout) {
        byte[] udsRX;
        udsRX = sendFirstFrame(toCanId, fromCanId, txUdsPdu, readInputBufferTimeout);

        sendConsecutiveFrames(toCanId, fromCanId, txUdsPdu, udsRX, readInputBufferTimeout);

        return readResponse(readInputBufferTimeout);
    }

    /**
     * sends the first frame of a segmented request
     *
     * @param toCanId               CAN address of the ECU being given the request
     * @param fromCanId             CAN address the flow control frame is expected from
     * @param txUdsPdu              data to send in the request
     * @param readInputBufferTimeout buffer reading timeout
     * @return the flow control frame returned from the HID device
     */
    private byte[] sendFirstFrame(short toCanId, short fromCanId, byte[] txUdsPdu, long readInputBufferTimeout){

        byte[] udsRX = new byte[0];

        byte[] canData = new byte[8];
        // First-frame PCI: high nibble 1, low nibble holds bits 8-11 of the length. For example,
        // 300 bytes (0x12C) gives 0x11 0x2C. Only lengths up to 4095 fit.
        canData[0] = (byte) ((txUdsPdu.length >>> 8 & 0xF) + 0x10);
        canData[1] = (byte) (txUdsPdu.length & 0xFF);
        // The first frame carries the first 6 PDU bytes, so txUdsPdu needs at least 6 bytes or
        // this copy throws.
        System.arraycopy(txUdsPdu,0,canData,2,6);

        byte[] canFrame = createCANFrameBuffer(toCanId,canData);
        if (writeRequest(canFrame, true)) {
            hidBufferReader.readFromHidInputBuffer(readInputBufferTimeout);

            // Takes the first payload from fromCanId out of the input buffer. Other messages
            // stay in it for later reads.
            for (int inputIndex = 0; inputIndex < inputBuffer.getBufferLength(); inputIndex++) {
                CanMessage canRX = inputBuffer.get(inputIndex);

                if (canRX.getCanId() == fromCanId) {
                    inputBuffer.remove(inputIndex);
                    udsRX = new byte[canRX.getPayload().length];
                    System.arraycopy(canRX.getPayload(),0,udsRX,0, udsRX.length);
                    break;
                }
            }
        }

        // Empty when the write failed or no reply came. handleFlowControlFrame rejects an empty
        // array.
        return udsRX;
    }

    /**
     * sends the consecutive frames of a segmented request
     *
     * @param toCanId               CAN address of the ECU being given the request
     * @param fromCanId             CAN address the flow control frames are expected from
     * @param txUdsPdu              data to send in the request
     * @param udsRX                 the flow control frame returned from the HID device in response to the first frame
     * @param readInputBufferTimeout buffer reading timeout
     */
    private void sendConsecutiveFrames(short toCanId, short fromCanId, byte[] txUdsPdu, byte[] udsRX, long readInputBufferTimeout){

        int numberOfRemaingFrames;
        // The first frame carried 6 bytes and each consecutive frame carries up to 7. Frames start
        // at offset 9 after the header, and 9 + 5 * 11 = 64 fits the 65-byte report.
        int dataByteOffset = 6;
        int frameSequenceNumber = 1;
        int frameLength = 7;
        int maximumFrames;
        int maximumFramesInHidMessage = 5;
        int nextHidBufferOffset = 9;

        byte[] canData = new byte[8];
        int consecutiveFrameNumberDeliveredCount = 0;

        if(!UdsUtils.handleFlowControlFrame(udsRX)){
            LOGGER.error("Flow control frame expected, but not received");
            return;
        }

        // Block size from the flow control frame, 0 to 255. 0 means every remaining frame may go
        // without another flow control.
        int maximumConsecutiveFrames = udsRX[1] & 0xFF;

        // Ceiling of (length - 6) / 7. For example, 20 bytes gives 2 frames and 21 bytes gives 3.
        numberOfRemaingFrames = (txUdsPdu.length - 6)/7;

        if ((txUdsPdu.length -6)%7 > 0){
            numberOfRemaingFrames++;
        }

        int loopCounter = 0;

        while(numberOfRemaingFrames > 0){

            // Number of 11-byte frames the HMI can still take.
            maximumFrames = hmiFreeBufferLength.get()/11;

            // The retry counter is reset only after the HMI has buffer space again.
            if (maximumFrames != 0){ //HMI has enough buffer for at least one frame

                loopCounter = 0;

                int framesInHidMessage = numberOfRemaingFrames;

                if(framesInHidMessage > maximumFramesInHidMessage){ //only allow up to 5 frames to be sent in a hid message
                    framesInHidMessage = maximumFramesInHidMessage;
                }

                if(framesInHidMessage > maximumFrames){
                    framesInHidMessage = maximumFrames;
                }

                if(maximumConsecutiveFrames > 0 && framesInHidMessage > maximumConsecutiveFrames - consecutiveFrameNumberDeliveredCount){ //only the frames left in this block
                    framesInHidMessage = maximumConsecutiveFrames - consecutiveFrameNumberDeliveredCount;
                }

                byte[] hidTX = createHidBuffer(hidBufferReader.getMsgSequenceNumber(), framesInHidMessage,0);

                int hidBufferOffset = nextHidBufferOffset;

                while(framesInHidMessage > 0 && (consecutiveFrameNumberDeliveredCount < maximumConsecutiveFrames || maximumConsecutiveFrames == 0)){
                    // The sequence number wraps in the low nibble, so frame 16 is sent again as
                    // 0x20.
                    canData[0] = (byte) (frameSequenceNumber % 16 + 0x20);

                    // Only the last frame is shortened, so frameLength stays 7 until then.
                    if (dataByteOffset + frameLength > txUdsPdu.length){ //if this frame is the last one, shorten the data length to the remaining bytes
                        frameLength = txUdsPdu.length - dataByteOffset;
                    }

                    System.arraycopy(txUdsPdu,dataByteOffset,canData,1,frameLength);

                    byte[] canFrame = createCANFrameBuffer(toCanId,canData);
                    System.arraycopy(canFrame, 0, hidTX, hidBufferOffset, canFrame.length);
                    dataByteOffset += frameLength;
                    hidBufferOffset += 11;
                    maximumFrames--;
                    framesInHidMessage--;
                    consecutiveFrameNumberDeliveredCount++;
                    numberOfRemaingFrames--;
                    frameSequenceNumber++;
                }

                if (!transmitHidMessage(hidTX, true)){
                    LOGGER.error("Transmission of a consecutive frame failed.");
                    return;
                }

                // When the block size is 0 this never matches, because the counter is at least 1
                // here, and no further flow control is awaited. After the last frame none is sent.
                if (consecutiveFrameNumberDeliveredCount == maximumConsecutiveFrames && numberOfRemaingFrames > 0){
                    consecutiveFrameNumberDeliveredCount = 0;

                    hidBufferReader.readFromHidInputBuffer(readInputBufferTimeout);

                    for (int inputIndex = 0; inputIndex < inputBuffer.getBufferLength(); inputIndex++) {
                        CanMessage canRX = inputBuffer.get(inputIndex);

                        if (canRX.getCanId() == fromCanId) {
                            inputBuffer.remove(inputIndex);
                            udsRX = new byte[canRX.getPayload().length];
                            System.arraycopy(canRX.getPayload(), 0, udsRX, 0, udsRX.length);

                            if(!UdsUtils.handleFlowControlFrame(udsRX)){
                                LOGGER.error("Flow control frame expected, but not received");
                                return;
                            }

                            break;
                        }
                    }
                }
            } else {
                // With no room for a frame, the buffer size is queried again. After 101 empty
                // queries in a row the remaining frames are dropped.
                getHmiBufferSize(readInputBufferTimeout);
                loopCounter++;
                if (loopCounter > 100) {
                    break;
                }
            }

        }
    }

    /**
     * @param readInputBufferTimeout buffer reading timeout
     * @param protocolID  active protocol ID
     * @return true, if connection is established successfully. Otherwise false
     */
    public boolean initCommunication(long readInputBufferTimeout, int protocolID) {
        // Must run before any send or read. The protocolID passed in goes only to the reader;
        // getHmiBufferSize switches on the constructor's protocolId.
        hidBufferReader = new HidBufferReader(
                inputBuffer, comLayerWrapper, hmiFreeBufferLength, hmiMessageSequenceNumber,
                hmiMessageAcknowledgeNumber, protocolID);
        return getHmiBufferSize(readInputBufferTimeout) != 0;
    }

    /**
     * @param readInputBufferTimeout buffer reading timeout
     * @return size of the input buffer
     */
    private int getHmiBufferSize(long readInputBufferTimeout) {
        int size = 0;
        // Protocols 2 and 4 ask the device. Protocol 3 assumes 2000 free bytes without asking. Any
        // other ID gives 0, so initCommunication returns false.
        switch (protocolId) {
            case 2:
            case 4:
                if (checkDeviceStateAndGetBufferSize(readInputBufferTimeout)) {
                    size = hmiFreeBufferLength.get();
                }
                break;
            case 3:
                size = 1; // arbitrary value, greater than 0
                hmiFreeBufferLength.set(2000);
                break;
            default:
                break;
        }
        return size;
    }

    /**
     * sends HID message for checking the state of the device
     *
     * @param readInputBufferTimeout buffer reading timeout
     * @return true, if the free buffer size could be read from the device, otherwise false
     */
    private boolean checkDeviceStateAndGetBufferSize(long readInputBufferTimeout) {
        // A header-only message with sequence 0 and no frames. Its reply carries the free buffer
        // size.
        if (comLayerWrapper.writeRequest(createHidBuffer(0, 0, 0), true)) {
            byte[] hidRx = comLayerWrapper.readResponse(readInputBufferTimeout);
            if (hidRx.length > 0) {
                // The free buffer size is big-endian in reply bytes 4-5, so a non-empty reply
                // needs at least 6 bytes.
                hmiFreeBufferLength.set((((hidRx[4] & 0xFF) << 8) | (hidRx[5] & 0xFF)));
                return true;
            }
        }
        LOGGER.warn("HID device response buffer size could not be read from the device.");
        return false;
    }

    @Override
    public synchronized byte[] sendRequest(byte[] requestBuffer, long waitTime, long readInputBufferTimeout) {

        if (requestBuffer == null) {
            return new byte[0];
        }

        byte[] newRequestBuffer = createHidBuffer(hidBufferReader.getMsgSequenceNumber(), 1,0);
        newRequestBuffer[0] = requestBuffer[0];
        short canID = IsoTpUtils.getShortFromByteArray(requestBuffer, 1);
        // Header byte 8 is set to 1 only for messages addressed to the HMI's own CAN ID.
        if (canID == hmiCanId) {
            newRequestBuffer[8] = 1;
        } else {
            newRequestBuffer[8] = 0;
        }
        System.arraycopy(requestBuffer, 1, newRequestBuffer, 9, requestBuffer.length - 9);

        int messageLength = newRequestBuffer[7];
        if (messageLength <= hmiFreeBufferLength.get() && transmitHidMessage(newRequestBuffer, true)) {
            UdsUtils.waitMilliSeconds(waitTime);
            return readResponse(readInputBufferTimeout);
        }
        return new byte[0];
    }

    @Override
    public byte[] readResponse(long readInputBufferTimeout) {
        hidBufferReader.readFromHidInputBuffer(readInputBufferTimeout);
        if (inputBuffer.getBufferLength() > 0) {
            byte[] responseBuffer = new byte[IComLayerWrapper.HID_MESSAGE_BYTE_ARRAY_LENGTH];
            CanMessage canRX = inputBuffer.get(0);
            inputBuffer.remove(0);
            responseBuffer[0] = 0;
            IsoTpUtils.putShortInByteArray(canRX.getCanId(), responseBuffer, 1);
            responseBuffer[3] = (byte) canRX.getPayload().length;
            System.arraycopy(canRX.getPayload(), 0, responseBuffer, 4, canRX.getPayload().length);
            return responseBuffer;
        }
        return new byte[0];
    }

    @Override
    public synchronized boolean writeRequest(byte[] requestBuffer, boolean clearResponseBuffer) {
        byte[] hidTX = createHidBuffer(hidBufferReader.getMsgSequenceNumber(), 1,0);
        int buffersize = requestBuffer.length;
        short canID = IsoTpUtils.getShortFromByteArray(requestBuffer, 0);
        if (canID == hmiCanId) {
            hidTX[8] = 1;
        } else {
            hidTX[8] = 0;
        }
        // Cuts the request to 56 bytes so that it fits after the 9 bytes before it. For example,
        // 60 bytes become 56.
        if (buffersize + 9 > IComLayerWrapper.HID_MESSAGE_BYTE_ARRAY_LENGTH) {
            buffersize = 56;
        }
        System.arraycopy(requestBuffer, 0, hidTX, 9, buffersize);

        int hmiBufferSize = hmiFreeBufferLength.get();
        if (buffersize > hmiBufferSize) {
            LOGGER.warn("HMI has not enough buffer ({} bytes) for HID message ({} bytes).", hmiBufferSize, buffersize);
            return false;
        }
        return transmitHidMessage(hidTX, clearResponseBuffer);
    }

    /**
     * increases the sequence number for next communication
     */
    private void refreshPcMessageSequenceNumber() {
        int number = hidBufferReader.getMsgSequenceNumber();
        if (++number > 0xFE) {
            number = 0;
        }
        hidBufferReader.setMsgSequenceNumber(number);
    }

    /**
     * creates a byte buffer for transmitting the given PDU
     *
     * @param msgSequenceNumber sequence number
     * @param msgCount          number of frames to send
     * @param msgType           message type
     * @return HID transmission buffer with the header defined
     */
    private byte[] createHidBuffer(int msgSequenceNumber, int msgCount, int msgType) {
        byte[] hidTX = new byte[IComLayerWrapper.HID_MESSAGE_BYTE_ARRAY_LENGTH];
        hidTX[0] = 0;
        hidTX[1] = protocolId;
        hidTX[2] = 0;
        hidTX[3] = (byte) msgSequenceNumber;
        hidTX[4] = 0;
        hidTX[5] = (byte) 0xFF;
        hidTX[6] = (byte) 0xFF;
        // Header byte 7 holds the payload length as frame count times 11, for example 55 for 5
        // frames. transmitHidMessage subtracts this from the free buffer.
        hidTX[7] = (byte) (msgCount * 11);
        hidTX[8] = (byte) msgType;
        return hidTX;
    }

    /**
     * Returns an all-zero frame when data is longer than 8 bytes.
     */
    private byte[] createCANFrameBuffer(short canID, byte[] data){
        byte[] canFrame = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        if (data.length <= 8) {
            IsoTpUtils.putShortInByteArray(canID, canFrame, 0);
            canFrame[2] = (byte) data.length;
            System.arraycopy(data, 0, canFrame, 3, data.length);
            // The length byte is always sent as 8, and unused data bytes stay zero.
            if (COMPAR_FILLER_BYTE_HANDLING) {
                canFrame[2] = 8;
            }
        }
        return canFrame;
    }

    /**
     * Only a successful write lowers the free buffer estimate and advances the sequence number.
     * Resends reuse both unchanged.
     */
    private boolean transmitHidMessage(byte[] hidTX, boolean clearResponseBuffer){
        boolean result;
        result = comLayerWrapper.writeRequest(hidTX, clearResponseBuffer);

        if (result) { //increase message numbers
            hmiFreeBufferLength.subtract(hidTX[7] & 0xFF);
            refreshPcMessageSequenceNumber();

            // Protocol 4 waits for an acknowledgement, up to 10 reads of 100 ms, and resends after
            // each empty read. The result is false only if a write fails, even when no
            // acknowledgement was ever read.
            if (protocolId == 4) {
                //check for Acknowledge
                int loopCounter = 0;
                final long readInputBufferTimeout = 100;
                while (loopCounter++ < 10) {
                    if (result) {
                        if (hidBufferReader.readFromHidInputBuffer(readInputBufferTimeout) > 0) {
                            break;
                        }
                        result = comLayerWrapper.writeRequest(hidTX, clearResponseBuffer);
                    }
                }
            }
        }

        return result;
    }

    /**
     * @param messageInterval minimum time between two HID message halves sent to HID device in
     *                                milliseconds
     */
    @Override
    public void setMinimumMessageInterval(long messageInterval) {
        comLayerWrapper.setMinimumMessageInterval(messageInterval);
    }

}

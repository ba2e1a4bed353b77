/*
 * Carries UDS requests and responses as CAN ISO-TP frames packed into fixed-size HID reports, over
 * either a legacy USB transport or a sliding-window transport chosen by a handshake with the
 * device. initHidDevice opens the device by vendor and product id, sets the USB and CAN read
 * timeouts for its family and runs selectProtocol, which stores the IUsbTransportLayer that every
 * later write and read goes through. sendRequest sends a single frame or a first frame plus
 * consecutive frames, then rebuilds the reply from a single frame, a pending-response wait or a
 * first frame followed by consecutive frames. In each report byte 0 is a zero lead byte, bytes 1
 * and 2 hold the CAN id, byte 3 the CAN length, and the ISO-TP PCI and payload start at byte 4.
 * readTimeout is reset at the start of each request from the target CAN id.
 */
package com.valsato.bosch.ebike.hid;

import com.valsato.beds.settings.SettingsProxy;
import com.valsato.bosch.ebike.hid.swpa.UsbSwpaTransport;
import com.valsato.bosch.ebike.hid.uds.IsoTpUtils;
import com.valsato.bosch.ebike.hid.uds.UdsUtils;
import com.valsato.ebike.common.configuration.Constants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CanIsoTpComLayer {

    /**
     * Shared zero-length result returned on every failure path; callers detect failure by its
     * length of 0.
     */
    private static final byte[] EMPTY_RESPONSE = {};

    /**
     * Read timeouts in milliseconds: TIMEOUT_RX_USB_BOOT is the USB timeout while no device is
     * open and is passed to the sliding-window transport's initCommunication; the CAN values are
     * picked per device family in initHidDevice.
     */
    private static final int TIMEOUT_RX_USB_BOOT = 3000;  // [ms]
    private static final int TIMEOUT_RX_CAN = 100;        // [ms]
    private static final int TIMEOUT_RX_CAN_NYON = 200;   // [ms]
    private static final int TIMEOUT_RX_CAN_BCT = 500;    // [ms]
    /**
     * Read from global settings once in the constructor; the USB default is the BUI350_APP device
     * timeout and the CAN default 200 ms.
     */
    private final int bui350HidTimeout;
    private final int bui350CanTimeout;

    // time slices to check for tester present
    // fast reaction on tester present is necessary!
    private static final int TESTER_PRESENT_TIME_SLICE = 10;

    /**
     * Pending-response limits for waitForPendingUdsResponse: each pending reply extends the wait
     * by timeoutRxPending, and the whole wait ends after timeoutRxPendingMax. Being static, they
     * are shared by all instances.
     */
    private static int timeoutRxPending = 5000;            // [ms]
    private static int timeoutRxPendingMax = 60000;        // [ms]

    /**
     * True only between a successful comLayerWrapper.initHidDevice and closeHidDeviceHandle, which
     * keeps closeHidDevice from being called twice; volatile so the flag is seen across threads.
     */
    private volatile boolean deviceOpen = false;
    private final IComLayerWrapper comLayerWrapper;
    /**
     * Built by selectProtocol; null until it first builds one, in which case writeMessage,
     * sendMessage and receiveMessage return false or empty.
     */
    private IUsbTransportLayer usbTransportLayer;
    /**
     * Passed to every transport sendRequest as the pause between write and read.
     */
    private long waitTimeBetweenWriteRead = 0;
    /**
     * Overwritten by setReadTimeout at the start of each request and used for every read of that
     * request.
     */
    private long readTimeout = 100;

    /**
     * selectedDevice is the device last asked for, which initDevice reopens; activeDevice is the
     * one actually open, NONE after a failed open or a close, except that closeHidDeviceHandle
     * keeps the BUI270/BUI275 FBL and STO devices.
     */
    private Constants.HidDevice activeDevice;
    private Constants.HidDevice selectedDevice;
    /**
     * HID delays in milliseconds from settings; they become hidDelay in nanoseconds by multiplying
     * by 1,000,000, so 10 ms gives 10,000,000.
     */
    private final double generalHidDelay;
    private final double bui27xHidDelay;
    private final double bui350HidDelay;
    /**
     * When nonzero, replaces hidDelay for the next sliding-window transport; set by
     * setHidMessageInterval.
     */
    private long customHidDelay;
    private long hidDelay;

    /**
     * timeOutUsb is used for reads to HID CAN ids, timeOutCan for other ids unless
     * userDefinedCanTimeout is nonzero.
     */
    private int timeOutUsb = TIMEOUT_RX_USB_BOOT;
    private int timeOutCan = TIMEOUT_RX_CAN;
    private int userDefinedCanTimeout;
    
    /**
     * Remembered so initHidDevice repeats the handshake with the id last passed to selectProtocol;
     * starts at 1.
     */
    private int usbProtocolId;

    /**
     * Result of the last handshake; it decides how sendRequestWithoutIsoTp and
     * sendSegmentedMessage route a request.
     */
    private UsbTransportType actualUsbTransportType;

    /**
     * Padding used by checkCanFrameFillerByteHandling; the flag is a constant true, so every frame
     * written or sent is padded to a CAN length of 8.
     */
    private static final byte COMPAR_CAN_FRAME_FILLER_BYTE = 0;
    private static final boolean COMPAR_FILLER_BYTE_HANDLING = true;

    private static final Logger LOGGER = LoggerFactory.getLogger(CanIsoTpComLayer.class );
    private final HandshakeHmiProtocol handshakeProtocol;

    /**
     * Values placed in the flow control frame this class sends: 5 ms separation and block size 16,
     * which receiveConsecutiveFrames honours by sending a new flow control after every 16 frames.
     */
    private static final int CONSECUTIVE_FRAME_SEPARATION_TIME = 5;
    private static final byte CONSECUTIVE_FRAME_BLOCK_SIZE = 16;

    /**
     * A first frame holds 6 payload bytes after its two PCI bytes, a consecutive frame 7 after its
     * one PCI byte; all segment counts below derive from these.
     */
    private static final int FIRST_FRAME_DATA_SIZE = 6;
    private static final int CONSECUTIVE_FRAME_DATA_SIZE = 7;

    /**
     * Reads the delays and BUI350 timeouts from global settings once; the final fields stay fixed
     * for the life of the object. hidDelay starts from the general delay and is replaced per
     * device family in initSlidingWindowProtocol.
     */
    public CanIsoTpComLayer(ComLayerWrapperImpl comLayerWrapperImpl) {
        // default values
        userDefinedCanTimeout = 0;
        usbProtocolId = 1;
        actualUsbTransportType = UsbTransportType.NOT_CONNECTED;
        activeDevice = Constants.HidDevice.NONE;
        selectedDevice = Constants.HidDevice.NONE;
        comLayerWrapper = comLayerWrapperImpl;
        handshakeProtocol = new HandshakeHmiProtocol(this.comLayerWrapper);
        generalHidDelay = SettingsProxy.getInstance().getGlobalSettingsNoException().
                getDouble("hidMessageDelay", 0);
        LOGGER.info("Set general hid delay to {} ms",generalHidDelay);
        bui27xHidDelay = SettingsProxy.getInstance().getGlobalSettingsNoException().
                getDouble("bui27xHidMessageDelay", 10);
        LOGGER.info("Set Bui27x hid delay to {} ms", bui27xHidDelay);
        bui350HidDelay = SettingsProxy.getInstance().getGlobalSettingsNoException().
                getDouble("bui350HidMessageDelay", 0);
        LOGGER.info("Set Bui350 hid delay to {} ms", bui350HidDelay);
        bui350HidTimeout = SettingsProxy.getInstance().getGlobalSettingsNoException().
                getInteger("bui350HidTimeout",
                        Constants.HidDevice.BUI350_APP.getTimeoutUsb());
        LOGGER.info("Set Bui350 hid timeout to {} ms", bui350HidTimeout);
        bui350CanTimeout = SettingsProxy.getInstance().getGlobalSettingsNoException().getInteger(
                "bui350CanTimeout", 200);
        LOGGER.info("Set Bui350 can timeout to {} ms", bui350CanTimeout);

        hidDelay = (long) (generalHidDelay*1000000);
        customHidDelay = 0;
    }

    public synchronized Constants.HidDevice getDevice() {
        LOGGER.trace( "getDevice {}", activeDevice);
        return activeDevice;
    }

    /**
     * Closes any open handle and reopens the device last chosen with initHidDevice(device),
     * repeating the handshake; returns the active device, NONE on failure.
     */
    public synchronized Constants.HidDevice initDevice( )
    {
        closeHidDeviceHandle( );
        initHidDevice( );
        return activeDevice;
    }

    /**
     * The delay goes to comLayerWrapper unchanged and is stored so the next sliding-window
     * transport uses it instead of hidDelay; 0 means no override.
     */
    public synchronized void setHidMessageInterval(long delay) {
        customHidDelay = delay;
        comLayerWrapper.setMinimumMessageInterval(delay);
    }

    /**
     * Clears the override and restores the per-family hidDelay, in nanoseconds, on the wrapper.
     */
    public synchronized void setHidMessageIntervalDefault() {
        customHidDelay = 0;
        comLayerWrapper.setMinimumMessageInterval(hidDelay);
    }

    public synchronized void setWaitTimeBetweenWriteRead(long waitTimeBetweenWriteRead) {
        this.waitTimeBetweenWriteRead = waitTimeBetweenWriteRead;
    }

    public synchronized Constants.HidDevice initHidDevice( Constants.HidDevice device )
    {
        selectedDevice = device;
        return initHidDevice();
    }

    /**
     * Opens selectedDevice by vendor and product id, treating a return of 1 as success. On success
     * the USB timeout comes from the device, or from settings for BUI350; on failure the boot
     * timeout is restored and activeDevice becomes NONE, so the switch falls to its default. The
     * listed families then get their CAN timeout and a handshake, and a failed handshake closes
     * the handle, leaving activeDevice NONE.
     */
    private Constants.HidDevice initHidDevice() {


        int ret = comLayerWrapper.initHidDevice(selectedDevice.getVid(), selectedDevice.getPid());
        LOGGER.info("initHidDevice {} = {}", selectedDevice, ret);
        if (ret == 1) {
            activeDevice = selectedDevice;
            deviceOpen = true;
            if (activeDevice == Constants.HidDevice.BUI350_APP || activeDevice == Constants.HidDevice.BUI350_FBL){
                timeOutUsb = bui350HidTimeout;
            } else {
                timeOutUsb = selectedDevice.getTimeoutUsb();
            }
        } else {
            activeDevice = Constants.HidDevice.NONE;
            timeOutUsb = TIMEOUT_RX_USB_BOOT;
            deviceOpen = false;
        }

        // set timeout for CAN communication
        switch( activeDevice ) {
        case BUI21X_APP:
        case BUI21X_FBL:
        case BUI25X_APP:
        case BUI25X_FBL:
        case COBI_EAIR_APP:
        case COBI_EAIR_FBL:
        case BUI330_APP:
        case BUI330_FBL:
            timeOutCan = TIMEOUT_RX_CAN;
            selectProtocolAndCloseDeviceOnError();
            break;

        case BUI350_APP:
        case BUI350_FBL: {
            timeOutCan = bui350CanTimeout;
            selectProtocolAndCloseDeviceOnError();
            break;
        }

        case BCT_APP:
        case BCT_FBL:
            timeOutCan = TIMEOUT_RX_CAN_BCT;
            selectProtocolAndCloseDeviceOnError();
            break;

        case BUI270_APP:
        case BUI275_APP:
            timeOutCan = TIMEOUT_RX_CAN_NYON;
            selectProtocolAndCloseDeviceOnError();
            break;

        // These are only detected: the handle is closed to release the USB device, and
        // closeHidDeviceHandle keeps them as activeDevice so the caller still sees which one was
        // found.
        case BUI270_FBL:
        case BUI275_FBL:
        case BUI270_STO:
        case BUI275_STO:
            LOGGER.info("Detected {} -> CloseHidDevice to free for MfgToolLib",activeDevice);
            closeHidDeviceHandle( );
            break;

        default:
            // nothing to do
            break;
        }
        return activeDevice;
    }

    /**
     * Uses usbProtocolId, the id from the last selectProtocol call, or 1 at first.
     */
    private void selectProtocolAndCloseDeviceOnError() {
        if (selectProtocol(usbProtocolId) < 0) {
            LOGGER.error("Detected {} -> Handshake failed with error {}",activeDevice,usbProtocolId);
            closeHidDeviceHandle( );
        }
    }

    /**
     * Runs the handshake, then builds the matching transport: LEGACY needs no setup and returns 0,
     * the sliding-window variants map to transport ids 2, 3 and 4 and return 0 only if their
     * initialisation succeeds. Any other handshake result returns -1 and leaves usbTransportLayer
     * as it was. The id is stored before the handshake so a later initHidDevice repeats it.
     */
    public synchronized int selectProtocol( int protocolId ) {
        usbProtocolId = protocolId;

        int ret = -1;
        actualUsbTransportType = handshakeProtocol.handshakeHMI(protocolId);
        LOGGER.debug("'actualUsbTransportType' is now '{}'", actualUsbTransportType);

        switch (actualUsbTransportType) {
            case LEGACY : {
                usbTransportLayer = new UsbLegacyTransport(comLayerWrapper);
                ret = 0;
                break;
            }
            case SLIDING_WINDOW_A: {
                ret = initSlidingWindowProtocol((byte) 2) ? 0 : -1;
                break;
            }
            case SLIDING_WINDOW_B: {
                ret = initSlidingWindowProtocol((byte) 3) ? 0 : -1;
                break;
            }
            case SLIDING_WINDOW_C: {
                ret = initSlidingWindowProtocol((byte) 4) ? 0 : -1;
                break;
            }
            default: {
                break;
            }
        }

        return ret;
    }

    /**
     * Picks the per-family delay in nanoseconds, then builds the transport with customHidDelay if
     * one is set, else hidDelay; initialisation uses the 3000 ms boot timeout whatever the device
     * timeouts are.
     */
    private boolean initSlidingWindowProtocol(byte protocolId) {
        if (activeDevice.isNyon()) {
            hidDelay = (long) (bui27xHidDelay*1000000);
        } else if (activeDevice.isBui35x()) {
            hidDelay = (long) (bui350HidDelay*1000000);
        } else {
            hidDelay = (long) (generalHidDelay*1000000);
        }
        usbTransportLayer = new UsbSwpaTransport(comLayerWrapper, IsoTpUtils.BUI_TX_CAN_ID,
                protocolId, customHidDelay!=0?customHidDelay:hidDelay);
        return ((UsbSwpaTransport)usbTransportLayer).initCommunication(TIMEOUT_RX_USB_BOOT, protocolId);
    }

    /**
     * Unlike closeHidDeviceHandle, always leaves activeDevice NONE, including for the
     * BUI270/BUI275 FBL and STO devices.
     */
    public synchronized void closeDevice() {
        closeHidDeviceHandle( );
        activeDevice = Constants.HidDevice.NONE;
    }

    /**
     * Calls closeHidDevice only while deviceOpen is true, so repeated calls close the wrapper
     * once. The USB timeout is reset to the boot value in every case.
     */
    private void closeHidDeviceHandle( )
    {
        if (comLayerWrapper != null && deviceOpen) {
            LOGGER.info("Close hid device");
            comLayerWrapper.closeHidDevice();
            deviceOpen = false;
        }
        switch( activeDevice)
        {
            case BUI270_FBL:
            case BUI275_FBL:
            case BUI270_STO:
            case BUI275_STO:
                // do not reset active device on nyon
                break;

            default:
                activeDevice = Constants.HidDevice.NONE;
                break;
        }

        timeOutUsb = TIMEOUT_RX_USB_BOOT;
    }




    /**
     * Sends the request as one unsegmented frame on LEGACY and sliding windows A and C, so
     * requests longer than 60 bytes are cut to 60; only sliding window B goes through full ISO-TP
     * via sendRequest. With no working transport it closes, reopens and calls itself again if the
     * reopened device is not NONE and not one of the detect-only BUI270/BUI275 FBL or STO devices.
     */
    public byte[] sendRequestWithoutIsoTp(short toCanId, short fromCanId, byte[] udsRequest) {

        byte[] udsResponse = new byte[0];
        setReadTimeout(toCanId);

        switch (actualUsbTransportType) {
            case LEGACY :
            case SLIDING_WINDOW_A:
            case SLIDING_WINDOW_C: {
                // Send Single Frame
                byte[] hidResponse = sendSingleFrame(toCanId, udsRequest);

                // Receive Response UDS Message
                if (hidResponse.length > 0) {
                    // Runs only when the send returned a report; the final reply may still come
                    // from a pending wait.
                    udsResponse = receiveUdsResponseMessage(toCanId, fromCanId, udsRequest, hidResponse, false);
                }
                break;
            }

            case SLIDING_WINDOW_B: {
                udsResponse = sendRequest(toCanId, fromCanId, udsRequest);
                break;
            }

            case NOT_CONNECTED:
            case NONE:
            case HANDSHAKE_FAILURE: {
                // we have lost USB bus connection try to close and reopen
                closeHidDeviceHandle();
                Constants.HidDevice mode = initHidDevice();
                if ((mode != Constants.HidDevice.NONE)
                        // do not receive service response from /fbl anyway
                        && (mode != Constants.HidDevice.BUI270_FBL)
                        && (mode != Constants.HidDevice.BUI275_FBL)
                        && (mode != Constants.HidDevice.BUI270_STO)
                        && (mode != Constants.HidDevice.BUI275_STO)) {
                    udsResponse = sendRequestWithoutIsoTp(toCanId, fromCanId, udsRequest);
                }
                break;
            }

            default: {
                break;
            }
        }

        return udsResponse;
    }

    /**
     * Chooses the frame type by request length: 1 to 7 bytes go as a single frame, 8 and more as a
     * first frame and consecutive frames, and an empty request sends nothing and returns empty.
     * The first report received then decides in receiveResponseCanMessage between a single-frame
     * and a multi-frame reply.
     */
    public byte[] sendRequest(short toCanId, short fromCanId, byte[] udsRequest) {

        byte[] hidResponse = EMPTY_RESPONSE;
        byte[] udsResponse = EMPTY_RESPONSE;
        setReadTimeout(toCanId);

        // decide if Single Frame or Segmented transfer handling is needed
        if (udsRequest.length < 8 && udsRequest.length > 0) {

            // Send Single Frame
            hidResponse = sendSingleFrame(toCanId, udsRequest);
        } else if (udsRequest.length > 7) {
            // Send Segmented Message
            hidResponse = sendSegmentedMessage(toCanId, fromCanId, udsRequest);
        }

        // Receive Response CAN Message
        if (hidResponse.length > 0) {
            udsResponse = receiveResponseCanMessage(toCanId, fromCanId, udsRequest, hidResponse);
        }

        return udsResponse;
    }

    /**
     * Writes a single frame of 1 to 7 bytes without reading any reply; other lengths return false
     * without sending. The CAN length becomes data length plus 1 for the PCI byte, so 3 data bytes
     * give 4.
     */
    public boolean writeNonSynchronizedRequest(short toCanId, byte[] data) {

        boolean ret = false;
        byte[] hidTX = new byte[IComLayerWrapper.HID_MESSAGE_BYTE_ARRAY_LENGTH];

        if (data.length < 8 && data.length > 0) {
            addHidOverhead(toCanId, hidTX, (byte) data.length, true);
            hidTX[4] = (byte) data.length;
            System.arraycopy(data, 0, hidTX, 5, data.length);
            ret = writeMessage(hidTX, false);
        }
        return ret;
    }

    /**
     * Builds the single frame by hand: bytes 1 and 2 carry the CAN id high byte first, byte 3 the
     * CAN length including the PCI byte, byte 4 the payload length as PCI. Payloads over 60 bytes
     * are cut to 60 to fit the report; a 3-byte request gives byte 3 = 4 and byte 4 = 3.
     */
    private byte[] sendSingleFrame(short toCanId, byte[] udsRequest) {

        byte[] hidRequest = new byte[IComLayerWrapper.HID_MESSAGE_BYTE_ARRAY_LENGTH];

        // Fill CAN RX in HID TX Message
        int size = Math.min(udsRequest.length, 60);
        hidRequest[0] = 0x00;
        hidRequest[1] = (byte) ((toCanId >> 8) & 0xFF);
        hidRequest[2] = (byte) (toCanId & 0xFF);
        hidRequest[3] = (byte) (size + 1);
        hidRequest[4] = (byte) size;
        System.arraycopy(udsRequest, 0, hidRequest, 5, size);

        return sendMessage(hidRequest);
    }

    /**
     * LEGACY segments the request here and then reads one report as the start of the reply; the
     * sliding-window types hand the whole request to UsbSwpaTransport with the USB timeout. If the
     * transport is not a UsbSwpaTransport, that case falls through to the empty default.
     */
    private byte[] sendSegmentedMessage(short toCanId, short fromCanId, byte[] udsRequest) {
        switch (actualUsbTransportType) {
            case LEGACY : {
                // Send First Frame
                byte[] flowControlFrame = sendFirstFrame(toCanId, fromCanId, udsRequest);

                // Send Consecutive Frames
                sendConsecutiveFrames(toCanId, fromCanId, udsRequest, flowControlFrame);

                return receiveMessage();
            }
            case SLIDING_WINDOW_A:
            case SLIDING_WINDOW_B:
            case SLIDING_WINDOW_C: {
                if (usbTransportLayer instanceof UsbSwpaTransport) {
                    return ((UsbSwpaTransport)usbTransportLayer).sendSegmentedMessage(toCanId, fromCanId, udsRequest, timeOutUsb);
                }
            }
            default: {
                // NOT_CONNECTED, NONE, HANDSHAKE_FAILURE
                return EMPTY_RESPONSE;
            }
        }
    }

    /**
     * Sends the first frame and returns the receiver's flow control frame starting at its PCI
     * byte, or empty if none arrived. The length is encoded in 12 bits: for 300 bytes (0x12C) byte
     * 4 is 0x11 and byte 5 is 0x2C. The CAN length becomes 8, two PCI bytes plus six payload
     * bytes.
     */
    private byte[] sendFirstFrame(short toCanId, short fromCanId, byte[] udsRequest) {

        byte[] hidRequest = new byte[IComLayerWrapper.HID_MESSAGE_BYTE_ARRAY_LENGTH];
        byte[] udsResponse = EMPTY_RESPONSE;

        // Add HID overhead with size of first frame sub message length
        addHidOverhead(toCanId, hidRequest, (byte) 7, true);

        // Fill first Frame PCI Bytes
        byte lengthLowByte = (byte) (udsRequest.length & 0xFF);
        byte lengthHighByte = (byte) (((udsRequest.length >>> 8) & 0x0F) + 0x10);
        hidRequest[4] = lengthHighByte;
        hidRequest[5] = lengthLowByte;

        // Fill first 1-6 Message bytes
        System.arraycopy(udsRequest, 0, hidRequest, 6, FIRST_FRAME_DATA_SIZE);

        // Send First Frame Message to Slave
        byte[] hidResponse = sendMessage(hidRequest);
        if (hidResponse.length == 0) {
            // RX can be empty due to asynchronous nature of sending and receiving messages,
            // repeat before going in error state
            hidResponse = sendMessage(hidRequest);
        }

        // Receive Flow Control Frame
        if (hidResponse.length > 0) {
            udsResponse = receiveUdsResponseMessage(toCanId, fromCanId, udsRequest, hidResponse, true);
        }

        return udsResponse;
    }

    /**
     * Sends the rest of the request after its first 6 bytes in 7-byte consecutive frames; 21 bytes
     * leave 15, so two full frames carry bytes 6 to 19 and a last frame byte 20. Flow control byte
     * 1 is the block size and byte 2 the separation time in ms, where 0 and 1 cause no wait. A
     * block size of 0 means no further flow control is read.
     */
    private void sendConsecutiveFrames(short toCanId, short fromCanId, byte[] udsRequest, byte[] flowControlFrame) {

        if (!UdsUtils.handleFlowControlFrame(flowControlFrame)) {
            return;
        }

        // Get from Flow Control Frame
        int blockSize = flowControlFrame[1] & 0xFF;
        long separationTime = flowControlFrame[2] & 0xFF;

        // Initialize transmission of consecutive frames
        int frameCount = (udsRequest.length - FIRST_FRAME_DATA_SIZE) / CONSECUTIVE_FRAME_DATA_SIZE;
        int lastFrameLength = (udsRequest.length - FIRST_FRAME_DATA_SIZE) % CONSECUTIVE_FRAME_DATA_SIZE;
        int dataBufferByteIndex = FIRST_FRAME_DATA_SIZE;
        // Starts at 1 and wraps through the modulo 16 in sendConsecutiveFrame, so frame 16 gets
        // header 0x20.
        int frameSequenceNumber = 1; // init frame sequence number to 1
        int consecutiveFramesSentCount = 0;

        // Start transfer to connected slave
        while (frameCount-- > 0) {

            // Send consecutive frames
            sendConsecutiveFrame(toCanId, udsRequest, CONSECUTIVE_FRAME_DATA_SIZE, dataBufferByteIndex, frameSequenceNumber);

            dataBufferByteIndex += CONSECUTIVE_FRAME_DATA_SIZE;
            frameSequenceNumber++;
            consecutiveFramesSentCount++;

            // wait after sending frame in milliseconds before sending next consecutive frame
            if (separationTime > 1) {
                UdsUtils.waitMilliSeconds(separationTime);
            }

            // Check flow control frame after block size many consecutive frames were sent, while frames remain
            if (blockSize > 0 && consecutiveFramesSentCount == blockSize && (frameCount > 0 || lastFrameLength > 0)) {
                byte[] hidRx = receiveMessage();
                if (IsoTpUtils.isFromCanId(fromCanId, hidRx)) {
                    // this is the flow control for next block
                    flowControlFrame = extractIsoTpResponseFromHidResponse(hidRx);
                    if (!UdsUtils.handleFlowControlFrame(flowControlFrame)) {
                        LOGGER.error("Flow control frame expected, but not received");
                        return;
                    }
                    consecutiveFramesSentCount = 0;
                }
            }
        }

        // Send last frame if the message is not a multiple of frame size
        if (lastFrameLength > 0) {
            sendConsecutiveFrame(toCanId, udsRequest, lastFrameLength, dataBufferByteIndex, frameSequenceNumber);
        }
    }

    /**
     * CAN length is payload plus the PCI byte, and the PCI is 0x20 plus the sequence number modulo
     * 16, so sequence 17 gives 0x21. A failed write is only logged, so sendConsecutiveFrames
     * carries on.
     */
    private void sendConsecutiveFrame(short toCanId, byte[] udsRequest, int frameLength, int dataBufferByteIndex, int frameSequenceNumber) {
        byte[] hidRequest = new byte[IComLayerWrapper.HID_MESSAGE_BYTE_ARRAY_LENGTH];

        // Add HID overhead
        addHidOverhead(toCanId, hidRequest, (byte) (frameLength + 1), false);

        // Add Consecutive Frame PCI Bytes
        byte consecutiveFrameHeaderByte = (byte) ((0x20 & 0xFF) + (frameSequenceNumber % 0x10));
        hidRequest[4] = consecutiveFrameHeaderByte;
        System.arraycopy(udsRequest, dataBufferByteIndex, hidRequest, 5, frameLength);

        if (!writeMessage(hidRequest, true)) {
            LOGGER.error("Transmission of consecutive frame failed");
        }
    }

    /**
     * Handles a multi-frame reply only for non-HID CAN ids whose first report is a first frame:
     * its 6 payload bytes at offset 6 go into a buffer sized from the first frame length, a flow
     * control frame is sent and receiveConsecutiveFrames fills the rest. Lengths under 6 or
     * reports under 12 bytes return empty. Everything else is treated as a single frame or HID
     * message.
     */
    private byte[] receiveResponseCanMessage(short toCanId, short fromCanId, byte[] udsRequest, byte[] hidResponse) {

        // Handle only UDS/CAN requests and HID response contains UDS first frame
        if (!IsoTpUtils.isHidDevice(toCanId) && IsoTpUtils.isFirstFrame(hidResponse)) {

            // Get size of the UDS response message from first frame
            int responseLength = IsoTpUtils.getDataLengthFromFirstFrame(hidResponse);
            if (responseLength < FIRST_FRAME_DATA_SIZE || hidResponse.length < 6 + FIRST_FRAME_DATA_SIZE) {
                LOGGER.error("Invalid first frame with data length {}.", responseLength);
                return EMPTY_RESPONSE;
            }

            byte[] udsResponse = new byte[responseLength];

            // Copy first frame data to UDS message structure
            System.arraycopy(hidResponse, 6, udsResponse, 0, FIRST_FRAME_DATA_SIZE);

            // Send Flow Control frame
            if (sendFlowControlFrame(toCanId)) {
                // Receive Consecutive Frame Message
                return receiveConsecutiveFrames(toCanId, fromCanId, udsResponse);
            } else {
                return EMPTY_RESPONSE;
            }
        } else {
            // HID/NMT or single frame
            return receiveUdsResponseMessage(toCanId, fromCanId, udsRequest, hidResponse, false);
        }
    }

    /**
     * Fills udsResponse from offset 6 with 7-byte consecutive frames from rxCanId; a 50-byte reply
     * expects 6 full frames for bytes 6 to 47 and a last frame of 2 bytes. The loop ends after all
     * full frames or after 20 reads in a row without a usable frame; each success resets the
     * counter, so it is nonzero only after such a run.
     */
    private byte[] receiveConsecutiveFrames(short txCanId, short rxCanId, byte[] udsResponse) {
        byte[] hidResponse;

        int frameCount = (udsResponse.length - FIRST_FRAME_DATA_SIZE) / CONSECUTIVE_FRAME_DATA_SIZE;
        int lastFrameLength = (udsResponse.length - FIRST_FRAME_DATA_SIZE) % CONSECUTIVE_FRAME_DATA_SIZE;
        int udsResponseIndex = FIRST_FRAME_DATA_SIZE;
        int frameIndex = 0;
        int timeOutCounter = 0;

        // Start receiving to slave
        while (frameIndex < frameCount && timeOutCounter < 20) {
            hidResponse = receiveMessage();

            if (IsoTpUtils.isFromCanId(rxCanId, hidResponse)
                    && hidResponse.length >= 5 + CONSECUTIVE_FRAME_DATA_SIZE) {
                frameIndex++;
                timeOutCounter = 0;
                System.arraycopy(hidResponse, 5, udsResponse, udsResponseIndex, CONSECUTIVE_FRAME_DATA_SIZE);
                udsResponseIndex += CONSECUTIVE_FRAME_DATA_SIZE;

                // Renews flow control after every 16 frames, matching the block size of 16 this
                // class advertised.
                if (frameIndex % CONSECUTIVE_FRAME_BLOCK_SIZE == 0) {
                    // Send new Flow Control Frame at every 16th Frame when no more Messages left
                    sendFlowControlFrame(txCanId);
                }
            } else {
                LOGGER.error("Timeout waiting for consecutive frame.");
                timeOutCounter++;
            }
        }

        if (timeOutCounter != 0) {
            LOGGER.error("Error while receiving consecutive frames.");
            return EMPTY_RESPONSE;
        }

        // The last partial frame is taken from the next report, with only its length checked.
        if (lastFrameLength > 0) {
            hidResponse = receiveMessage();
            if (hidResponse.length >= 5 + lastFrameLength) {
                System.arraycopy(hidResponse, 5, udsResponse, udsResponseIndex, lastFrameLength);
            } else {
                LOGGER.error("Timeout waiting for final consecutive frame.");
                return EMPTY_RESPONSE;
            }
        }
        return udsResponse;
    }

    /**
     * CAN length 3: 0x30 is the ISO-TP clear-to-send flow status, followed by block size 16 and
     * separation time 5 ms.
     */
    private boolean sendFlowControlFrame(short txCanId) {

        byte[] txHid = new byte[IComLayerWrapper.HID_MESSAGE_BYTE_ARRAY_LENGTH];

        addHidOverhead(txCanId, txHid, (byte) 3, false);

        txHid[4] = (byte) 0x30;
        txHid[5] = CONSECUTIVE_FRAME_BLOCK_SIZE;
        txHid[6] = CONSECUTIVE_FRAME_SEPARATION_TIME;

        return writeMessage(txHid, false);
    }

    /**
     * Waits for a report from fromCanId, then either returns the flow control frame when one is
     * expected, or extracts the UDS reply and, if it is pending, waits for the final one. A report
     * from another id also leads to a pending wait.
     */
    private byte[] receiveUdsResponseMessage(short toCanId, short fromCanId, byte[] udsRequest, byte[] hidBuffer, boolean flowControlFrameExpected) {

        // Wait HID response before analyzing
        byte[] hidResponse = checkAndWaitForHidResponseFromExpectedCanId(fromCanId, hidBuffer);
        byte[] udsResponse = EMPTY_RESPONSE;

        // Check UDS length of response message from HID message
        if (IsoTpUtils.getResponseLengthFromHidResponse(hidResponse) > 0) {

            if (!IsoTpUtils.isFromCanId(fromCanId, hidResponse)) {
                udsResponse = waitForPendingUdsResponse(toCanId, fromCanId, udsRequest);
            } else if (flowControlFrameExpected && IsoTpUtils.isFlowControlFrame(hidResponse)) {
                // Handle correct flow control frame
                udsResponse = extractIsoTpResponseFromHidResponse(hidResponse);
            } else {
                udsResponse = extractUdsResponseFromHidResponse(udsRequest, hidResponse);
                if (UdsUtils.isPendingResponse(udsResponse)) {
                    udsResponse = waitForPendingUdsResponse(toCanId, fromCanId, udsRequest);
                }
            }
        }

        return udsResponse;
    }

    /**
     * Checks the given report first, then reads further reports until one with nonzero length from
     * expectedCanId arrives or readTimeout ms have passed. Each read can itself block for
     * readTimeout, so the total wait may exceed it.
     */
    private byte[] checkAndWaitForHidResponseFromExpectedCanId(short expectedCanId, byte[] hidResponse) {
        long timeout = System.currentTimeMillis() + readTimeout;
        while (System.currentTimeMillis() < timeout) {
            if (IsoTpUtils.getResponseLengthFromHidResponse(hidResponse) > 0
                    && IsoTpUtils.isFromCanId(expectedCanId, hidResponse)) {
                return hidResponse;
            }
            hidResponse = receiveMessage();
        }
        LOGGER.warn("Timeout while waiting for a hid response from CAN id {}.", expectedCanId);
        return EMPTY_RESPONSE;
    }

    /**
     * Keeps reading while the last reply is pending or does not match the request. Each pending
     * reply moves the response deadline to 5000 ms after its arrival, and the loop also stops
     * 60000 ms after it began or when the thread is interrupted; pendings at 4 s and 8 s give
     * deadlines of 9 s and 13 s. A final reply goes through receiveResponseCanMessage so a
     * multi-frame reply is reassembled.
     */
    private byte[] waitForPendingUdsResponse(short toCanId, short fromCanId, byte[] udsRequest) {
        byte[] udsResponse = EMPTY_RESPONSE;
        long currentTime = System.currentTimeMillis();
        long serviceTimeout = currentTime + timeoutRxPendingMax;
        long responseTimeout = currentTime + timeoutRxPending;

        // wait for UDS response
        boolean pending = true;
        while ((pending || !UdsUtils.isMatchingResponse(udsRequest, udsResponse)) &&
                currentTime < serviceTimeout &&
                currentTime < responseTimeout && !isInterrupted()) {
            byte[] hidResponse = receiveMessage();
            currentTime = System.currentTimeMillis();

            // stop thread to reduce cpu load a little bit.
            sleepForTesterPresentTimer();

            if (IsoTpUtils.isFromCanId(fromCanId, hidResponse) &&
                    IsoTpUtils.getResponseLengthFromHidResponse(hidResponse) > 0) {
                udsResponse = extractUdsResponseFromHidResponse(udsRequest, hidResponse);
                pending = UdsUtils.isPendingResponse(udsResponse);
                if (pending) {
                    // set response timeout to timeoutRXpending when pending response is received
                    responseTimeout = currentTime + timeoutRxPending;
                } else {
                    udsResponse = receiveResponseCanMessage(toCanId, fromCanId, udsRequest, hidResponse);
                }
            }
        }
        return udsResponse;
    }

    /**
     * Copies the UDS reply from offset 5, capped at 60 bytes, and returns it only if UdsUtils
     * finds it matches the request; otherwise empty, which callers read as no reply.
     */
    private byte[] extractUdsResponseFromHidResponse(byte[] udsRequest, byte[] hidResponse) {
        int len = IsoTpUtils.getResponseLengthFromHidResponse(hidResponse);
        if(len > 60) {
            len=60;
        }
        // A single byte 0x6E echoing the request identifier is treated as a three byte response
        if (len == 1 && hidResponse[5] == 0x6E && udsRequest.length > 2
                && hidResponse[6] == udsRequest[1] && hidResponse[7] == udsRequest[2]) {
            len = 3;
        }

        byte[] udsResponse = new byte[len];

        // Get UDS message from HID message of response message
        System.arraycopy(hidResponse, 5, udsResponse, 0, udsResponse.length);
        // check if response corresponds to request
        if (UdsUtils.isMatchingResponse(udsRequest, udsResponse)) {
            return udsResponse;
        } else {
            return EMPTY_RESPONSE;
        }
    }

    /**
     * Sleeps 10 ms; if interrupted it restores the interrupt flag so the isInterrupted check in
     * the wait loop ends it.
     */
    private void sleepForTesterPresentTimer() {
        try {
            Thread.sleep(TESTER_PRESENT_TIME_SLICE);
        } catch (InterruptedException e) {
            LOGGER.error("Sleep on waiting for pending response interrupted", e);
            // set interrupted flag
            Thread.currentThread().interrupt();
        }
    }

    private boolean isInterrupted() {
        return Thread.currentThread().isInterrupted();
    }

    /**
     * Returns the ISO-TP part from the PCI byte at offset 4, with its length from byte 3; byte 3 =
     * 3 yields bytes 4 to 6. Byte 3 is signed, so values above 127 fail the greater-than-zero test
     * and give empty.
     */
    private byte[] extractIsoTpResponseFromHidResponse(byte[] hidResponse) {
        byte[] isoTpResponse = EMPTY_RESPONSE;
        // HidResponse must be at least 5 bytes with HID overhead
        if (hidResponse.length >= 5 && hidResponse[3] > 0 && 4 + hidResponse[3] <= hidResponse.length) {
            isoTpResponse = new byte[hidResponse[3]];
            System.arraycopy(hidResponse, 4, isoTpResponse, 0, isoTpResponse.length);
        }
        return isoTpResponse;
    }

    /**
     * Writes the CAN id at offset 1 and the CAN length at offset 3; with considerPciByte the
     * length is raised by one for the PCI byte, so 7 becomes 8.
     */
    private void addHidOverhead(short toCanId, byte[] message, byte udsMessageLength, boolean considerPciByte) {

        IsoTpUtils.putShortInByteArray(toCanId, message, 1);

        if (considerPciByte) {
            message[3] = (byte) (udsMessageLength + 1);
        } else {
            message[3] = udsMessageLength;
        }
    }

    /**
     * Pads the frame, then drops byte 0 and writes bytes 1 to 64, which needs
     * HID_MESSAGE_BYTE_ARRAY_LENGTH to be at least 65. Returns false when no transport exists.
     * Unlike sendMessage, no reply is read.
     */
    private boolean writeMessage(byte[] hidTX, boolean clearResponseBuffer) {
        if(usbTransportLayer != null) {
            if (COMPAR_FILLER_BYTE_HANDLING) {
                checkCanFrameFillerByteHandling(hidTX);
            }
            byte[] hidTXpure = new byte[IComLayerWrapper.HID_MESSAGE_BYTE_ARRAY_LENGTH]; // cut HID
            System.arraycopy(hidTX, 1,hidTXpure,0,64);
            return usbTransportLayer.writeRequest(hidTXpure, clearResponseBuffer);
        } else {
            return false;
        }
    }

    /**
     * Pads the frame and sends the full report, byte 0 included, then reads the reply after
     * waitTimeBetweenWriteRead within readTimeout; empty without a transport.
     */
    private byte[] sendMessage(byte[] hidTX) {
        if(usbTransportLayer != null) {
            if (COMPAR_FILLER_BYTE_HANDLING) {
                checkCanFrameFillerByteHandling(hidTX);
            }
            return usbTransportLayer.sendRequest(hidTX, waitTimeBetweenWriteRead, readTimeout);
        } else {
            return EMPTY_RESPONSE;
        }
    }

    /**
     * Reads one report within the current readTimeout; empty when no transport has been built.
     */
    private byte[] receiveMessage() {
        if(usbTransportLayer != null) {
            return usbTransportLayer.readResponse(readTimeout);
        } else {
            return EMPTY_RESPONSE;
        }
    }

    /**
     * HID CAN ids use the USB timeout of the open device; other ids use userDefinedCanTimeout when
     * nonzero, else the family CAN timeout, so 0 with a BCT gives 500 ms.
     */
    private void setReadTimeout(short canID) {
        if (IsoTpUtils.isHidDevice(canID)) {
            readTimeout = timeOutUsb;
        } else {
            readTimeout = (userDefinedCanTimeout == 0) ? timeOutCan : userDefinedCanTimeout;
        }
    }

    /**
     * Takes effect from the next request, since setReadTimeout reads it per request; 0 restores
     * the family default.
     */
    public synchronized void setUserdefinedCanReadTimeout(int timeout) {
        userDefinedCanTimeout = timeout;
        LOGGER.info("Set user defined CAN timeout to '{}' ms.", userDefinedCanTimeout);
    }

    /**
     * Raises the CAN length at byte 3 to 8 and writes the filler byte at offsets 5 + dlc through
     * 12, so dlc 3 fills offsets 8 to 12. Lengths of 8 or more are left unchanged.
     */
    private void checkCanFrameFillerByteHandling(byte[] hidTX) {
        int dlc = hidTX[3];
        if (dlc < 8) {
            hidTX[3] = 8;
            while (dlc < 8) {
                hidTX[5 + dlc++] = COMPAR_CAN_FRAME_FILLER_BYTE;
            }
        }
    }
}

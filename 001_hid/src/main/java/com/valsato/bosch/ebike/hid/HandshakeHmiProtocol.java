package com.valsato.bosch.ebike.hid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performs the handshake protocol with the HMI.
 */
public class HandshakeHmiProtocol {
    private static final Logger LOGGER = LoggerFactory.getLogger(HandshakeHmiProtocol.class);

    private final IComLayerWrapper communication;
    

	private static final long WAIT_TIME_BETWEEN_WRITE_READ = 0L;
    private static final long READ_TIMEOUT = 100L;

    /**
     * Creates a Handshake protocol object with a given com layer instance.
     * @param communication the instance of the com layer
     */
    public HandshakeHmiProtocol(IComLayerWrapper communication) {
        this.communication = communication;
    }
    
    /**
     * This method sends a PC Hello message and evaluates the according HMI Hello response.
     * @param protocolId the highest transport type offered to the HMI
	 * @return the type of transport layer supported by the device connected to
	 * this PC.
     */
    public UsbTransportType handshakeHMI(int protocolId) { 
    	// Stays NONE when there is no communication layer or the reply fits none of the branches
    	// below.
    	UsbTransportType transportType = UsbTransportType.NONE;
    	if (communication != null) {
	    	byte[] hidRX = sendPcHello(protocolId);
	    	// An empty reply means no device answered.
	    	if (hidRX.length == 0) {
	    		transportType = UsbTransportType.NOT_CONNECTED;
	    	}
	    	else if (hidRX[0] == 0) {
	   			// A reply starting with 0 is a handshake reply. Byte 1 of -1 (0xFF) signals
	   			// failure, and 1 signals acceptance with the chosen transport in byte 2, values 1
	   			// to 4.
	   			if (hidRX[1] == -1) {
	   				transportType = UsbTransportType.HANDSHAKE_FAILURE;
	   			}
	   			else if (hidRX[1] == 1) {
	   				switch (hidRX[2]) {
	   				case 1:
	   					transportType = UsbTransportType.LEGACY;
	   					break;
	   				case 2:
	   					transportType = UsbTransportType.SLIDING_WINDOW_A;
	   					break;
	   				case 3:
	   					transportType = UsbTransportType.SLIDING_WINDOW_B;
	   					break;
	   				case 4:
	   					transportType = UsbTransportType.SLIDING_WINDOW_C;
	   					break;
	   				default:
	   					break;
	   				}
	   			}
	    	}
    	}
    	return transportType;
    }
    
    /**
     * Builds the PC Hello frame: byte 3 holds the count of offered transport types, followed by
     * the types from highest to lowest. For example, protocolId 3 gives 03 03 02 01. Any id other
     * than 2, 3 or 4 offers only type 1.
     */
    private byte[] sendPcHello(int protocolId) {    	
    	if (communication == null) {
    		return new byte[0];
    	}
    	// Bytes not set below stay 0 in the 65-byte frame.
    	byte[] hidTX = new byte[IComLayerWrapper.HID_MESSAGE_BYTE_ARRAY_LENGTH];
    	hidTX[0] = 0;//ignore HMI
    	hidTX[1] = 0;//PC Hello
    	hidTX[2] = 0; //RFU
    	switch (protocolId) {
    		case 2:
    			hidTX[3] = 2;
    			hidTX[4] = 2;
    			hidTX[5] = 1;
    			break;
    		case 3:
    			hidTX[3] = 3;
    			hidTX[4] = 3;
    			hidTX[5] = 2;
    			hidTX[6] = 1;
    			break;
    		case 4:
    			hidTX[3] = 4;
    			hidTX[4] = 4;
    			hidTX[5] = 3;
    			hidTX[6] = 2;
    			hidTX[7] = 1;
    			break;
    		default:
    			hidTX[3] = 1;
    			hidTX[4] = 1; //supported transport type
    			break;
    	}
    	LOGGER.debug("Handshake request buffer: {}", byteArrayToHexString(hidTX, hidTX.length));
	    byte[] hidRx = communication.sendRequest(hidTX, WAIT_TIME_BETWEEN_WRITE_READ, READ_TIMEOUT);
        LOGGER.debug("Handshake response buffer: {}", byteArrayToHexString(hidRx, hidRx.length));
        return hidRx;
    }
	
    
    /**
     * Writes up to len bytes as two upper-case hex digits each, so {0x0A, 0xFF} gives "0AFF". The
     * & 0xFF stops negative bytes from printing as FFFFFFxx. A null array gives "null".
     */
    private static String byteArrayToHexString(byte[] bytes, int len) {
		String hexString = "";
		if (bytes != null) {
			for (int i = 0; i < len && i < bytes.length; i++) {
				hexString = hexString.concat(String.format("%02X", bytes[i] & 0xFF));
			}
		} else {
			hexString = "null";
		}

		return hexString;
	}
}

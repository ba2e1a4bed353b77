package com.valsato.bosch.ebike.hid.swpa;

import com.valsato.bosch.ebike.hid.HandshakeHmiProtocol;
import com.valsato.bosch.ebike.hid.IComLayerWrapper;

import java.security.InvalidParameterException;

/**
 * This class reads the HID input buffer and translates it into CAN messages and buffers them.
 */
public class HidBufferReader {
 
    private final SyncMessageInputBuffer inputBuffer;
    private final IComLayerWrapper communication;
	private final HmiFreeBufferLength hmiFreeBufferLength;
	private final HmiMessageSequenceNumber messageSequenceNumber;
	private final HmiMessageAcknowledgeNumber messageAcknowledgeNumber;
	/**
	 * Transport id offered again when the HMI asks for a new handshake; defaults to 1.
	 */
	private int protocolId = 1;
    
    /**
	 * Constructor - needs the shared input buffer
	 * 
	 * @param inputBuffer , parameters need to be != null
     * @param communication the communication driver
     */
	public HidBufferReader(SyncMessageInputBuffer inputBuffer, 
			IComLayerWrapper communication,
			 HmiFreeBufferLength hmiFreeBufferLength,
			 HmiMessageSequenceNumber messageSequenceNumber,
			 HmiMessageAcknowledgeNumber messageAcknowledgeNumber,
			 int protocolId) {
		// All shared state objects must be non-null; otherwise InvalidParameterException is thrown
		// and nothing is assigned.
		if (inputBuffer != null
				&& communication != null
				 && hmiFreeBufferLength != null
				 && messageSequenceNumber != null
				 && messageAcknowledgeNumber != null) {
			this.inputBuffer = inputBuffer;
			this.communication = communication;
			this.hmiFreeBufferLength = hmiFreeBufferLength;
			this.messageSequenceNumber = messageSequenceNumber;
			this.messageAcknowledgeNumber = messageAcknowledgeNumber;
			this.protocolId = protocolId;
		} else {
			throw new InvalidParameterException("Null parameters are not supported.");
		}
	}
	
	public void setMsgSequenceNumber(int num) {
		messageSequenceNumber.set(num);
	}
	
	public int getMsgSequenceNumber() {
		return messageSequenceNumber.get();
	}
	
	/**
	 * Read data from HID and puts the message into the @see SyncMessageInputBuffer
	 * 
	 * @param readTimeout the read timeout
	 * @return the received amount of bytes
	 */
	public int readFromHidInputBuffer(long readTimeout) {
		byte[] hidRX = communication.readResponse(readTimeout);
		if (hidRX.length > 0) {
			// Byte 0 selects the frame kind. Kind 0 with byte 1 of -1 reruns the handshake and
			// restarts sequence numbering at 0.
			switch (hidRX[0]) {
			case 0:
				if (hidRX[1] == -1) {
					HandshakeHmiProtocol handshake = new HandshakeHmiProtocol(communication);
					handshake.handshakeHMI(protocolId);
					messageSequenceNumber.set(0);
				}
				break;
			case 3:
				updateInputBuffer(hidRX);
				// Kind 3 frames carry no free-length field, so a fixed 200 is assumed.
				hmiFreeBufferLength.set(200);// max buffer length
				messageAcknowledgeNumber.set(hidRX[2]);    //acknowledge number
				break;
			case 2:
			case 4:
				updateInputBuffer(hidRX);
				// Big-endian free length from bytes 4 and 5: 0x01, 0x2C gives 300.
				hmiFreeBufferLength.set(((hidRX[4] & 0xFF)<<8) | (hidRX[5] & 0xFF));
				messageAcknowledgeNumber.set(hidRX[2]);
				break;
			default:
				break;
			} 
		} 
		return hidRX.length;
	}
	
	/**
	 * Read data from HID to get last acknowledge message
	 * 
	 * @return the received amount of bytes
	 */
	public int getHidAcknowlegeMessage() {
		// Uses a fixed 10 timeout and reads bytes 2, 4 and 5 of any non-empty frame, whatever its
		// kind.
		byte[] hidRX = communication.readResponse(10);
		if (hidRX.length > 0) {
			hmiFreeBufferLength.set(((hidRX[4] & 0xFF)<<8) | (hidRX[5] & 0xFF));
			messageAcknowledgeNumber.set(hidRX[2]);
			updateInputBuffer(hidRX);
		} 
		return hidRX.length;
	}
	

	/**
	 * Frames under 8 bytes have no complete header and are ignored. Only message type 0 is parsed.
	 * Byte 6 is an upper bound for the read index, and byte 7 picks the layout.
	 */
	private void updateInputBuffer(byte[] hidRX) {
		if (hidRX.length < 8) {
			return;
		}
		byte mt = hidRX[1];
		byte ibc = hidRX[6];
		byte idt = hidRX[7];
		if (mt==0) {
			int index;
			switch (idt) {
			case 0: // FBCM
				index = 8;
				// Each record is a 2-byte big-endian CAN ID, a 1-byte length and that many payload
				// bytes. For example, 01 23 02 AA BB gives ID 0x0123 with payload AA BB, and the
				// next record starts 5 bytes later.
				while (index < ibc && index + 3 <= hidRX.length) {
					short canId = (short)((hidRX[index] & 0xFF)<<8 | (hidRX[index+1] & 0xFF));
					int dlc = hidRX[index+2];
					// A length byte of 0x80 or more reads as negative. A negative length, or one
					// running past the frame, stops parsing, and records already added stay in the
					// buffer.
					if (dlc < 0 || dlc > hidRX.length - index - 3) {
						break;
					}
					byte[] payload = new byte[dlc];
					System.arraycopy(hidRX, index + 3, payload, 0, dlc);
					inputBuffer.add(new CanMessage( canId,payload));
					index = index + dlc + 3;
				}
				break;
			case 1: // SCRE
				// Single record at the fixed offset 8; it needs at least 11 bytes for its ID and
				// length.
				if (hidRX.length < 11) {
					break;
				}
				short canId = (short)((hidRX[8] & 0xFF)<<8 | (hidRX[9] & 0xFF));
				int dlc = hidRX[10];
				if (dlc < 0 || dlc > hidRX.length - 11) {
					break;
				}
				byte[] payload = new byte[dlc];
				System.arraycopy(hidRX, 11, payload, 0, dlc);
				inputBuffer.add(new CanMessage(canId,payload));
				break;
			default:
				break;
			}
		}
	}
}

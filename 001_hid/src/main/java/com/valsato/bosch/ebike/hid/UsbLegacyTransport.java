/*
 * Turns caller buffers into 65-byte legacy HID reports and hands every call to the com layer given
 * at construction. In each report the caller's first byte is the report ID, byte 1 is set to 1 and
 * the payload starts at byte 2. Any non-empty response has its first byte set to 0 before it is
 * returned.
 */
package com.valsato.bosch.ebike.hid;

import java.security.InvalidParameterException;

public class UsbLegacyTransport implements IUsbTransportLayer{
    private IComLayerWrapper communication;

    public UsbLegacyTransport(IComLayerWrapper communication) {
        if (communication == null) {
            throw new InvalidParameterException();
        }
        this.communication = communication;
    }

	@Override
	public byte[] sendRequest(byte[] requestBuffer, long waitTimeBetweenWriteRead, long readTimeout) {
		if (requestBuffer == null) {
			return new byte[0];
		}
		byte[] hidTX = new byte[IComLayerWrapper.HID_MESSAGE_BYTE_ARRAY_LENGTH];
		// Copies bytes 1 to n-2 of the request, so a 5-byte request puts bytes 1 to 3 into report
		// bytes 2 to 4. The request needs 2 to 65 bytes, or arraycopy throws.
		System.arraycopy( requestBuffer, 1, hidTX, 2, requestBuffer.length-2); // copy payload
		hidTX[0] = requestBuffer[0];
		hidTX[1] = 1;
		byte[] responseBuffer = communication.sendRequest(hidTX, waitTimeBetweenWriteRead, readTimeout);
		// An empty response signals an error and is returned unchanged.
		if (responseBuffer.length > 0)
			responseBuffer[0] = 0;
        return responseBuffer;
    }

	@Override
	public byte[] readResponse(long timeout) {
        byte[] responseBuffer = communication.readResponse(timeout);
        if (responseBuffer.length > 0)
        	responseBuffer[0] = 0;
        return responseBuffer;
    }

	@Override
	public boolean writeRequest(byte[] requestBuffer, boolean clearResponseBuffer) {
		byte[] hidTX = new byte[IComLayerWrapper.HID_MESSAGE_BYTE_ARRAY_LENGTH];
		// There is no null check here, so a null request throws before anything is sent.
		hidTX[0] = requestBuffer[0];
		hidTX[1] = 1;
		// Copies bytes 0 to n-3 of the request into report byte 2 onward.
		System.arraycopy( requestBuffer, 0, hidTX, 2, requestBuffer.length-2); // copy payload
		return communication.writeRequest(hidTX, clearResponseBuffer);
    }

	@Override
	public void setMinimumMessageInterval(long delay) {
		communication.setMinimumMessageInterval(delay);
	}

}

package com.valsato.bosch.ebike.hid;

/**
 * Transport-specific framing layered on IComLayerWrapper, with the same contracts for send, read,
 * write and message pacing.
 */
public interface IUsbTransportLayer {

    byte[] sendRequest(byte[] requestBuffer, long waitTimeBetweenWriteRead, long readTimeout);
    byte[] readResponse(long timeout);

    boolean writeRequest(byte[] requestBuffer, boolean clearResponseBuffer);

    /**
     * Set the minimum delay between two hid messages
     *
     * @param delay the minimum delay between two messages, set to 0 to disable
     */
    void setMinimumMessageInterval(long delay);
}

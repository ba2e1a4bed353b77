package com.valsato.bosch.ebike.hid;

/**
 * The interface to the bosch com layer library. 
 */
public interface IComLayerWrapper {

    /**
     * USB vendor ID of Bosch devices.
     */
    short VID_BOSCH = 0x108C;
    /**
     * Size of every outgoing HID frame built in this package: the report ID in byte 0 plus 64 data
     * bytes. Callers allocate this length and leave unused trailing bytes as 0.
     */
    int HID_MESSAGE_BYTE_ARRAY_LENGTH = 65;

    /**
     * Initializes a given HID device.
     *
     * @param vendorId  the vendor id to use for the initialization
     * @param productId the product id to use for the initialization
     * @return the result of the initialization
     */
    int initHidDevice(short vendorId, short productId) throws UnsatisfiedLinkError;

    /**
     * Closes the currently used hid device.
     */
    void closeHidDevice();

    /**
     * Write a request to the target. The first byte of the request buffer is used as report ID.
     * To get a response use the readResponse method.
     *
     * @param requestBuffer       the buffer containing the request data (first byte is the report ID)
     * @param clearResponseBuffer Clear the response buffer before sending (true) or keep all messages (false)
     * @return true if the request has been written to the device, otherwise false
     */
    boolean writeRequest(byte[] requestBuffer, boolean clearResponseBuffer);
    
    /**
     * Read the response buffer with a timeout.
     *
     * @param timeout the read timeout
     * @return Byte array containing the bytes of the response including the report ID. An empty array is returned if
     * no response is available.
     */
    byte[] readResponse(long timeout);
    
    /**
     * Sends a request to a HID device. An empty response array indicates an error.
     *
     * @param requestBuffer           the request buffer to send, starting with the report ID.
     * @param waitTimeBetweenWriteRead time to wait between a write and read access to the device.
     * @param readTimeout              the read timeout
     * @return the response buffer.
     */
    byte[] sendRequest(byte[] requestBuffer, long waitTimeBetweenWriteRead, long readTimeout);

    /**
     * Set the minimum delay between two hid messages
     *
     * @param delay the minimum delay between two messages, set to 0 to disable
     */
    void setMinimumMessageInterval(long delay);
}

package com.valsato.bosch.ebike.hid.swpa;

/**
 * Represents a CAN message format as it is transported (received and responded) in HID.
 */
public class CanMessage {

    /**
     * The constructor stores the given array itself, and getPayload returns that same array, so
     * changes to it are shared by all holders.
     */
    private short canId;
    private byte[] payload;

    /**
     * Creates a CAN message object with a given CAN ID and the associated payload.
     * @param canId the CAN ID of the CAN message
     * @param payload the payload of the CAN message
     */
    public CanMessage(short canId, byte[] payload) {
        this.canId = canId;
        this.payload = payload;
    }

    /**
     * Getter for the CAN ID.
     * @return CAN ID with 2 bytes
     */
    public short getCanId() {
        return canId;
    }

    /**
     * Getter for the payload.
     * @return CAN payload
     */
    public byte[] getPayload() {
        return payload;
    }

}

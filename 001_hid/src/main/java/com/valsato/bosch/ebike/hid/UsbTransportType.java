/*
 * Outcomes of the HMI handshake: a negotiated transport or a failure state.
 */
package com.valsato.bosch.ebike.hid;

public enum UsbTransportType {
	LEGACY,
	SLIDING_WINDOW_A,
	SLIDING_WINDOW_B,
	SLIDING_WINDOW_C,
	NONE,
	HANDSHAKE_FAILURE,
	NOT_CONNECTED;	
}

/*
 * Pairs the native list call's token count with the 32-entry slot buffer it filled; the array is
 * stored and returned without copying.
 */
package com.valsato.bosch.plugin.unitoken.apiwrapper;

public class TokenListApiData {
	private final int connectedTokenCount;
	private final long[] slotIdList;
	
	public TokenListApiData(final int connectedTokenCount, final long[] slotIdList) {
		this.connectedTokenCount = connectedTokenCount;
		this.slotIdList = slotIdList;
	}

	public int getConnectedTokenCount() {
		return connectedTokenCount;
	}

	public long[] getSlotIdList() {
		return slotIdList;
	}
}

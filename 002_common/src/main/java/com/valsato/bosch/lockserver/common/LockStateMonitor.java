/*
 * Contract for tracking whether input is locked, periodically or on demand.
 */
package com.valsato.bosch.lockserver.common;

public interface LockStateMonitor {

	void startMonitor();

	void stopMonitor();

	boolean isInputLocked();
	
	void refreshState();

}

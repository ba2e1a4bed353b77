/*
 * Read-only view of a unit of work: its lifecycle state, result, failure and title.
 */
package com.valsato.bosch.task.basetasks;

public interface Worker<V> {
	State getState();
	V getValue();
	Throwable getException();
	boolean isRunning();
	String getTitle();
	boolean cancel();

	public enum State {
		READY, SCHEDULED, RUNNING, SUCCEEDED, CANCELLED, FAILED
	}
}

/*
 * Tracks the input-lock state by polling a BooleanSupplier once per second on a caller-supplied
 * scheduler. It caches the last value and calls a listener only when that value changes. Start,
 * stop and state access synchronize on the instance, while the supplier and listener run outside
 * that lock. When polling is off, isInputLocked checks the supplier directly, and a supplier
 * exception is treated as unlocked.
 */
package com.valsato.bosch.lockserver.common;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread safe implementation for {@link LockStateMonitor}
 *
 */
public class LockStateMonitorImpl implements LockStateMonitor {

	private static final Logger LOGGER = LoggerFactory.getLogger(LockStateMonitorImpl.class);
	/**
	 * Zero delay runs the first check at once when monitoring starts; checks then repeat every
	 * 1000 ms.
	 */
	private static final long REFRESH_DELAY = 0;
	private static final long REFRESH_PERIOD = 1000;

	private final BooleanSupplier lockServiceLocked;
	private final ScheduledExecutorService service;
	/**
	 * Null whenever monitoring is stopped.
	 */
	private ScheduledFuture taskFuture;
	/**
	 * Starts false, so a first reading of true notifies the listener and a first reading of false
	 * does not.
	 */
	private boolean locked;
	private final Consumer<Boolean> lockedChangeListener;

	public LockStateMonitorImpl(BooleanSupplier lockServiceLocked, ScheduledExecutorService service, Consumer<Boolean> lockChangeListener) {
		this.lockServiceLocked = lockServiceLocked;
		this.service = service;
		this.lockedChangeListener = lockChangeListener;
	}

	@Override
	public synchronized void startMonitor() {
		if (!isMonitoring()) {
			// refreshState catches RuntimeException, so a failing supplier does not end the
			// fixed-rate task.
			taskFuture = service.scheduleAtFixedRate(this::refreshState, REFRESH_DELAY, REFRESH_PERIOD, TimeUnit.MILLISECONDS);
			LOGGER.debug("Input lock monitor started with delay: {} ms, period: {} ms", REFRESH_DELAY, REFRESH_PERIOD);
		}
	}

	@Override
	public synchronized void stopMonitor() {
		if (isMonitoring()) {
			// false lets a check already running finish instead of interrupting it.
			taskFuture.cancel(false);
			taskFuture = null;
			LOGGER.debug("Input lock monitor stopped");
		}
	}

	@Override
	public boolean isInputLocked() {
		if (!isMonitoring()) {
			// in case monitor is stopped check immediately
			refreshState();
		}
		return isLocked();
	}

	private synchronized boolean isMonitoring() {
		// isDone also covers a task cancelled or ended outside stopMonitor, which lets
		// startMonitor schedule a fresh one.
		return taskFuture != null && !taskFuture.isDone();
	}

	private synchronized boolean isLocked() {
		return locked;
	}

	/**
	 * Returns true only on a real change, e.g. false then true; setting true twice returns false
	 * the second time.
	 */
	private synchronized boolean setLocked(boolean locked) {
		if (this.locked != locked) {
			LOGGER.debug("Input lock state changed from {} to {}", this.locked, locked);
			this.locked = locked;
			return true;
		}
		return false;
	}
	
	private void setLockedAndNotifyListener(boolean locked) {
		// The listener is optional and runs after the lock is released, so a slow listener does
		// not block other state access.
		if (setLocked(locked) && lockedChangeListener != null) {
			lockedChangeListener.accept(locked);
		}
	}

	@Override
	public void refreshState() {
		try {
			boolean serviceLocked = lockServiceLocked.getAsBoolean();
			setLockedAndNotifyListener(serviceLocked);
		} catch (RuntimeException e) {
			LOGGER.error("Input lock check is failed, locked will be set to false", e);
			// Example: supplier throws while the state is true, so the state becomes false and the
			// listener receives false.
			setLockedAndNotifyListener(false);
		}
	}

}

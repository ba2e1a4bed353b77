package com.valsato.bosch.ebike.hid.swpa;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class HmiMessageSequenceNumber {
	
	private int messageSequenceNumber = 0;
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private final Lock writeLock = lock.writeLock();
	private final Lock readLock = lock.readLock();
	
	/**
     * Returns the current message sequence number.
     * @return the message sequence number
     */
    public int get() {
		int sn = 0;
		readLock.lock();
		try {
			sn = messageSequenceNumber;
		} finally {
			readLock.unlock();
		}
		return sn;
	}
	
	/**
	 * Sets the message sequence number.
	 * 
	 * @param sn the message sequence number
	 */
	public void set(int sn) {
		writeLock.lock();
		try {
			messageSequenceNumber = sn;
		} finally {
			writeLock.unlock();
		}
	}
	
	/**
	 * Helper function to step the sequence through 0-254 and start at 0 again.
	 */
	public void step() {
		writeLock.lock();
		try {
			// Wraps from 254 to 0, so step never yields 255. set() stores any int without
			// wrapping.
			messageSequenceNumber = messageSequenceNumber + 1;
			if (messageSequenceNumber > 254) {
				messageSequenceNumber = 0;
			}
		} finally {
			writeLock.unlock();
		}
	}

}

package com.valsato.bosch.ebike.hid.swpa;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Free-byte count of the HMI buffer, shared between threads. The read/write lock lets many readers
 * in at once but gives writers exclusive access.
 */
public class HmiFreeBufferLength {
	
	private int freeBufferLength = 0;
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private final Lock writeLock = lock.writeLock();
	private final Lock readLock = lock.readLock();

    /**
     * Returns the amount of free bytes in the HMI buffer.
     * 
     * @return free available bytes in HMI buffer
     */
    public int get() {
		int length = 0;
		readLock.lock();
		try {
			length = this.freeBufferLength;
		} finally {
			readLock.unlock();
		}
		return length;
	}
	
	/**
	 * The update write function to set the amount of free bytes in the HMI buffer.
	 * 
	 * @param length amount of free bytes in HMI buffer
	 */
	public void set(int length) {
		writeLock.lock();
		try {
			this.freeBufferLength = length;
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Decreases the current amount of free bytes in the HMI buffer by the given value.
	 * If a value is set that would result in a negative amount of free bytes, the counter is floored to 0.
	 * 
	 * @param value the amount of bytes to subtract from the current free bytes in the HMI
	 */
	public void subtract(int value) {
		writeLock.lock();
		try {
			// Floors at 0, so 100 minus 150 leaves 0. A negative value raises the count.
			this.freeBufferLength = this.freeBufferLength - value;
			if (this.freeBufferLength < 0) {
				freeBufferLength = 0;
			}
		} finally {
			writeLock.unlock();
		}
	}
}

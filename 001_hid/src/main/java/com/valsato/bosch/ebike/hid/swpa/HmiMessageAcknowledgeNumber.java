package com.valsato.bosch.ebike.hid.swpa;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class HmiMessageAcknowledgeNumber {
	
	/**
	 * Stored as a signed byte, so acknowledge numbers above 127 read back negative: 200 reads as
	 * -56.
	 */
	private byte messageAcknowledgeNumber = 0;
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private final Lock writeLock = lock.writeLock();
	private final Lock readLock = lock.readLock();
	
    /**
     * Gets the last acknowledged message sequence number by the HMI.
     * 
     * @return last acknowledged MSN by HMI
     */
    public byte get() {
		byte an = 0;
		readLock.lock();
		try {
			an = messageAcknowledgeNumber;
		} finally {
			readLock.unlock();
		}
		return an;
	}
	
	/**
	 * Sets the last acknowledged message sequence number by the HMI.
	 * 
	 * @param an last acknowledged MSN by HMI
	 */
	public void set(byte an) {
		writeLock.lock();
		try {
			messageAcknowledgeNumber = an;
		} finally {
			writeLock.unlock();
		}
	}
}

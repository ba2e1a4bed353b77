package com.valsato.bosch.ebike.hid.swpa;

import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The Sync Message Buffer provides the shared CAN message vector for getting data out
 * of the HMI into the Diagnosis Engine.
 */
public class SyncMessageInputBuffer {

	/**
	 * Messages are appended at the end and addressed by index. Each call is atomic on its own, but
	 * a get followed by a remove is not: another thread's remove can shift indices in between.
	 */
	private Vector<CanMessage> sharedBuffer = new Vector<CanMessage>();
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private final Lock writeLock = lock.writeLock();
	private final Lock readLock = lock.readLock();

	/**
	 * Adds a CAN message to the queue.
	 * 
	 * @param inputMessage from the HMI
	 */
	public void add(CanMessage inputMessage) {
		writeLock.lock();
		try {
			sharedBuffer.add(inputMessage);
		} finally {
			writeLock.unlock();
		}
	}
	
	/**
	 * Gets a CAN message out of the buffer queue from a selected position.
	 * 
	 * @param index position in the received buffer
	 * @return CAN message from buffer
	 */
	public CanMessage get(int index) {
		CanMessage message = null;
		readLock.lock();
		try {
			// An index outside 0 to size-1 throws ArrayIndexOutOfBoundsException; the same applies
			// to remove.
			message = sharedBuffer.get(index);
		} finally {
			readLock.unlock();
		}
		return message;
	}

    /**
	 * Removes a CAN message out of the buffer from a selected position in the buffer
	 * 
	 * @param index position in buffer to remove
	 */
	public void remove(int index) {
		writeLock.lock();
		try {
			sharedBuffer.remove(index);
		} finally {
			writeLock.unlock();
		}
	}

    /**
	 * This will return the length of buffered data
	 * 
	 * @return number of buffered CAN messages
	 */
	public int getBufferLength() {
		int bufferLength = 0;
		readLock.lock();
		try {
			bufferLength = this.sharedBuffer.size();
		} finally {
			readLock.unlock();
		}
		return bufferLength;
	}
}

/*
 * Passes HID device calls to the adapter and spaces out writes so that two consecutive sendRequest
 * or writeRequest calls are at least the configured interval apart, measured in nanoseconds. Every
 * method is synchronized on this instance, so calls never overlap and the shared timestamp is
 * updated consistently. Reads, init and close pass straight through and do not touch the
 * timestamp.
 */
package com.valsato.bosch.ebike.hid;

import com.valsato.beds.service.hiddriverwrapper.api.GTIoTHidAdapter;
import com.valsato.bosch.ebike.hid.uds.UdsUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper implementation class for the com layer library.
 */
public class ComLayerWrapperImpl implements IComLayerWrapper {
    private static final Logger LOGGER = LoggerFactory.getLogger(ComLayerWrapperImpl.class);

    private final GTIoTHidAdapter gTIoTHidAdapter;
    /**
     * Default interval of 2.5 ms.
     */
    private long nanoMinMessageInterval = 2_500_000;
    /**
     * Time at which the last write returned, read and written only inside synchronized methods.
     */
    private long nanoTimeLastMessage;

    /**
     * Creates a Wrapper class for the com layer library for HID.
     * @param adapter the adapter to use
     */
    public ComLayerWrapperImpl(GTIoTHidAdapter adapter) {
        gTIoTHidAdapter = adapter;
    }
    
    /**
     * {@inheritDoc}
     */
	@Override
	public synchronized int initHidDevice(short vendorId, short productId) throws UnsatisfiedLinkError {		
		return gTIoTHidAdapter.initHidDevice(vendorId, productId);
	}
			
    /**
     * {@inheritDoc}
     */
	@Override
	public synchronized byte[] sendRequest(byte[] requestBuffer, long waitTimeBetweenWriteRead, long readTimeout) {
		// Waits for the rest of the interval, e.g. with a 2.5 ms interval and the last write
		// finished 1 ms ago, it waits 1.5 ms.
		UdsUtils.waitNanoSeconds(nanoMinMessageInterval - (System.nanoTime() - nanoTimeLastMessage));
		byte[] result = gTIoTHidAdapter.sendRequest(requestBuffer,readTimeout);
		// The time is taken after the adapter returns, so for sendRequest the interval counts from
		// the end of the whole exchange, including its read.
		nanoTimeLastMessage = System.nanoTime();
		return result;
	}
	
    /**
     * {@inheritDoc}
     */
	@Override
	public synchronized byte[] readResponse(long readTimeout) {		
		return gTIoTHidAdapter.readResponse(readTimeout);
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public synchronized boolean writeRequest(byte[] requestBuffer, boolean clearResponseBuffer) {
		UdsUtils.waitNanoSeconds(nanoMinMessageInterval - (System.nanoTime() - nanoTimeLastMessage));
		boolean result = gTIoTHidAdapter.writeRequest(requestBuffer,clearResponseBuffer);
		nanoTimeLastMessage = System.nanoTime();
		return result;
	}
	
    /**
     * {@inheritDoc}
     */
	@Override
	public synchronized void closeHidDevice() {
		gTIoTHidAdapter.closeHidDevice();
	}
	
    /**
     * {@inheritDoc}
     */
	@Override
	public synchronized void setMinimumMessageInterval(long delay) {
		// Applies from the next write on, because the lock means no write is in progress while it
		// changes.
		nanoMinMessageInterval = delay;
		LOGGER.debug("Hid message interval set to {} nano seconds.", nanoMinMessageInterval);
	}
}

/*
 * Each public method is synchronized and wraps one native call in a Runnable that runs a private
 * action on the single worker thread. The action calls the native wrapper and stores its return
 * value or its TokenApiException in the shared buffers instead of throwing. The caller waits for
 * the job, then rethrows any buffered exception or reads and type-checks the buffered value. The
 * monitor makes each caller's clear, submit, wait and read one unit, so the buffers hold the
 * outcome of the job just run.
 */
package com.valsato.bosch.plugin.unitoken.apiwrapper;

import com.valsato.dart2.framework.util.Version;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p> Serializes every call to the native token API on a single accessor thread and limits each
 * call with a timeout. </p>
 * 
 * <p> Results and exceptions of the calls are buffered and handed back to the caller. Whenever a
 * call fails or times out, the accessor thread is discarded and a new one is created. </p>
 */
public class TokenApiAccessManager {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(TokenApiAccessManager.class);
	
	/**
	 * Milliseconds each job may take, so 5 seconds per native call; the one-argument
	 * getAesKeyHandles runs two jobs and can wait up to twice this.
	 */
	private static final int DONGLE_DLL_ACCESS_TIMEOUT = 5000;
	
	/**
	 * Replaced on every failure, so it is not final; it is read and swapped only from synchronized
	 * methods and the constructor.
	 */
	private ScheduledExecutorService executor;
	
	/**
	 * Written by the worker thread and read by the waiting caller, hence atomic references; both
	 * are cleared before each job.
	 */
	private AtomicReference<TokenApiException> bufferedException;
	private AtomicReference<Object> bufferedData;
	
	/**
	 * Created once and kept when the executor is replaced, so the native library object is built
	 * once per manager, on the constructing thread.
	 */
	private NativeTokenApiWrapper api;

	public TokenApiAccessManager() {
		executor = createSingleExecutorPool();
		
		bufferedException = new AtomicReference<>(null);
		bufferedData = new AtomicReference<>(null);
		
		api = new NativeTokenApiWrapper();
	}

	// ***********
	// * ACTIONS *
	// ***********
	
	public synchronized void initialize() throws TokenApiException {
		controlApiAccess(this::initializeAction);
	}
	
	public synchronized Version getLibraryVersion() throws TokenApiException {
		// Its action buffers no exception, since reading the version returns no error code; a
		// failure here comes from the timeout or from an exception escaping the job.
		return controlApiAccessWithResult(this::getLibraryVersionAction, Version.class);
	}
	
	public synchronized TokenListApiData getTokenList() throws TokenApiException {
		return controlApiAccessWithResult(this::getTokenListAction, TokenListApiData.class);
	}
	
	public synchronized long openDevice(Token token) throws TokenApiException {
		// The action buffers a boxed Long, which passes the Long.class check and is unboxed on
		// return.
		return controlApiAccessWithResult(() -> openDeviceAction(token), Long.class);
	}
	
	public synchronized void logon(Token token, long userLevel, String pin) throws TokenApiException {
		controlApiAccess(() -> logonAction(token, userLevel, pin));
	}
	
	public synchronized String getId(Token token) throws TokenApiException {
		return controlApiAccessWithResult(() -> getIdAction(token), String.class);
	}
	
	public synchronized long getHardwareId(Token token) throws TokenApiException {
		return controlApiAccessWithResult(() -> getHardwareIdAction(token), Long.class);
	}
	
	public synchronized long getAesKeyCount(final Token token) throws TokenApiException {
		return controlApiAccessWithResult(() -> getAesKeyCountAction(token), Long.class);
	}
	
	public synchronized List<Long> getAesKeyHandles(final Token token) throws TokenApiException {
		// Two separate native jobs, first the count and then the handles up to the highest slot,
		// the count less one. The monitor is reentrant, so the nested call does not block.
		return getAesKeyHandles(token, getAesKeyCount(token) - 1);
	}
	
	public synchronized List<Long> getAesKeyHandles(final Token token, final long keyCount) throws TokenApiException {
		// The second argument is passed on unchanged as the highest slot to fetch; the raw
		// List.class check does not inspect the elements.
		return controlApiAccessWithResult(() -> getAesKeyHandlesAction(token, keyCount), List.class);
	}
	
	public synchronized byte[] aesEncrypt(final Token token, final AesKey key, final byte[] plain) throws TokenApiException {
		// The native layer rejects input that is not exactly 16 bytes with
		// IllegalArgumentException; that escapes the job, so the caller gets a generic access
		// failure and the worker is replaced.
		return controlApiAccessWithResult(() -> aesEncryptAction(token, key, plain), byte[].class);
	}
	
	public synchronized byte[] aesDecrypt(final Token token, final AesKey key, final byte[] encryptedData) throws TokenApiException {
		return controlApiAccessWithResult(() -> aesDecryptAction(token, key, encryptedData), byte[].class);
	}
	
	public synchronized byte[] rsaEncrypt(final Token token, final RsaKey key, final byte[] plain) throws TokenApiException {
		// Input must be 128 or 256 bytes; any other length fails the same way as a wrong AES
		// length.
		return controlApiAccessWithResult(() -> rsaEncryptAction(token, key, plain), byte[].class);
	}
	
	public synchronized byte[] rsaDecrypt(final Token token, final RsaKey key, final byte[] encryptedData) throws TokenApiException {
		return controlApiAccessWithResult(() -> rsaDecryptAction(token, key, encryptedData), byte[].class);
	}
	
	public synchronized void closeDevice(final Token token) throws TokenApiException {
		controlApiAccess(() -> closeDeviceAction(token));
	}
	
	public synchronized void logoff(final Token token) throws TokenApiException {
		controlApiAccess(() -> logoffAction(token));
	}
	
	public synchronized void setLed(final Token token, final boolean on) throws TokenApiException {
		controlApiAccess(() -> setLedAction(token, on));
	}
	
	/**
	 * Each action catches only TokenApiException; any runtime exception leaves the Runnable and
	 * reaches the caller through the Future.
	 */
	private void initializeAction() {
		LOGGER.trace("Dongle DLL access: initialize()");
		
		try {
			api.initialize();
		} catch (TokenApiException ex) {
			bufferException(ex);
		}
	}
	
	private void getLibraryVersionAction() {
		LOGGER.trace("Dongle DLL access: getLibraryVersion()");
		
		bufferData(api.getLibraryVersion());
	}
	
	private void getTokenListAction() {
		LOGGER.trace("Dongle DLL access: getTokenList()");
		
		try {
			bufferData(api.getTokenList());
		} catch (TokenApiException ex) {
			bufferException(ex);
		}
	}
	
	private void openDeviceAction(Token token) {
		LOGGER.trace("Dongle DLL access: openDevice()");
		
		try {
			bufferData(api.openDevice(token));
		} catch (TokenApiException ex) {
			bufferException(ex);
		}
	}

	private void logonAction(Token token, long userLevel, String pin) {
		LOGGER.trace("Dongle DLL access: logon()");
		
		try {
			api.logon(token, userLevel, pin);
		} catch (TokenApiException ex) {
			bufferException(ex);
		}
	}
	
	private void getIdAction(Token token) {
		LOGGER.trace("Dongle DLL access: getId()");
		
		try {
			bufferData(api.getId(token));
		} catch (TokenApiException ex) {
			bufferException(ex);
		}
	}
	
	private void getHardwareIdAction(Token token) {
		LOGGER.trace("Dongle DLL access: getHardwareId()");
		
		try {
			bufferData(api.getHardwareId(token));
		} catch (TokenApiException ex) {
			bufferException(ex);
		}
	}
	
	private void getAesKeyCountAction(final Token token) {
		LOGGER.trace("Dongle DLL access: getAesKeyCount()");
		
		try {
			bufferData(api.getAesKeyCount(token));
		} catch (TokenApiException ex) {
			bufferException(ex);
		}
	}
	
	private void getAesKeyHandlesAction(final Token token, final long keySlot) {
		LOGGER.trace("Dongle DLL access: getAesKeyHandles()");

		try {
			bufferData(api.getAesKeyHandles(token, keySlot));
		} catch (TokenApiException ex) {
			bufferException(ex);
		}
	}
	
	private void aesEncryptAction(final Token token, final AesKey key, final byte[] plain) {
		LOGGER.trace("Dongle DLL access: aesEncrypt()");

		try {
			bufferData(api.aesEncrypt(token, key, plain));
		} catch (TokenApiException ex) {
			bufferException(ex);
		}
	}
	
	private void aesDecryptAction(final Token token, final AesKey key, final byte[] encryptedData) {
		LOGGER.trace("Dongle DLL access: aesDecrypt()");

		try {
			bufferData(api.aesDecrypt(token, key, encryptedData));
		} catch (TokenApiException ex) {
			bufferException(ex);
		}
	}
	
	private void rsaEncryptAction(final Token token, final RsaKey key, final byte[] plain) {
		LOGGER.trace("Dongle DLL access: rsaEncrypt()");

		try {
			bufferData(api.rsaEncrypt(token, key, plain));
		} catch (TokenApiException ex) {
			bufferException(ex);
		}
	}
	
	private void rsaDecryptAction(final Token token, final RsaKey key, final byte[] encryptedData) {
		LOGGER.trace("Dongle DLL access: rsaDecrypt()");

		try {
			bufferData(api.rsaDecrypt(token, key, encryptedData));
		} catch (TokenApiException ex) {
			bufferException(ex);
		}
	}
	
	private void closeDeviceAction(Token token) {
		LOGGER.trace("Dongle DLL access: closeDevice()");
		
		try {
			api.closeDevice(token);
		} catch (TokenApiException ex) {
			bufferException(ex);
		}
	}
	
	private void logoffAction(final Token token) {
		LOGGER.trace("Dongle DLL access: logoff()");
		
		try {
			api.logoff(token);
		} catch (TokenApiException ex) {
			bufferException(ex);
		}
	}
	
	private void setLedAction(Token token, boolean on) {
		LOGGER.trace("Dongle DLL access: setLed()");
		
		try {
			api.setLed(token, on);
		} catch (TokenApiException ex) {
			bufferException(ex);
		}
	}
	
	/**
	 * Only a job that finished in time without a buffered exception gets past the first call.
	 * Missing data, as when a job skipped buffering, throws but keeps the current worker, unlike a
	 * failed or late job.
	 */
	private <T> T controlApiAccessWithResult(final Runnable job, final Class<T> resultType) throws TokenApiException {
		controlApiAccess(job);
		
		Object data = bufferedData.get();
		
		if (data == null) {
			throw new TokenApiException("Requested data's not available"); 
		} else {
			// isAssignableFrom accepts subtypes, so a LinkedList of handles passes the List.class
			// check.
			if (resultType.isAssignableFrom(data.getClass())) {
				return resultType.cast(data);
			} else {
				throw new TokenApiException("Data from dongle could not be parsed to required type");
			}
		}
	}
	

	/**
	 * Clears the buffers first so nothing from an earlier job can be read, then blocks for at most
	 * the timeout. Every failure path, a native error code included, replaces the worker and
	 * throws, so after any exception the next job starts on a new thread.
	 */
	private void controlApiAccess(Runnable job) throws TokenApiException {
		try {
			clearBufferedContent();
			
			Future<?> future = executor.submit(job);
			future.get(DONGLE_DLL_ACCESS_TIMEOUT, TimeUnit.MILLISECONDS);
			
			// Reached only when the job finished within the timeout; a buffered native error then
			// replaces the worker and is rethrown.
			processBufferedException();
		} catch (InterruptedException | ExecutionException ex) {
			onApiAccessFailure("Failed to access dongle DLL!");
		} catch (TimeoutException ex) {
			onApiAccessFailure("Timeout while accessing dongle DLL!");
		}
	}
	
	private void clearBufferedContent() {
		// Both buffers must be empty before submit, because controlApiAccessWithResult treats a
		// null data buffer as a missing result.
		bufferedException.set(null);
		bufferedData.set(null);
	}
	
	/**
	 * A job whose caller has given up was interrupted by shutdownNow, so it buffers nothing that a
	 * later job could take for its own.
	 */
	private void bufferData(Object data) {
		if (!Thread.currentThread().isInterrupted()) {
			bufferedData.set(data);
		}
	}
	
	/**
	 * Applies the same interrupt guard as bufferData, so an abandoned job cannot make a later call
	 * fail.
	 */
	private void bufferException(TokenApiException ex) {
		if (!Thread.currentThread().isInterrupted()) {
			bufferedException.set(ex);
		}
	}
	
	private void processBufferedException() throws TokenApiException {
		if (bufferedException.get() != null) {
			onApiAccessFailure(bufferedException.get());
		}
	}
	
	/**
	 * Rethrows the native exception itself, so its error code reaches the caller.
	 */
	private void onApiAccessFailure(final TokenApiException ex) throws TokenApiException {
		onApiAccessFailure();
		throw ex;
	}
	
	/**
	 * The new exception carries only the message and an error code of 0.
	 */
	private void onApiAccessFailure(final String message) throws TokenApiException {
		onApiAccessFailure();
		throw new TokenApiException(message);
	}
	
	private void onApiAccessFailure() {
		// shutdownNow interrupts the worker but cannot stop a native call already in progress; once
		// that call returns, its job buffers nothing. The new pool serves the next job.
		executor.shutdownNow();
		executor = createSingleExecutorPool();
	}
	
	private ScheduledThreadPoolExecutor createSingleExecutorPool() {
        // A single thread, so native calls never run concurrently. It is named for diagnostics,
        // runs at maximum priority, and is a daemon, so it does not keep the process alive.
        return new ScheduledThreadPoolExecutor(1,
        		new BasicThreadFactory.Builder().priority(Thread.MAX_PRIORITY).daemon(true)
        			.namingPattern("DongleApiAccessor-%d").build());
	}
}

package com.valsato.bosch.lockserver.servicesession;

import com.valsato.bosch.lockserver.common.AbstractLockService;
import com.valsato.bosch.lockserver.common.ServiceConnection;
import com.valsato.bosch.lockserver.common.ServiceConnectionException;
import com.valsato.bosch.lockserver.common.rmiinterfaces.InputLockInterface;
import com.valsato.bosch.lockserver.common.rmiinterfaces.LockException;
import com.valsato.bosch.lockserver.common.winapi.NativeInterface;
import com.valsato.bosch.lockserver.common.winapi.WindowsAPIException;

import java.io.File;
import java.rmi.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceSessionService extends AbstractLockService {
	private static final transient Logger LOGGER = LoggerFactory
			.getLogger(ServiceSessionService.class);

	/**
	 * Registry name of this service in the service session.
	 */
	private static final transient String SERVICE_SESSION_REGISTRY_ID = RMI_SERVICESESSION_SERVERNAME;

	/**
	 * Registry name of the user session service.
	 */
	private static final transient String USER_SESSION_REGISTRY_ID = RMI_USERSESSION_SERVERNAME;

	private static final int SERVICE_SESSION_RMI_PORT = RMI_REGISTRY_PORT;

	private static final int USER_SERVICE_STARTUP_DELAY = 500;
	private static final int USER_SERVICE_MAX_CONNECT_RETRIES = 10;

	/**
	 * Name of executable that should be started in the user's interactive session.
	 */
	private static final String USER_SESSION_EXECUTABLE = "UserSessionLockService.exe";
	private static final long serialVersionUID = 7622155371761577389L;

	private final transient NativeInterface nativeInterface;
	private final transient ServiceConnection<InputLockInterface> connection;

	public ServiceSessionService(final NativeInterface iNativeInterface)
			throws RemoteException {
		super(SERVICE_SESSION_REGISTRY_ID, SERVICE_SESSION_RMI_PORT);
		this.nativeInterface = iNativeInterface;
		// The user session service is looked up on the local host, through the same RMI registry
		// port that this service registers on.
		this.connection = new ServiceConnection<InputLockInterface>(
				LOCALHOST.getHostName(), USER_SESSION_REGISTRY_ID,
				getRmiRegistryPort());
	}

	/**
	 * Tries to sleep for a specific period of time, and catches (thereby ignores, plus reports) the {@link InterruptedException}.
	 * @param iThreadSleepTime The period of time to sleep.
	 */
	private static void catchedSleep (final int iThreadSleepTime) {
		try {
			Thread.sleep(iThreadSleepTime);
		} catch (final InterruptedException interrupted) {
			LOGGER.warn("Sleep was interrupted", interrupted);
			// Restoring the interrupt flag makes later Thread.sleep calls throw at once, so any
			// remaining connect retries run without delay.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Tries to connect the {@link #connection}.<br/>
	 * If the {@link #connection} cannot be established, it starts the user session lock service.
	 * @return The connected {@link ServiceConnection}.
	 * @throws ServiceConnectionException
	 * @throws WindowsAPIException
	 */
	private synchronized ServiceConnection<InputLockInterface> getConnectedUserServiceConnection()
			throws ServiceConnectionException, WindowsAPIException {
		// Synchronized so that concurrent callers cannot launch the user session executable a
		// second time while the first launch is still being waited on.
		try {
			connection.connect();
		} catch (final ServiceConnectionException serviceConnectionException) {
			LOGGER.info("User service is not available, starting it up");
			LOGGER.trace("Error occured during connect",  serviceConnectionException);
			// Only a failed first connect triggers a launch; an already running user service is
			// reused.
			startUserSessionLockService();
			waitForUserSessionLockService();
		}
		return connection;

	}

	/**
	 * Repeatedly tries to connect to the user session lock service until the connection is established.
	 * If no connection could be made within {@link #USER_SERVICE_MAX_CONNECT_RETRIES} tries, it throws a {@link ServiceConnectionException}.
	 * @throws ServiceConnectionException
	 */
	private void waitForUserSessionLockService()
			throws ServiceConnectionException {
		// The counter starts at 1 and stops below the limit, so there are at most 9 attempts, 500
		// ms apart, about 4.5 s in total.
		int curConnectionTry = 1;
		while (curConnectionTry < USER_SERVICE_MAX_CONNECT_RETRIES) {
			try {
				LOGGER.debug("Connection try #{} of {}", curConnectionTry, USER_SERVICE_MAX_CONNECT_RETRIES);
				connection.connect();
				LOGGER.debug("Connected!");
				break;
			} catch (final ServiceConnectionException e) {
				LOGGER.debug("Error connecting",  e);
				catchedSleep(USER_SERVICE_STARTUP_DELAY);
			}
			curConnectionTry++;
		}

		// Success is judged by the connection state rather than by the loop counter.
		if (!connection.isConnected()) {
			throw new ServiceConnectionException(
					"Timeout while waiting for user session service. Giving up.");
		}
	}

	private void startUserSessionLockService() throws WindowsAPIException {
		final File path = new File(System.getProperty("user.dir"),
				USER_SESSION_EXECUTABLE);
		// The executable is resolved against the working directory, and the quotes keep a path
		// containing spaces as one command-line token.
		this.nativeInterface.launchProcessInUserSession('"'
				+ path.getAbsolutePath() + '"');
	}

	public void setLockState(final boolean iToBeLocked) throws RemoteException, LockException {
		try {
			getConnectedUserServiceConnection().getInterface()
					.setLockState(iToBeLocked);
		} catch (final ServiceConnectionException | WindowsAPIException exception) {
			// Connection and launch failures are wrapped in LockException, while a RemoteException
			// from the remote call itself propagates unchanged.
			throw new LockException("Error setting lock state", exception);
		}
	}

	public boolean isInputBlocked() throws RemoteException, LockException {
		try {
			return getConnectedUserServiceConnection().getInterface()
					.isInputBlocked();
		} catch (final ServiceConnectionException | WindowsAPIException exception) {
			throw new LockException("Error getting lock state", exception);
		}

	}

	public void allowKeyEvent(final int iKeyCode) throws RemoteException, LockException {
		try {
			getConnectedUserServiceConnection().getInterface().allowKeyEvent(iKeyCode);
		} catch (final ServiceConnectionException | WindowsAPIException exception) {
			throw new LockException("Error allowing keyboard event", exception);
		}
	}

	public void allowMouseEvent(final int iMouseMessage,
			final int iMouseFlags) throws RemoteException, LockException {
		try {
			getConnectedUserServiceConnection().getInterface().allowMouseEvent(
					iMouseMessage, iMouseFlags);
		} catch (final ServiceConnectionException | WindowsAPIException exception) {
			throw new LockException("Error allowing mouse event", exception);
		}
	}

	@Override
	public void stop() throws RemoteException {
		// The user session service is stopped first, then this service's own shutdown runs.
		stopUserSessionServiceViaRmi();
		super.stop();
	}

	public void stopUserSessionService() throws RemoteException {
		stopUserSessionServiceViaRmi();
	}

	private void stopUserSessionServiceViaRmi() {
		LOGGER.error("Stopping user session service");
		stopServiceViaRmi(USER_SESSION_REGISTRY_ID);
		LOGGER.error("User service stopped");
	}
}

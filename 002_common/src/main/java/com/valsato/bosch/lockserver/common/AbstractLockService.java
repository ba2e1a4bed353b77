/*
 * Base class for RMI services that bind themselves under a name in a registry on the loopback
 * address and can be shut down remotely. start binds into the registry already listening on the
 * configured port, or creates one in this JVM if none answers. stop(String[]) looks up the service
 * bound under this instance's own name through ServiceConnection and calls its remote stop(),
 * which unbinds that name and unexports the object. The static block sets the RMI host name before
 * any object is exported, so stubs point at the loopback host. The remaining remote methods are
 * empty defaults for subclasses to override.
 */
package com.valsato.bosch.lockserver.common;

import com.valsato.bosch.lockserver.common.rmiinterfaces.InputLockInterface;
import com.valsato.bosch.lockserver.common.rmiinterfaces.LockException;
import com.valsato.bosch.lockserver.common.rmiinterfaces.ServiceControl;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.ConnectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLockService extends UnicastRemoteObject implements InputLockInterface, ServiceControl {

	private static final transient Logger LOGGER = LoggerFactory.getLogger(AbstractLockService.class);

	/**
	 * Loopback address used both to reach the registry and to bind the server socket of a registry
	 * created here.
	 */
	public static final InetAddress LOCALHOST = InetAddress.getLoopbackAddress();
	/**
	 * Shared port constant; each instance actually uses the port passed to its constructor.
	 */
	public static final int RMI_REGISTRY_PORT = 60152;

	public static final String RMI_USERSESSION_SERVERNAME = "com.valsato.dart2.bosch.lockserver.usersession";
	public static final String RMI_SERVICESESSION_SERVERNAME = "com.valsato.dart2.bosch.lockserver.servicesession";

	private static final long serialVersionUID = -6475141977957148843L;

	static {
		// Runs at class initialisation, before the constructor exports any instance, so every stub
		// this class hands out carries the loopback host name.
		System.setProperty("java.rmi.server.hostname", LOCALHOST.getHostName());
	}

	/**
	 * Transient because UnicastRemoteObject is serializable; these values stay out of the
	 * serialized form.
	 */
	private final transient int rmiRegistryPort;
	private final transient String rmiServerName;

	public AbstractLockService(String rmiServerName, int rmiRegistryPort) throws RemoteException {
		// Exports this object on an anonymous port; a failed export surfaces as the
		// RemoteException declared here.
		super();
		LOGGER.info("LOCALHOST: {}", LOCALHOST);
		this.rmiServerName = rmiServerName;
		this.rmiRegistryPort = rmiRegistryPort;
	}

	public void start(String[] args) {
		LOGGER.info("Starting Service with parameters {}", Arrays.toString(args));
		LOGGER.debug("Sec policy file is {}", System.getProperty("java.security.policy"));
		try {
			// A binding failure is only logged, and start still returns normally.
			setupRegistry();
		} catch (RemoteException e) {
			LOGGER.error("Error binding to registry", e);
		}
		LOGGER.info("Server '{}' is registred in registry on port {}", rmiServerName, rmiRegistryPort);
	}

	/**
	 * getRegistry only builds a stub without contacting anything, so a missing registry shows up
	 * as a ConnectException from the first rebind. rebind replaces any earlier binding of the same
	 * name.
	 */
	private void setupRegistry() throws RemoteException {
		try {
			LOGGER.info("Setup registry: localhost: {}, rmi_registry_port: {}", LOCALHOST, rmiRegistryPort);
			Registry registry = LocateRegistry.getRegistry(LOCALHOST.getHostName(), rmiRegistryPort);
			registry.rebind(rmiServerName, this);
		} catch (ConnectException e) {
			LOGGER.info("Registry on port {} not found. Creating new registry.", rmiRegistryPort, e);
			RMIClientSocketFactory csf = Socket::new;
			// Backlog 50, bound to LOCALHOST, so a registry created here accepts connections only
			// from this machine.
			RMIServerSocketFactory ssf = port -> {
				LOGGER.info("Creating new Socket '{}:{}'", LOCALHOST, port);
				return new ServerSocket(port, 50, LOCALHOST);
			};
			// The new registry lives in this JVM. RemoteExceptions other than ConnectException
			// from the first rebind are not caught here and reach start.
			Registry registry = LocateRegistry.createRegistry(rmiRegistryPort, csf, ssf);
			registry.rebind(rmiServerName, this);
		}
	}

	public void stop(String[] args) {
		LOGGER.info("Stopping Service with parameters {}", Arrays.toString(args));
		// Goes through the registry rather than calling stop() on this object, so it reaches
		// whichever instance is bound under this name, even one in another process.
		stopServiceViaRmi(getRmiServerName());
	}

	protected void stopServiceViaRmi(String servicename) {
		try {
			ServiceConnection<ServiceControl> connection = new ServiceConnection<>(LOCALHOST.getHostName(), servicename,
					getRmiRegistryPort());
			connection.connect();
			// connect() already pinged the remote, so a name that is bound but unresponsive fails
			// there, before stop is called.
			stopRemoteService(connection);
		} catch (RemoteException | ServiceConnectionException e) {
			LOGGER.error("Error stopping service", e);
		}
	}

	private void stopRemoteService(ServiceConnection<ServiceControl> connection) throws RemoteException, ServiceConnectionException {
		LOGGER.debug("Calling RMI stop on remote service '{}'", connection.getServername());
		connection.getInterface().stop();
		LOGGER.debug("Remote service stopped");
	}

	@Override
	public void stop() throws RemoteException {
		LOGGER.debug("RMI Stop called");
		try {
			Registry registry = LocateRegistry.getRegistry(LOCALHOST.getHostName(), rmiRegistryPort);
			registry.unbind(rmiServerName);
			UnicastRemoteObject.unexportObject(this, true);
		} catch (NotBoundException e) {
			LOGGER.warn("Failed to stop service", e);
		}
	}

	/**
	 * Input-lock and control operations below are no-ops here; subclasses override the ones they
	 * support.
	 */
	@Override
	public void allowKeyEvent(int eventType) throws RemoteException, LockException {
	}

	@Override
	public void allowMouseEvent(int eventType, int button) throws RemoteException, LockException {
	}

	@Override
	public void stopUserSessionService() throws RemoteException {

	}

	public String getRmiServerName() {
		return rmiServerName;
	}

	public int getRmiRegistryPort() {
		return rmiRegistryPort;
	}

	@Override
	public void ping() throws RemoteException {
	}

	@Override
	public void init() throws RemoteException {
	}

}

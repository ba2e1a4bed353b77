/*
 * Wraps access to one named remote service in a registry at a given host and port. connect looks
 * up the name, pings the stub and caches it, and getInterface returns that stub or throws if
 * connect never succeeded. isConnected re-pings the cached stub and drops it on failure, so
 * connect must be called again. ping(name) checks another name in the same registry without
 * caching anything. Nothing here is synchronized.
 */
package com.valsato.bosch.lockserver.common;

import com.valsato.bosch.lockserver.common.rmiinterfaces.PingableRemote;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceConnection<T extends PingableRemote> {

	private static final Logger LOGGER = LoggerFactory.getLogger(ServiceConnection.class);

	private T remoteInterface = null;
	private final String rmiServerName;

	private final String registryHostname;
	private final int registryPort;

	public ServiceConnection(String registryHostname, String rmiServername, int registryPort) {
		LOGGER.debug("Creating Service Connection: registryHostname: {}, rmiServername: {}, registryPort {}",registryHostname, rmiServername, registryPort);
		this.rmiServerName = rmiServername;
		this.registryPort = registryPort;
		this.registryHostname = registryHostname;
	}

	private T connectRMI() throws RemoteException, NotBoundException {
		// The cast is unchecked beyond the PingableRemote bound; the ping rejects a stub whose
		// server does not answer.
		T result = (T) getRegistry().lookup(rmiServerName);
		result.ping(); // throws if remote is not ready
		return result;
	}

	private Registry getRegistry() throws RemoteException {
		// Builds a registry stub without connecting; failures appear on the later lookup.
		return LocateRegistry.getRegistry(registryHostname, registryPort);
	}

	/**
	 * Registry or lookup failures throw, but a peer that is bound and fails to answer only returns
	 * false.
	 */
	public boolean ping(String peerRmiServerName) throws ServiceConnectionException {
		PingableRemote peer;
		try {
			peer = (PingableRemote) getRegistry().lookup(peerRmiServerName);
		} catch (NotBoundException | RemoteException e) {
			throw new ServiceConnectionException("Error accessing registry", e);
		}
		try {
			peer.ping();
			return true;
		} catch (RemoteException e) {
			LOGGER.debug("Error pinging remote", e);
			return false;
		}
	}

	public boolean isConnected() {
		// Without a cached stub the answer is false and no remote call is made.
		if (remoteInterface != null) {
			try {
				// throws if remote is not ready
				remoteInterface.ping();
				return true;
			} catch (RemoteException e) {
				LOGGER.debug("Pinging remote failed", e);
				// Clearing the stub makes getInterface throw until connect succeeds again.
				remoteInterface = null;
			}
		}
		return false;

	}

	public void connect() throws ServiceConnectionException {
		try {
			// If the lookup or ping fails, the previously cached stub, if any, is left as it was.
			remoteInterface = connectRMI();
		} catch (RemoteException | NotBoundException e) {
			throw new ServiceConnectionException("Error connecting to remote service", e);
		}
	}

	public T getInterface() throws ServiceConnectionException {
		if (remoteInterface == null) {
			throw new ServiceConnectionException("Remote interface not available. Was connect() called first?");
		}
		return remoteInterface;
	}

	public String getServername() {
		return rmiServerName;
	}

}

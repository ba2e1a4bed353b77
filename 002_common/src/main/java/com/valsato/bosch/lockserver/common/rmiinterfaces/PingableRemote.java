/*
 * Remote type whose ping shows that the peer answers calls.
 */
package com.valsato.bosch.lockserver.common.rmiinterfaces;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface PingableRemote extends Remote {

	void ping() throws RemoteException;

}

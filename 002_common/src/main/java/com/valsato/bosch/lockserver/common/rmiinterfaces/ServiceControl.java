/*
 * Remote lifecycle control with init and stop, plus ping.
 */
package com.valsato.bosch.lockserver.common.rmiinterfaces;

import java.rmi.RemoteException;

public interface ServiceControl extends PingableRemote {

	void init() throws RemoteException;

	void stop() throws RemoteException;

}

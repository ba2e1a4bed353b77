/*
 * Remote API to set and query the input lock, allow single key or mouse events, and stop the
 * user-session service; lock operations may also throw LockException.
 */
package com.valsato.bosch.lockserver.common.rmiinterfaces;

import java.rmi.RemoteException;

public interface InputLockInterface extends PingableRemote {

	void setLockState(boolean locked) throws RemoteException, LockException;

	boolean isInputBlocked() throws RemoteException, LockException;

	void allowKeyEvent(int eventType) throws RemoteException, LockException;

	void allowMouseEvent(int eventType, int button) throws RemoteException, LockException;

	void stopUserSessionService() throws RemoteException;

}

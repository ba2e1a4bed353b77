/*
 * Checks that AbstractLockService instances on one port share a single RMI registry. It also
 * checks that ServiceConnection gives an interface only after connect, and fails with
 * ServiceConnectionException for unbound names or stopped services. Finally it checks that
 * LockStateMonitorImpl records each change of the polled lock state exactly once, whether found by
 * polling, by stopping or by a manual refresh.
 */
package com.valsato.bosch.lockserver.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsato.bosch.lockserver.common.rmiinterfaces.InputLockInterface;

import java.net.ServerSocket;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class LockServiceConnectionTest {

	/**
	 * Client lookups and registry use the same host name, taken from
	 * AbstractLockService.LOCALHOST.
	 */
	private static final String HOST = AbstractLockService.LOCALHOST.getHostName();

	/** A lock service that only keeps its state. */
	static class StateService extends AbstractLockService {
		private static final long serialVersionUID = 1L;
		private boolean locked;

		StateService(String name, int port) throws RemoteException {
			super(name, port);
		}

		@Override
		public void setLockState(boolean locked) {
			this.locked = locked;
		}

		@Override
		public boolean isInputBlocked() {
			return locked;
		}
	}

	/**
	 * Binds a socket to port 0 to get a free port number from the system, then closes it so the
	 * registry can take that port.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	void servicesCreateOrJoinTheRegistryAndClientsConnect() throws Exception {
		int port = freePort();
		// The first start creates the registry on the port and the second joins it, so both names
		// are listed.
		StateService first = new StateService("test.first", port);
		first.start(new String[0]);
		StateService second = new StateService("test.second", port);
		second.start(new String[0]);
		assertEquals(List.of("test.first", "test.second"),
				List.of(LocateRegistry.getRegistry(HOST, port).list()).stream().sorted().toList());

		ServiceConnection<InputLockInterface> connection = new ServiceConnection<>(HOST, "test.first", port);
		// getInterface before connect throws instead of returning null.
		assertThrows(ServiceConnectionException.class, connection::getInterface);
		assertFalse(connection.isConnected());
		connection.connect();
		assertTrue(connection.isConnected());
		connection.getInterface().setLockState(true);
		assertTrue(first.isInputBlocked());
		// ping looks up another name in the same registry. An unbound name throws instead of
		// giving false.
		assertTrue(connection.ping("test.second"));
		assertThrows(ServiceConnectionException.class, () -> connection.ping("test.missing"));

		ServiceConnection<InputLockInterface> unbound = new ServiceConnection<>(HOST, "test.missing", port);
		assertThrows(ServiceConnectionException.class, unbound::connect);

		// Stopping a service unbinds it and drops the connection to it, while the registry stays
		// for the second service.
		first.stop();
		assertFalse(connection.isConnected());
		assertThrows(ServiceConnectionException.class, connection::getInterface);
		assertEquals(List.of("test.second"), List.of(LocateRegistry.getRegistry(HOST, port).list()));
		second.stop();
	}

	@Test
	void monitorNotifiesOncePerChange() throws Exception {
		AtomicBoolean locked = new AtomicBoolean();
		AtomicBoolean failing = new AtomicBoolean();
		List<Boolean> changes = new CopyOnWriteArrayList<>();
		ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
		// The state supplier throws while failing is set, standing in for a service that has gone
		// away.
		LockStateMonitorImpl monitor = new LockStateMonitorImpl(() -> {
			if (failing.get()) {
				throw new IllegalStateException("service gone");
			}
			return locked.get();
		}, executor, changes::add);

		// Polling runs on the executor. The 2.5 s sleep gives it time to see the change and record
		// true once.
		monitor.startMonitor();
		locked.set(true);
		Thread.sleep(2500);
		assertEquals(List.of(true), changes);
		assertTrue(monitor.isInputLocked());

		// After stopMonitor the monitor reports unlocked and records a single false.
		monitor.stopMonitor();
		locked.set(false);
		assertFalse(monitor.isInputLocked());
		assertEquals(List.of(true, false), changes);

		locked.set(true);
		// Each refreshState polls once by hand: true is recorded, a throwing supplier counts as
		// unlocked, and the repeated failure records nothing because the state did not change.
		monitor.refreshState();
		failing.set(true);
		monitor.refreshState();
		monitor.refreshState();
		assertEquals(List.of(true, false, true, false), changes);
		executor.shutdownNow();
	}
}

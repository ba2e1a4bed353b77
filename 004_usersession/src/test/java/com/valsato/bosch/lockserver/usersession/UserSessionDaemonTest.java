/*
 * Starts Daemon in its own JVM and connects over RMI to the user-session name on the default
 * registry port. It drives the lock state and allowed events, then stops the daemon through
 * ServiceControl. Finally it checks the exit code and the message numbers the daemon logs.
 */
package com.valsato.bosch.lockserver.usersession;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsato.bosch.lockserver.common.AbstractLockService;
import com.valsato.bosch.lockserver.common.ServiceConnection;
import com.valsato.bosch.lockserver.common.ServiceConnectionException;
import com.valsato.bosch.lockserver.common.rmiinterfaces.InputLockInterface;
import com.valsato.bosch.lockserver.common.rmiinterfaces.ServiceControl;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UserSessionDaemonTest {

	private static final String HOST = AbstractLockService.LOCALHOST.getHostName();

	@Test
	void daemonLocksThroughKeyhookAndStopsOverRmi(@TempDir Path dir) throws Exception {
		File stderr = dir.resolve("stderr.txt").toFile();
		// Uses the same java, JNA path and class path as the test, with the daemon's output
		// written to files for checking afterwards.
		Process daemon = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Djna.library.path=" + System.getProperty("jna.library.path"),
				"-cp", System.getProperty("surefire.test.class.path"), Daemon.class.getName())
				.redirectError(stderr).redirectOutput(dir.resolve("stdout.txt").toFile()).start();
		try {
			ServiceConnection<InputLockInterface> connection = new ServiceConnection<>(HOST,
					AbstractLockService.RMI_USERSESSION_SERVERNAME, AbstractLockService.RMI_REGISTRY_PORT);
			// Retries every 200 ms for up to 20 s while the daemon starts and binds its name.
			long end = System.currentTimeMillis() + 20000;
			while (!connection.isConnected() && System.currentTimeMillis() < end) {
				try {
					connection.connect();
				} catch (ServiceConnectionException e) {
					Thread.sleep(200);
				}
			}
			InputLockInterface lock = connection.getInterface();

			lock.setLockState(true);
			assertTrue(lock.isInputBlocked());
			lock.allowKeyEvent(0x191);
			lock.allowMouseEvent(0x1F5, 1);
			// A mouse code sent as a key event is rejected, and the IllegalArgumentException
			// reaches the client over RMI.
			assertThrows(IllegalArgumentException.class, () -> lock.allowKeyEvent(0x1F5));
			lock.setLockState(false);
			assertFalse(lock.isInputBlocked());

			// The same bound name also serves ServiceControl, so a second connection typed to it
			// can stop the daemon.
			ServiceConnection<ServiceControl> control = new ServiceConnection<>(HOST,
					AbstractLockService.RMI_USERSESSION_SERVERNAME, AbstractLockService.RMI_REGISTRY_PORT);
			control.connect();
			try {
				control.getInterface().stop();
			} catch (RemoteException e) {
				// The process may exit before its answer is sent.
			}
			assertTrue(daemon.waitFor(20, TimeUnit.SECONDS));
			// The daemon must exit with code 0 after a stop over RMI.
			assertEquals(0, daemon.exitValue());
			String messages = Files.readString(stderr.toPath());
			// Key 0x191 is logged as 0x100, and button 1 of 0x1F5 as 0x201.
			assertTrue(messages.contains("allow keyboard message 0x100"), messages);
			assertTrue(messages.contains("allow mouse message 0x201"), messages);
		} finally {
			daemon.destroyForcibly();
		}
	}
}

/*
 * Runs ServiceSessionService in this JVM and the user-session Daemon in a separate JVM on the
 * default registry port. Without a user-session service, setLockState tries to start one and fails
 * here on a Windows call. Once the daemon is bound, calls made on the service-session name must
 * reach it, as its log shows. Stopping the service must then end the daemon and leave the registry
 * empty.
 */
package com.valsato.bosch.lockserver.servicesession;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsato.bosch.lockserver.common.AbstractLockService;
import com.valsato.bosch.lockserver.common.ServiceConnection;
import com.valsato.bosch.lockserver.common.ServiceConnectionException;
import com.valsato.bosch.lockserver.common.rmiinterfaces.InputLockInterface;
import com.valsato.bosch.lockserver.common.winapi.NativeInterface;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServiceSessionServiceTest {

	private static final String HOST = AbstractLockService.LOCALHOST.getHostName();
	private static final int PORT = AbstractLockService.RMI_REGISTRY_PORT;

	@Test
	void forwardsToTheUserSessionServiceAndStopsIt(@TempDir Path dir) throws Exception {
		ServiceSessionService service = new ServiceSessionService(new NativeInterface());
		service.start(new String[0]);

		// Without a user-session service the launch is attempted, and the Windows calls fail here.
		UnsatisfiedLinkError launch = assertThrows(UnsatisfiedLinkError.class, () -> service.setLockState(true));
		// The failing call must be the console-session lookup, the first Windows step of the
		// launch.
		assertTrue(launch.getMessage().contains("WTSGetActiveConsoleSessionId"), launch.getMessage());

		File stderr = dir.resolve("stderr.txt").toFile();
		// Uses this JVM's java, JNA path and test class path. Output goes to files so the daemon's
		// log can be read after it exits.
		Process userSession = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Djna.library.path=" + System.getProperty("jna.library.path"),
				"-cp", System.getProperty("surefire.test.class.path"),
				com.valsato.bosch.lockserver.usersession.Daemon.class.getName())
				.redirectError(stderr).redirectOutput(dir.resolve("stdout.txt").toFile()).start();
		try {
			ServiceConnection<InputLockInterface> client = new ServiceConnection<>(HOST,
					AbstractLockService.RMI_SERVICESESSION_SERVERNAME, PORT);
			client.connect();
			ServiceConnection<InputLockInterface> user = new ServiceConnection<>(HOST,
					AbstractLockService.RMI_USERSESSION_SERVERNAME, PORT);
			// Retries every 200 ms for up to 20 s until the daemon has bound its name, so
			// forwarded calls find it running.
			long end = System.currentTimeMillis() + 20000;
			while (!user.isConnected() && System.currentTimeMillis() < end) {
				try {
					user.connect();
				} catch (ServiceConnectionException e) {
					Thread.sleep(200);
				}
			}
			InputLockInterface lock = client.getInterface();
			lock.setLockState(true);
			assertTrue(lock.isInputBlocked());
			// 0x192 and button 3 of 0x1F6 should reach the daemon as 0x101 and 0x205, as its
			// stderr shows later.
			lock.allowKeyEvent(0x192);
			lock.allowMouseEvent(0x1F6, 3);
			lock.setLockState(false);
			assertFalse(lock.isInputBlocked());

			// stop must end the daemon within 20 s and unbind both names, after which connecting
			// fails.
			service.stop();
			assertTrue(userSession.waitFor(20, TimeUnit.SECONDS));
			assertEquals(List.of(), List.of(LocateRegistry.getRegistry(HOST, PORT).list()));
			assertThrows(ServiceConnectionException.class, client::connect);
			String messages = Files.readString(stderr.toPath());
			assertTrue(messages.contains("allow keyboard message 0x101"), messages);
			assertTrue(messages.contains("allow mouse message 0x205"), messages);
		} finally {
			// Ensures no daemon is left holding the registry port, even when an assertion fails.
			userSession.destroyForcibly();
		}
	}
}

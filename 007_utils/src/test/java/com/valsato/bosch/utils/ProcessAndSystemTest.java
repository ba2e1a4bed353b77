/*
 * Exercises process execution, Windows service control and system information from the utils
 * module, using sh from the PATH and two directories named by environment variables. The process
 * test covers the exit code and stream capture, output larger than a pipe buffer, the timeout
 * result and the ending of the child, and a caller-supplied reader for one stream. The service
 * tests seed each service's state as a file. They then drive WinServicesUtil through start, stop
 * and check calls whose expected results depend on that order.
 */
package com.valsato.bosch.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsato.bosch.utils.WinServicesUtil.ServiceState;
import com.valsato.bosch.utils.process.Execution;
import com.valsato.bosch.utils.process.ProcessUtil;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

class ProcessAndSystemTest {

    @Test
    void processUtilTimesOutAndCollectsOutput() throws Exception {
        ProcessUtil util = new ProcessUtil();
        // The 5000 is the timeout in milliseconds, as the 500 with a 5-second sleep below shows.
        // echo appends a newline, so each stream is expected to hold one line with its terminator.
        Execution done = util.execute(5000, "sh", "-c", "echo out; echo err >&2; exit 3");
        assertEquals(3, done.getExitCode());
        assertEquals("out\n", done.getOut());
        assertEquals("err\n", done.getErr());

        // more output than a pipe holds
        assertEquals(100_000, util.execute(5000, "sh", "-c", "head -c 100000 /dev/zero").getOut().length());

        // $$ prints the shell's pid, and exec makes sleep take over that same pid. The printed
        // number therefore names the process the 500 ms timeout has to end, and -1000 is the exit
        // code the test expects for a timeout.
        Execution timedOut = util.execute(500, "sh", "-c", "echo $$; exec sleep 5");
        assertEquals(-1000, timedOut.getExitCode());
        // the child that timed out is ended
        Optional<ProcessHandle> child = ProcessHandle.of(Long.parseLong(timedOut.getOut().trim()));
        // ProcessHandle.of is empty once the pid is gone. Otherwise onExit must complete within 2
        // seconds, or get throws TimeoutException and the test fails.
        assertTrue(child.isEmpty() || child.get().onExit().get(2, TimeUnit.SECONDS) != null);

        AtomicReference<String> errors = new AtomicReference<>();
        // The consumer is handed standard error while 100000 bytes go to standard output. If that
        // output were not drained, the child would block on a full pipe, and
        // assertTimeoutPreemptively turns such a hang into a failure after 10 seconds.
        Execution consumed = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> util.execute(stream -> {
            try {
                errors.set(IOUtils.toString(stream, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, "sh", "-c", "head -c 100000 /dev/zero; echo progress >&2; exit 2"));
        assertEquals(2, consumed.getExitCode());
        assertEquals("progress\n", errors.get());
    }

    @Test
    void servicesAreCheckedStartedAndStoppedThroughSc() throws Exception {
        // getenv gives null when SC_SERVICES_DIR is unset, and new File(null) then throws
        // NullPointerException. Each file in that directory is named after a service and starts
        // with its state.
        File services = new File(System.getenv("SC_SERVICES_DIR"));
        services.mkdirs();
        Files.writeString(new File(services, "TestService").toPath(), "STOPPED\n");
        WinServicesUtil util = new WinServicesUtil();

        assertEquals(ServiceState.STOPPED, util.checkService("TestService"));
        // Stopping an already stopped service is expected to report false. A start is expected to
        // report START_PENDING at once and RUNNING only on the next check.
        assertFalse(util.stopService("TestService"));
        assertEquals(ServiceState.START_PENDING, util.startService("TestService"));
        assertEquals(ServiceState.RUNNING, util.checkService("TestService"));
        assertTrue(util.stopService("TestService"));
        assertEquals(ServiceState.STOPPED, util.checkService("TestService"));
        assertEquals(ServiceState.UNKNOWN_SERVICE, util.checkService("NoSuchService"));
    }

    @Test
    void servicesNeedingAdministratorRightsStartThroughTheScheduledTaskOrPowershell() throws Exception {
        File services = new File(System.getenv("SC_SERVICES_DIR"));
        File tasks = new File(System.getenv("SCHTASKS_DIR"));
        services.mkdirs();
        tasks.mkdirs();
        File service = new File(services, "AdminService");
        Files.writeString(service.toPath(), "STOPPED admin\n");
        // The task name prefix is a private static field, so it is read by reflection with
        // get(null). The task file, named prefix plus service, holds the command line the task
        // would run.
        Field prefix = WinServicesUtil.class.getDeclaredField("SCHEDULED_TASK_NAME");
        prefix.setAccessible(true);
        File task = new File(tasks, prefix.get(null) + "AdminService");
        Files.writeString(task.toPath(), "C:\\Windows\\System32\\sc.exe start AdminService\n");
        WinServicesUtil util = new WinServicesUtil();

        assertEquals(ServiceState.RUNNING, util.startService("AdminService"));
        assertFalse(util.stopService("AdminService"));

        // With the task file gone and the state reset to STOPPED, the start has to reach RUNNING
        // by the other route the test name gives, PowerShell.
        Files.delete(task.toPath());
        Files.writeString(service.toPath(), "STOPPED admin\n");
        assertEquals(ServiceState.RUNNING, util.startService("AdminService"));
    }

    @Test
    void systemInformationComesFromOshiAndTheRegistry() {
        SystemInformation info = SystemInformation.getInstance();
        assertFalse(info.getProcessortypeAndRate().isEmpty());
        assertTrue(info.getPhysicalMemory() > 0);
        // Only Desktop and Mobile are accepted as platform names.
        assertTrue(info.getPlatform().equals("Desktop") || info.getPlatform().equals("Mobile"));
        // Read through the reg stand-in: "Windows 10 Pro", build 19045, AMD64 or ARM64.
        assertEquals("Windows 10", info.getOsName());
        // The build is reported with the major version in front, as 10 build 19045, and the system
        // type as the bit count alone.
        assertEquals("10 build 19045", info.getOsBuildNumber());
        assertEquals("64", info.getSystemtype());
    }
}

package com.valsato.bosch.utils;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Windows service utilities for operating with {@code sc}.
 */
@SuppressWarnings("PMD.AvoidInstantiatingObjectsInLoops")
public class WinServicesUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(WinServicesUtil.class);

    /**
     * {@code sc.exe} path in a default Windows installation.
     */
    private static final String SC_EXE_PATH = "C:\\Windows\\System32\\sc.exe";
    private static final String SCHTASKS_EXE_PATH = "schtasks";
    /**
     * Timeouts are in milliseconds. A command still running when its timeout expires is destroyed
     * and yields a null Execution.
     */
    private static final long SC_TIMEOUT = 5000;
    private static final long SCHTASKS_TIMEOUT = 1000;

    /**
     * The service name is appended to this prefix to form the scheduled task name.
     */
    private static final String SCHEDULED_TASK_NAME = "Bosch - start ";
    private static final String SC_COMMAND_QUERY = "query";
    private static final String SC_COMMAND_START = "start";
    private static final String SC_COMMAND_STOP = "stop";
    private static final String SERVICE_STATE_RUNNING = "RUNNING";
    private static final String SERVICE_STATE_STOPPED = "STOPPED";
    private static final String SERVICE_STATE_START_PENDING = "START_PENDING";
    private static final String SERVICE_STATE_STOP_PENDING = "STOP_PENDING";

    /**
     * getState never returns UNKNOWN_STATE.
     */
    public enum ServiceState {RUNNING, STOPPED, START_PENDING, STOP_PENDING, UNKNOWN_STATE, UNKNOWN_SERVICE}

    /**
     * Check the state of a service.
     *
     * @param serviceName the name of the service. For example wuauserv is "Windows Update".
     * @return the {@link ServiceState}.
     *
     * @throws NullPointerException if {@code ServiceName} is null.
     * @throws IOException if {@code sc} exe is not found
     * @throws SecurityException if the current process is not granted to execute {@code sc}
     */
    public ServiceState checkService(final String serviceName) throws IOException {
        LOGGER.info("Checking state of service {}...", serviceName);

        final Execution execution = executeSc(serviceName, SC_COMMAND_QUERY);

        return getState(serviceName, execution);
    }

    public ServiceState startService(final String serviceName) throws IOException {
        LOGGER.debug("Start {} with current rights", serviceName);
        // Escalation order: plain sc, then the scheduled task, then sc through an elevated
        // PowerShell. Each step runs only if the previous one exited non-zero. A timeout (null) at
        // any step ends the escalation.
        Execution execution = executeSc(serviceName, SC_COMMAND_START);

        if (execution != null && execution.exitCode != 0) {
            LOGGER.debug("Start {} by scheduled task", serviceName);
            execution = executeSchtasks(serviceName);

            if (execution != null && execution.exitCode != 0) {
                LOGGER.debug("Start {} with administrator rights", serviceName);
                execution = executeScAsAdministrator(serviceName, SC_COMMAND_START);
            }

            // The schtasks and Start-Process output carries no service state. Without this query,
            // getState would fall back to RUNNING.
            if (execution != null && execution.exitCode == 0) {
                //request current service status
                execution = executeSc(serviceName, SC_COMMAND_QUERY);
            }
        }

        // If the first sc start exited 0, its own output is parsed here and no extra query is
        // made.
        final ServiceState state = getState(serviceName, execution);
        if (state != ServiceState.RUNNING && state != ServiceState.START_PENDING) {
            LOGGER.debug("Service {} not started, state={}, execution={}", serviceName, state, execution);
        } else {
            LOGGER.info("Service {} started, state={}", serviceName, state);
        }

        return state;
    }

    /**
     * Stop a service
     * @param serviceName the name of the service. For example wuauserv is "Windows Update".
     *
     * @throws NullPointerException if {@code ServiceName} is null.
     * @throws IOException if {@code sc} exe is not found
     * @throws SecurityException if the current process is not granted to execute {@code sc}
     */
    public boolean stopService(final String serviceName) throws IOException {
        final Execution execution = executeSc(serviceName, SC_COMMAND_STOP);

        // The state comes from the output of sc stop itself. The method returns true only for exit
        // code 0 together with STOPPED or STOP_PENDING. A timeout or failure returns false.
        final ServiceState state = getState(serviceName, execution);
        if (execution != null && execution.exitCode == 0) {
            if (state == ServiceState.STOPPED || state == ServiceState.STOP_PENDING) {
                LOGGER.info("Service {} stopped. Current state {}", serviceName, state);
                return true;
            }
        }

        return false;
    }

    /**
     * Execute the Windows {@code schtasks.exe}.
     *
     * @param serviceName the name of the service whose scheduled task is run.
     *
     * @return the result of the execution.
     */
    private Execution executeSchtasks(final String serviceName) throws IOException {
        // Literal quote characters are added around the task name inside this single argument.
        return execute(SCHTASKS_TIMEOUT, SCHTASKS_EXE_PATH,
                "/run", "/TN", "\"" + SCHEDULED_TASK_NAME + serviceName + "\""
        );
    }

    /**
     * Execute the Windows {@code sc}.
     *
     * @param serviceName a service.
     * @param command the command to execute.
     *
     * @return the result of the execution.
     *
     * @throws IOException if {@code sc} exe is not found.
     * @throws SecurityException if the current process is not granted to execute {@code sc}.
     */
    private Execution executeSc(final String serviceName, final String command) throws IOException {
        return execute(SC_TIMEOUT, SC_EXE_PATH, command, serviceName);
    }

    /**
     * Execute the Windows {@code sc} as Administrator.
     *
     * @param serviceName a service.
     * @param command the command to execute.
     *
     * @return the result of the execution.
     *
     * @throws IOException if {@code sc} exe is not found.
     * @throws SecurityException if the current process is not granted to execute {@code sc}.
     */
    private Execution executeScAsAdministrator(final String serviceName, final String command) throws IOException {
        // single quotes are doubled so the arguments stay inside the PowerShell string literal
        return execute(SC_TIMEOUT,
                "powershell", "Start-Process", SC_EXE_PATH,
                "-ArgumentList", "'" + (command + " " + serviceName).replace("'", "''") + "'",
                "-WindowStyle", "Hidden", "-Wait", "-verb", "RunAs");
    }

    private Execution execute(final long timeout, final String... command) throws IOException {
        final String commandString = Arrays.toString(command);

        try {
            LOGGER.trace("Execute \"{}\", timeout={}", commandString, timeout);
            // No shell is involved. Each array element becomes a separate process argument.
            final Process process = new ProcessBuilder(command).start();
            if (process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
                // The standard output and error streams are read in full only after the process
                // has exited.
                final Execution execution = new Execution(process.exitValue(), IOUtils.toString(process.getInputStream()), IOUtils.toString(process.getErrorStream()));
                LOGGER.trace("Executed \"{}\", execution result={}", commandString, execution);
                return execution;
            } else {
                LOGGER.trace("Timeout \"{}\"", commandString);
                process.destroy();
                // Callers treat null as a failed step.
                return null;
            }
        } catch (InterruptedException e) {
            LOGGER.debug("Thread interrupted during {} execution", (Object[]) command);
            // This restores the interrupt flag so code further up still sees it. The unchecked
            // exception aborts the whole start or stop sequence.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Thread was interrupted");
        } catch (IOException e) {
            LOGGER.debug("Failed to execute \"{}\"", commandString, e);
            throw e;
        }
    }

    private ServiceState getState(final String serviceName, final Execution execution) {

        // A timeout and any non-zero exit both map to UNKNOWN_SERVICE, whatever the actual cause.
        if (execution == null || execution.exitCode != 0) {
            return ServiceState.UNKNOWN_SERVICE;
        } else {
            if (!execution.out.contains("STATE")) {
                LOGGER.info("'STATE' of Service '{}' not found in execution response, ignore and check for possible state values", serviceName);
            }

            // These are plain substring checks, and the first match wins: RUNNING, then STOPPED,
            // then START_PENDING, then STOP_PENDING.
            if (execution.out.contains(SERVICE_STATE_RUNNING)) {
                LOGGER.info("Service {} is running", serviceName);
                return ServiceState.RUNNING;
            } else if (execution.out.contains(SERVICE_STATE_STOPPED)) {
                LOGGER.info("Service {} is stopped", serviceName);
                return ServiceState.STOPPED;
            } else if (execution.out.contains(SERVICE_STATE_START_PENDING)) {
                LOGGER.info("Service {} is pending start", serviceName);
                return ServiceState.START_PENDING;
            } else if (execution.out.contains(SERVICE_STATE_STOP_PENDING)) {
                LOGGER.info("Service {} is pending stop", serviceName);
                return ServiceState.STOP_PENDING;
            } else {
                // Exit code 0 with no recognised state word counts as RUNNING. In stopService this
                // makes the result false.
                return ServiceState.RUNNING; // no known state found, default to running
            }
        }
    }

    /** Represent the result of a command execution. */
    private static final class Execution {

        final int exitCode;

        final String out;

        final String err;

        Execution(final int exitCode, final String out, final String err) {
            this.exitCode = exitCode;
            this.out = out;
            this.err = err;
        }

        @Override
        public String toString() {
            return "exitCode="  + this.exitCode +
                    ", out='" + out + '\'' +
                    ", err='" + err + '\'';
        }
    }
}

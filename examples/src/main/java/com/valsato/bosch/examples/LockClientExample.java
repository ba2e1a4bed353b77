/*
 * Connects over RMI to the lock service in the service session, locks input, lets two events
 * through and unlocks again. Meanwhile a monitor polls isInputBlocked on a single-thread scheduler
 * and prints each state it reports. A second connection to the same registry name then obtains the
 * ServiceControl view and stops the services.
 */
package com.valsato.bosch.examples;

import com.valsato.bosch.lockserver.common.AbstractLockService;
import com.valsato.bosch.lockserver.common.LockStateMonitorImpl;
import com.valsato.bosch.lockserver.common.ServiceConnection;
import com.valsato.bosch.lockserver.common.rmiinterfaces.InputLockInterface;
import com.valsato.bosch.lockserver.common.rmiinterfaces.LockException;
import com.valsato.bosch.lockserver.common.rmiinterfaces.ServiceControl;

import java.rmi.RemoteException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The lock client of the main application: it locks input through the service-session lock
 * service, which forwards each call to the user-session service, and stops both afterwards.
 */
public final class LockClientExample {

    private LockClientExample() {
    }

    public static void main(String[] args) throws Exception {
        String host = AbstractLockService.LOCALHOST.getHostName();
        ServiceConnection<InputLockInterface> connection = new ServiceConnection<>(host,
                AbstractLockService.RMI_SERVICESESSION_SERVERNAME, AbstractLockService.RMI_REGISTRY_PORT);
        connection.connect();
        InputLockInterface lock = connection.getInterface();

        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        // The supplier cannot throw checked exceptions, so remote and lock failures are rethrown
        // unchecked as IllegalStateException.
        LockStateMonitorImpl monitor = new LockStateMonitorImpl(() -> {
            try {
                return lock.isInputBlocked();
            } catch (RemoteException | LockException e) {
                throw new IllegalStateException(e);
            }
        }, executor, locked -> System.out.println("Input locked: " + locked));
        monitor.startMonitor();

        lock.setLockState(true);
        // The sleeps give the monitor time to pass each state change to its listener before the
        // next call.
        Thread.sleep(1500);
        lock.allowKeyEvent(0x191);
        lock.allowMouseEvent(0x1F5, 1);
        System.out.println("Allowed a key down and a left button down");
        lock.setLockState(false);
        Thread.sleep(1500);
        monitor.stopMonitor();
        // The monitor is stopped before the executor is shut down. The shutdown lets the JVM exit,
        // since the executor's default thread is not a daemon.
        executor.shutdown();

        ServiceConnection<ServiceControl> control = new ServiceConnection<>(host,
                AbstractLockService.RMI_SERVICESESSION_SERVERNAME, AbstractLockService.RMI_REGISTRY_PORT);
        control.connect();
        control.getInterface().stop();
        System.out.println("Lock services stopped");
    }
}

/*
 * Entry point that starts or stops one shared ServiceSessionService, which is created on first use
 * over a new NativeInterface, and passes the arguments to it. Any failure is logged and ends the
 * JVM with exit status 1.
 */
package com.valsato.bosch.lockserver.servicesession;

import com.valsato.bosch.lockserver.common.AbstractLockService;
import com.valsato.bosch.lockserver.common.winapi.NativeInterface;

import java.rmi.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Daemon {
    private static final Logger LOGGER = LoggerFactory.getLogger(Daemon.class);
    /**
     * Stays null until getService first runs; start and stop then reuse the same instance.
     */
    private static AbstractLockService service = null;

    private Daemon() {
    }

    /**
     * Use this main to run as a console application.
     */
    public static void main(String[] args) throws Exception {
        start(args);
    }

    public static void start(String[] args) {
        try {
            getService().start(args);
        } catch (Exception t) {
            LOGGER.error("Error starting service", t);
            System.exit(1);
        }
    }

    public static void stop(String[] args) {
        try {
            getService().stop(args);
        } catch (Exception t) {
            LOGGER.error("Error stopping service", t);
            System.exit(1);
        }
    }

    /**
     * Synchronized so that concurrent start and stop calls cannot each build their own service.
     */
    private synchronized static AbstractLockService getService() throws RemoteException {
        if (service == null) {
            service = new ServiceSessionService(new NativeInterface());
        }
        return service;
    }
}

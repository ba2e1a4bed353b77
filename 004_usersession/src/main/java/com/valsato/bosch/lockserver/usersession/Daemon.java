package com.valsato.bosch.lockserver.usersession;

import com.valsato.bosch.lockserver.common.AbstractLockService;
import com.valsato.bosch.lockserver.common.winapi.KeyhookNativeInterface;

import java.rmi.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Daemon mode for user session.
 */
public class Daemon {
   private static final Logger LOGGER = LoggerFactory.getLogger(Daemon.class);

   private Daemon() {
      // no instantiation
   }

   public static void main(final String[] args) throws Exception { // NOSONAR
      start(args);
   }

   /**
    * Stops the service; exits the process on failure.
    */
   public static void stop(final String[] args) {
      try {
         getService().stop(args);
      } catch (final Exception e) {
         LOGGER.error("Error stopping service", e);

         // Exit status 1 reports the failure to whatever launched the process.
         System.exit(1);
      }
   }

   /**
    * Starts the service; exits the process on failure.
    */
   public static void start(final String[] args) {
      try {
         getService().start(args);
      } catch (final Exception e) {
         LOGGER.error("Error starting service", e);

         System.exit(1);
      }
   }

   /**
    * Builds a new service and native interface on every call, so start and stop never act on the
    * same instance.
    */
   private static AbstractLockService getService() throws RemoteException {
      return new UserSessionService(new KeyhookNativeInterface());
   }
}

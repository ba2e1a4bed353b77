/*
 * Lets another process block or allow keyboard and mouse input in the user session, forwarding
 * each call to the keyhook native interface and logging it. The constructor passes the
 * user-session server name and registry port to the superclass. Stopping runs the superclass
 * shutdown, then ends the process.
 */
package com.valsato.bosch.lockserver.usersession;

import com.valsato.bosch.lockserver.common.AbstractLockService;
import com.valsato.bosch.lockserver.common.winapi.KeyhookNativeInterface;

import java.rmi.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserSessionService extends AbstractLockService {
   private static final Logger LOGGER = LoggerFactory.getLogger(UserSessionService.class);

   private static final long serialVersionUID = -1939313540177930668L;

   /**
    * Marked transient, so Java serialization of this service leaves the native interface out.
    */
   private final transient KeyhookNativeInterface keyhookNativeInterface;

   public UserSessionService(final KeyhookNativeInterface keyhookNativeInterface) throws RemoteException {
      // The name must stay equal to the one getRmiServerName returns.
      super(RMI_USERSESSION_SERVERNAME, RMI_REGISTRY_PORT);

      this.keyhookNativeInterface = keyhookNativeInterface;
   }

   public void setLockState(final boolean state) {
      LOGGER.info("Set lockstate to '{}'", state);

      // The flag is passed straight through, so a later call with false undoes an earlier true.
      keyhookNativeInterface.blockInput(state);
   }

   public boolean isInputBlocked() {
      final boolean result = keyhookNativeInterface.isInputBlocked();

      LOGGER.info("Lockstate='{}'", result);

      return result;
   }

   public void allowKeyEvent(final int eventType) {
      LOGGER.trace("Allow key event '{}'", eventType);
      keyhookNativeInterface.allowKeyEvent(eventType);
   }

   public void allowMouseEvent(final int eventType, final int button) {
      LOGGER.trace("Allow mouse event '{}', button {}", eventType, button);
      keyhookNativeInterface.allowMouseInput(eventType, button);
   }

   @Override
   public void stop() throws RemoteException {
      // The superclass stop must finish first, because the System.exit below would cut off any
      // shutdown still running.
      super.stop();

      LOGGER.debug("Calling System.exit");
      // Ends the process with status 0 after a successful stop.
      System.exit(0);
   }

   public String getRmiServerName() {
      return RMI_USERSESSION_SERVERNAME;
   }
}

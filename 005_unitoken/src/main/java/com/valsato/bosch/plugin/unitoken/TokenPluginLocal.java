/*
 * Exposes the token delegate as a framework token plugin. initialize loads the native library once
 * and then connects the dongle, uninitialize disconnects it, and the query and crypto methods
 * forward to TokenDelegate. Checked token failures become TokenInitializationException during
 * setup and teardown. getTokenProperties, getId, encrypt and decrypt instead log the failure and
 * return an empty map or null. dllInitialized persists between calls, so a repeated initialize
 * skips loading the library.
 */
package com.valsato.bosch.plugin.unitoken;

import com.valsato.bosch.plugin.unitoken.apiwrapper.TokenApiException;
import com.valsato.dart2.framework.plugins.exceptions.TokenInitializationException;
import com.valsato.dart2.framework.plugins.interfaces.Microservice;
import com.valsato.dart2.framework.plugins.interfaces.TokenDartPlugin;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenPluginLocal implements TokenDartPlugin {

    private static final UUID PLUGIN_ID = UUID.fromString("5bdf947d-1d08-4e7b-bffb-965183c46b98");

    private static final Logger LOGGER = LoggerFactory.getLogger(TokenPluginLocal.class);

    private TokenDelegate delegate;
    /**
     * True once the library has loaded or its load failure was tolerated; initializeTry reads it.
     */
    private boolean dllInitialized;

    public TokenPluginLocal() {
        delegate = new TokenDelegate();
        dllInitialized = false;
    }

    @Override
    public void initialize() throws TokenInitializationException {
        try {
            initializeTry();
        } catch (TokenApiException | TokenException ex) {
            throw new TokenInitializationException("Failed to initialize dongle", ex);
        }
    }

    private void initializeTry() throws TokenApiException, TokenException {
        // The library load is retried only until it succeeds, while the dongle connect runs on
        // every initialize.
        if (!dllInitialized) {
            initializeLibrary();
        }
        initializeDongle();
    }

    private void initializeLibrary() throws TokenApiException {
        try {
            initializeLibraryTry();
            updateDllInitializedState(true);
        } catch (TokenApiException ex) {
            // One specific error code is logged and treated as success, so the library counts as
            // loaded. Any other code clears the flag and rethrows, so the next initialize tries
            // the load again.
            if (ex.getErrorCode() != -1073741807L) {
                updateDllInitializedState(false);
                throw ex;
            }
            LOGGER.warn("Ignore dongle library initialization failure", ex);
            updateDllInitializedState(true);
        }
    }

    private void initializeLibraryTry() throws TokenApiException {
        LOGGER.trace("Initialize dongle DLL ...");
        delegate.initializeLibrary();
        LOGGER.trace("... initializing dongle DLL finished");

    }

    private void initializeDongle() throws TokenException {
        LOGGER.trace("Initialize dongle ...");
        delegate.initialize();
        LOGGER.trace("... initializing dongle finished");
    }

    private void updateDllInitializedState(boolean newState) {
        LOGGER.debug("Mark dongle DLL loading state as: '{}'", newState);
        dllInitialized = newState;
    }

    @Override
    public void uninitialize() throws TokenInitializationException {
        // Wraps the delegate's close error and leaves dllInitialized unchanged, so a later
        // initialize only reconnects the dongle.
        try {
            uninitializeDongle();
        } catch (TokenException ex) {
            throw new TokenInitializationException("Failed to uninitialize dongle", ex);
        }
    }

    private void uninitializeDongle() throws TokenException {
        LOGGER.trace("Uninitialize dongle ...");
        delegate.disconnectFromDongle();
        LOGGER.trace("... uninitialized dongle finished");
    }

    @Override
    public boolean isDongleAvailable() {
        boolean isConnected = delegate.isDongleConnected();
        LOGGER.debug("Dongle connected check returns {}", isConnected);
        return isConnected;
    }

    @Override
    public Map<String, String> getTokenProperties() {
        try {
            Map<String, String> result = new HashMap<>();
            UserLevel userlevel = delegate.getUserLevel();
            // The "User level" key is always present, and its value is null when no level is
            // recognized.
            result.put("User level", userlevel == null ? null : userlevel.name());
            return result;
        } catch (TokenException ex) {
            LOGGER.error("Error getting user level", ex);
            // An empty map, not one holding a null level, signals that the level could not be
            // read, for example because no dongle is connected.
            return Collections.emptyMap();
        }
    }

    @Override
    public String getId() {
        try {
            return delegate.getId();
        } catch (TokenException ex) {
            LOGGER.error("Error getting hardware id", ex);
            return null;
        }
    }

    public Object encrypt(String algorithm, Object data, Map<String, Object> properties) {
        try {
            // Only TokenException is turned into null; a missing key slot or an unsupported
            // algorithm still reaches the caller as an unchecked exception.
            return delegate.encrypt(algorithm, data, properties);
        } catch (TokenException ex) {
            LOGGER.error("Error encrypting data", ex);
            return null;
        }
    }

    public Object decrypt(String algorithm, Object data, Map<String, Object> properties) {
        try {
            return delegate.decrypt(algorithm, data, properties);
        } catch (TokenException ex) {
            LOGGER.error("Error decrypting data", ex);
            return null;
        }
    }

    @Override
    public String getVersion() {
        // Read from the package's manifest attributes, so the result is null when the manifest
        // does not set them.
        return this.getClass().getPackage().getImplementationVersion();
    }

    @Override
    public String getName() {
        return this.getClass().getPackage().getImplementationTitle();
    }

    @Override
    public String getBundle() {
        return this.getClass().getPackage().toString();
    }

    @Override
    public UUID getUuid() {
        return PLUGIN_ID;
    }

    @Override
    public Microservice getWebContainer() {
        return null;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }
}

/*
 * Declares what a host calls on a dongle plug-in: initialize and uninitialize, which may throw
 * TokenInitializationException, plus queries for dongle availability, token properties, identity
 * data, an optional web container and singleton status.
 */
package com.valsato.dart2.framework.plugins.interfaces;

import com.valsato.dart2.framework.plugins.exceptions.TokenInitializationException;

import java.util.Map;
import java.util.UUID;

/**
 * A plug-in that gives the host access to a hardware token (dongle).
 */
public interface TokenDartPlugin {

    void initialize() throws TokenInitializationException;

    void uninitialize() throws TokenInitializationException;

    boolean isDongleAvailable();

    Map<String, String> getTokenProperties();

    String getId();

    String getVersion();

    String getName();

    String getBundle();

    UUID getUuid();

    Microservice getWebContainer();

    boolean isSingleton();
}

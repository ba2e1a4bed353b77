package com.valsato.dart2.framework.plugins.interfaces;

/**
 * Web container a plug-in may offer to the host; a plug-in without one returns null.
 */
public interface Microservice {
}

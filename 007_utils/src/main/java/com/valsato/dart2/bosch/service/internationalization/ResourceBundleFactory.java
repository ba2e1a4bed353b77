package com.valsato.dart2.bosch.service.internationalization;

import java.util.Locale;

/**
 * Creates the resource bundles of the application.
 */
public final class ResourceBundleFactory {

    private static final String DEFAULT_BUNDLE = "com/valsato/dart2/bosch/service/internationalization/messages";

    private ResourceBundleFactory() {
    }

    /**
     * The default bundle in the default locale.
     */
    public static Utf8ResourceBundleFormatted newDefaultResourceBundle() {
        return new Utf8ResourceBundleFormatted(DEFAULT_BUNDLE, Locale.getDefault());
    }
}

package com.valsato.dart2.bosch.service.internationalization;

import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * A bundle read from UTF-8 .properties files on the class path; its values are String.format
 * patterns or plain texts.
 */
public class Utf8ResourceBundleFormatted extends ResourceBundle {

    public Utf8ResourceBundleFormatted(String baseName, Locale locale) {
        // Since Java 9 .properties bundles are read as UTF-8.
        setParent(ResourceBundle.getBundle(baseName, locale));
    }

    @Override
    protected Object handleGetObject(String key) {
        // Every key is answered by the parent.
        return null;
    }

    @Override
    public Enumeration<String> getKeys() {
        return parent.getKeys();
    }
}

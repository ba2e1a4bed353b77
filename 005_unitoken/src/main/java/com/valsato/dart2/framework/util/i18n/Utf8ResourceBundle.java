package com.valsato.dart2.framework.util.i18n;

import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * A bundle read from the UTF-8 .properties files that baseName names on the class path.
 */
public class Utf8ResourceBundle extends ResourceBundle {

    public Utf8ResourceBundle(String baseName, Locale locale) {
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

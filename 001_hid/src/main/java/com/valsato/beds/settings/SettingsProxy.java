package com.valsato.beds.settings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Access to the global settings: a properties file, named by the system property
 * "beds.settings.file", by default settings.properties in the .beds folder of the user's home.
 */
public final class SettingsProxy {

    private static final Logger LOGGER = LoggerFactory.getLogger(SettingsProxy.class);
    private static final SettingsProxy INSTANCE = new SettingsProxy();

    private SettingsProxy() {
    }

    public static SettingsProxy getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the file anew on each call. A missing or unreadable file gives empty settings.
     */
    public Settings getGlobalSettingsNoException() {
        final Path file = Paths.get(System.getProperty("beds.settings.file",
                Paths.get(System.getProperty("user.home"), ".beds", "settings.properties").toString()));
        final Properties properties = new Properties();
        if (Files.isReadable(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                properties.load(in);
            } catch (IOException | IllegalArgumentException e) {
                LOGGER.warn("Settings file {} could not be read", file, e);
            }
        }
        return new Settings(properties);
    }

    /**
     * Settings read from the file; a missing or malformed value gives the default.
     */
    public static final class Settings {
        private final Properties properties;

        private Settings(Properties properties) {
            this.properties = properties;
        }

        public double getDouble(String key, double defaultValue) {
            try {
                return Double.parseDouble(properties.getProperty(key, "").trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }

        public int getInteger(String key, int defaultValue) {
            try {
                return Integer.parseInt(properties.getProperty(key, "").trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
    }
}

// Stand-in for the SAML library: the federation settings of the fedlet home.
package com.sun.identity.common;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

/**
 * Reads the settings of {@code FederationConfig.properties} in the fedlet home directory (the system property
 * {@code com.sun.identity.fedlet.home}), falling back to the system properties.
 */
public final class SystemConfigurationUtil {

    private SystemConfigurationUtil() {
    }

    /**
     * Returns a federation setting.
     *
     * @param name the name of the setting
     * @return its value from {@code FederationConfig.properties}, else the system property, else {@code null}
     */
    public static String getProperty(final String name) {
        final Properties properties = new Properties();
        final File file = new File(System.getProperty("com.sun.identity.fedlet.home", "."),
                                   "FederationConfig.properties");
        if (file.isFile()) {
            try (Reader reader = new FileReader(file)) {
                properties.load(reader);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
        return properties.getProperty(name, System.getProperty(name));
    }
}

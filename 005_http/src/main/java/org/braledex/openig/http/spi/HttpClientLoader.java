/*
 * A Loader subtype that reports whether it accepts a given configuration string.
 */
package org.braledex.openig.http.spi;

import org.braledex.http.spi.Loader;

public interface HttpClientLoader  extends Loader {

    /**
     * Each implementation decides which configuration strings count as supported.
     */
    boolean isConfigurationSupported(String configuration);
}

package org.braledex.openig.launcher;

import java.io.File;
import java.io.IOException;

import org.braledex.config.resolvers.PropertyResolver;
import org.braledex.config.resolvers.PropertyResolvers;
import org.braledex.config.resolvers.SubstitutionException;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueFunctions;
import org.braledex.openig.config.Environment;
import org.braledex.openig.config.env.DefaultEnvironment;
import org.braledex.openig.util.JsonValues;
import org.braledex.util.annotations.VisibleForTesting;
import org.slf4j.Logger;

/**
 * Helper methods to read configuration elements.
 */
final class Configuration {

    private Configuration() {}

    /**
     * Reads the {@code filename} file from the {@code directory}. If not readable, returns the default
     * configuration.
     *
     * @param logger
     *         the logger to use
     * @param directory
     *         the instance directory
     * @param filename
     *         the relative path and filename of the configuration to read
     * @return the JSON resource to read on bootstrap
     * @throws IOException
     *         if any error occur to read the JSON configuration
     */
    static JsonValue readJson(final Logger logger, final File directory, final String filename) throws IOException {
        // The filename is resolved against the instance directory and may contain sub-directories.
        final File configuration = new File(directory, filename);
        // A missing file also fails canRead, so absent and unreadable configurations both take the
        // default branch.
        if (configuration.canRead()) {
            logger.info("Reading the configuration from {}", configuration.getCanonicalPath());
            return JsonValues.readJson(configuration.toURI().toURL());
        } else {
            logger.info("{} not readable, using default-{}", configuration.getCanonicalPath(), filename);
            // The default is the classpath resource beside Launcher, named by prefixing the whole
            // relative path, e.g. "admin.json" becomes "default-admin.json".
            return JsonValues.readJson(Launcher.class.getResource("default-" + filename));
        }
    }

    /**
     * Creates a regular {@code Environment} from the admin configuration.
     *
     * @param instanceDirectory
     *         the instance directory
     * @param adminConfig
     *         the admin configuration
     * @return the new environment
     * @throws SubstitutionException
     *         if a substitution could not be fully performed
     */
    static Environment readFrom(final File instanceDirectory, JsonValue adminConfig) throws SubstitutionException {

        // The order matters: tokens are substituted first using resolvers rooted at the instance
        // directory, the resulting text is then evaluated as an expression, and only that final
        // string becomes a File.
        File tempDir =  adminConfig.get("temporaryDirectory")
                .as(JsonValues.tokenized(getRootPropertyResolver(instanceDirectory)))
                .as(JsonValues.evaluated())
                .as(JsonValueFunctions.file());

        return new DefaultEnvironment(instanceDirectory, tempDir);
    }

    @VisibleForTesting
    static PropertyResolver getRootPropertyResolver(File baseDirectory) {
        // Root default property resolver as defined in PropertyResolvers.bootstrapPropertyResolver
        final String productKey = "ig";
        // The same product key is passed to both resolvers, and the base directory serves as the
        // product path for substitution.
        final PropertyResolver productPathPropertyResolver =
                PropertyResolvers.productPathPropertyResolver(productKey, baseDirectory.toPath());
        return PropertyResolvers.bootstrapPropertyResolver(productKey, productPathPropertyResolver);
    }
}

package org.braledex.openig.util;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.openig.util.JsonValues.readJson;

import java.io.IOException;
import java.net.URL;

import org.braledex.json.JsonValue;
import org.braledex.util.Reject;
import org.braledex.util.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Product information, loaded from a JSON file.
 */
public final class ProductInfo {

    private static final Logger logger = LoggerFactory.getLogger(ProductInfo.class);

    /**
     * A shared instance holding only the defaults below, returned whenever loading fails.
     */
    private static final ProductInfo EMPTY = new ProductInfo();

    /**
     * These defaults only survive when loading fails. Setting the object replaces it entirely, so
     * keys missing from the file are not filled in.
     */
    private final JsonValue jsonInfo = json(object(
            field("name", "n/a"),
            field("shortName", "n/a"),
            field("branch", "n/a"),
            field("revision", "n/a"),
            field("timestamp", 0),
            field("version", "latest")));

    private ProductInfo() {
    }

    /**
     * Initializes the Product information from the given resource path.
     *
     * @param productInfoPath
     *         Resource path of the product info (must not be blank) - See
     *         {@link Class#getResource(String)}
     * @return Product info, or an empty one if a problem occurred (a logger error message
     * will be added).
     */
    public static ProductInfo init(final String productInfoPath) {
        // A blank path throws instead of falling back to EMPTY.
        Reject.checkNotBlank(productInfoPath);

        final ProductInfo info = new ProductInfo();

        // Without a leading "/", the path resolves relative to this class's package.
        final URL resource = ProductInfo.class.getResource(productInfoPath);
        try {
            // A missing resource goes through the same logged fallback as a read error.
            if (resource == null) {
                throw new IOException("Resource not found.");
            }

            info.jsonInfo.setObject(readJson(resource));
            return info;
        } catch (IOException e) {
            logger.error("Unable to load the product info file '{}'", productInfoPath, e);
            // The partly built info is discarded in favour of the shared default instance.
            return EMPTY;
        }
    }

    /**
     * An empty instance.
     *
     * @return an empty instance.
     */
    @VisibleForTesting
    public static ProductInfo empty() {
        return EMPTY;
    }

    /**
     * source-control branch.
     *
     * @return Source control branch.
     */
    public String getBranch() {
        return jsonInfo.get("branch").asString();
    }

    /**
     * Returns the name of the product property.
     *
     * @return Name of the IG product.
     */
    public String getName() {
        return jsonInfo.get("name").asString();
    }

    /**
     * Revision.
     *
     * @return Revision.
     */
    public String getRevision() {
        return jsonInfo.get("revision").asString();
    }

    /**
     * Short name.
     *
     * @return Short name.
     */
    public String getShortName() {
        return jsonInfo.get("shortName").asString();
    }

    /**
     * Build timestamp.
     *
     * @return Build timestamp (0 if it cannot be retrieve nicely).
     */
    public long getTimeStamp() {
        return jsonInfo.get("timestamp").asLong();
    }

    /**
     * Version.
     *
     * @return version.
     */
    public String getVersion() {
        return jsonInfo.get("version").asString();
    }

}

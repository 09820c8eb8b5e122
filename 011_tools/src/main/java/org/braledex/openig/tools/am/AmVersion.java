package org.braledex.openig.tools.am;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AM version whose major number is normalized: OpenAM 10 to 14 are mapped to AM 1 to 5.
 */
public final class AmVersion extends Version {
    private static final Logger logger = LoggerFactory.getLogger(AmVersion.class);
    private static final int MINIMAL_SUPPORTED_OPENAM_VERSION = 10;
    private static final int MAXIMAL_SUPPORTED_OPENAM_VERSION = 14;
    private static final int OPENAM_AM_DIFF = 9;

    /**
     * Create an {@link AmVersion} from a regular {@link Version}.
     *
     * @param version the version to normalize.
     * @return the given instance if already an {@link AmVersion}, otherwise a new {@link AmVersion} instance.
     */
    public static AmVersion am(final Version version) {
        // An AmVersion is already normalized, so it is returned unchanged rather than wrapped
        // again.
        if (version instanceof AmVersion) {
            return (AmVersion) version;
        }
        return new AmVersion(Objects.requireNonNull(version));
    }

    private AmVersion(Version original) {
        super(normalize(original.major()), original.minor(), original.micro());
        // Logs only when the major was actually remapped.
        if (major() != original.major()) {
            logger.debug("OpenAm {} mapped to AM {}", original, this);
        }
    }

    /**
     * Only majors 10 to 14 are shifted down by 9, so 13.5.0 becomes 4.5.0. Any other major,
     * including 1 to 5 and 15 or more, is kept as is, which makes normalizing a second time
     * harmless.
     */
    private static int normalize(int major) {
        return major >= MINIMAL_SUPPORTED_OPENAM_VERSION && major <= MAXIMAL_SUPPORTED_OPENAM_VERSION
                ? major - OPENAM_AM_DIFF : major;
    }
}

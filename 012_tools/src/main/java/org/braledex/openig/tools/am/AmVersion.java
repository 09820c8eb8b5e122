package org.braledex.openig.tools.am;

import org.braledex.util.Reject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OpenAM / Access Management Version abstraction. Whenever an AM instance is already mapped to an {@code AmVersion}
 * instance, do not map it twice. Prefer narrowing to AM instead (this would reduce initial {@link Version}).
 */
public final class AmVersion extends Version {

    private static final Logger logger = LoggerFactory.getLogger(AmVersion.class);

    private static final int MINIMAL_SUPPORTED_OPENAM_VERSION = 10;
    private static final int MAXIMAL_SUPPORTED_OPENAM_VERSION = 14;
    private static final int OPENAM_AM_DIFF = 9;

    /**
     * Converts a given Version object into an {@literal AM version}.
     * <p>
     * Whenever the AM version is {@code null}, a {@link NullPointerException} is thrown.
     *
     * @param otherVersion AM version to map
     * @return AM version
     */
    public static AmVersion am(Version otherVersion) {
        // An existing AmVersion is returned unchanged, so its major number is never normalized
        // twice.
        if (otherVersion instanceof AmVersion) {
            return (AmVersion) otherVersion;
        }
        return new AmVersion(Reject.checkNotNull(otherVersion));
    }

    private AmVersion(Version openamVersion) {
        super(normalize(openamVersion.major()), openamVersion.minor(), openamVersion.micro());
        // Logs only when the major number was actually remapped.
        if (major() != openamVersion.major()) {
            logger.debug("OpenAm {} mapped to AM {}", openamVersion, this);
        }
    }

    /**
     * OpenAM majors 10 to 14 become AM majors by subtracting 9, for example 13 becomes 4 and 14
     * becomes 5. Any other value is kept as is.
     */
    private static int normalize(int major) {
        return major >= MINIMAL_SUPPORTED_OPENAM_VERSION && major <= MAXIMAL_SUPPORTED_OPENAM_VERSION
               ? (major - OPENAM_AM_DIFF)
               : major;
    }
}

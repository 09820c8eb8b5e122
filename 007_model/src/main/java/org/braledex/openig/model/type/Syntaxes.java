package org.braledex.openig.model.type;

import java.net.URI;
import java.net.URISyntaxException;

import org.braledex.util.time.Duration;

/**
 * Provides common {@link Syntax syntaxes}.
 */
public final class Syntaxes {

    /**
     * Holder of constants only; never instantiated.
     */
    @SuppressWarnings("PMD.UnnecessaryConstructor")
    private Syntaxes() {
    }

    /**
     * Plain object name syntax, do not abide to any rules.
     */
    public static final Syntax<String> PLAIN_SYNTAX = new Syntax<>("plain") {
        // Returns its input unchanged and never throws.
        @Override
        public String coerce(final String value) {
            return value;
        }
    };

    /**
     * URI syntax, must be compatible with {@link URI}.
     */
    public static final Syntax<URI> URI_SYNTAX = new Syntax<>("uri") {
        @Override
        public URI coerce(final String value) throws SyntaxException {
            // Relative references such as "a/b" also parse as a URI; only strings the URI grammar
            // rejects fail here.
            try {
                return new URI(value);
            } catch (URISyntaxException e) {
                throw new SyntaxException("The value cannot be coerced to a valid URI", e);
            }
        }
    };

    /**
     * Duration syntax compatible with {@link Duration} parser.
     */
    public static final Syntax<Duration> DURATION_SYNTAX = new Syntax<>("duration") {
        @Override
        public Duration coerce(final String value) throws SyntaxException {
            // Turns the unchecked parse failure into the checked SyntaxException and keeps the
            // original as cause.
            try {
                return Duration.duration(value);
            } catch (IllegalArgumentException e) {
                throw new SyntaxException("Can't parse duration", e);
            }
        }
    };
}

// Stand-in for the outside utility library: generates unique identifiers.
package org.braledex.util.generator;

import java.util.UUID;

/** Generates unique identifiers. */
@FunctionalInterface
public interface IdGenerator {

    /** Generates random UUIDs. */
    IdGenerator DEFAULT = () -> UUID.randomUUID().toString();

    /**
     * Generates a new identifier.
     *
     * @return the identifier
     */
    String generate();
}

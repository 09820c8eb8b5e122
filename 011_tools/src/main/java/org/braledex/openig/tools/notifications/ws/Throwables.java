package org.braledex.openig.tools.notifications.ws;

import java.util.Optional;

import org.braledex.openig.tools.Utils;

/**
 * Helpers on exceptions.
 */
public final class Throwables {

    private Throwables() {
    }

    /**
     * Finds the first throwable of the given type in the cause chain of {@code throwable}, itself included.
     *
     * @param throwable the exception to search
     * @param type the type sought
     * @param <T> the type sought
     * @return the first throwable of that type, or empty if the chain holds none
     */
    public static <T extends Throwable> Optional<T> find(final Throwable throwable, final Class<T> type) {
        return Utils.throwableCauses(throwable).stream()
                    .filter(type::isInstance)
                    .map(type::cast)
                    .findFirst();
    }
}

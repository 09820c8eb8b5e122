package org.braledex.openig.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * This class contains utility methods.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Copies list into the supplier's fresh list (for example ArrayList::new) and wraps it
     * read-only, so later changes to list do not show through.
     */
    public static <T> List<T> immutable(final List<T> list, final Supplier<List<T>> listSupplier) {
        List<T> result = listSupplier.get();
        result.addAll(list);
        return Collections.unmodifiableList(result);
    }

    /**
     * Same as immutable, for maps. The supplier chooses the map type and its ordering.
     */
    public static <K,V> Map<K, V> immutableMap(final Map<K, V> map, final Supplier<Map<K, V>> supplier) {
        Map<K, V> result = supplier.get();
        result.putAll(map);
        return Collections.unmodifiableMap(result);
    }

    /**
     * Returns all the causes of the given {@link Throwable}.
     * The risk of cycles are mitigated.
     * @param throwable the initial exception which has been thrown
     * @return all the causes of the given {@link Throwable}
     */
    public static List<Throwable> throwableCauses(Throwable throwable) {
        Objects.requireNonNull(throwable);
        List<Throwable> result = new ArrayList<>();
        // Stops at the first repeated cause, matched by equals. A cycle A→B→A yields [A, B].
        while (throwable != null && !result.contains(throwable)) {
            result.add(throwable);
            throwable = throwable.getCause();
        }
        return Collections.unmodifiableList(result);
    }
}

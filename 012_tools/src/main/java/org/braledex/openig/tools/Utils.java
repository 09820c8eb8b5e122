package org.braledex.openig.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.braledex.util.Reject;

/**
 * Contains a set of utility methods.
 *
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Creates and returns an immutable list containing the elements of the given one.
     * @param <T> type of the list elements.
     * @param list elements to initialize the new list.
     * @param listSupplier supplier used to construct the new list.
     * @return an immutable list containing the given elements.
     */
    public static <T> List<T> immutable(List<T> list, Supplier<List<T>> listSupplier) {
        // The supplier must return a fresh, modifiable list, because elements are added to it. The
        // returned view is only as immutable as no one else holding that list.
        List<T> result = listSupplier.get();
        result.addAll(list);
        return Collections.unmodifiableList(result);
    }

    /**
     * Creates and returns an immutable map containing the elements of the given one.
     * @param <K> type of the map keys.
     * @param <V> type of the map values.
     * @param map elements to initialize the new map.
     * @param supplier supplier used to construct the new map.
     * @return an immutable map containing the given elements.
     */
    public static <K, V> Map<K, V> immutableMap(Map<K, V> map, Supplier<Map<K, V>> supplier) {
        Map<K, V> result = supplier.get();
        // The same rule applies as for immutable: the supplied map must be new and modifiable. Its
        // type decides the ordering of the copy.
        result.putAll(map);
        return Collections.unmodifiableMap(result);
    }


    /**
     * Returns the list of throwable causes composing the throwable chain including given throwable.
     * @param throwable the throwable to represent as list of throwable.
     * @return the list of throwable causes composing the argument throwable chain.
     */
    public static List<Throwable> throwableCauses(Throwable throwable) {
        // Null is rejected up front even though the loop below would tolerate it, so the result
        // always holds at least the given throwable.
        Reject.ifNull(throwable);
        List<Throwable> result = new ArrayList<>();
        // The contains check stops on a cause cycle. For example, A caused by B caused by A yields
        // [A, B]. The order runs from the given throwable to its deepest cause.
        for ( ; throwable != null && !result.contains(throwable); throwable = throwable.getCause()) {
            result.add(throwable);
        }
        return Collections.unmodifiableList(result);
    }
}

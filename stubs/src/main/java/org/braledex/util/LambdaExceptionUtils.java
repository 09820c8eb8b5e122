// Stand-in for the outside utility library: lambdas that throw checked exceptions through java.util.function.
package org.braledex.util;

/** Turns throwing lambdas into {@code java.util.function} ones that rethrow the checked exception unchanged. */
public final class LambdaExceptionUtils {

    private LambdaExceptionUtils() {
    }

    /**
     * A consumer that may throw {@code E}.
     *
     * @param <T> the type of the argument
     * @param <E> the type of the exception thrown
     */
    @FunctionalInterface
    public interface ThrowingConsumer<T, E extends Exception> {

        /**
         * Consumes the value.
         *
         * @param value the value
         * @throws E if it fails
         */
        void accept(T value) throws E;
    }

    /**
     * Wraps a function; the checked exception it throws goes through unchanged.
     *
     * @param function the function
     * @param <T> the type of the argument
     * @param <R> the type of the result
     * @param <E> the type of the exception
     * @return the wrapping function
     * @throws E as thrown by the function when the result is applied
     */
    public static <T, R, E extends Exception> java.util.function.Function<T, R> rethrowFunction(
            final Function<T, R, E> function) throws E {
        return value -> {
            try {
                return function.apply(value);
            } catch (Exception e) {
                throw LambdaExceptionUtils.<RuntimeException>sneakyThrow(e);
            }
        };
    }

    /**
     * Wraps a consumer; the checked exception it throws goes through unchanged.
     *
     * @param consumer the consumer
     * @param <T> the type of the argument
     * @param <E> the type of the exception
     * @return the wrapping consumer
     * @throws E as thrown by the consumer when it is applied
     */
    public static <T, E extends Exception> java.util.function.Consumer<T> rethrowConsumer(
            final ThrowingConsumer<T, E> consumer) throws E {
        return value -> {
            try {
                consumer.accept(value);
            } catch (Exception e) {
                throw LambdaExceptionUtils.<RuntimeException>sneakyThrow(e);
            }
        };
    }

    /**
     * Wraps a supplier; the checked exception it throws goes through unchanged.
     *
     * @param supplier the supplier
     * @param <T> the type of the value
     * @param <E> the type of the exception
     * @return the wrapping supplier
     * @throws E as thrown by the supplier when it is called
     */
    public static <T, E extends Exception> java.util.function.Supplier<T> rethrowSupplier(
            final Supplier<T, E> supplier) throws E {
        return () -> {
            try {
                return supplier.get();
            } catch (Exception e) {
                throw LambdaExceptionUtils.<RuntimeException>sneakyThrow(e);
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <X extends Exception> X sneakyThrow(final Exception exception) throws X {
        throw (X) exception;
    }
}

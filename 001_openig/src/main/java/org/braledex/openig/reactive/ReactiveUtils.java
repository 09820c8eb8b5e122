/*
 * Converts an RxJava Single into a Promise that never fails with a checked exception, completing
 * the promise from the Single's success or error.
 */
package org.braledex.openig.reactive;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleConverter;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.PromiseImpl;

/**
 * Utility class for all 'as' extensions for reactive types.
 */
public final class ReactiveUtils {

    private ReactiveUtils() {}

    /**
     * @return transform a {@link Single} to a {@link Promise}.
     */
    public static <T> SingleConverter<T, Promise<T, NeverThrowsException>> toPromise() {
        // The Single is subscribed as soon as the converter is applied, and the promise is
        // returned before any value arrives.
        return single -> {
            final PromiseImpl<T, NeverThrowsException> promiseImpl = PromiseImpl.create();

            // Wrapped so the promise is completed under the MDC of the thread applying the
            // converter.
            single.subscribe(MdcAwareSingleObserver.mdcAwareSingleObserver(new SingleObserver<T>() {
                // The Disposable is not kept, so the returned promise cannot cancel the
                // subscription.
                @Override
                public void onSubscribe(@NonNull Disposable disposable) {
                }

                @Override
                public void onSuccess(@NonNull T t) {
                    promiseImpl.handleResult(t);
                }

                @Override
                public void onError(@NonNull Throwable throwable) {
                    // Every error goes to the runtime-exception path; a checked throwable, such as
                    // an IOException, is wrapped in a RuntimeException first.
                    if (throwable instanceof RuntimeException re) {
                        promiseImpl.handleRuntimeException(re);
                    } else {
                        promiseImpl.handleRuntimeException(new RuntimeException(throwable));
                    }
                }
            }));
            return promiseImpl;
        };
    }
}

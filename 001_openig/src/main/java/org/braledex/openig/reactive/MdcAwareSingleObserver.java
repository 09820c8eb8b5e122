/*
 * Wraps a SingleObserver so its result and error callbacks run under the logging MDC captured when
 * the wrapper was created. Each callback swaps that snapshot in, calls the delegate, and restores
 * the thread's previous MDC in a finally block, even if the delegate throws.
 */
package org.braledex.openig.reactive;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.Map;

import org.slf4j.MDC;

/**
 * MDC-aware Single Observer that restores the MDC captured at creation time while
 * notifying the delegate.
 *
 * @param <T> the type of the value emitted
 */
public final class MdcAwareSingleObserver<T> implements SingleObserver<T> {

    private final Map<String, String> mdc;
    private final SingleObserver<T> delegate;

    private MdcAwareSingleObserver(Map<String, String> mdc, SingleObserver<T> delegate) {
        this.mdc = mdc;
        this.delegate = delegate;
    }

    /**
     * Subscription is forwarded without touching the MDC.
     */
    @Override
    public void onSubscribe(@NonNull final Disposable disposable) {
        delegate.onSubscribe(disposable);
    }

    @Override
    public void onError(@NonNull final Throwable throwable) {
        Map<String, String> currentMDC = setMdc(mdc);
        try {
            delegate.onError(throwable);
        } finally {
            setMdc(currentMDC);
        }
    }

    @Override
    public void onSuccess(@NonNull final T t) {
        Map<String, String> currentMDC = setMdc(mdc);
        try {
            delegate.onSuccess(t);
        } finally {
            setMdc(currentMDC);
        }
    }

    public static <T> SingleObserver<T> mdcAwareSingleObserver(SingleObserver<T> delegate) {
        // The snapshot comes from the thread calling this factory, which may not be the thread
        // that later delivers the result.
        return new MdcAwareSingleObserver<>(MDC.getCopyOfContextMap(), delegate);
    }

    /**
     * Returns the MDC that was in place so callers can restore it; a null map, as
     * getCopyOfContextMap gives for an empty context, clears the MDC instead.
     */
    private static Map<String, String> setMdc(Map<String, String> newMdc) {
        Map<String, String> currentMDC = MDC.getCopyOfContextMap();
        if (newMdc != null) {
            MDC.setContextMap(newMdc);
        } else {
            MDC.clear();
        }
        return currentMDC;
    }
}

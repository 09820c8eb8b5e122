package org.braledex.openig.reactive;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.functions.Function;

import java.nio.CharBuffer;
import java.util.ArrayDeque;
import java.util.Queue;

import org.reactivestreams.Publisher;

/**
 * Reactive operator to split a Flowable Upstream<CharBuffer> in several
 * Downstream<String>, one for each line terminator found (e.g "\r\n", '\r' or '\n').
 */
public class CharBufferToLineFlowableTransformer implements FlowableTransformer<CharBuffer, String> {

    @NonNull
    @Override
    public Publisher<String> apply(@NonNull final Flowable<CharBuffer> upstream) {
        // Create a LineBuilder for each entity
        return Flowable.defer(() -> {
            // Deferring gives each subscription its own LineBuilder and mapper state, so partial
            // lines and a pending CR are never shared between subscribers.
            final LineBuilder lineBuilder = new LineBuilder();
            // concatMap keeps the buffers in order, which is needed because a line may span
            // several buffers. After upstream completes, flush emits any trailing text that had no
            // terminator.
            return upstream
                    .concatMap(new CharBufferToLinesMapper(lineBuilder))
                    .concatWith(flush(lineBuilder));
        });
    }

    /**
     * Checks {@link LineBuilder} remaining value and emit a {@link Maybe} containing it if its size
     * > 0 ; or complete otherwise.
     * @param lineBuilder the line builder holding the remaining characters
     */
    private Maybe<String> flush(LineBuilder lineBuilder) {
        // An empty remainder emits nothing. So "a\nb" gives "a", "b", while "a\n" gives only "a".
        return Maybe.create(emitter -> {
            String remainingString = lineBuilder.flush();
            if (remainingString.length() > 0) {
                emitter.onSuccess(remainingString);
            } else {
                emitter.onComplete();
            }
        });
    }

    private final static class LineBuilder {
        private StringBuilder line = new StringBuilder();

        private void append(char c) {
            line.append(c);
        }

        private String flush() {
            return line.toString();
        }

        private void reset() {
            line = new StringBuilder();
        }
    }

    /**
     * The upstream signal is a {@link CharBuffer}. We need to transform each of them
     * into as many {@link String}s as we have line terminators. Each String is
     * a new signal that will be sent to the downstream.
     * <br/>
     * This Function implementation will do the transformations. Each of its call will produce a
     * {@link Flowable<String>}.
     */
    private final static class CharBufferToLinesMapper implements Function<CharBuffer, Flowable<String>> {


        /**
         * This flag survives across buffers, so a CR at the end of one buffer and an LF at the
         * start of the next count as a single terminator.
         */
        private boolean skipLF = false;
        Queue<String> results = new ArrayDeque<>();

        private final LineBuilder lineBuilder;

        private CharBufferToLinesMapper(LineBuilder lineBuilder) {
            this.lineBuilder = lineBuilder;
        }

        @Override
        public Flowable<String> apply(CharBuffer buffer) throws Throwable {
            // No mutexes implemented for thread safety. We assume a flux
            // verifies the specification rule 1.3 : on onNext method return,
            // the Publisher signals have finished.
            buffer.mark();
            // The queue is reused on every call, so each returned Flowable has to be drained
            // before the next buffer is mapped. concatMap maps the next buffer only after the
            // previous inner Flowable has completed.
            results.clear();
            while(buffer.hasRemaining()) {
                char charRead = buffer.get();
                // Filter LF
                boolean isLN = charRead == '\n';
                // Filter CR
                boolean isCR = charRead == '\r';

                if(!isLN && !isCR) {
                    lineBuilder.append(charRead);
                    skipLF = false;
                    continue;
                }

                // A CR/LF pair is considered to be a single line terminator
                if(skipLF && isLN) {
                    skipLF = false;
                    continue;
                }

                // Consecutive terminators produce empty lines. For example, "a\r\nb\rc\n\n" gives
                // "a", "b", "c", "".
                results.add(lineBuilder.flush());
                lineBuilder.reset();
                skipLF=isCR;
            }
            return Flowable.fromIterable(results);
        }
    }
}

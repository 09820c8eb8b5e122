package org.braledex.openig.assertion.plugin;

import java.util.Objects;

import javax.script.ScriptException;

import org.braledex.http.Filter;
import org.braledex.http.protocol.Request;
import org.braledex.openig.assertion.IdentityAssertionClaims;
import org.braledex.openig.el.Bindings;
import org.braledex.openig.heap.Heap;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.TypeInfo;
import org.braledex.openig.script.AbstractScriptableHeapObject;
import org.braledex.openig.script.Script;
import org.braledex.openig.util.JsonValues;
import org.braledex.services.context.Context;
import org.braledex.util.LambdaExceptionUtils;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * Scriptable implementation of an {@link IdentityAssertionPlugin}.
 *
 * <p>Configuration of this implementation requires <b>{@code type}</b> to be set to
 * {@code ScriptableIdentityAssertionPlugin} and an additional mandatory {@code script} field which
 * should be set to a script expression.</p>
 * <p>
 * The script has to return an {@link IdentityAssertionClaims}.
 * <p>
 * Example:
 * <pre>
 * IdentityAssertionClaims subjectSub = new IdentityAssertionClaims("sub", "user@example.com");
 *
 * return subjectSub;
 * </pre>
 */
public class ScriptableIdentityAssertionPlugin extends AbstractScriptableHeapObject<IdentityAssertionClaims>
        implements IdentityAssertionPlugin {

    /**
     * Never null. When nothing is configured, the heaplet supplies a pass-through filter.
     */
    private final Filter preProcessingFilter;

    /**
     * Constructor.
     *
     * @param compiledScript
     *            The compiled script
     * @param heap
     *            The heap.
     * @param name
     *            The object's name in the heap.
     * @param preProcessingFilter
     *            A filter to invoke prior to executing this plugin.
     */
    ScriptableIdentityAssertionPlugin(final Script compiledScript, final Heap heap, final String name,
                                      final Filter preProcessingFilter) {
        super(compiledScript, heap, name);
        // A null filter is rejected at construction rather than failing later when the filter is
        // used.
        this.preProcessingFilter = Objects.requireNonNull(preProcessingFilter);
    }

    @Override
    public Filter preProcessingFilter() {
        return preProcessingFilter;
    }

    @Override
    public Promise<IdentityAssertionClaims, IdentityAssertionPluginException> process(final Context context,
                                                                                     final Request request) {
        // Every failure of the script run is treated as a ScriptException. If the script threw an
        // IdentityAssertionPluginException, that exception is unwrapped and propagated as-is, so
        // its message reaches the caller. Any other failure is wrapped as "Unexpected script
        // failure" with the ScriptException kept as its cause.
        return runScriptAsync(Bindings.bindings(context, request), context, IdentityAssertionClaims.class)
                .thenCatchAsync(e -> {
                    final Throwable cause = e.getCause();
                    if (cause instanceof IdentityAssertionPluginException) {
                        return Promises.newExceptionPromise((IdentityAssertionPluginException) cause);
                    } else {
                        return Promises.newExceptionPromise(new IdentityAssertionPluginException(
                                "Unexpected script failure",
                                e));
                    }
                });

    }

    /**
     * Creates and initializes a scriptable plugin in a heap environment.
     */
    @TypeInfo(ScriptableIdentityAssertionPluginTypeProvider.class)
    public static class Heaplet extends AbstractScriptableHeaplet<IdentityAssertionClaims> {

        static final String CONFIG_PRE_PROCESSING_FILTER = "preProcessingFilter";
        private Filter preProcessingFilter;

        @Override
        public Object create() throws HeapException {
            // newInstance reads this field, so it has to be assigned before super.create() builds
            // the plugin. The setting is optional. When present, it must resolve to a Filter heap
            // object, and rethrowFunction lets the resulting HeapException escape the lambda. When
            // absent, a pass-through filter is used, which behaves like the interface default.
            preProcessingFilter = config.get(CONFIG_PRE_PROCESSING_FILTER)
                    .as(JsonValues.optional())
                    .map(LambdaExceptionUtils.rethrowFunction(expression -> expression.as(
                            JsonValues.requiredHeapObject(heap, Filter.class))))
                    .orElseGet(() -> (context, request, next) -> next.handle(context, request));
            return super.create();
        }

        @Override
        public ScriptableIdentityAssertionPlugin newInstance(final Script script, final Heap heap)
                throws HeapException {
            return new ScriptableIdentityAssertionPlugin(script, heap, name, preProcessingFilter);
        }
    }

}

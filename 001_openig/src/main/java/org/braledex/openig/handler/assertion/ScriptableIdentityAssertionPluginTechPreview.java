/*
 * Computes assertion claims by running a configured script. The plugin's process method adds the
 * validated incoming claims to the standard bindings for the context and request, under the name
 * "incomingClaims". It then runs the script asynchronously and expects an IdentityAssertionClaims
 * result. The Heaplet's create resolves the optional pre-processing filter into a field before
 * calling the parent create, and newInstance passes that field to each new plugin.
 */
package org.braledex.openig.handler.assertion;

import static org.braledex.openig.el.Bindings.bindings;
import static org.braledex.openig.util.JsonValues.optional;
import static org.braledex.openig.util.JsonValues.requiredHeapObject;
import static org.braledex.util.LambdaExceptionUtils.rethrowFunction;

import java.util.Map;

import org.braledex.http.Filter;
import org.braledex.http.protocol.Request;
import org.braledex.openig.el.Bindings;
import org.braledex.openig.heap.Heap;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.NoTypeInfo;
import org.braledex.openig.script.AbstractScriptableHeapObject;
import org.braledex.openig.script.Script;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * An identity assertion plugin implemented with a script
 */
public class ScriptableIdentityAssertionPluginTechPreview
        extends AbstractScriptableHeapObject<IdentityAssertionClaims>
        implements IdentityAssertionPluginTechPreview {

    private static final String CONFIG_PRE_PROCESSING_FILTER = "preProcessingFilter";
    private final Filter preProcessingFilter;

    ScriptableIdentityAssertionPluginTechPreview(final Script compiledScript,
                                                 final Heap heap,
                                                 final String name,
                                                 final Filter preProcessingFilter) {
        super(compiledScript, heap, name);
        this.preProcessingFilter = preProcessingFilter;
    }

    @Override
    public Filter preProcessingFilter() {
        return preProcessingFilter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Promise<IdentityAssertionClaims, IdentityAssertionException> process(final Context context,
                                                                                final Request request,
                                                                                final Map<String, Object> incomingClaims) {
        final Bindings bindings = bindings(context, request).bind("incomingClaims", incomingClaims);
        return runScriptAsync(bindings, context, IdentityAssertionClaims.class)
                .thenCatch(e -> {
                    // A script that fails with its own IdentityAssertionException keeps that
                    // exception, so its message becomes the assertionError claim. Any other
                    // failure is replaced by a generic message.
                    if (e.getCause() instanceof IdentityAssertionException) {
                        throw (IdentityAssertionException) e.getCause();
                    }
                    throw new IdentityAssertionException("Error when calling the plugin", e);
                });
    }

    @NoTypeInfo
    public static class Heaplet extends AbstractScriptableHeaplet<IdentityAssertionClaims> {
        private Filter preProcessingFilter;
        @Override
        public Object create() throws HeapException {
            // When "preProcessingFilter" is configured, it must name a Filter heap object. When it
            // is absent, a pass-through filter is used, matching the interface default.
            preProcessingFilter = config.get(CONFIG_PRE_PROCESSING_FILTER)
                                        .as(optional())
                                        .map(rethrowFunction(value -> value.as(requiredHeapObject(heap, Filter.class))))
                                        .orElseGet(() -> (context, request, next) -> next.handle(context, request));
            return super.create();
        }

        @Override
        public ScriptableIdentityAssertionPluginTechPreview newInstance(final org.braledex.openig.script.Script script,
                                                                        final Heap heap)
                throws HeapException {
            return new ScriptableIdentityAssertionPluginTechPreview(script, heap, name, preProcessingFilter);
        }
    }
}

/*
 * Runs a configured script to adjust a JWT validator builder, exposing the builder to the script
 * under the name builder. The heaplet wraps the script it is given together with the heap and its
 * own name.
 */
package org.braledex.openig.filter.jwt;

import javax.script.ScriptException;

import org.braledex.openig.el.Bindings;
import org.braledex.openig.heap.Heap;
import org.braledex.openig.model.type.service.NoTypeInfo;
import org.braledex.openig.script.AbstractScriptableHeapObject;
import org.braledex.openig.script.Script;
import org.braledex.openig.tools.jwt.validation.JwtValidator;

/**
 * From the {@code builder} parameter, modify the {@link JwtValidator.Builder} to finish to tune the
 * behavior of the {@link JwtValidator}.
 */
public class ScriptableJwtValidatorCustomizer extends AbstractScriptableHeapObject<JwtValidator.Builder>
    implements JwtValidatorCustomizer {

    ScriptableJwtValidatorCustomizer(Script compiledScript, Heap heap, String name) {
        super(compiledScript, heap, name);
    }


    @Override
    public void enrich(JwtValidator.Builder builder) {
        try {
            // The script's return value is ignored; only its changes to the builder take effect.
            runScript(Bindings.bindings().bind("builder", builder), null, JwtValidator.Builder.class);
        } catch (ScriptException se) {
            // Because enrich declares no checked exception, a script failure reaches the caller
            // building the validator as an unchecked exception.
            throw new IllegalStateException(se);
        }
    }

    /**
     * Creates a {@link ScriptableJwtValidatorCustomizer} from the compiled script.
     */
    @NoTypeInfo
    public static class Heaplet
        extends AbstractScriptableHeaplet<JwtValidator.Builder> {

        @Override
        public ScriptableJwtValidatorCustomizer newInstance(Script script, Heap heap) {
            return new ScriptableJwtValidatorCustomizer(script, heap, name);
        }
    }
}

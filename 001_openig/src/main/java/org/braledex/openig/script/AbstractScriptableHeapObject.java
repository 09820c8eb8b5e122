package org.braledex.openig.script;

import static java.lang.String.format;
import static org.braledex.util.promise.Promises.newExceptionPromise;
import static org.braledex.util.promise.Promises.newResultPromise;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptException;

import org.braledex.json.JsonValue;
import org.braledex.openig.config.Environment;
import org.braledex.openig.el.Bindings;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.Heap;
import org.braledex.openig.heap.HeapException;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A heap object whose work is done by a script. Each run binds the bindings given by the caller, plus:
 * <ul>
 *     <li>{@code logger}: a logger named after the class and the heap object;</li>
 *     <li>{@code context}: the context of the run, if the bindings have none;</li>
 *     <li>{@code globals}: a map kept across the runs, first filled with the {@code globals} of the
 *     configuration; each of those initial entries is also bound as a variable;</li>
 *     <li>the {@code args} of the configuration, each as a variable.</li>
 * </ul>
 *
 * @param <V> the type of the values the script returns
 */
public abstract class AbstractScriptableHeapObject<V> {

    private final Script script;
    private final Logger logger;

    /**
     * Creates a scriptable heap object.
     *
     * @param compiledScript the compiled script
     * @param heap the heap of the object
     * @param name the name of the object in the heap
     */
    protected AbstractScriptableHeapObject(final Script compiledScript, final Heap heap, final String name) {
        this.script = compiledScript;
        this.logger = LoggerFactory.getLogger(getClass().getName() + "." + name);
    }

    /**
     * Runs the script and returns its value.
     *
     * @param bindings the bindings of the run
     * @param context the context of the run, may be {@code null}
     * @param clazz the type of the value the script must return ({@code null} is accepted)
     * @return the value the script returns
     * @throws ScriptException if the script fails or returns a value of another type
     */
    protected V runScript(final Bindings bindings, final Context context, final Class<V> clazz)
            throws ScriptException {
        return cast(script.run(variables(bindings, context)), clazz);
    }

    /**
     * Runs the script, which returns either a value or a promise of a value.
     *
     * @param bindings the bindings of the run
     * @param context the context of the run, may be {@code null}
     * @param clazz the type of the value the script must return or promise ({@code null} is accepted)
     * @return a promise of the value, failed with a {@link ScriptException} if the script or its promise fails, or
     * if the value is of another type
     */
    protected Promise<V, ScriptException> runScriptAsync(final Bindings bindings, final Context context,
                                                         final Class<V> clazz) {
        final Object result;
        try {
            result = script.run(variables(bindings, context));
            if (!(result instanceof Promise)) {
                return newResultPromise(cast(result, clazz));
            }
        } catch (ScriptException e) {
            return newExceptionPromise(e);
        }
        return promised((Promise<?, ?>) result, clazz);
    }

    private <R, E extends Exception> Promise<V, ScriptException> promised(final Promise<R, E> promise,
                                                                          final Class<V> clazz) {
        return promise.then(value -> cast(value, clazz), e -> {
            throw new ScriptException(e);
        });
    }

    private Map<String, Object> variables(final Bindings bindings, final Context context) {
        final Map<String, Object> variables = new LinkedHashMap<>(bindings.asMap());
        variables.put("logger", logger);
        if (context != null) {
            variables.putIfAbsent("context", context);
        }
        return variables;
    }

    @SuppressWarnings("unchecked")
    private static <V> V cast(final Object value, final Class<V> clazz) throws ScriptException {
        if (clazz == null) {
            return (V) value;
        }
        if (value != null && !clazz.isInstance(value)) {
            throw new ScriptException(format("The script returned a %s instead of a %s",
                                             value.getClass().getName(), clazz.getName()));
        }
        return clazz.cast(value);
    }

    /**
     * Creates a scriptable heap object from its configuration: {@code type} (required, {@value Script#GROOVY_MIME_TYPE}),
     * either {@code source} (the code, a string or a list of lines) or {@code file} (a path relative to the
     * {@code scripts/groovy} directory of the instance, see {@link Environment}), and the optional {@code args}
     * and {@code globals} objects (evaluated with the heap properties).
     *
     * @param <V> the type of the values the script returns
     */
    public abstract static class AbstractScriptableHeaplet<V> extends GenericHeaplet {

        private static final String CONFIG_TYPE = "type";
        private static final String CONFIG_SOURCE = "source";
        private static final String CONFIG_FILE = "file";
        private static final String CONFIG_ARGS = "args";
        private static final String CONFIG_GLOBALS = "globals";

        @Override
        public Object create() throws HeapException {
            return newInstance(compileScript(), heap);
        }

        /**
         * Creates the heap object around its compiled script.
         *
         * @param script the compiled script
         * @param heap the heap of the object
         * @return the heap object
         * @throws HeapException if the object cannot be created
         */
        public abstract AbstractScriptableHeapObject<V> newInstance(Script script, Heap heap) throws HeapException;

        private Script compileScript() throws HeapException {
            final String type = config.get(CONFIG_TYPE).as(evaluatedWithHeapProperties()).required().asString();
            final Map<String, Object> variables = new LinkedHashMap<>();
            final JsonValue globals = config.get(CONFIG_GLOBALS).as(evaluatedWithHeapProperties()).expect(Map.class);
            if (globals.isNotNull()) {
                variables.putAll(globals.asMap());
            }
            variables.put(CONFIG_GLOBALS, Collections.synchronizedMap(new LinkedHashMap<>(variables)));
            final JsonValue args = config.get(CONFIG_ARGS).as(evaluatedWithHeapProperties()).expect(Map.class);
            if (args.isNotNull()) {
                variables.putAll(args.asMap());
            }

            final JsonValue source = config.get(CONFIG_SOURCE);
            if (source.isNotNull() == config.get(CONFIG_FILE).isNotNull()) {
                throw new HeapException(format("'%s' needs either '%s' or '%s'", name, CONFIG_SOURCE, CONFIG_FILE));
            }
            if (source.isNotNull()) {
                final String code = source.isList()
                        ? String.join("\n", source.asList(String.class))
                        : source.asString();
                return Script.fromSource(type, name, code, variables);
            }
            final String file = config.get(CONFIG_FILE).as(evaluatedWithHeapProperties()).asString();
            return Script.fromFile(type, scriptFile(file), variables);
        }

        private File scriptFile(final String path) throws HeapException {
            final File file = new File(path);
            if (file.isAbsolute()) {
                return file;
            }
            final File directory = new File(heap.get("Environment", Environment.class).getInstanceDirectory(),
                                            "scripts" + File.separator + "groovy");
            return new File(directory, path);
        }
    }
}

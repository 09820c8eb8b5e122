package org.braledex.openig.script;

import static java.lang.String.format;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptException;

import org.braledex.openig.heap.HeapException;
import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.runtime.InvokerHelper;

import groovy.lang.Binding;
import groovy.lang.GroovyClassLoader;

/**
 * A compiled script and the variables bound in each of its runs. The only supported language is Groovy
 * ({@value #GROOVY_MIME_TYPE}); every run gets its own script instance, so runs may be concurrent.
 */
public final class Script {

    /** The media type of the Groovy scripts. */
    public static final String GROOVY_MIME_TYPE = "application/x-groovy";

    private final Class<?> scriptClass;
    private final Map<String, Object> variables;

    private Script(final Class<?> scriptClass, final Map<String, Object> variables) {
        this.scriptClass = scriptClass;
        this.variables = variables;
    }

    /**
     * Compiles a script given inline.
     *
     * @param mimeType the media type of the script
     * @param name the name of the script, for messages
     * @param source the source code
     * @param variables the variables bound in each run (the runtime bindings win over them)
     * @return the compiled script
     * @throws HeapException if the media type is not supported or the source does not compile
     */
    public static Script fromSource(final String mimeType, final String name, final String source,
                                    final Map<String, Object> variables) throws HeapException {
        checkMimeType(mimeType);
        try {
            return new Script(newLoader().parseClass(source, scriptName(name)), variables);
        } catch (CompilationFailedException e) {
            throw new HeapException(format("Cannot compile the script of '%s'", name), e);
        }
    }

    /**
     * Compiles a script file; the other classes and scripts of its directory can be used from it.
     *
     * @param mimeType the media type of the script
     * @param file the script file
     * @param variables the variables bound in each run (the runtime bindings win over them)
     * @return the compiled script
     * @throws HeapException if the media type is not supported, or the file cannot be read or compiled
     */
    public static Script fromFile(final String mimeType, final File file, final Map<String, Object> variables)
            throws HeapException {
        checkMimeType(mimeType);
        try {
            final GroovyClassLoader loader = newLoader();
            loader.addClasspath(file.getAbsoluteFile().getParent());
            return new Script(loader.parseClass(file), variables);
        } catch (CompilationFailedException | IOException e) {
            throw new HeapException(format("Cannot compile the script file '%s'", file), e);
        }
    }

    /**
     * Runs the script.
     *
     * @param bindings the variables of this run
     * @return the value the script returns
     * @throws ScriptException if the script fails; its cause is the exception the script threw
     */
    public Object run(final Map<String, Object> bindings) throws ScriptException {
        final Map<String, Object> all = new HashMap<>(variables);
        all.putAll(bindings);
        try {
            return InvokerHelper.createScript(scriptClass, new Binding(all)).run();
        } catch (Exception e) {
            throw new ScriptException(e);
        }
    }

    private static void checkMimeType(final String mimeType) throws HeapException {
        if (!GROOVY_MIME_TYPE.equals(mimeType)) {
            throw new HeapException(format("Unsupported script type '%s': only '%s' is supported",
                                           mimeType, GROOVY_MIME_TYPE));
        }
    }

    /** The class loader of one script, which stays open as long as the script lives. */
    private static GroovyClassLoader newLoader() {
        return new GroovyClassLoader(Script.class.getClassLoader());
    }

    /** A valid class name for an inline script. */
    private static String scriptName(final String name) {
        return "Script_" + String.valueOf(name).replaceAll("[^A-Za-z0-9_]", "_") + ".groovy";
    }
}

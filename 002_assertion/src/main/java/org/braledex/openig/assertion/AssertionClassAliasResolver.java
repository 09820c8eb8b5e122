/*
 * Maps short configuration names to the assertion module's component classes and reports which
 * heaplet types stand behind them. A static map is filled once at class load. resolve looks names
 * up in that map, and supportedTypes derives heaplet classes from its values.
 */
package org.braledex.openig.assertion;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.braledex.openig.alias.ClassAliasResolver;
import org.braledex.openig.assertion.handler.IdentityAssertionHandler;
import org.braledex.openig.assertion.plugin.ScriptableIdentityAssertionPlugin;
import org.braledex.openig.assertion.plugin.kerberos.KerberosIdentityAssertionPlugin;
import org.braledex.openig.assertion.plugin.kerberos.KeytabServiceLogin;
import org.braledex.openig.assertion.plugin.kerberos.UsernamePasswordServiceLogin;
import org.braledex.openig.heap.Heaplet;
import org.braledex.openig.heap.Heaplets;

/**
 * {@link ClassAliasResolver} that resolves the aliases specific to the assertion
 * module and translates them to {@link Class}es.
 */
public class AssertionClassAliasResolver implements ClassAliasResolver {

    /**
     * Keys are alias strings as written in configuration. Both methods read only this map, so a
     * new component needs just one entry here.
     */
    private static final Map<String, Class<?>> ALIASES = new HashMap<>();

    static {
        ALIASES.put("IdentityAssertionHandler", IdentityAssertionHandler.class);
        ALIASES.put("ScriptableIdentityAssertionPlugin", ScriptableIdentityAssertionPlugin.class);
        ALIASES.put("KerberosIdentityAssertionPlugin", KerberosIdentityAssertionPlugin.class);
        ALIASES.put("UsernamePasswordServiceLogin", UsernamePasswordServiceLogin.class);
        ALIASES.put("KeytabServiceLogin", KeytabServiceLogin.class);
    }

    @Override
    public Class<?> resolve(String alias) {
        // An unknown alias returns null, because HashMap.get returns null for an absent key.
        return ALIASES.get(alias);
    }

    @Override
    public Set<Class<? extends Heaplet>> supportedTypes() {
        // Classes for which Heaplets.findHeapletClass finds nothing are dropped. The rest are
        // collected into an unmodifiable set.
        return ALIASES.values()
                      .stream()
                      .map(Heaplets::findHeapletClass)
                      .filter(Optional::isPresent)
                      .map(Optional::get)
                      .collect(Collectors.toUnmodifiableSet());
    }
}

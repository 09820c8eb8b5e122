/*
 * Declares the configuration model for the scriptable identity assertion plugin: one component
 * type that implements IdentityAssertionPlugin, plus one optional attribute that refers to a
 * Filter.
 */
package org.braledex.openig.assertion.plugin;

import java.util.List;

import org.braledex.http.Filter;
import org.braledex.openig.model.component.Values;
import org.braledex.openig.model.type.AttributeDefinition;
import org.braledex.openig.model.type.ComponentTypeDefinition;
import org.braledex.openig.model.type.DefaultValueProvider;
import org.braledex.openig.model.type.InterfaceTypeDefinition;
import org.braledex.openig.model.type.TypeDefinitions;
import org.braledex.openig.script.AbstractScriptableTypeProvider;

/**
 * Returns the type definitions for {@link ScriptableIdentityAssertionPlugin.Heaplet}.
 */
public final class ScriptableIdentityAssertionPluginTypeProvider extends AbstractScriptableTypeProvider {

    @Override
    protected ComponentTypeDefinition componentTypeDefinition() {
        // The name matches the type value that configurations set for this plugin.
        return new ComponentTypeDefinition("ScriptableIdentityAssertionPlugin",
                new InterfaceTypeDefinition[] {TypeDefinitions.interfaceOf(IdentityAssertionPlugin.class)});
    }

    @Override
    protected List<AttributeDefinition> attributeDefinitions() {
        // preProcessingFilter defaults to nil. When it is unset, the Heaplet substitutes a filter
        // that simply passes the request to the next handler.
        return List.of(
                new AttributeDefinition(ScriptableIdentityAssertionPlugin.Heaplet.CONFIG_PRE_PROCESSING_FILTER,
                        TypeDefinitions.refTo(TypeDefinitions.interfaceOf(Filter.class)),
                        DefaultValueProvider.defined(Values.nil())));
    }
}

package org.braledex.openig.script;

import static org.braledex.openig.model.type.DefaultValueProvider.defined;
import static org.braledex.openig.model.type.TypeDefinitions.JSON_TYPE;
import static org.braledex.openig.model.type.TypeDefinitions.STRING_TYPE;
import static org.braledex.openig.model.type.TypeDefinitions.listOf;
import static org.braledex.openig.model.type.TypeDefinitions.unionOf;

import java.util.List;

import org.braledex.openig.model.component.Values;
import org.braledex.openig.model.type.AttributeDefinition;
import org.braledex.openig.model.type.ComponentTypeDefinition;
import org.braledex.openig.model.type.TypeDefinitionRegistry;
import org.braledex.openig.model.type.service.TypeDefinitionProvider;

/**
 * Registers the type of a scriptable heap object: the script attributes ({@code type}, {@code source},
 * {@code file}, {@code args}, {@code globals}) plus the attributes of the subclass.
 */
public abstract class AbstractScriptableTypeProvider implements TypeDefinitionProvider {

    @Override
    public void execute(final TypeDefinitionRegistry registry) {
        final ComponentTypeDefinition type = componentTypeDefinition();
        type.addAttribute(new AttributeDefinition("type", STRING_TYPE));
        type.addAttribute(new AttributeDefinition("source", unionOf(STRING_TYPE, listOf(STRING_TYPE)),
                                                  defined(Values.nil())));
        type.addAttribute(new AttributeDefinition("file", STRING_TYPE, defined(Values.nil())));
        type.addAttribute(new AttributeDefinition("args", JSON_TYPE, defined(Values.nil())));
        type.addAttribute(new AttributeDefinition("globals", JSON_TYPE, defined(Values.nil())));
        attributeDefinitions().forEach(type::addAttribute);
        registry.add(type);
    }

    /**
     * Returns the type of the component, without its attributes.
     *
     * @return the type of the component
     */
    protected abstract ComponentTypeDefinition componentTypeDefinition();

    /**
     * Returns the attributes of the component besides the script attributes.
     *
     * @return the attributes of the component besides the script attributes
     */
    protected abstract List<AttributeDefinition> attributeDefinitions();
}

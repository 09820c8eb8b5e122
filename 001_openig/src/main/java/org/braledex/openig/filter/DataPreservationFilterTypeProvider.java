/*
 * Describes the configuration of a filter component to a type registry: it declares a type named
 * "DataPreservationFilter" that implements Filter and gives it three attributes, each with a
 * default value. execute builds the definition, attaches the attributes, and then adds the type to
 * the registry passed in.
 */
package org.braledex.openig.filter;

import static org.braledex.openig.model.type.DefaultValueProvider.defined;
import static org.braledex.openig.model.type.TypeDefinitions.NUMBER_TYPE;
import static org.braledex.openig.model.type.TypeDefinitions.STRING_TYPE;
import static org.braledex.openig.model.type.TypeDefinitions.interfaceOf;

import org.braledex.http.Filter;
import org.braledex.openig.model.component.Values;
import org.braledex.openig.model.type.AttributeDefinition;
import org.braledex.openig.model.type.ComponentTypeDefinition;
import org.braledex.openig.model.type.InterfaceTypeDefinition;
import org.braledex.openig.model.type.TypeDefinitionRegistry;
import org.braledex.openig.model.type.service.TypeDefinitionProvider;

/**
 * Configuration type of instances of {@link DataPreservationFilter}.
 */
public class DataPreservationFilterTypeProvider implements TypeDefinitionProvider {

    @Override
    public void execute(TypeDefinitionRegistry registry) {
        // The Filter interface is the only entry in the interface array.
        ComponentTypeDefinition type =
                new ComponentTypeDefinition("DataPreservationFilter",
                        new InterfaceTypeDefinition[] {interfaceOf(Filter.class)});
        // String attribute whose default is the fixed English message below.
        type.addAttribute(new AttributeDefinition("noJavaScriptMessage",
                STRING_TYPE,
                defined(Values.string(
                        "Javascript is disabled in your browser, click on this button to replay the preserved original request",
                        STRING_TYPE))));
        // Numeric attribute with a default of 4096; no unit is stated here.
        type.addAttribute(new AttributeDefinition("maxContentLength",
                NUMBER_TYPE,
                defined(Values.number(Integer.valueOf(4096), NUMBER_TYPE))));
        // The duration type and value come from the openig.types package, not the model.type
        // imports above; the default is parsed from "5 minutes".
        type.addAttribute(new AttributeDefinition("lifetime",
                org.braledex.openig.types.TypeDefinitions.DURATION_TYPE,
                defined(org.braledex.openig.types.Values.duration("5 minutes"))));
        // Registration comes last, so the type is added only after all its attributes are
        // attached.
        registry.add(type);
    }
}

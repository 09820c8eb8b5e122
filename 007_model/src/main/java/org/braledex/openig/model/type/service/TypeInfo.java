package org.braledex.openig.model.type.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Must be used to annotate the primary implementation of component types.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface TypeInfo {
    /** Define the Object type implemented by the target component type. */
    Class<? extends TypeDefinitionProvider> value();
}

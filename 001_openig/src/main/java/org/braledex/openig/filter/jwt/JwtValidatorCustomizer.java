/*
 * Hook that lets configuration adjust a JWT validator builder before it is built.
 */
package org.braledex.openig.filter.jwt;

import org.braledex.openig.tools.jwt.validation.JwtValidator;

public interface JwtValidatorCustomizer {

    void enrich(JwtValidator.Builder builder);
}

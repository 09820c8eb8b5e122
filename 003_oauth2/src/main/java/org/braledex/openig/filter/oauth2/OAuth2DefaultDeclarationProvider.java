/*
 * Supplies a single default heap declaration, the name IssuerRepository bound to a new
 * IssuerRepository.Heaplet, as a one-element stream each time defaultDeclarations is called.
 */
package org.braledex.openig.filter.oauth2;

import java.util.stream.Stream;

import org.braledex.openig.filter.oauth2.client.IssuerRepository;
import org.braledex.openig.heap.DefaultDeclarationProvider;

/**
 * Defines OAuth2 default declarations.
 */
public class OAuth2DefaultDeclarationProvider implements DefaultDeclarationProvider {

    @Override
    public Stream<Declaration> defaultDeclarations() {
        return Stream.of(
                new Declaration("IssuerRepository", new IssuerRepository.Heaplet()));
    }
}

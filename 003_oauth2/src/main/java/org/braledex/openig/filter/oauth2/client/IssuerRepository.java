package org.braledex.openig.filter.oauth2.client;

import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.NoTypeInfo;

/**
 * The repository of the issuers (authorization servers) of a heap. Every gateway heap holds one, named
 * {@code IssuerRepository} (see {@link org.braledex.openig.filter.oauth2.OAuth2DefaultDeclarationProvider}).
 */
public final class IssuerRepository {

    /** Creates an {@link IssuerRepository} in a heap. */
    @NoTypeInfo
    public static class Heaplet extends GenericHeaplet {

        @Override
        public Object create() throws HeapException {
            return new IssuerRepository();
        }
    }
}

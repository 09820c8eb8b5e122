/*
 * Builds a CsrfFilter from heap configuration. The cookie name is required, the token header
 * defaults to "X-CSRF-Token", and safe-method exclusion is on unless set to false. An optional
 * failureHandler heap reference is handed to the builder. The string and boolean settings are
 * evaluated against the heap properties before use.
 */
package org.braledex.openig.filter;

import static org.braledex.openig.util.JsonValues.optional;
import static org.braledex.openig.util.JsonValues.requiredHeapObject;
import static org.braledex.util.LambdaExceptionUtils.rethrowFunction;

import java.util.Optional;

import org.braledex.http.Handler;
import org.braledex.http.filter.CsrfFilter;
import org.braledex.http.filter.CsrfFilter.Builder;
import org.braledex.http.filter.Filters;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.NoTypeInfo;

/**
 * Creates a new {@link CsrfFilter} object using Heaplet API.
 */
@NoTypeInfo
public class CsrfFilterHeaplet extends GenericHeaplet {

    @Override
    public Object create() throws HeapException {

        String cookieName = config.get("cookieName")
                                  .as(evaluatedWithHeapProperties())
                                  .required()
                                  .asString();
        Builder builder = Filters.newCsrfFilter(cookieName);

        String headerName = config.get("headerName").as(evaluatedWithHeapProperties()).defaultTo("X-CSRF-Token")
                .asString();
        builder.tokenHeader(headerName);

        boolean excludeSafeMethods = config.get("excludeSafeMethods")
                                           .as(evaluatedWithHeapProperties())
                                           .defaultTo(true)
                                           .asBoolean();
        // The builder is told to exclude safe methods only when the flag is true. False leaves the
        // builder as Filters.newCsrfFilter created it.
        if (excludeSafeMethods) {
            builder.excludeSafeMethods();
        }

        Optional<Handler> failureHandler = config.get("failureHandler")
                                                 .as(optional())
                                                 .map(rethrowFunction(
                                                    value -> value.as(requiredHeapObject(heap, Handler.class))));

        // With no failureHandler configured, the builder keeps its own default.
        failureHandler.ifPresent(builder::failureHandler);

        return builder.build();
    }

}

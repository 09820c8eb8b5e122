// Stand-in for the outside JSON resource library: a request to read a resource.
package org.braledex.json.resource;

import org.braledex.http.routing.Version;

/**
 * A request to read a resource.
 */
public final class ReadRequest extends Request {

    ReadRequest(final ResourcePath resourcePath) {
        super(resourcePath);
    }

    /**
     * Restricts the answer to the given field.
     *
     * @param field the field
     * @return this request
     */
    public ReadRequest addField(final String field) {
        addField0(field);
        return this;
    }

    /**
     * Sets the resource version asked for.
     *
     * @param version the version
     * @return this request
     */
    public ReadRequest setResourceVersion(final Version version) {
        setResourceVersion0(version);
        return this;
    }
}

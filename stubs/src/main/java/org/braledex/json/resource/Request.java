// Stand-in for the outside JSON resource library: what every request on a resource carries.
package org.braledex.json.resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.braledex.http.routing.Version;

/**
 * A request on a resource: the resource's path, the fields the answer is restricted to and the resource version.
 */
public abstract class Request {

    private final ResourcePath resourcePath;
    private final List<String> fields = new ArrayList<>();
    private Version resourceVersion;

    Request(final ResourcePath resourcePath) {
        this.resourcePath = resourcePath;
    }

    /**
     * Returns the path of the resource, relative to the request handler.
     *
     * @return the resource path
     */
    public ResourcePath getResourcePath() {
        return resourcePath;
    }

    /**
     * Returns the fields the answer is restricted to; empty for all of them.
     *
     * @return the fields
     */
    public List<String> getFields() {
        return Collections.unmodifiableList(fields);
    }

    /**
     * Returns the requested resource version, or {@code null}.
     *
     * @return the resource version
     */
    public Version getResourceVersion() {
        return resourceVersion;
    }

    void addField0(final String field) {
        fields.add(field);
    }

    void setResourceVersion0(final Version version) {
        resourceVersion = version;
    }
}

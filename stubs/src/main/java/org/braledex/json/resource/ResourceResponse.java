// Stand-in for the outside JSON resource library: a resource, as read.
package org.braledex.json.resource;

import org.braledex.json.JsonValue;

/**
 * A resource, as read: its JSON content.
 */
public final class ResourceResponse implements Response {

    private final JsonValue content;

    ResourceResponse(final JsonValue content) {
        this.content = content;
    }

    /**
     * Returns the resource's content.
     *
     * @return the content
     */
    public JsonValue getContent() {
        return content;
    }
}

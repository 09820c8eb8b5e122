// Stand-in for the outside JSON resource library: a request to perform an action on a resource.
package org.braledex.json.resource;

import org.braledex.http.routing.Version;
import org.braledex.json.JsonValue;

/**
 * A request to perform a named action on a resource, with an optional JSON content.
 */
public final class ActionRequest extends Request {

    private final String action;
    private JsonValue content = new JsonValue(null);

    ActionRequest(final ResourcePath resourcePath, final String action) {
        super(resourcePath);
        this.action = action;
    }

    /**
     * Returns the action's name.
     *
     * @return the action
     */
    public String getAction() {
        return action;
    }

    /**
     * Returns the content of the request, a JSON null if none.
     *
     * @return the content
     */
    public JsonValue getContent() {
        return content;
    }

    /**
     * Sets the content of the request.
     *
     * @param content the content
     * @return this request
     */
    public ActionRequest setContent(final JsonValue content) {
        this.content = content == null ? new JsonValue(null) : content;
        return this;
    }

    /**
     * Restricts the answer to the given field (a JSON pointer such as {@code properties/mail}).
     *
     * @param field the field
     * @return this request
     */
    public ActionRequest addField(final String field) {
        addField0(field);
        return this;
    }

    /**
     * Sets the resource version asked for.
     *
     * @param version the version
     * @return this request
     */
    public ActionRequest setResourceVersion(final Version version) {
        setResourceVersion0(version);
        return this;
    }
}

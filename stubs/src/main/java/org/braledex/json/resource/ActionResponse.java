// Stand-in for the outside JSON resource library: the answer to an action.
package org.braledex.json.resource;

import org.braledex.json.JsonValue;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * The answer to an action: a JSON content.
 */
public final class ActionResponse implements Response {

    private final JsonValue content;

    ActionResponse(final JsonValue content) {
        this.content = content;
    }

    /**
     * Returns the JSON content of the answer.
     *
     * @return the content
     */
    public JsonValue getJsonContent() {
        return content;
    }

    /**
     * Returns a promise completed with this answer.
     *
     * @return the promise
     */
    public Promise<ActionResponse, ResourceException> asPromise() {
        return Promises.newResultPromise(this);
    }
}

// Stand-in for the outside JSON resource library: answer factory.
package org.braledex.json.resource;

import org.braledex.json.JsonValue;

/**
 * Creates answers.
 */
public final class Responses {

    private Responses() {
    }

    /**
     * Returns the answer to an action.
     *
     * @param content the JSON content
     * @return the answer
     */
    public static ActionResponse newActionResponse(final JsonValue content) {
        return new ActionResponse(content);
    }

    /**
     * Returns a resource.
     *
     * @param content the resource's content
     * @return the resource
     */
    public static ResourceResponse newResourceResponse(final JsonValue content) {
        return new ResourceResponse(content);
    }
}

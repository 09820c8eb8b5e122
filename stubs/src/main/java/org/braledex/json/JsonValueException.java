// Stand-in for the outside JSON library: the error about a JSON node, naming the node's pointer.
package org.braledex.json;

/**
 * An unchecked exception about a JSON node; its message starts with the pointer of the node.
 */
public class JsonValueException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates an exception about a node.
     *
     * @param value the node
     * @param message what is wrong with it
     */
    public JsonValueException(final JsonValue value, final String message) {
        super(describe(value, message));
    }

    /**
     * Creates an exception about a node.
     *
     * @param value the node
     * @param cause what went wrong with it
     */
    public JsonValueException(final JsonValue value, final Throwable cause) {
        super(describe(value, cause == null ? null : cause.getMessage()), cause);
    }

    private static String describe(final JsonValue value, final String message) {
        return value == null ? message : value.getPointer() + ": " + message;
    }
}

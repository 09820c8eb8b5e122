// Stand-in for the outside JSON library: a pointer to a node of a JSON tree.
package org.braledex.json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An immutable JSON pointer such as {@code /a/0/b}. A string without a leading slash is read as if it had one.
 */
public final class JsonPointer implements Iterable<String> {

    private final List<String> tokens;

    /** Creates the pointer to the root of a tree. */
    public JsonPointer() {
        this.tokens = Collections.emptyList();
    }

    /**
     * Parses a pointer such as {@code /a/b}; {@code ~1} and {@code ~0} stand for {@code /} and {@code ~}.
     *
     * @param pointer the pointer text
     */
    public JsonPointer(final String pointer) {
        String text = pointer.startsWith("/") ? pointer.substring(1) : pointer;
        if (text.isEmpty()) {
            this.tokens = Collections.emptyList();
        } else {
            List<String> parsed = new ArrayList<>();
            for (String token : text.split("/", -1)) {
                parsed.add(token.replace("~1", "/").replace("~0", "~"));
            }
            this.tokens = Collections.unmodifiableList(parsed);
        }
    }

    /**
     * Copies a pointer.
     *
     * @param pointer the pointer to copy
     */
    public JsonPointer(final JsonPointer pointer) {
        this.tokens = pointer.tokens;
    }

    private JsonPointer(final List<String> tokens) {
        this.tokens = Collections.unmodifiableList(tokens);
    }

    /**
     * Parses a pointer.
     *
     * @param pointer the pointer text
     * @return the pointer
     */
    public static JsonPointer ptr(final String pointer) {
        return new JsonPointer(pointer);
    }

    /**
     * Returns the pointer to a child of the node this pointer points to.
     *
     * @param child the key of the child
     * @return the child pointer
     */
    public JsonPointer child(final String child) {
        List<String> childTokens = new ArrayList<>(tokens);
        childTokens.add(child);
        return new JsonPointer(childTokens);
    }

    /**
     * Returns the pointer to an element of the list this pointer points to.
     *
     * @param index the index of the element
     * @return the child pointer
     */
    public JsonPointer child(final int index) {
        return child(String.valueOf(index));
    }

    /**
     * Returns the last token.
     *
     * @return the last token, or {@code null} for the root
     */
    public String leaf() {
        return tokens.isEmpty() ? null : tokens.get(tokens.size() - 1);
    }

    @Override
    public Iterator<String> iterator() {
        return tokens.iterator();
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof JsonPointer && tokens.equals(((JsonPointer) o).tokens);
    }

    @Override
    public int hashCode() {
        return tokens.hashCode();
    }

    /** Returns the pointer text; the root is {@code /}. */
    @Override
    public String toString() {
        if (tokens.isEmpty()) {
            return "/";
        }
        StringBuilder sb = new StringBuilder();
        for (String token : tokens) {
            sb.append('/').append(token.replace("~", "~0").replace("/", "~1"));
        }
        return sb.toString();
    }
}

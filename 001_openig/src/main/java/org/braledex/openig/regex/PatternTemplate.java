package org.braledex.openig.regex;

import java.util.regex.Matcher;

/**
 * A template that builds a string from the groups of a regular expression match: {@code $n} is replaced by
 * group {@code n} (an empty string if the group did not match) and {@code \} escapes the next character, e.g.
 * {@code "$2, $1"}.
 */
public final class PatternTemplate {

    private final String template;

    /**
     * Creates a template.
     *
     * @param template the template, holding {@code $n} group references
     */
    public PatternTemplate(final String template) {
        this.template = template;
    }

    /**
     * Applies the template to a successful match.
     *
     * @param matcher the matcher of the match
     * @return the string built from the template and the groups of the match
     */
    public String applyTo(final Matcher matcher) {
        final StringBuilder result = new StringBuilder();
        int i = 0;
        while (i < template.length()) {
            final char c = template.charAt(i++);
            if (c == '\\' && i < template.length()) {
                result.append(template.charAt(i++));
            } else if (c == '$' && i < template.length() && Character.isDigit(template.charAt(i))) {
                int group = 0;
                while (i < template.length() && Character.isDigit(template.charAt(i))
                        && group * 10 + (template.charAt(i) - '0') <= matcher.groupCount()) {
                    group = group * 10 + (template.charAt(i++) - '0');
                }
                final String value = matcher.group(group);
                result.append(value == null ? "" : value);
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    @Override
    public String toString() {
        return template;
    }
}

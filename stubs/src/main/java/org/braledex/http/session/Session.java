// Stand-in for the outside HTTP library: the session of a client, a map of attributes.
package org.braledex.http.session;

import java.util.Map;

/** The session of a client: a map of attributes kept across its requests. */
public interface Session extends Map<String, Object> {
}

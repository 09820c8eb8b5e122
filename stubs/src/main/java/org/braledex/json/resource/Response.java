// Stand-in for the outside JSON resource library: what every answer to a request is.
package org.braledex.json.resource;

/**
 * The answer to a request on a resource.
 */
public interface Response {
}

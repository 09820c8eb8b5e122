// Stand-in for the outside secrets library: a principal (user name) with its secret.
package org.braledex.secrets.credentials;

import org.braledex.secrets.GenericSecret;

/**
 * A principal (user name) with its secret (password).
 *
 * @param principal the principal
 * @param secret the secret
 */
public record PrincipalAndSecret(String principal, GenericSecret secret) {
}

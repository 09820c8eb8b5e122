// Stand-in for the outside secrets library: the kind of key a crypto key holds.
package org.braledex.secrets.keys;

/** The kind of key a {@link CryptoKey} holds. */
public enum KeyType {
    /** A symmetric key. */
    SECRET,
    /** The public key of a key pair. */
    PUBLIC,
    /** The private key of a key pair. */
    PRIVATE
}

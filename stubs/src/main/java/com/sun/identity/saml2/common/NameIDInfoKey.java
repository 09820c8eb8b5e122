// Stand-in for the SAML library: the key naming a federated name identifier.
package com.sun.identity.saml2.common;

/**
 * Names a name identifier between a hosted and a remote entity; {@link #toValueString()} and {@link #parse(String)}
 * turn it into a string and back.
 */
public final class NameIDInfoKey {

    private static final String SEPARATOR = "|";

    private final String nameIdValue;
    private final String hostEntityId;
    private final String remoteEntityId;

    /**
     * Creates the key.
     *
     * @param nameIdValue the value of the name identifier
     * @param hostEntityId the hosted entity
     * @param remoteEntityId the remote entity
     */
    public NameIDInfoKey(final String nameIdValue, final String hostEntityId, final String remoteEntityId) {
        this.nameIdValue = nameIdValue;
        this.hostEntityId = hostEntityId;
        this.remoteEntityId = remoteEntityId;
    }

    /**
     * Reads a key written by {@link #toValueString()}.
     *
     * @param value the string form
     * @return the key
     * @throws SAML2Exception if the string is no key
     */
    public static NameIDInfoKey parse(final String value) throws SAML2Exception {
        final String[] parts = value == null ? new String[0] : value.split("\\" + SEPARATOR, 3);
        if (parts.length != 3) {
            throw new SAML2Exception("Not a name identifier key: " + value);
        }
        return new NameIDInfoKey(parts[2], parts[0], parts[1]);
    }

    /**
     * Returns the string form: the entities, then the name identifier (which may hold the separator).
     *
     * @return the string form
     */
    public String toValueString() {
        return hostEntityId + SEPARATOR + remoteEntityId + SEPARATOR + nameIdValue;
    }

    /**
     * Returns the value of the name identifier.
     *
     * @return the value
     */
    public String getNameIDValue() {
        return nameIdValue;
    }

    /**
     * Returns the hosted entity.
     *
     * @return the entity ID
     */
    public String getHostEntityID() {
        return hostEntityId;
    }
}

// Stand-in for the outside JOSE library: builds an encrypted JWT.
package org.braledex.json.jose.builders;

import java.security.Key;
import java.util.LinkedHashMap;
import java.util.Map;

import org.braledex.json.jose.jwe.EncryptedJwt;
import org.braledex.json.jose.jwe.JweHeader;

/** Builds an {@link EncryptedJwt}. */
public class EncryptedJwtBuilder extends AbstractJwtBuilder {

    final Map<String, Object> header = new LinkedHashMap<>();
    /** The recipient's key. */
    protected final Key encryptionKey;

    EncryptedJwtBuilder(final Key encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    /**
     * Starts the header.
     *
     * @return the header builder
     */
    public JweHeaderBuilder headers() {
        return new JweHeaderBuilder(this);
    }

    /**
     * Returns a copy of the header.
     *
     * @return the header
     */
    protected JweHeader header() {
        return new JweHeader(new LinkedHashMap<>(header));
    }

    @Override
    public EncryptedJwt asJwt() {
        return new EncryptedJwt(header(), claimsSet, encryptionKey);
    }
}

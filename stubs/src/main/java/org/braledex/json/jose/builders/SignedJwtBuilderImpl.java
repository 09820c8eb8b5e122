// Stand-in for the outside JOSE library: builds a signed JWT.
package org.braledex.json.jose.builders;

import java.util.LinkedHashMap;
import java.util.Map;

import org.braledex.json.jose.jws.JwsHeader;
import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.json.jose.jws.handlers.SigningHandler;
import org.braledex.secrets.keys.DataEncryptionKey;
import org.braledex.secrets.keys.KeyFormatRaw;

/** Builds a {@link SignedJwt}. */
public class SignedJwtBuilderImpl extends AbstractJwtBuilder {

    final Map<String, Object> header = new LinkedHashMap<>();
    private final SigningHandler signingHandler;

    SignedJwtBuilderImpl(final SigningHandler signingHandler) {
        this.signingHandler = signingHandler;
    }

    /**
     * Starts the header.
     *
     * @return the header builder
     */
    public JwsHeaderBuilder headers() {
        return new JwsHeaderBuilder(this);
    }

    /**
     * Nests the signed JWT in a JWE.
     *
     * @param encryptionKey the recipient's key
     * @return the builder of the JWE
     */
    public SignedThenEncryptedJwtBuilder encrypt(final DataEncryptionKey encryptionKey) {
        return new SignedThenEncryptedJwtBuilder(this, KeyFormatRaw.INSTANCE.export(encryptionKey));
    }

    @Override
    public SignedJwt asJwt() {
        return new SignedJwt(new JwsHeader(new LinkedHashMap<>(header)), claimsSet, signingHandler);
    }
}

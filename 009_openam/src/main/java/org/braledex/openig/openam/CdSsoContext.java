package org.braledex.openig.openam;

import java.util.NoSuchElementException;
import java.util.Objects;

import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.openig.http.protocol.CookieBuilder;
import org.braledex.openig.tools.JwtUtil;
import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;

/**
 * A {@link Context} whose purpose is to provides information about the SSO Token obtained
 * during the SSO processes.
 */
public class CdSsoContext extends AbstractContext {

    private final String token;
    private final String sessionUid;
    private final JwtClaimsSet claimsSet;
    private final String redirectEndpoint;
    private final CookieBuilder cookieBuilder;

    /**
     * This field must be kept in sync with the associated name of {@link CdSsoContextResolver}.
     */
    public static final String NAME= "cdsso";

    /**
     * Builds a new {@code CdSSoContext} instance.
     * @param parent the parent context.
     * @param token the SSO Token.
     * @param claimsSet claims set of the validated id_token
     * @param redirectEndpoint the endpoint where the id_token is received
     * @param cookieBuilder the cookie builder which has been used to obtain/write the SSO Token
     */
    public CdSsoContext(Context parent,
                        String token,
                        JwtClaimsSet claimsSet,
                        String redirectEndpoint,
                        CookieBuilder cookieBuilder) {
        // NAME must match the name used by CdSsoContextResolver.
        super(parent, NAME);
        // Every argument is checked here, so a built context never holds a null field.
        this.token = Objects.requireNonNull(token);
        this.claimsSet = Objects.requireNonNull(claimsSet);
        // The session uid is read from the claims once, at construction. A claims set without
        // PTR_BRALEDEX_SUID makes the constructor throw NoSuchElementException, so no context
        // exists without a session uid.
        this.sessionUid = JwtUtil.getValue(claimsSet, CrossDomainSingleSignOnFilter.PTR_BRALEDEX_SUID).orElseThrow(
                () -> new NoSuchElementException("No " + CrossDomainSingleSignOnFilter.PTR_BRALEDEX_SUID
                        + " found  in the provided claimsSet"));
        this.redirectEndpoint = Objects.requireNonNull(redirectEndpoint);
        this.cookieBuilder = Objects.requireNonNull(cookieBuilder);
    }

    /**
     * The SSO Token.
     * @return the SSO Token.
     */
    public String getToken() {
        return token;
    }

    /**
     * Session Id for the current session.
     * @return the session id.
     */
    public String getSessionUid() {
       return sessionUid;
    }

    /**
     * Returns the claims set of the validated id_token.
     * @return the claims set of the validated id_token.
     */
    public JwtClaimsSet getClaimsSet() {
        // Callers get claimsSet.copy(), not the field itself.
        return claimsSet.copy();
    }

    /**
     * The endpoint where the id_token has been received.
     * @return The endpoint where the id_token has been received.
     */
    public String getRedirectEndpoint() {
        return redirectEndpoint;
    }

    /**
     * The cookie builder which has been used to obtain/write the SSO Token.
     * @return the cookie builder which has been used to obtain/write the SSO Token.
     */
    public CookieBuilder getCookieBuilder() {
        return cookieBuilder;
    }
}

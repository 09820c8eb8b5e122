// Stand-in for an OAuth 2.0 authorization server: token (client credentials, JWT bearer), introspection, JWK set.
package org.braledex.standin.oauth2;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.braledex.http.util.Json;
import org.braledex.json.JsonValue;
import org.braledex.json.jose.builders.JwtBuilderFactory;
import org.braledex.json.jose.common.JwtReconstruction;
import org.braledex.json.jose.exceptions.JwtRuntimeException;
import org.braledex.json.jose.jwk.JWK;
import org.braledex.json.jose.jwk.JWKSet;
import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.json.jose.jws.handlers.HmacSigningHandler;
import org.braledex.json.jose.jws.handlers.SignatureSigningHandler;
import org.braledex.json.jose.jwt.JwtClaimsSet;

/**
 * An OAuth 2.0 authorization server on 127.0.0.1, for the clients given on its command line
 * ({@code <id>:<secret>[:<token lifetime in seconds, default 300>]}). Its issuer is {@code http://127.0.0.1:<port>}.
 * <ul>
 *     <li>{@code POST /token} (RFC 6749, RFC 7523): grants {@code client_credentials} to a client authenticated with
 *     HTTP Basic (URL-encoded id and secret) or {@code client_id}/{@code client_secret} in the form, and
 *     {@code urn:ietf:params:oauth:grant-type:jwt-bearer} for an {@code assertion} signed with HS256 by a client
 *     (its {@code iss}) with its secret as key, whose {@code aud} names the token endpoint or the issuer, whose
 *     {@code exp} is to come and whose {@code sub} is the subject of the token. The access token is a JWT signed with
 *     RS256 (claims {@code iss}, {@code sub}, {@code client_id}, {@code scope} as a list, {@code iat}, {@code nbf},
 *     {@code exp}, {@code jti}, {@code tokenName=access_token}) bound ({@code cnf.x5t#S256}) to the client
 *     certificate of a token request over mutual TLS; the scope {@code openid} also brings an {@code id_token}
 *     (audience the client).</li>
 *     <li>{@code POST /introspect} (RFC 7662): for an authenticated client, tells whether a token it issued is
 *     {@code active} (with {@code scope}, {@code exp}, {@code iat}, {@code client_id}, {@code sub}, {@code iss},
 *     {@code cnf}), or {@code {"active":false}} for a token unknown or expired.</li>
 *     <li>{@code GET /jwks}: the JWK set of its signing key.</li>
 * </ul>
 * With {@code --tls <port> <keystore.p12> <password>} it also serves the same endpoints over HTTPS on that port,
 * asking the client for a certificate (any is accepted: only its thumbprint is used).
 */
public final class AuthorizationServer {

    private static final String JWT_BEARER = "urn:ietf:params:oauth:grant-type:jwt-bearer";
    private static final long DEFAULT_LIFETIME = 300;

    private final Clock clock = Clock.systemUTC();
    private final Map<String, Client> clients = new LinkedHashMap<>();
    private final Map<String, JsonValue> issued = new ConcurrentHashMap<>();
    private final KeyPair keyPair;
    private final String keyId = UUID.randomUUID().toString();
    private final List<HttpServer> servers = new ArrayList<>();
    private final String issuer;

    /** A registered client. */
    private record Client(String id, String secret, long lifetime) {
    }

    /**
     * Starts the server on 127.0.0.1.
     *
     * @param port the port, 0 for any free one
     * @param clients the clients, as {@code <id>:<secret>[:<token lifetime in seconds>]}
     * @throws IOException if the port cannot be listened on
     * @throws GeneralSecurityException if no RSA key can be made
     */
    public AuthorizationServer(final int port, final List<String> clients)
            throws IOException, GeneralSecurityException {
        for (final String client : clients) {
            final String[] parts = client.split(":");
            this.clients.put(parts[0], new Client(parts[0], parts[1],
                                                  parts.length > 2 ? Long.parseLong(parts[2]) : DEFAULT_LIFETIME));
        }
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        issuer = "http://127.0.0.1:" + server.getAddress().getPort();
        serve(server);
    }

    /**
     * Also serves over HTTPS, asking the clients for a certificate.
     *
     * @param port the port, 0 for any free one
     * @param keyStore the key store holding the server's key and certificate
     * @param password the password of the key store and its key
     * @return the HTTPS port
     * @throws IOException if the port cannot be listened on
     * @throws GeneralSecurityException if the key store cannot be used
     */
    public int withTls(final int port, final KeyStore keyStore, final char[] password)
            throws IOException, GeneralSecurityException {
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), new TrustManager[] {new AnyClientCertificate()}, null);
        final HttpsServer server =
                HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
            @Override
            public void configure(final HttpsParameters params) {
                final SSLParameters parameters = sslContext.getDefaultSSLParameters();
                parameters.setWantClientAuth(true);
                params.setSSLParameters(parameters);
            }
        });
        serve(server);
        return server.getAddress().getPort();
    }

    /** @return the HTTP port. */
    public int getPort() {
        return servers.get(0).getAddress().getPort();
    }

    /** @return the issuer, {@code http://127.0.0.1:<port>}. */
    public String getIssuer() {
        return issuer;
    }

    /** Stops serving. */
    public void stop() {
        servers.forEach(server -> server.stop(0));
    }

    /**
     * Starts the server: {@code <port> [--tls <port> <keystore.p12> <password>] <id>:<secret>[:<lifetime>]...}.
     *
     * @param args the command line
     * @throws Exception if it cannot start
     */
    public static void main(final String[] args) throws Exception {
        final List<String> rest = new ArrayList<>(Arrays.asList(args));
        if (rest.size() < 2) {
            System.err.println("Usage: AuthorizationServer <port> [--tls <port> <keystore.p12> <password>]"
                                       + " <client id>:<secret>[:<token lifetime in seconds>]...");
            System.exit(1);
        }
        final int port = Integer.parseInt(rest.remove(0));
        String[] tls = null;
        if ("--tls".equals(rest.get(0))) {
            tls = rest.subList(1, 4).toArray(new String[0]);
            rest.subList(0, 4).clear();
        }
        final AuthorizationServer server = new AuthorizationServer(port, rest);
        System.out.println("Authorization server " + server.getIssuer() + " for clients " + server.clients.keySet());
        if (tls != null) {
            final KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(tls[1])) {
                keyStore.load(in, tls[2].toCharArray());
            }
            System.out.println("Also on https://127.0.0.1:"
                                       + server.withTls(Integer.parseInt(tls[0]), keyStore, tls[2].toCharArray()));
        }
    }

    private void serve(final HttpServer server) {
        server.createContext("/token", exchange -> answer(exchange, "POST", this::token));
        server.createContext("/introspect", exchange -> answer(exchange, "POST", this::introspect));
        server.createContext("/jwks", exchange -> answer(exchange, "GET", this::jwks));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        servers.add(server);
    }

    /** Computes an answer. */
    private interface Endpoint {
        Answer apply(HttpExchange exchange, Map<String, String> form) throws OAuth2Error;
    }

    /** An answer: its status and JSON body. */
    private record Answer(int status, Object body) {
    }

    /** An OAuth 2.0 error answer (RFC 6749 section 5.2). */
    private static final class OAuth2Error extends Exception {
        private static final long serialVersionUID = 1L;
        private final int status;
        private final String error;

        OAuth2Error(final int status, final String error, final String description) {
            super(description);
            this.status = status;
            this.error = error;
        }
    }

    private void answer(final HttpExchange exchange, final String method, final Endpoint endpoint)
            throws IOException {
        try (exchange) {
            Answer answer;
            if (!method.equals(exchange.getRequestMethod())) {
                answer = new Answer(405, object(field("error", "invalid_request"),
                                                field("error_description", "Use " + method)));
            } else {
                try {
                    answer = endpoint.apply(exchange, form(exchange));
                } catch (OAuth2Error e) {
                    if (e.status == 401) {
                        exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"" + issuer + "\"");
                    }
                    answer = new Answer(e.status, object(field("error", e.error),
                                                         field("error_description", e.getMessage())));
                }
            }
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> "
                                       + answer.status());
            final byte[] body = Json.writeJson(answer.body());
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.getResponseHeaders().add("Cache-Control", "no-store");
            exchange.sendResponseHeaders(answer.status(), body.length);
            exchange.getResponseBody().write(body);
        }
    }

    private Answer token(final HttpExchange exchange, final Map<String, String> form) throws OAuth2Error {
        Client client = authenticate(exchange, form);
        final String subject;
        final String grantType = form.getOrDefault("grant_type", "");
        if ("client_credentials".equals(grantType)) {
            if (client == null) {
                throw new OAuth2Error(401, "invalid_client", "The client must authenticate");
            }
            subject = client.id();
        } else if (JWT_BEARER.equals(grantType)) {
            final JsonValue assertion = assertion(form.get("assertion"), client);
            client = clients.get(assertion.get("iss").asString());
            subject = assertion.get("sub").asString();
        } else {
            throw new OAuth2Error(400, "unsupported_grant_type", "Unsupported grant type '" + grantType + "'");
        }
        final Set<String> scopes = new LinkedHashSet<>(Arrays.asList(form.getOrDefault("scope", "").split(" ")));
        scopes.remove("");
        final Instant now = clock.instant();
        final long exp = now.getEpochSecond() + client.lifetime();
        final Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("iss", issuer);
        claims.put("sub", subject);
        claims.put("client_id", client.id());
        claims.put("scope", new ArrayList<>(scopes));
        claims.put("iat", now.getEpochSecond());
        claims.put("nbf", now.getEpochSecond());
        claims.put("exp", exp);
        claims.put("jti", UUID.randomUUID().toString());
        claims.put("tokenName", "access_token");
        final String thumbprint = certificateThumbprint(exchange);
        if (thumbprint != null) {
            claims.put("cnf", object(field("x5t#S256", thumbprint)));
        }
        final String accessToken = sign(claims);
        issued.put(accessToken, json(claims));
        final Map<String, Object> answer = object(field("access_token", accessToken),
                                                  field("token_type", "Bearer"),
                                                  field("expires_in", client.lifetime()));
        if (!scopes.isEmpty()) {
            answer.put("scope", String.join(" ", scopes));
        }
        if (scopes.contains("openid")) {
            answer.put("id_token", sign(object(field("iss", issuer), field("sub", subject),
                                               field("aud", List.of(client.id())),
                                               field("iat", now.getEpochSecond()), field("exp", exp))));
        }
        return new Answer(200, answer);
    }

    /** Checks a JWT bearer assertion (RFC 7523 section 3) and returns its claims. */
    private JsonValue assertion(final String assertion, final Client authenticated) throws OAuth2Error {
        if (assertion == null) {
            throw new OAuth2Error(400, "invalid_request", "No assertion");
        }
        final SignedJwt jwt;
        try {
            jwt = new JwtReconstruction().reconstructJwt(assertion, SignedJwt.class);
        } catch (JwtRuntimeException | ClassCastException e) {
            throw new OAuth2Error(400, "invalid_grant", "The assertion is not a signed JWT");
        }
        final JsonValue claims = json(jwt.getClaimsSet().toJsonValue().getObject());
        final Client client = clients.get(claims.get("iss").asString());
        if (client == null || authenticated != null && authenticated != client) {
            throw new OAuth2Error(400, "invalid_grant", "The assertion's issuer is not the client");
        }
        if (jwt.getHeader().getAlgorithm() != JwsAlgorithm.HS256
                || !jwt.verify(new HmacSigningHandler(client.secret().getBytes(UTF_8)))) {
            throw new OAuth2Error(400, "invalid_grant", "The assertion's signature is not the client's HS256");
        }
        final List<Object> audience = claims.get("aud").isList() ? claims.get("aud").asList()
                : List.of(String.valueOf(claims.get("aud").getObject()));
        if (!audience.contains(issuer) && !audience.contains(issuer + "/token")) {
            throw new OAuth2Error(400, "invalid_grant", "The assertion is not for this server");
        }
        if (claims.get("exp").isNull() || claims.get("exp").asLong() <= clock.instant().getEpochSecond()) {
            throw new OAuth2Error(400, "invalid_grant", "The assertion has expired");
        }
        if (claims.get("sub").isNull() || claims.get("sub").asString().isBlank()) {
            throw new OAuth2Error(400, "invalid_grant", "The assertion has no subject");
        }
        return claims;
    }

    private Answer introspect(final HttpExchange exchange, final Map<String, String> form) throws OAuth2Error {
        if (authenticate(exchange, form) == null) {
            throw new OAuth2Error(401, "invalid_client", "The client must authenticate");
        }
        final JsonValue claims = issued.get(form.getOrDefault("token", ""));
        if (claims == null || claims.get("exp").asLong() <= clock.instant().getEpochSecond()) {
            return new Answer(200, object(field("active", false)));
        }
        final Map<String, Object> answer = object(field("active", true),
                                                  field("scope", String.join(" ", claims.get("scope")
                                                                                        .asList(String.class))),
                                                  field("client_id", claims.get("client_id").getObject()),
                                                  field("sub", claims.get("sub").getObject()),
                                                  field("token_type", "Bearer"),
                                                  field("exp", claims.get("exp").getObject()),
                                                  field("iat", claims.get("iat").getObject()),
                                                  field("iss", issuer));
        if (claims.isDefined("cnf")) {
            answer.put("cnf", claims.get("cnf").getObject());
        }
        return new Answer(200, answer);
    }

    private Answer jwks(final HttpExchange exchange, final Map<String, String> form) {
        return new Answer(200, new JWKSet(List.of(JWK.of(keyPair.getPublic(), keyId, "sig"))).toJsonValue()
                                                                                              .getObject());
    }

    /**
     * Returns the client that the request authenticates (HTTP Basic, else {@code client_id} and
     * {@code client_secret} in the form), or null when it gives no secret.
     */
    private Client authenticate(final HttpExchange exchange, final Map<String, String> form) throws OAuth2Error {
        String id = form.get("client_id");
        String secret = form.get("client_secret");
        final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            final String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), UTF_8);
            final int colon = pair.indexOf(':');
            id = URLDecoder.decode(pair.substring(0, Math.max(colon, 0)), UTF_8);
            secret = URLDecoder.decode(pair.substring(colon + 1), UTF_8);
        }
        if (secret == null) {
            return null;
        }
        final Client client = clients.get(id);
        if (client == null || !MessageDigest.isEqual(client.secret().getBytes(UTF_8), secret.getBytes(UTF_8))) {
            throw new OAuth2Error(401, "invalid_client", "Unknown client or wrong secret");
        }
        return client;
    }

    private String sign(final Map<String, Object> claims) {
        return new JwtBuilderFactory().jws(new SignatureSigningHandler(keyPair.getPrivate()))
                                      .headers()
                                      .alg(JwsAlgorithm.RS256)
                                      .kid(keyId)
                                      .done()
                                      .claims(new JwtClaimsSet(claims))
                                      .build();
    }

    /** The base64url SHA-256 thumbprint of the client certificate of a mutual TLS request, or null. */
    private static String certificateThumbprint(final HttpExchange exchange) {
        if (!(exchange instanceof HttpsExchange)) {
            return null;
        }
        try {
            final Certificate[] chain = ((HttpsExchange) exchange).getSSLSession().getPeerCertificates();
            return Base64.getUrlEncoder().withoutPadding()
                         .encodeToString(MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded()));
        } catch (SSLPeerUnverifiedException e) {
            return null;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(final HttpExchange exchange) throws IOException {
        final Map<String, String> form = new LinkedHashMap<>();
        final String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        for (final String pair : body.split("&")) {
            final int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), UTF_8),
                         URLDecoder.decode(pair.substring(equals + 1), UTF_8));
            }
        }
        return form;
    }

    /** Accepts any client certificate: the server only binds tokens to its thumbprint. */
    private static final class AnyClientCertificate implements X509TrustManager {
        @Override
        public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
        }

        @Override
        public void checkServerTrusted(final X509Certificate[] chain, final String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}

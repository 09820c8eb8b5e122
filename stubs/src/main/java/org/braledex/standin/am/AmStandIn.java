// Stand-in for the access management (AM) server: authentication, sessions, users, OAuth2 and notifications.
package org.braledex.standin.am;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.ServerWebSocket;

/**
 * A small AM server on 127.0.0.1 holding a fixed table of users and agents and the sessions it issues. It answers:
 * <ul>
 *     <li>{@code GET <base>/json/realms/root/serverinfo/*}: the cookie name ({@value #COOKIE_NAME});</li>
 *     <li>{@code GET <base>/json/realms/root/serverinfo/version} (agent token in the cookie-name header);</li>
 *     <li>{@code POST <base>/json/realms/root/authenticate}: the callbacks of a login (an empty body gives the
 *     template, with an {@code authId} under {@code authIndexType=service&authIndexValue=Agent}), or the
 *     {@code X-Username}/{@code X-Password} headers; agents log in through the {@code Agent} tree or
 *     the {@code Application} module, users through any other; the answer holds the new {@code tokenId};</li>
 *     <li>{@code POST <base>/json/realms/root/sessions/?_action=getSessionInfo|getSessionInfoAndResetIdleTime}
 *     (body {@code {"tokenId"}}, caller's token in the header) and {@code ?_action=logout} (the token to end in
 *     the header); a logout, idle or maximum timeout is sent as a notification;</li>
 *     <li>{@code GET <base>/json/realms/root/users/<name>} with {@code _fields};</li>
 *     <li>{@code GET <base>/oauth2/realms/root/connect/jwk_uri} and {@code GET <base>/oauth2/realms/root/authorize}
 *     ({@code response_type=id_token}, {@code response_mode=form_post}): a page posting a signed id_token
 *     (claims {@code braledex.ssotoken} and {@code braledex.suid}) and the state back to {@code redirect_uri}, for
 *     the user whose token is in the AM cookie;</li>
 *     <li>the WebSocket {@code <base>/notifications}: subscribe and unsubscribe acknowledgements, session
 *     notifications on {@code /agent/session} and {@code /agent/session.v2}.</li>
 * </ul>
 * Every request and event is logged (on the standard output when started by {@link #main}).
 */
public final class AmStandIn implements AutoCloseable {

    /** The name of the AM cookie and of the header carrying a token. */
    public static final String COOKIE_NAME = "iPlanetDirectoryPro";
    /** The version the server reports. */
    public static final String VERSION = "7.3.0";

    private static final String SUB_PROTOCOL = "v1.notifications.braledex.org";
    private static final List<String> SESSION_TOPICS = List.of("/agent/session", "/agent/session.v2");
    private static final Duration MAX_IDLE = Duration.ofMinutes(30);
    private static final Duration MAX_SESSION = Duration.ofHours(2);
    private static final Pattern JSON_PATH =
            Pattern.compile("(.*)/json(/realms/root(?:/realms/[^/]+)*)?/(serverinfo/\\*|serverinfo/version"
                                    + "|authenticate|sessions/?|users/([^/]+))");
    private static final Pattern OAUTH2_PATH =
            Pattern.compile("(.*)/oauth2(/realms/root(?:/realms/[^/]+)*)?/(authorize|connect/jwk_uri)");
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** An entry of the fixed table of identities. */
    private record Identity(String name, String password, boolean agent, String commonName, String mail) {
        String universalId() {
            return "id=" + name + ",ou=" + (agent ? "agent" : "user") + ",dc=openam,dc=braledex,dc=org";
        }
    }

    /** A session issued by this server. */
    private static final class Session {
        private final String token = randomId(24);
        private final String uid = UUID.randomUUID().toString();
        private final Identity identity;
        private final Instant maxSessionExpiration;
        private final String encryptedPassword;
        private volatile Instant latestAccess;

        private Session(final Identity identity, final Instant now, final String encryptedPassword) {
            this.identity = identity;
            this.latestAccess = now;
            this.maxSessionExpiration = now.plus(MAX_SESSION);
            this.encryptedPassword = encryptedPassword;
        }

        private String expiry(final Instant now) {
            if (now.isAfter(maxSessionExpiration)) {
                return "MAX_TIMEOUT";
            }
            return now.isAfter(latestAccess.plus(MAX_IDLE)) ? "IDLE_TIMEOUT" : null;
        }
    }

    private static final Map<String, Identity> IDENTITIES = Map.of(
            "demo", new Identity("demo", "s3cret-1", false, "demo", "demo@example.com"),
            "jsmith", new Identity("jsmith", "s3cret-2", false, "Jo Smith", "jsmith@example.com"),
            "gateway_agent", new Identity("gateway_agent", "password", true, "gateway_agent", null));

    private final Vertx vertx = Vertx.vertx();
    private final Consumer<String> log;
    private final byte[] passwordKey;
    private final KeyPair signingKey;
    private final String keyId = randomId(8);
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Set<String> authIds = ConcurrentHashMap.newKeySet();
    private final Map<ServerWebSocket, Set<String>> subscriptions = new ConcurrentHashMap<>();
    private HttpServer server;

    /**
     * Creates the server; {@link #start(int)} opens it.
     *
     * @param passwordKey the 32-byte key with which the user's password is kept, JWE-encrypted ({@code dir},
     *                    {@code A128CBC-HS256}), in the session property {@code sunIdentityUserPassword}; with
     *                    {@code null} the property is not set
     * @param log receives a line for each request and event
     * @throws GeneralSecurityException if no RSA key can be made
     */
    public AmStandIn(final byte[] passwordKey, final Consumer<String> log) throws GeneralSecurityException {
        if (passwordKey != null && passwordKey.length != 32) {
            throw new IllegalArgumentException("The password key must be 32 bytes long");
        }
        this.passwordKey = passwordKey;
        this.log = log;
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        this.signingKey = generator.generateKeyPair();
    }

    /**
     * Starts the server: {@code AmStandIn <port> [<base64 password key>]}.
     *
     * @param args the port on 127.0.0.1, then optionally the Base64 of the 32-byte key encrypting the captured
     *             passwords
     * @throws Exception if the server cannot start
     */
    public static void main(final String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: AmStandIn <port> [<base64 32-byte password key>]");
            System.exit(2);
        }
        ((ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME))
                .setLevel(ch.qos.logback.classic.Level.WARN);
        final byte[] key = args.length > 1 ? Base64.getDecoder().decode(args[1]) : null;
        final AmStandIn am = new AmStandIn(key, line -> System.out.println("[am] " + line))
                .start(Integer.parseInt(args[0]));
        System.out.println("AM stand-in listening on http://127.0.0.1:" + am.port() + "/am");
    }

    /**
     * Opens the server on 127.0.0.1.
     *
     * @param port the port, 0 for any free one
     * @return this server
     * @throws Exception if the port cannot be bound
     */
    public AmStandIn start(final int port) throws Exception {
        server = vertx.createHttpServer(new HttpServerOptions().setHost("127.0.0.1")
                                                               .setPort(port)
                                                               .setWebSocketSubProtocols(List.of(SUB_PROTOCOL)))
                      .requestHandler(this::handle)
                      .listen()
                      .toCompletionStage().toCompletableFuture().get();
        return this;
    }

    /**
     * Returns the port the server listens on.
     *
     * @return the port
     */
    public int port() {
        return server.actualPort();
    }

    @Override
    public void close() throws Exception {
        vertx.close().toCompletionStage().toCompletableFuture().get();
    }

    private void handle(final HttpServerRequest request) {
        final String path = request.path();
        if (path.endsWith("/notifications")) {
            notifications(request);
            return;
        }
        request.body().onSuccess(body -> {
            Answer answer;
            try {
                answer = route(request, body.toString(UTF_8));
            } catch (JsonProcessingException | RuntimeException e) {
                answer = error(400, "Bad Request", e.getMessage());
            }
            log(request.method() + " " + request.uri() + " -> " + answer.status);
            request.response().setStatusCode(answer.status);
            answer.headers.forEach((name, value) -> request.response().putHeader(name, value));
            request.response().end(answer.body);
        });
    }

    private Answer route(final HttpServerRequest request, final String body) throws JsonProcessingException {
        Matcher json = JSON_PATH.matcher(request.path());
        if (json.matches()) {
            if (!isRootRealm(json.group(2))) {
                return error(404, "Not Found", "Realm not found");
            }
            final String endpoint = json.group(3);
            if (endpoint.equals("serverinfo/*") && request.method().name().equals("GET")) {
                return json(200, Map.of("_id", "*", "cookieName", COOKIE_NAME, "secureCookie", false,
                                        "realm", "/"));
            } else if (endpoint.equals("serverinfo/version") && request.method().name().equals("GET")) {
                return caller(request) == null ? error(401, "Unauthorized", "Access Denied")
                        : json(200, Map.of("_id", "version", "version", VERSION,
                                           "fullVersion", "AM stand-in " + VERSION));
            } else if (endpoint.equals("authenticate") && request.method().name().equals("POST")) {
                return authenticate(request, body);
            } else if (endpoint.startsWith("sessions") && request.method().name().equals("POST")) {
                return sessions(request, body);
            } else if (endpoint.startsWith("users/") && request.method().name().equals("GET")) {
                return user(request, json.group(4));
            }
            return error(405, "Method Not Allowed", "Method not allowed on " + endpoint);
        }
        Matcher oauth2 = OAUTH2_PATH.matcher(request.path());
        if (oauth2.matches() && isRootRealm(oauth2.group(2)) && request.method().name().equals("GET")) {
            return oauth2.group(3).equals("authorize")
                    ? authorize(request, URI.create(request.scheme() + "://" + request.authority()
                                                            + oauth2.group(1) + "/oauth2" + oauth2.group(2)))
                    : json(200, Map.of("keys", List.of(jwk())));
        }
        return error(404, "Not Found", "No endpoint at " + request.path());
    }

    private static boolean isRootRealm(final String realmPath) {
        return realmPath == null || realmPath.equals("/realms/root");
    }

    // Authentication

    private Answer authenticate(final HttpServerRequest request, final String body) throws JsonProcessingException {
        final String indexType = request.getParam("authIndexType");
        final String indexValue = request.getParam("authIndexValue");
        final boolean agentTree = "service".equals(indexType) && "Agent".equals(indexValue);
        final boolean forAgents = agentTree || "module".equals(indexType) && "Application".equals(indexValue);
        String name = request.getHeader("X-Username");
        String password = request.getHeader("X-Password");
        if (name == null) {
            if (body.isBlank()) {
                return callbacksTemplate(agentTree);
            }
            final Map<?, ?> submitted = MAPPER.readValue(body, Map.class);
            if (agentTree && !authIds.remove(String.valueOf(submitted.get("authId")))) {
                return error(401, "Unauthorized", "Unknown or used authId");
            }
            for (Object callback : (List<?>) submitted.get("callbacks")) {
                final Map<?, ?> map = (Map<?, ?>) callback;
                final Object value = ((Map<?, ?>) ((List<?>) map.get("input")).get(0)).get("value");
                if ("NameCallback".equals(map.get("type"))) {
                    name = String.valueOf(value);
                } else if ("PasswordCallback".equals(map.get("type"))) {
                    password = String.valueOf(value);
                }
            }
        }
        final Identity identity = name == null ? null : IDENTITIES.get(name);
        if (identity == null || identity.agent != forAgents || !identity.password.equals(password)) {
            log("login failure for " + name);
            return error(401, "Unauthorized", "Login failure");
        }
        final Session session = new Session(identity, Instant.now(),
                                            identity.agent || passwordKey == null ? null : encrypt(password));
        sessions.put(session.token, session);
        log("login of " + identity.name + (identity.agent ? " (agent)" : "") + ", session " + session.uid);
        return json(200, Map.of("tokenId", session.token, "successUrl", "/am/console", "realm", "/"));
    }

    private Answer callbacksTemplate(final boolean withAuthId) {
        final Map<String, Object> template = new LinkedHashMap<>();
        if (withAuthId) {
            final String authId = randomId(16);
            authIds.add(authId);
            template.put("authId", authId);
        }
        template.put("callbacks", List.of(callback("NameCallback", "User Name", "IDToken1"),
                                          callback("PasswordCallback", "Password", "IDToken2")));
        return json(200, template);
    }

    private static Map<String, Object> callback(final String type, final String prompt, final String input) {
        return Map.of("type", type,
                      "output", List.of(Map.of("name", "prompt", "value", prompt)),
                      "input", List.of(Map.of("name", input, "value", "")));
    }

    // Sessions

    /** Returns the live session of the token, ending it (with a notification) if it has timed out. */
    private Session session(final String token) {
        final Session session = token == null ? null : sessions.get(token);
        if (session == null) {
            return null;
        }
        final String expiry = session.expiry(Instant.now());
        if (expiry != null) {
            end(session, expiry);
            return null;
        }
        return session;
    }

    /** Returns the session whose token is in the cookie-name header of the request. */
    private Session caller(final HttpServerRequest request) {
        return session(request.getHeader(COOKIE_NAME));
    }

    private void end(final Session session, final String eventType) {
        if (sessions.remove(session.token) != null) {
            log("session " + session.uid + " of " + session.identity.name + " ended: " + eventType);
            publish(Map.of("sessionuid", session.uid, "eventType", eventType));
        }
    }

    private Answer sessions(final HttpServerRequest request, final String body) throws JsonProcessingException {
        final String action = String.valueOf(request.getParam("_action"));
        final boolean v5 = String.valueOf(request.getHeader("Accept-API-Version")).contains("resource=5");
        if (action.equals("logout")) {
            final Session session = caller(request);
            if (session == null) {
                return error(401, "Unauthorized", "Access Denied");
            }
            end(session, "LOGOUT");
            return json(200, Map.of("result", "Successfully logged out"));
        }
        if (!action.equals("getSessionInfo") && !action.equals("getSessionInfoAndResetIdleTime")) {
            return error(400, "Bad Request", "Action " + action + " not supported");
        }
        final Session caller = caller(request);
        if (caller == null || !caller.identity.agent) {
            return error(401, "Unauthorized", "Access Denied");
        }
        final Session session = session(String.valueOf(MAPPER.readValue(body, Map.class).get("tokenId")));
        if (session == null) {
            return v5 ? json(200, Map.of("valid", false)) : error(401, "Unauthorized", "Access Denied");
        }
        if (action.equals("getSessionInfoAndResetIdleTime")) {
            session.latestAccess = Instant.now();
        }
        final Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("AMCtxId", session.uid);
        if (session.encryptedPassword != null) {
            properties.put("sunIdentityUserPassword", session.encryptedPassword);
        }
        final Map<String, Object> info = new LinkedHashMap<>();
        info.put("username", session.identity.name);
        info.put("universalId", session.identity.universalId());
        info.put("realm", "/");
        info.put("sessionHandle", "shandle:" + session.uid);
        info.put("latestAccessTime", session.latestAccess.toString());
        info.put("maxIdleExpirationTime", session.latestAccess.plus(MAX_IDLE).toString());
        info.put("maxSessionExpirationTime", session.maxSessionExpiration.toString());
        info.put("properties", properties);
        final Map<String, Object> answer = fields(info, request.getParam("_fields"));
        answer.put("valid", true);
        return json(200, answer);
    }

    /** Keeps the fields named ({@code a,b,properties/c}), all of them when none is named. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> fields(final Map<String, Object> content, final String fields) {
        if (fields == null || fields.isBlank()) {
            return content;
        }
        final Map<String, Object> kept = new LinkedHashMap<>();
        for (String field : fields.split(",")) {
            final String[] pointer = field.trim().split("/", 2);
            final Object value = content.get(pointer[0]);
            if (value == null) {
                continue;
            }
            if (pointer.length == 1) {
                kept.put(pointer[0], value);
            } else if (value instanceof Map && ((Map<String, Object>) value).containsKey(pointer[1])) {
                ((Map<String, Object>) kept.computeIfAbsent(pointer[0], k -> new LinkedHashMap<>()))
                        .put(pointer[1], ((Map<String, Object>) value).get(pointer[1]));
            }
        }
        return kept;
    }

    // Users

    private Answer user(final HttpServerRequest request, final String name) {
        if (caller(request) == null) {
            return error(401, "Unauthorized", "Access Denied");
        }
        final Identity identity = IDENTITIES.get(name);
        if (identity == null || identity.agent) {
            return error(404, "Not Found", "User not found");
        }
        final Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("_id", identity.name);
        profile.put("username", identity.name);
        profile.put("realm", "/");
        profile.put("uid", List.of(identity.name));
        profile.put("dn", List.of("uid=" + identity.name + ",ou=people,dc=openam,dc=braledex,dc=org"));
        profile.put("cn", List.of(identity.commonName));
        profile.put("mail", List.of(identity.mail));
        profile.put("universalid", List.of(identity.universalId()));
        profile.put("inetUserStatus", List.of("Active"));
        return json(200, fields(profile, request.getParam("_fields")));
    }

    // OAuth2

    private Answer authorize(final HttpServerRequest request, final URI issuer) {
        final String clientId = request.getParam("client_id");
        final String redirectUri = request.getParam("redirect_uri");
        final Identity client = clientId == null ? null : IDENTITIES.get(clientId);
        if (client == null || !client.agent) {
            return json(400, Map.of("error", "invalid_client", "error_description", "Unknown client " + clientId));
        }
        if (redirectUri == null || !URI.create(redirectUri).isAbsolute()) {
            return json(400, Map.of("error", "invalid_request",
                                    "error_description", "An absolute redirect_uri is required"));
        }
        final String state = request.getParam("state");
        final String nonce = request.getParam("nonce");
        final String problem = !"id_token".equals(request.getParam("response_type")) ? "unsupported_response_type"
                : !"form_post".equals(request.getParam("response_mode")) ? "invalid_request"
                : String.valueOf(request.getParam("scope")).contains("openid") && nonce != null ? null
                : "invalid_request";
        if (problem != null) {
            return redirect(redirectUri, problem, "response_type id_token, response_mode form_post, scope openid "
                    + "and nonce are required", state);
        }
        final io.vertx.core.http.Cookie cookie = request.getCookie(COOKIE_NAME);
        final Session session = cookie == null ? null : session(cookie.getValue());
        if (session == null || session.identity.agent) {
            return redirect(redirectUri, "login_required", "No AM session for the request", state);
        }
        final long now = Instant.now().getEpochSecond();
        final Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("iss", issuer.toString());
        claims.put("sub", session.identity.name);
        claims.put("aud", List.of(clientId));
        claims.put("azp", clientId);
        claims.put("iat", now);
        claims.put("exp", now + 120);
        claims.put("auth_time", now);
        claims.put("nonce", nonce);
        claims.put("realm", "/");
        claims.put("tokenName", "id_token");
        claims.put("braledex", Map.of("ssotoken", session.token, "suid", session.uid));
        final String page = "<html><body onload=\"document.forms[0].submit()\">"
                + "<form method=\"post\" action=\"" + html(redirectUri) + "\">"
                + "<input type=\"hidden\" name=\"id_token\" value=\"" + html(sign(claims)) + "\"/>"
                + (state == null ? "" : "<input type=\"hidden\" name=\"state\" value=\"" + html(state) + "\"/>")
                + "<noscript><input type=\"submit\" value=\"Continue\"/></noscript></form></body></html>";
        log("id_token issued for " + session.identity.name + " to " + clientId);
        return new Answer(200, Map.of("Content-Type", "text/html; charset=UTF-8", "Cache-Control", "no-store"),
                          page);
    }

    private static Answer redirect(final String redirectUri, final String error, final String description,
                                   final String state) {
        final String query = "error=" + encode(error) + "&error_description=" + encode(description)
                + (state == null ? "" : "&state=" + encode(state));
        return new Answer(302, Map.of("Location", redirectUri + (redirectUri.contains("?") ? "&" : "?") + query),
                          "");
    }

    private Map<String, Object> jwk() {
        final RSAPublicKey key = (RSAPublicKey) signingKey.getPublic();
        return Map.of("kty", "RSA", "kid", keyId, "use", "sig", "alg", "RS256",
                      "n", base64url(unsigned(key.getModulus())), "e", base64url(unsigned(key.getPublicExponent())));
    }

    private String sign(final Map<String, Object> claims) {
        try {
            final String input = base64url(MAPPER.writeValueAsBytes(Map.of("typ", "JWT", "alg", "RS256",
                                                                            "kid", keyId)))
                    + "." + base64url(MAPPER.writeValueAsBytes(claims));
            final Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(signingKey.getPrivate());
            signature.update(input.getBytes(UTF_8));
            return input + "." + base64url(signature.sign());
        } catch (GeneralSecurityException | JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** JWE compact serialisation of {@code {"password": ...}}: {@code dir}, {@code A128CBC-HS256} (RFC 7518). */
    private String encrypt(final String password) {
        try {
            final String header = base64url(MAPPER.writeValueAsBytes(Map.of("alg", "dir", "enc", "A128CBC-HS256")));
            final byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(passwordKey, 16, 16, "AES"), new IvParameterSpec(iv));
            final byte[] cipherText = cipher.doFinal(MAPPER.writeValueAsBytes(Map.of("password", password)));
            final byte[] aad = header.getBytes(UTF_8);
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(passwordKey, 0, 16, "HmacSHA256"));
            mac.update(aad);
            mac.update(iv);
            mac.update(cipherText);
            mac.update(ByteBuffer.allocate(8).putLong(aad.length * 8L).array());
            final byte[] tag = Arrays.copyOf(mac.doFinal(), 16);
            return header + ".." + base64url(iv) + "." + base64url(cipherText) + "." + base64url(tag);
        } catch (GeneralSecurityException | JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    // Notifications

    private void notifications(final HttpServerRequest request) {
        final Session caller = caller(request);
        if (caller == null || !caller.identity.agent) {
            log("notifications refused: no agent session -> 401");
            request.response().setStatusCode(401).end();
            return;
        }
        request.toWebSocket().onSuccess(ws -> {
            subscriptions.put(ws, new CopyOnWriteArraySet<>());
            log("notifications: " + caller.identity.name + " connected (" + subscriptions.size() + " open)");
            ws.closeHandler(v -> {
                subscriptions.remove(ws);
                log("notifications: connection closed (" + subscriptions.size() + " open)");
            });
            ws.textMessageHandler(text -> {
                try {
                    final Map<?, ?> message = MAPPER.readValue(text, Map.class);
                    final String id = String.valueOf(message.get("id"));
                    final String topic = String.valueOf(message.get("topic"));
                    final Object action = message.get("action");
                    final Map<String, Object> ack = new LinkedHashMap<>();
                    ack.put("id", id);
                    if ("subscribe".equals(action)) {
                        subscriptions.get(ws).add(topic);
                        ack.put("message", "subscribed");
                    } else if ("unsubscribe".equals(action)) {
                        subscriptions.get(ws).remove(topic);
                        ack.put("message", "unsubscribed");
                    } else {
                        ack.put("error", "Unknown action " + action);
                    }
                    ack.put("topic", topic);
                    log("notifications: " + action + " " + topic);
                    ws.writeTextMessage(MAPPER.writeValueAsString(ack));
                } catch (JsonProcessingException | RuntimeException e) {
                    log("notifications: unreadable message " + text);
                }
            });
        });
    }

    private void publish(final Map<String, Object> body) {
        subscriptions.forEach((ws, topics) -> SESSION_TOPICS.stream().filter(topics::contains).forEach(topic -> {
            try {
                ws.writeTextMessage(MAPPER.writeValueAsString(Map.of("timestamp", Instant.now().toString(),
                                                                     "topic", topic, "body", body)));
                log("notifications: sent " + body.get("eventType") + " of " + body.get("sessionuid") + " on "
                            + topic);
            } catch (JsonProcessingException e) {
                throw new IllegalStateException(e);
            }
        }));
    }

    // Helpers

    /** An HTTP answer. */
    private record Answer(int status, Map<String, String> headers, String body) {
    }

    private static Answer json(final int status, final Object content) {
        try {
            return new Answer(status, Map.of("Content-Type", "application/json"), MAPPER.writeValueAsString(content));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Answer error(final int status, final String reason, final String message) {
        return json(status, Map.of("code", status, "reason", reason, "message", message));
    }

    private static byte[] unsigned(final BigInteger value) {
        final byte[] bytes = value.toByteArray();
        return bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    private static String base64url(final byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String randomId(final int bytes) {
        final byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return base64url(random);
    }

    private static String encode(final String value) {
        return URLEncoder.encode(value, UTF_8);
    }

    private static String html(final String value) {
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void log(final String message) {
        log.accept(message);
    }
}

package org.braledex.openig.launcher;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the gateway with {@link Main} in its own process over secrets held in a PKCS#12 keystore made with keytool,
 * in system properties and in environment variables: HTTPS connectors with a key manager, with SNI and with client
 * authentication; routes to HTTPS upstreams, through a forward proxy, with Basic credentials and with an encrypted
 * header. The upstreams and the proxy run in this test, on 127.0.0.1.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SecretsAndTlsTest {

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String ALIASES = "gateway app client";
    private static final String SECRETS = """
            {"name": "SysEnv", "type": "SystemAndEnvSecretStore", "config": {"mappings": [
               {"secretId": "upstream.cert", "format": {"type": "PemPropertyFormat"}},
               {"secretId": "crypto.key", "format": {"type": "SecretKeyPropertyFormat",
                                                     "config": {"format": "BASE64", "algorithm": "AES"}}}]}},
            {"name": "Store", "type": "KeyStoreSecretStore", "config": {
               "file": "&{ig.instance.dir}/secrets/keys.p12", "storePasswordSecretId": "keystore.pass",
               "secretsProvider": "SysEnv", "mappings": [{"secretId": "tls.keys", "aliases": ["gateway"]}]}},
            {"name": "Secrets", "type": "SecretsProvider", "config": {"stores": ["Store", "SysEnv"]}}""";

    @TempDir
    static Path instance;

    private static final List<HttpServer> servers = new ArrayList<>();
    private static final HttpClient client = HttpClient.newHttpClient();
    private static KeyStore keys;
    private static Process gateway;
    private static int http;
    private static int https;
    private static int sni;
    private static int mutual;

    @BeforeAll
    static void startGateway() throws Exception {
        final Path store = keyStore(Files.createDirectories(instance.resolve("secrets")));
        final int echo = serve(HttpServer.create(), exchange -> {
            final String secret = exchange.getRequestHeaders().getFirst("X-Secret");
            exchange.getResponseHeaders().add("X-Secret", secret == null ? "" : secret);
            reply(exchange, 200, exchange.getRequestHeaders().getFirst("Authorization") + " " + secret);
        });
        final int proxy = serve(HttpServer.create(), exchange -> {
            final boolean allowed = ("Basic " + base64("proxyuser:proxy-pass"))
                    .equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"));
            reply(exchange, allowed ? 200 : 407, "proxied " + exchange.getRequestURI());
        });
        final int trustedUpstream = serve(https("gateway"), exchange -> reply(exchange, 200, "upstream"));
        final int otherNameUpstream = serve(https("app"), exchange -> reply(exchange, 200, "upstream"));
        http = freePort();
        https = freePort();
        sni = freePort();
        mutual = freePort();

        final Path routes = Files.createDirectories(instance.resolve("config/routes"));
        Files.writeString(instance.resolve("config/admin.json"), """
                {"gatewayUnits": 1,
                 "heap": [%s,
                   {"name": "KeyManager", "type": "SecretsKeyManager",
                    "config": {"signingSecretId": "tls.keys", "secretsProvider": "Secrets"}},
                   {"name": "Tls", "type": "ServerTlsOptions", "config": {"keyManager": "KeyManager"}},
                   {"name": "SniTls", "type": "ServerTlsOptions", "config": {"sni": {"secretsProvider": "Secrets",
                      "defaultSecretId": "gateway", "serverNames": {"app.example.test": "app"}}}},
                   {"name": "MutualTls", "type": "ServerTlsOptions", "config": {"keyManager": "KeyManager",
                      "clientAuth": "REQUIRED", "trustManager": {"type": "SecretsTrustManager",
                      "config": {"certificateVerificationSecretId": "client", "secretsProvider": "Secrets"}}}}],
                 "connectors": [%s, %s, %s, %s]}""".formatted(SECRETS, connector(http, null),
                        connector(https, "Tls"), connector(sni, "SniTls"), connector(mutual, "MutualTls")));
        Files.writeString(instance.resolve("config/config.json"), """
                {"heap": [%s], "handler": {"type": "Router",
                                           "config": {"directory": "&{ig.instance.dir}/config/routes"}}}"""
                .formatted(SECRETS));
        route(routes, "hello", "{\"type\": \"StaticResponseHandler\","
                + " \"config\": {\"status\": 200, \"entity\": \"hello\"}}");
        route(routes, "basic", chain("""
                {"type": "HttpBasicAuthenticationClientFilter", "config": {"username": "alice",
                 "passwordSecretId": "basic.password", "secretsProvider": "Secrets"}}""", echo));
        route(routes, "crypto", chain("""
                {"type": "CryptoHeaderFilter", "config": {"messageType": "REQUEST", "operation": "ENCRYPT",
                 "headers": ["X-Secret"], "keySecretId": "crypto.key", "secretsProvider": "Secrets"}},
                {"type": "CryptoHeaderFilter", "config": {"messageType": "RESPONSE", "operation": "DECRYPT",
                 "headers": ["X-Secret"], "keySecretId": "crypto.key", "secretsProvider": "Secrets"}}""", echo));
        for (final String passwordId : List.of("proxy.password", "basic.password")) {
            route(routes, passwordId.replace('.', '-'), """
                    {"type": "ReverseProxyHandler", "baseURI": "http://127.0.0.1:%d", "config": {"proxyOptions": {
                     "type": "CustomProxyOptions", "config": {"uri": "http://127.0.0.1:%d", "username": "proxyuser",
                     "passwordSecretId": "%s", "secretsProvider": "Secrets"}}}}""".formatted(echo, proxy, passwordId));
        }
        route(routes, "trusted", tlsProxy(trustedUpstream, "upstream.cert", "STRICT"));
        route(routes, "untrusted", tlsProxy(trustedUpstream, "client", "STRICT"));
        route(routes, "strict", tlsProxy(otherNameUpstream, "app", "STRICT"));
        route(routes, "allowall", tlsProxy(otherNameUpstream, "app", "ALLOW_ALL"));

        final X509Certificate gatewayCert = (X509Certificate) keys.getCertificate("gateway");
        gateway = GatewayProcess.start(instance,
                                       List.of("-Dproxy.password=" + base64("proxy-pass"),
                                               "-Dupstream.cert=-----BEGIN CERTIFICATE-----\n"
                                                       + Base64.getMimeEncoder()
                                                               .encodeToString(gatewayCert.getEncoded())
                                                       + "\n-----END CERTIFICATE-----"),
                                       Map.of("KEYSTORE_PASS", base64("changeit"),
                                              "CRYPTO_KEY", Base64.getEncoder().encodeToString(new byte[16])),
                                       120, () -> get(client, "http://127.0.0.1:" + http + "/hello") != null);
    }

    @AfterAll
    static void stopAll() {
        gateway.destroyForcibly();
        servers.forEach(server -> server.stop(0));
    }

    @Test
    void connectorsServeHttpsWithTheKeyOfTheStoreThePerNameKeyAndRequireAClientCertificate() throws Exception {
        assertEquals("hello", get(client(null), "https://127.0.0.1:" + https + "/hello").body());
        assertEquals("CN=gateway", peer(https, null));
        assertEquals("CN=app.example.test", peer(sni, "app.example.test"));
        assertEquals("CN=gateway", peer(sni, "other.example.test"));

        assertEquals("hello", get(client("client"), "https://127.0.0.1:" + mutual + "/hello").body());
        assertThrows(IOException.class, () -> get(client(null), "https://127.0.0.1:" + mutual + "/hello"));
    }

    @Test
    void reverseProxyReachesOnlyTrustedUpstreamsWhoseNameMatchesWhenStrict() throws Exception {
        assertEquals("upstream", gateway("/trusted").body());
        assertEquals(502, gateway("/untrusted").statusCode());
        assertEquals(502, gateway("/strict").statusCode());
        assertEquals("upstream", gateway("/allowall").body());
    }

    @Test
    void secretsGiveBasicCredentialsProxyCredentialsAndAHeaderKey() throws Exception {
        assertEquals("Basic " + base64("alice:s3cr3t") + " null", gateway("/basic").body());

        final HttpResponse<String> proxied = gateway("/proxy-password");
        assertEquals(200, proxied.statusCode());
        assertTrue(proxied.body().startsWith("proxied http://127.0.0.1:"), proxied.body());
        assertEquals(407, gateway("/basic-password").statusCode());

        final HttpResponse<String> crypto = client.send(request("/crypto").header("X-Secret", "clear text").build(),
                                                        HttpResponse.BodyHandlers.ofString());
        assertEquals("clear text", crypto.headers().firstValue("X-Secret").orElseThrow());
        final String encrypted = crypto.body().substring("null ".length());
        assertNotEquals("clear text", encrypted);
        assertEquals(16, Base64.getDecoder().decode(encrypted).length);
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void aChangedKeyStoreIsReadAgain() throws Exception {
        final Path file = instance.resolve("secrets/keys.p12");
        final KeyStore changed = KeyStore.getInstance(file.toFile(), PASSWORD);
        changed.setKeyEntry("gateway", keys.getKey("client", PASSWORD), PASSWORD, keys.getCertificateChain("client"));
        try (OutputStream out = Files.newOutputStream(file)) {
            changed.store(out, PASSWORD);
        }
        for (int i = 0; i < 40 && !"CN=client".equals(peer(https, null)); i++) {
            Thread.sleep(250);
        }
        assertEquals("CN=client", peer(https, null));
    }

    /** Makes the keystore: a key pair per alias, and the password {@code s3cr3t}; each in its own keytool. */
    private static Path keyStore(final Path directory) throws Exception {
        final List<Process> keytools = new ArrayList<>();
        for (final String alias : ALIASES.split(" ")) {
            keytools.add(keytool(directory, alias, "-genkeypair", "-keyalg", "EC", "-validity", "2",
                                 "-dname", "CN=" + (alias.equals("app") ? "app.example.test" : alias),
                                 "-ext", "san=" + (alias.equals("app") ? "dns:app.example.test" : "ip:127.0.0.1")));
        }
        final Process password = keytool(directory, "basic.password", "-importpass");
        password.getOutputStream().write("s3cr3t".getBytes(UTF_8));
        password.getOutputStream().close();
        keytools.add(password);
        keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        for (final Process keytool : keytools) {
            assertEquals(0, keytool.waitFor(), new String(keytool.getInputStream().readAllBytes(), UTF_8));
        }
        final KeyStore.PasswordProtection protection = new KeyStore.PasswordProtection(PASSWORD);
        for (final String alias : (ALIASES + " basic.password").split(" ")) {
            final KeyStore part = KeyStore.getInstance(directory.resolve(alias + ".p12").toFile(), PASSWORD);
            keys.setEntry(alias, part.getEntry(alias, protection), protection);
        }
        final Path store = directory.resolve("keys.p12");
        try (OutputStream out = Files.newOutputStream(store)) {
            keys.store(out, PASSWORD);
        }
        return store;
    }

    private static Process keytool(final Path directory, final String alias, final String... args) throws IOException {
        final List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-alias", alias,
                "-keystore", directory.resolve(alias + ".p12").toString(), "-storetype", "PKCS12",
                "-storepass", new String(PASSWORD)));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    /** A TLS context presenting the key of an alias (if any) and trusting the certificates of the keystore. */
    private static SSLContext tls(final String keyAlias) throws Exception {
        final KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        for (final String alias : ALIASES.split(" ")) {
            store.setCertificateEntry("trusted-" + alias, keys.getCertificate(alias));
        }
        if (keyAlias != null) {
            store.setKeyEntry(keyAlias, keys.getKey(keyAlias, PASSWORD), PASSWORD, keys.getCertificateChain(keyAlias));
        }
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("PKIX");
        keyManagers.init(store, PASSWORD);
        final TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX");
        trustManagers.init(store);
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }

    /** The subject of the certificate a connector presents for a server name (SNI), or for none. */
    private static String peer(final int port, final String serverName) throws Exception {
        try (SSLSocket socket = (SSLSocket) tls(null).getSocketFactory().createSocket("127.0.0.1", port)) {
            final SSLParameters parameters = socket.getSSLParameters();
            parameters.setServerNames(serverName == null ? List.of() : List.of(new SNIHostName(serverName)));
            socket.setSSLParameters(parameters);
            socket.startHandshake();
            return ((X509Certificate) socket.getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName();
        }
    }

    private static HttpsServer https(final String keyAlias) throws Exception {
        final HttpsServer server = HttpsServer.create();
        server.setHttpsConfigurator(new HttpsConfigurator(tls(keyAlias)));
        return server;
    }

    private static int serve(final HttpServer server, final HttpHandler handler) throws IOException {
        server.bind(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        servers.add(server);
        return server.getAddress().getPort();
    }

    private static void reply(final HttpExchange exchange, final int status, final String body) throws IOException {
        final byte[] bytes = body.getBytes(UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String connector(final int port, final String tls) {
        return "{\"port\": " + port + ", \"vertx\": {\"host\": \"127.0.0.1\"}"
                + (tls == null ? "" : ", \"tls\": \"" + tls + "\"") + "}";
    }

    private static void route(final Path routes, final String path, final String handler) throws IOException {
        Files.writeString(routes.resolve(path + ".json"), "{\"condition\": \"${request.uri.path == '/" + path + "'}\","
                + " \"handler\": " + handler + "}");
    }

    private static String chain(final String filters, final int port) {
        return "{\"type\": \"Chain\", \"config\": {\"filters\": [" + filters + "], \"handler\": {\"type\":"
                + " \"ReverseProxyHandler\", \"baseURI\": \"http://127.0.0.1:" + port + "\"}}}";
    }

    private static String tlsProxy(final int port, final String trustedSecretId, final String hostnameVerifier) {
        return """
                {"type": "ReverseProxyHandler", "baseURI": "https://127.0.0.1:%d", "config": {"tls": {
                 "type": "ClientTlsOptions", "config": {"hostnameVerifier": "%s", "trustManager": {
                 "type": "SecretsTrustManager", "config": {"certificateVerificationSecretId": "%s",
                 "secretsProvider": "Secrets"}}}}}}""".formatted(port, hostnameVerifier, trustedSecretId);
    }

    private static HttpClient client(final String keyAlias) throws Exception {
        return HttpClient.newBuilder().sslContext(tls(keyAlias)).build();
    }

    private static HttpRequest.Builder request(final String path) {
        return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + http + path));
    }

    private static HttpResponse<String> gateway(final String path) throws Exception {
        return client.send(request(path).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> get(final HttpClient client, final String uri) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(uri)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static String base64(final String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(UTF_8));
    }
}

package org.braledex.openig.secrets;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.braledex.json.JsonValue.json;
import static org.braledex.monitoring.api.instrument.Clock.newClock;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Clock;
import java.util.Base64;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.braledex.monitoring.dropwizard.DropwizardMeterRegistry;
import org.braledex.openig.heap.HeapImpl;
import org.braledex.openig.heap.Name;
import org.braledex.openig.util.StartupMetrics;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretsProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules that secret stores, TLS options and proxy options built by a heap check, and their error paths. */
class SecretsHeapletsTest {

    private static final Map<String, String> PROPERTIES = Map.of("path", base64("from a property"),
                                                                 "test.text", "not base64!",
                                                                 "test.bad", "not base64!",
                                                                 "test.store.pass", base64("changeit"),
                                                                 "test.wrong.pass", base64("wrong"));
    private static final String SYS_ENV = """
            {"name": "SysEnv", "type": "SystemAndEnvSecretStore", "config": {"mappings": [
              {"secretId": "test.text", "format": "PLAIN"}]}}""";

    @TempDir
    Path directory;
    private HeapImpl heap;

    @BeforeEach
    void setUp() {
        PROPERTIES.forEach(System::setProperty);
        heap = new HeapImpl(Name.of("test"), StartupMetrics.startupMetricsBootstrap(
                new DropwizardMeterRegistry(newClock(Clock.systemUTC()))));
        heap.put("Clock", Clock.systemUTC());
    }

    @AfterEach
    void tearDown() {
        heap.destroy();
        PROPERTIES.keySet().forEach(System::clearProperty);
    }

    @Test
    void systemAndEnvStoreDecodesBase64PropertiesBeforeEnvironmentVariablesOrTheMappedFormat() throws Exception {
        init(SYS_ENV, provider("SysEnv"));

        // PATH is an environment variable too, but not base64
        assertEquals("from a property", password("path"));
        assertEquals("not base64!", password("test.text"));
        assertThrows(NoSuchSecretException.class, () -> password("test.bad"));
        assertThrows(NoSuchSecretException.class, () -> password("test.missing"));
    }

    @Test
    void keyStoreStoreOpensItsFileWithThePasswordSecret() throws Exception {
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setEntry("basic.password",
                          new KeyStore.SecretKeyEntry(new SecretKeySpec(bytes("s3cr3t"), "HmacSHA256")),
                          new KeyStore.PasswordProtection("changeit".toCharArray()));
        try (OutputStream out = Files.newOutputStream(directory.resolve("keys.p12"))) {
            keyStore.store(out, "changeit".toCharArray());
        }
        init(SYS_ENV, keyStoreStore("Good", "test.store.pass"), provider("Good"));
        assertEquals("s3cr3t", password("basic.password"));

        tearDown();
        setUp();
        init(SYS_ENV, keyStoreStore("Bad", "test.wrong.pass"), provider("Bad"));
        assertThrows(NoSuchSecretException.class, () -> password("basic.password"));
    }

    @Test
    void heapObjectsRefuseIncompleteKeysTrustOrCredentials() throws Exception {
        final String keyManager = """
                "keyManager": {"type": "SecretsKeyManager",
                               "config": {"signingSecretId": "tls", "secretsProvider": "SysEnv"}}""";
        final Map<String, String> refused = Map.of(
                "Client authentication is enabled but no Trust Managers provided",
                tls(keyManager + ", \"clientAuth\": \"REQUIRED\""),
                "Either a Key Manager or a SNI block must be provided", tls(""),
                "An error occurred while loading SNI configuration",
                tls("\"sni\": {\"secretsProvider\": \"SysEnv\", \"defaultSecretId\": \"test.missing\","
                            + " \"serverNames\": {}}"),
                "One of 'verificationSecretId' or 'certificateVerificationSecretId' must be set",
                "{\"name\": \"o\", \"type\": \"SecretsTrustManager\", \"config\": {\"secretsProvider\": \"SysEnv\"}}",
                "Missing username", """
                        {"name": "o", "type": "CustomProxyOptions", "config": {"uri": "http://127.0.0.1:1",
                         "passwordSecretId": "test.text"}}""",
                "The file related to the keystore does not exist", keyStoreStore("o", "test.store.pass"));
        for (final Map.Entry<String, String> entry : refused.entrySet()) {
            tearDown();
            setUp();
            final Exception e = assertThrows(Exception.class, () -> init(SYS_ENV, entry.getValue()));
            assertTrue(messages(e).contains(entry.getKey()), messages(e));
        }
    }

    private void init(final String... declarations) throws Exception {
        heap.init(json(new ObjectMapper().readValue("{\"heap\": [" + String.join(",", declarations) + "]}",
                                                    Map.class)));
    }

    private String password(final String secretId) throws Exception {
        return heap.get("Secrets", SecretsProvider.class)
                   .getActiveSecret(Purpose.purpose(secretId, GenericSecret.class))
                   .getOrThrow()
                   .revealAsUtf8(String::new);
    }

    private static String provider(final String store) {
        return "{\"name\": \"Secrets\", \"type\": \"SecretsProvider\", \"config\": {\"stores\": [\"" + store + "\"]}}";
    }

    private String keyStoreStore(final String name, final String passwordSecretId) {
        return """
                {"name": "%s", "type": "KeyStoreSecretStore", "config": {"file": "%s",
                 "storePasswordSecretId": "%s", "secretsProvider": "SysEnv"}}"""
                .formatted(name, directory.resolve("keys.p12"), passwordSecretId);
    }

    private static String tls(final String config) {
        return "{\"name\": \"o\", \"type\": \"ServerTlsOptions\", \"config\": {" + config + "}}";
    }

    private static String messages(final Throwable e) {
        return e == null ? "" : e.getMessage() + " / " + messages(e.getCause());
    }

    private static byte[] bytes(final String text) {
        return text.getBytes(UTF_8);
    }

    private static String base64(final String text) {
        return Base64.getEncoder().encodeToString(bytes(text));
    }
}

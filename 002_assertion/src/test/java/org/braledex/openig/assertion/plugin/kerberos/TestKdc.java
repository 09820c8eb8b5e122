package org.braledex.openig.assertion.plugin.kerberos;

import java.io.File;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * A KDC on 127.0.0.1 (Apache Kerby) for tests and tries, and the browser's side of SPNEGO. The KDC serves the
 * realm {@value #REALM} with the service {@value #SERVICE} (password {@value #SERVICE_PASSWORD}, also exported to
 * {@code <dir>/http.keytab}) and the users {@code alice} and {@code bob} (password {@value #USER_PASSWORD}); it
 * writes {@code <dir>/krb5.conf}, which the JDK's Kerberos reads through {@code -Djava.security.krb5.conf}.
 *
 * <pre>
 * java -cp ... org.braledex.openig.assertion.plugin.kerberos.TestKdc &lt;port&gt; &lt;dir&gt;
 * java -Djava.security.krb5.conf=&lt;dir&gt;/krb5.conf -cp ... org.braledex.openig.assertion.plugin.kerberos.TestKdc \
 *      token &lt;user&gt; &lt;password&gt;
 * </pre>
 */
public final class TestKdc {

    /** The realm. */
    public static final String REALM = "EXAMPLE.COM";
    /** The gateway's service principal. */
    public static final String SERVICE = "HTTP/localhost@" + REALM;
    /** The service's password. */
    public static final String SERVICE_PASSWORD = "http-secret";
    /** The users' password. */
    public static final String USER_PASSWORD = "user-secret";

    private static final Oid SPNEGO = oid("1.3.6.1.5.5.2");
    private static final Oid KRB5_PRINCIPAL_NAME = oid("1.2.840.113554.1.2.2.1");

    private static TestKdc shared;

    private final SimpleKdcServer kdc;
    private final File dir;

    private TestKdc(final int port, final File dir) throws Exception {
        this.dir = dir;
        Files.createDirectories(dir.toPath());
        kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir);
        kdc.setKdcHost("127.0.0.1");
        kdc.setKdcRealm(REALM);
        kdc.setKdcTcpPort(port);
        kdc.setAllowUdp(false);
        kdc.init();
        kdc.start();
        kdc.createPrincipal(SERVICE, SERVICE_PASSWORD);
        kdc.createPrincipal("alice@" + REALM, USER_PASSWORD);
        kdc.createPrincipal("bob@" + REALM, USER_PASSWORD);
        kdc.exportPrincipal(SERVICE, keytab());
        Files.writeString(krb5Conf().toPath(), String.join("\n",
                "[libdefaults]",
                "  default_realm = " + REALM,
                "  udp_preference_limit = 1",
                "  dns_lookup_kdc = false",
                "  dns_lookup_realm = false",
                "  dns_canonicalize_hostname = false",
                "[realms]",
                "  " + REALM + " = {",
                "    kdc = 127.0.0.1:" + port,
                "  }", ""));
    }

    /**
     * Starts, once for the JVM, a KDC on a free port of 127.0.0.1 and points the JDK's Kerberos at it (its
     * configuration is read once per JVM).
     *
     * @return the KDC
     */
    public static synchronized TestKdc shared() throws Exception {
        if (shared == null) {
            final int port;
            try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            shared = new TestKdc(port, Files.createTempDirectory("kdc").toFile());
            System.setProperty("java.security.krb5.conf", shared.krb5Conf().getPath());
        }
        return shared;
    }

    /** The keytab holding the service's keys. */
    public File keytab() {
        return new File(dir, "http.keytab");
    }

    /** The krb5.conf pointing at this KDC. */
    public File krb5Conf() {
        return new File(dir, "krb5.conf");
    }

    /**
     * Logs a user in and returns the first SPNEGO token of a context with the service, Base64-encoded, as a
     * browser sends it after {@code Authorization: Negotiate}.
     *
     * @param user the user (of the realm)
     * @param password its password
     * @return the token
     */
    public static String token(final String user, final String password) throws Exception {
        final LoginContext login = new LoginContext("client", null, callbacks -> {
            for (final var callback : callbacks) {
                if (callback instanceof NameCallback name) {
                    name.setName(user);
                } else if (callback instanceof PasswordCallback pw) {
                    pw.setPassword(password.toCharArray());
                }
            }
        }, new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(final String name) {
                return new AppConfigurationEntry[] {new AppConfigurationEntry(
                        ServiceLogin.KRB_LOGIN_MODULE, AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                        Map.of("useTicketCache", "false", "storeKey", "false"))};
            }
        });
        login.login();
        return Subject.doAs(login.getSubject(), (PrivilegedExceptionAction<String>) () -> {
            final GSSManager manager = GSSManager.getInstance();
            final GSSContext context = manager.createContext(manager.createName(SERVICE, KRB5_PRINCIPAL_NAME),
                                                             SPNEGO, null, GSSContext.DEFAULT_LIFETIME);
            context.requestMutualAuth(false);
            final byte[] token = context.initSecContext(new byte[0], 0, 0);
            context.dispose();
            return Base64.getEncoder().encodeToString(token);
        });
    }

    private static Oid oid(final String oid) {
        try {
            return new Oid(oid);
        } catch (org.ietf.jgss.GSSException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a KDC until killed, or prints a user's SPNEGO token. */
    public static void main(final String[] args) throws Exception {
        if ("token".equals(args[0])) {
            System.out.println(token(args[1], args[2]));
            return;
        }
        final TestKdc kdc = new TestKdc(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("KDC of " + REALM + " on 127.0.0.1:" + args[0] + "; keytab " + kdc.keytab()
                                   + ", krb5.conf " + kdc.krb5Conf());
        Thread.currentThread().join();
    }
}

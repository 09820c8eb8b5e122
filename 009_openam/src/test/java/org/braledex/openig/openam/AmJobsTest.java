package org.braledex.openig.openam;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.braledex.openig.launcher.GatewayProcess;
import org.braledex.openig.launcher.Stop;
import org.braledex.standin.am.AmStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The AM jobs as the program runs them: the gateway started by {@link Main} over an instance whose
 * {@code config.json} declares an {@code AmService} (session cache and notifications on) and whose routes use
 * CrossDomainSingleSignOnFilter, CapturedUserPasswordFilter, AmSessionIdleTimeoutFilter and UserProfileFilter,
 * against the AM stand-in started here on a free port.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AmJobsTest {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static final Pattern FORM_FIELD = Pattern.compile("name=\"([^\"]+)\" value=\"([^\"]*)\"");

    @TempDir
    static Path instance;

    private static final List<String> amLog = new CopyOnWriteArrayList<>();
    private static AmStandIn am;
    private static Process gateway;
    private static String gw;
    private static String amUrl;

    @BeforeAll
    static void start() throws Exception {
        final byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        am = new AmStandIn(key, amLog::add).start(0);
        amUrl = "http://127.0.0.1:" + am.port() + "/am";
        final int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        gw = "http://127.0.0.1:" + port;
        final Path routes = Files.createDirectories(instance.resolve("config/routes"));
        Files.writeString(instance.resolve("config/admin.json"),
                          "{\"connectors\": [{\"port\": " + port + "}], \"gatewayUnits\": 1}");
        Files.writeString(instance.resolve("config/config.json"), ("{'heap': ["
                + "{'name': 'AgentSecrets', 'type': 'SystemAndEnvSecretStore', 'config': {'format': 'PLAIN'}},"
                + "{'name': 'AmService', 'type': 'AmService', 'config': {'url': '" + amUrl + "',"
                + " 'agent': {'username': 'gateway_agent', 'passwordSecretId': 'agent.secret.id'},"
                + " 'secretsProvider': 'AgentSecrets', 'sessionCache': {'enabled': true},"
                + " 'notifications': {'renewalDelay': '2 seconds', 'reconnectDelay': '1 second'}}}],"
                + "'handler': {'type': 'Router', 'config': {'directory': '&{ig.instance.dir}/config/routes'}}}")
                .replace('\'', '"'));
        route(routes, "hello", "/hello", null, "Hello");
        route(routes, "cdsso", "/app", "{'type': 'CrossDomainSingleSignOnFilter', 'config': {"
                      + " 'amService': 'AmService', 'redirectEndpoint': '/app/redirect',"
                      + " 'logoutExpression': '${request.uri.path == \\'/app/logout\\'}',"
                      + " 'defaultLogoutLandingPage': '" + gw + "/hello'}}",
              "Hello ${contexts.ssoToken.username} of session ${contexts.cdsso.sessionUid}");
        route(routes, "password", "/password", "{'type': 'CapturedUserPasswordFilter', 'config': {"
                      + " 'amService': 'AmService', 'keyType': 'AES', 'keySecretId': 'captured.password.key',"
                      + " 'ssoToken': '${request.cookies[\\'iPlanetDirectoryPro\\'][0].value}',"
                      + " 'secretsProvider': {'type': 'SystemAndEnvSecretStore'}}}",
              "Captured password: ${contexts.capturedPassword.value}");
        route(routes, "idle", "/idle", "{'type': 'AmSessionIdleTimeoutFilter', 'config': {'amService': 'AmService',"
                      + " 'idleTimeout': '2 seconds'}}",
              "Cookie: ${request.headers[\\'Cookie\\'][0]}");
        route(routes, "profile", "/profile", "{'type': 'UserProfileFilter', 'config': {"
                      + " 'username': '${request.queryParams[\\'user\\'][0]}', 'userProfileService': {"
                      + " 'type': 'UserProfileService', 'config': {'amService': 'AmService',"
                      + " 'profileAttributes': ['cn', 'mail'],"
                      + " 'cache': {'enabled': true, 'maximumTimeToCache': '1 minute'}}}}}",
              "${contexts.userProfile.username}: ${contexts.userProfile.commonName},"
                      + " ${contexts.userProfile.rawInfo.mail[0]}");

        try {
            gateway = GatewayProcess.start(instance, List.of(),
                                           Map.of("AGENT_SECRET_ID", "password",
                                                  "CAPTURED_PASSWORD_KEY", Base64.getEncoder().encodeToString(key)),
                                           240, () -> new Browser().get(gw + "/hello").statusCode() == 200);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "\nAM: " + amLog);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        gateway.destroyForcibly();
        am.close();
    }

    @Test
    void amServiceLogsTheAgentInAndKeepsItsNotificationsRenewed() throws Exception {
        awaitLog(lines -> count(lines, "notifications: gateway_agent connected") >= 2);

        assertTrue(amLog.contains("GET /am/json/realms/root/serverinfo/* -> 200"), amLog.toString());
        assertTrue(amLog.contains("GET /am/json/realms/root/serverinfo/version -> 200"), amLog.toString());
        assertTrue(amLog.contains(
                "POST /am/json/realms/root/authenticate?authIndexType=service&authIndexValue=Agent -> 200"));
        assertTrue(count(amLog, "notifications: subscribe /agent/session.v2") >= 2, amLog.toString());
    }

    @Test
    void crossDomainSingleSignOnLogsUsersInThroughAmAndOut() throws Exception {
        for (String[] user : new String[][] {{"demo", "s3cret-1"}, {"jsmith", "s3cret-2"}}) {
            final Browser browser = new Browser();
            browser.cookies.put("iPlanetDirectoryPro", login(user[0], user[1]));
            final HttpResponse<String> page = browser.follow(postForm(browser, authorize(browser, "/app/page")));

            assertEquals(200, page.statusCode());
            assertTrue(page.body().startsWith("Hello " + user[0] + " of session "), page.body());
            assertTrue(page.uri().getQuery().contains("_ig=true"));
            final Map<String, String> before = new HashMap<>(browser.cookies);

            final HttpResponse<String> logout = browser.get(gw + "/app/logout");
            assertEquals(302, logout.statusCode());
            assertEquals(gw + "/hello", logout.headers().firstValue("Location").orElseThrow());
            assertFalse(browser.cookies.containsKey("ig-token-cookie"));

            // The CDSSO cookie of the ended AM session sends the browser back to AM
            browser.cookies.putAll(before);
            final HttpResponse<String> again = browser.get(gw + "/app/page");
            assertEquals(302, again.statusCode());
            assertTrue(again.headers().firstValue("Location").orElseThrow().startsWith(amUrl + "/oauth2/"));
        }
    }

    @Test
    void crossDomainSingleSignOnRefusesAReplayedStateARedirectLoopAndAMissingAmSession() throws Exception {
        final Browser browser = new Browser();
        browser.cookies.put("iPlanetDirectoryPro", login("demo", "s3cret-1"));
        final HttpResponse<String> form = authorize(browser, "/app/once");
        assertEquals(302, postForm(browser, form).statusCode());
        browser.cookies.remove("ig-token-cookie");
        assertEquals("Error 'invalid_request' during authentication because of 'Invalid request on redirect endpoint'",
                     postForm(browser, form).body());

        assertEquals(400, new Browser().get(gw + "/app/loop?_ig=true").statusCode());

        final Browser anonymous = new Browser();
        final HttpResponse<String> refused = anonymous.follow(anonymous.follow(anonymous.get(gw + "/app/anon")));
        assertEquals("Error 'login_required' during authentication because of 'No AM session for the request'",
                     refused.body());
    }

    @Test
    void capturedUserPasswordFilterDecryptsThePasswordOfTheSession() throws Exception {
        assertEquals("Captured password: s3cret-1",
                     withAmCookie(login("demo", "s3cret-1")).get(gw + "/password").body());
        assertEquals("Captured password: s3cret-2",
                     withAmCookie(login("jsmith", "s3cret-2")).get(gw + "/password").body());

        assertEquals(400, new Browser().get(gw + "/password").statusCode());
        assertEquals(401, withAmCookie("unknown-token").get(gw + "/password").statusCode());
    }

    @Test
    void amSessionIdleTimeoutFilterLogsOutASessionIdleTooLong() throws Exception {
        final String demo = login("demo", "s3cret-1");
        final Browser browser = withAmCookie(demo);
        final HttpResponse<String> first = browser.get(gw + "/idle");
        assertTrue(first.body().contains("iPlanetDirectoryPro=" + demo), first.body());
        assertTrue(browser.cookies.containsKey("x-ig-activity-tracker"));

        final Browser other = withAmCookie(login("jsmith", "s3cret-2"));
        assertTrue(other.get(gw + "/idle").body().contains("iPlanetDirectoryPro="));
        assertTrue(other.get(gw + "/idle").body().contains("iPlanetDirectoryPro="));

        Thread.sleep(2500);
        final HttpResponse<String> idle = browser.get(gw + "/idle");
        assertFalse(idle.body().contains("iPlanetDirectoryPro"), idle.body());
        assertFalse(browser.cookies.containsKey("x-ig-activity-tracker"));
        assertTrue(amLog.stream().anyMatch(line -> line.matches("session .* of demo ended: LOGOUT")));

        assertFalse(withAmCookie("unknown-token").get(gw + "/idle").body().contains("iPlanetDirectoryPro"));
    }

    @Test
    void userProfileFilterReadsTheProfileThroughItsCache() throws Exception {
        assertEquals("demo: demo, demo@example.com", new Browser().get(gw + "/profile?user=demo").body());
        assertEquals("jsmith: Jo Smith, jsmith@example.com",
                     new Browser().get(gw + "/profile?user=jsmith").body());
        assertEquals("demo: demo, demo@example.com", new Browser().get(gw + "/profile?user=demo").body());
        assertEquals(1, count(amLog, "GET /am/json/realms/root/users/demo?_fields=cn,mail,username -> 200"));

        assertEquals(500, new Browser().get(gw + "/profile?user=nobody").statusCode());
        assertEquals(400, new Browser().get(gw + "/profile").statusCode());
    }

    @Test
    void sessionCacheEvictsASessionWhenAmNotifiesItsLogout() throws Exception {
        final String token = login("jsmith", "s3cret-2");
        final Browser browser = withAmCookie(token);
        final int lookups = count(amLog, "_action=getSessionInfo -> 200");
        assertEquals(200, browser.get(gw + "/password").statusCode());
        assertEquals(200, browser.get(gw + "/password").statusCode());
        assertEquals(lookups + 1, count(amLog, "_action=getSessionInfo -> 200"));

        final int sent = count(amLog, "notifications: sent LOGOUT");
        CLIENT.send(HttpRequest.newBuilder(URI.create(amUrl + "/json/realms/root/sessions/?_action=logout"))
                               .header("iPlanetDirectoryPro", token)
                               .POST(HttpRequest.BodyPublishers.noBody()).build(),
                    HttpResponse.BodyHandlers.ofString());
        awaitLog(lines -> count(lines, "notifications: sent LOGOUT") > sent);
        Thread.sleep(200);

        assertEquals(401, browser.get(gw + "/password").statusCode());
        assertEquals(lookups + 2, count(amLog, "_action=getSessionInfo -> 200"));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void stoppingTheGatewayLogsTheAgentOut() throws Exception {
        Stop.main(new String[] {instance.toString()});

        assertTrue(gateway.waitFor(20, TimeUnit.SECONDS));
        assertTrue(amLog.stream().anyMatch(line -> line.matches("session .* of gateway_agent ended: LOGOUT")),
                   amLog.toString());
    }

    private static void route(final Path routes, final String name, final String path, final String filter,
                              final String entity) throws IOException {
        Files.writeString(routes.resolve(name + ".json"), ("{'condition': '${request.uri.path.startsWith(\\'" + path
                + "\\')}', 'handler': {'type': 'Chain', 'config': {'filters': [" + (filter == null ? "" : filter)
                + "], 'handler': {'type': 'StaticResponseHandler', 'config': {'status': 200, 'entity': '" + entity
                + "'}}}}}").replace("\\'", "\u0000").replace('\'', '"').replace('\u0000', '\''));
    }

    private static String login(final String user, final String password) throws Exception {
        final HttpResponse<String> response = CLIENT.send(
                HttpRequest.newBuilder(URI.create(amUrl + "/json/realms/root/authenticate"))
                           .header("X-Username", user).header("X-Password", password)
                           .POST(HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.ofString());
        return new ObjectMapper().readTree(response.body()).get("tokenId").asText();
    }

    private static Browser withAmCookie(final String token) {
        final Browser browser = new Browser();
        browser.cookies.put("iPlanetDirectoryPro", token);
        return browser;
    }

    /** Asks the gateway for a page, follows its redirect to AM and returns the page AM answers. */
    private static HttpResponse<String> authorize(final Browser browser, final String path) throws Exception {
        final HttpResponse<String> redirect = browser.get(gw + path);
        assertEquals(302, redirect.statusCode());
        return browser.follow(redirect);
    }

    /** Posts the form of an AM page as the browser would. */
    private static HttpResponse<String> postForm(final Browser browser, final HttpResponse<String> page)
            throws Exception {
        final Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(page.body());
        assertTrue(action.find(), page.body());
        final Matcher field = FORM_FIELD.matcher(page.body());
        final StringBuilder form = new StringBuilder();
        while (field.find()) {
            form.append(form.length() == 0 ? "" : "&").append(field.group(1)).append('=')
                .append(URLEncoder.encode(field.group(2).replace("&amp;", "&"), UTF_8));
        }
        return browser.send(HttpRequest.newBuilder(URI.create(action.group(1)))
                                       .header("Content-Type", "application/x-www-form-urlencoded")
                                       .POST(HttpRequest.BodyPublishers.ofString(form.toString())));
    }

    private static int count(final List<String> lines, final String part) {
        return (int) lines.stream().filter(line -> line.contains(part)).count();
    }

    private static void awaitLog(final Predicate<List<String>> condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.test(amLog); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.test(amLog), amLog.toString());
    }

    /** Keeps the cookies of 127.0.0.1 as a browser does, whatever the port. */
    private static final class Browser {
        private final Map<String, String> cookies = new HashMap<>();

        HttpResponse<String> get(final String url) throws IOException, InterruptedException {
            return send(HttpRequest.newBuilder(URI.create(url)));
        }

        HttpResponse<String> follow(final HttpResponse<String> redirect) throws IOException, InterruptedException {
            return get(redirect.uri().resolve(redirect.headers().firstValue("Location").orElseThrow()).toString());
        }

        HttpResponse<String> send(final HttpRequest.Builder request) throws IOException, InterruptedException {
            if (!cookies.isEmpty()) {
                request.header("Cookie", cookies.entrySet().stream().map(c -> c.getKey() + "=" + c.getValue())
                                                .collect(Collectors.joining("; ")));
            }
            final HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
            for (String header : response.headers().allValues("Set-Cookie")) {
                final String[] pair = header.split(";", 2)[0].split("=", 2);
                if (pair[1].isEmpty() || header.contains("Expires=Thu, 01 Jan 1970")) {
                    cookies.remove(pair[0]);
                } else {
                    cookies.put(pair[0], pair[1]);
                }
            }
            return response;
        }
    }
}

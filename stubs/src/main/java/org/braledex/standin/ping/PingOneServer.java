// Stand-in for the PingOne services: the Protect risk evaluation endpoint and the API gateway sideband API.
package org.braledex.standin.ping;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Serves, on 127.0.0.1, a POST to any path ending in {@code /riskEvaluations} and the sideband API
 * ({@code .../sideband/request}, {@code .../sideband/response}). Started with
 * {@code PingOneServer <port> [<client-token>]} (the token defaults to {@code sideband-token}).
 * <ul>
 *     <li>A risk evaluation answers 201 with a new id, the event sent and a result whose level comes from the
 *     event's user id: {@code HIGH} if it holds "high", {@code MEDIUM} if it holds "medium", {@code LOW}
 *     otherwise.</li>
 *     <li>A sideband call without the {@code CLIENT-TOKEN} given on the command line answers 401. A request whose
 *     URL path holds a {@code /private} segment is denied (403); any other is accepted with its fields echoed, a
 *     header {@code X-Sideband: accepted} added and a new {@code state}, which the response call must bring back
 *     (or the whole request). The response call answers the status, headers (plus
 *     {@code X-Sideband-Response: inspected}) and body it was given. Bodies are answered JSON-escaped.</li>
 * </ul>
 */
public final class PingOneServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String clientToken;
    private final Map<String, String> states = new ConcurrentHashMap<>();

    private PingOneServer(final String clientToken) {
        this.clientToken = clientToken;
    }

    /**
     * Starts the server.
     *
     * @param args the port, then optionally the client token the sideband API accepts
     * @throws IOException if the port cannot be bound
     */
    public static void main(final String[] args) throws IOException {
        final PingOneServer standIn = new PingOneServer(args.length > 1 ? args[1] : "sideband-token");
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", standIn::handle);
        server.start();
        System.out.println("PingOne stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath();
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, Map.of("error", "POST only"));
            } else if (path.endsWith("/riskEvaluations")) {
                send(exchange, 201, evaluate(read(exchange)));
            } else if (path.endsWith("/sideband/request") || path.endsWith("/sideband/response")) {
                final String token = exchange.getRequestHeaders().getFirst("CLIENT-TOKEN");
                if (!clientToken.equals(token)) {
                    System.out.println("sideband: 401, CLIENT-TOKEN " + token);
                    send(exchange, 401, Map.of("error", "invalid CLIENT-TOKEN"));
                } else if (path.endsWith("/request")) {
                    send(exchange, 200, decide(read(exchange)));
                } else {
                    final Map<String, Object> response = inspect(read(exchange));
                    send(exchange, response.containsKey("error") ? 400 : 200, response);
                }
            } else {
                send(exchange, 404, Map.of("error", "no such endpoint " + path));
            }
        } catch (IOException | RuntimeException e) {
            send(exchange, 400, Map.of("error", String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> evaluate(final Map<String, Object> evaluation) {
        final Map<String, Object> event = (Map<String, Object>) evaluation.get("event");
        final Object userId = ((Map<String, Object>) event.get("user")).get("id");
        final String user = String.valueOf(userId).toLowerCase(Locale.ROOT);
        final String level = user.contains("high") ? "HIGH" : user.contains("medium") ? "MEDIUM" : "LOW";
        final Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("id", UUID.randomUUID().toString());
        answer.put("event", event);
        answer.put("riskPolicySet", evaluation.getOrDefault("riskPolicySet", Map.of("id", "default")));
        answer.put("result", Map.of("level", level, "score", Map.of("LOW", 10, "MEDIUM", 50, "HIGH", 90).get(level)));
        System.out.println("riskEvaluations: user " + userId + " -> " + level + " (" + answer.get("id") + ")");
        return answer;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> decide(final Map<String, Object> request) {
        final String url = (String) request.get("url");
        if (("/" + URI.create(url).getPath() + "/").contains("/private/")) {
            System.out.println("sideband/request: deny " + request.get("method") + " " + url);
            return Map.of("response", Map.of("response_code", "403",
                                             "response_status", "Forbidden",
                                             "headers", List.of(Map.of("Content-Type", "application/json")),
                                             "body", "{\"error\":\"denied by the sideband policy\"}"));
        }
        final String state = UUID.randomUUID().toString();
        states.put(state, url);
        final Map<String, Object> answer = new LinkedHashMap<>(request);
        answer.remove("source_ip");
        answer.remove("source_port");
        final List<Object> headers = new ArrayList<>((List<Object>) request.get("headers"));
        headers.add(Map.of("X-Sideband", "accepted"));
        answer.put("headers", headers);
        answer.computeIfPresent("body", (key, body) -> StringEscapeUtils.escapeJson((String) body));
        answer.put("state", state);
        System.out.println("sideband/request: accept " + request.get("method") + " " + url + ", state " + state);
        return answer;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> inspect(final Map<String, Object> response) {
        final Object state = response.get("state");
        if (state != null && states.remove(state) == null) {
            return Map.of("error", "unknown state " + state);
        }
        if (state == null && !(response.get("request") instanceof Map)) {
            return Map.of("error", "neither state nor request");
        }
        final Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("response_code", response.get("response_code"));
        answer.put("response_status", response.get("response_status"));
        final List<Object> headers = new ArrayList<>((List<Object>) response.get("headers"));
        headers.add(Map.of("X-Sideband-Response", "inspected"));
        answer.put("headers", headers);
        if (response.containsKey("body")) {
            answer.put("body", StringEscapeUtils.escapeJson((String) response.get("body")));
        }
        System.out.println("sideband/response: " + response.get("response_code") + " for " + response.get("url")
                                   + (state != null ? ", state " + state : ", request given"));
        return answer;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> read(final HttpExchange exchange) throws IOException {
        return MAPPER.readValue(exchange.getRequestBody(), Map.class);
    }

    private static void send(final HttpExchange exchange, final int status, final Object json) throws IOException {
        final byte[] body = MAPPER.writeValueAsString(json).getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}

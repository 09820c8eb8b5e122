package org.braledex.openig.ping.sideband;

import static java.util.Objects.requireNonNull;
import static org.braledex.http.util.Paths.removeTrailingSlash;
import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.openig.http.protocol.ResponseUtils.newIllegalStateExceptionPromise;
import static org.braledex.openig.http.protocol.ResponseUtils.throwIllegalState;
import static org.braledex.openig.util.JsonValues.optionalOf;
import static org.braledex.util.Closeables.closeSilently;
import static org.braledex.util.promise.Promises.newResultPromise;

import java.net.URI;

import org.apache.commons.text.StringEscapeUtils;
import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.header.ContentTypeHeader;
import org.braledex.http.header.MalformedHeaderException;
import org.braledex.http.protocol.Entity;
import org.braledex.http.protocol.Headers;
import org.braledex.http.protocol.Message;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.json.JsonValue;
import org.braledex.services.context.ClientContext;
import org.braledex.services.context.Context;
import org.braledex.util.AsyncFunction;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link Filter} implementation to invoke the Ping Sideband API. To do so, a {@link Handler} must be
 * provided. The sideband API will be invoked once to inspect the request and a second time to inspect
 * the response.
 */
public class SidebandApiFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(SidebandApiFilter.class);
    private final URI sidebandRequestURI;
    private final URI sidebandResponseURI;
    private final Handler sidebandApiHandler;
    private final AsyncFunction<Message<?>, String, NeverThrowsException> bodyReader;

    public SidebandApiFilter(URI gatewayServiceUri, Handler sidebandApiHandler, boolean includeBody) {
        requireNonNull(gatewayServiceUri, "Gateway Service URI can't be null");
        var safeGatewayServiceUri = removeTrailingSlash(gatewayServiceUri.toASCIIString());
        this.sidebandRequestURI = URI.create(safeGatewayServiceUri + "/sideband/request");
        this.sidebandResponseURI = URI.create(safeGatewayServiceUri + "/sideband/response");
        this.sidebandApiHandler = requireNonNull(sidebandApiHandler, "Sideband API Handler can't be null");
        // With includeBody false the reader always yields null, and putIfNotNull then leaves
        // "body" out of both payloads.
        this.bodyReader = includeBody ? message -> tryReadBody(message) : message -> newResultPromise(null);
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(Context context,
                                                          Request incomingRequest,
                                                          Handler next) {

        return onRequestFlow(context, incomingRequest)
                .thenAsync(result -> {
                    if (result instanceof DeniedDecision advisedResponse) {
                        return advisedResponse.advisedResponsePromise();
                    }

                    // Decision is sealed to these two types, so anything that is not a
                    // DeniedDecision is an AcceptedDecision and this cast cannot fail.
                    AcceptedDecision acceptedDecision = (AcceptedDecision) result;

                    var outgoingRequest = acceptedDecision.createOutgoingRequest(incomingRequest.getEntity());
                    // The outgoing request is closed once the next handler completes, whatever the
                    // outcome.
                    return next.handle(context, outgoingRequest)
                               .thenFinally(() -> closeSilently(outgoingRequest))
                               .thenAsync(response -> onResponseFlow(context, acceptedDecision.state, response));
                });
    }

    private Promise<Decision, NeverThrowsException> onRequestFlow(Context context, Request incomingRequest) {
        // The request payload needs the client address and port, so a ClientContext must be
        // present in the context chain.
        return prepareRequestApiPayload(incomingRequest, context.asContext(ClientContext.class))
                .thenAsync(preparedRequest -> sendPayloadToSidebandApi(context, preparedRequest, sidebandRequestURI)
                        .then(response -> Decision.create(preparedRequest, response)));
    }

    private Promise<Response, NeverThrowsException> onResponseFlow(Context context,
                                                                   DecisionState decisionState,
                                                                   Response incomingResponse) {

        return prepareResponseApiPayload(decisionState, incomingResponse)
                .thenAsync(payload -> sendPayloadToSidebandApi(context, payload, sidebandResponseURI))
                .then(responseJson -> createOutgoingResponse(responseJson, incomingResponse));
    }

    private Promise<JsonValue, NeverThrowsException> sendPayloadToSidebandApi(Context context,
                                                                              JsonValue payload,
                                                                              URI sidebandApiUri) {
        var pingRequest = new Request()
                .setMethod("POST")
                .setUri(sidebandApiUri);
        pingRequest.getEntity().setJson(payload);

        // Closing the Sideband API request and its entity, otherwise the inbound or outbound Streams may leak
        return sidebandApiHandler.handle(context, pingRequest)
                .thenFinally(() -> closeSilently(pingRequest))
                // Closing the Sideband API response and its entity, otherwise the inbound or outbound Streams may leak
                .thenAsync(pingResponse -> readJsonBodyAsyncOrFail(pingResponse)
                        .thenFinally(() -> closeSilently(pingResponse)));
    }

    private static Promise<JsonValue, NeverThrowsException> readJsonBodyAsyncOrFail(Response pingResponse) {
        // A non-2xx answer from the sideband API fails the promise with an IllegalStateException
        // whose message carries the response body.
        if (!pingResponse.getStatus().isSuccessful()) {
            return throwPingError(pingResponse.getStatus(), pingResponse.getEntity());
        } else {
            return pingResponse.getEntity()
                               .getJsonAsync()
                               .then(JsonValue::json,
                                     throwIllegalState("Failed to read Ping API JSON body"));
        }
    }

    /**
     * Try to read the body of an Request/Response.
     * <p>
     * If the content can not be read and/or if it's content-type doesn't match
     * 'application/json', {@code null} will be returned.
     *
     * @param message
     *         any Request/Response member
     * @return a Promise of the message body as a String or {@code null}
     */
    private Promise<String, NeverThrowsException> tryReadBody(Message<?> message) {
        try {
            var contentTypeHeader = message.getHeaders().get(ContentTypeHeader.class);
            // Only an exact "application/json" type is read; any other or missing type yields null
            // and leaves the entity unread, so it can still be streamed through unchanged later.
            if (contentTypeHeader != null && "application/json".equals(contentTypeHeader.getType())) {
                return message.getEntity().getStringAsync()
                              .<NeverThrowsException>thenCatch(this::logAndReturnNullContent)
                              .thenCatchRuntimeException(this::logAndReturnNullContent);
            }
        } catch (MalformedHeaderException e) {
            logger.debug("malformed 'Content-Type' header, ignoring", e);
        }
        return newResultPromise(null);
    }

    /**
     * Returning null turns a body read failure into a payload without "body" instead of failing
     * the whole filter.
     */
    private String logAndReturnNullContent(Throwable e) {
        logger.warn("Failed to process the request content. Won't be sent to the Sideband API", e);
        return null;
    }

    /**
     * Prepare the JSON payload to invoke the Sideband API for the incoming Request.
     *
     * @param incomingRequest
     *         The incoming Request
     * @param context
     *         the context with Client information
     * @return a Promise of a Json payload.
     */
    private Promise<JsonValue, NeverThrowsException> prepareRequestApiPayload(Request incomingRequest,
                                                                              ClientContext context) {
        // toPingHttpVersion runs while this payload is built, outside any promise, so an
        // unsupported version such as "HTTP/3" makes filter throw directly instead of returning a
        // failed promise.
        var payload = json(object(
                field("source_ip", context.getRemoteAddress()),
                field("source_port", context.getRemotePort()),
                field("method", incomingRequest.getMethod()),
                field("url", incomingRequest.getUri().toASCIIString()),
                field("http_version", toPingHttpVersion(incomingRequest.getVersion())),
                field("headers", headersToJson(incomingRequest.getHeaders()))));

        return bodyReader.apply(incomingRequest)
                         .then(content -> payload.putIfNotNull("body", content));
    }

    /**
     * Prepare the JSON payload to invoke the Sideband API for the incoming Response.
     *
     * @param decisionState
     *         {@link DecisionState} captured during the request phase denoting the last decision point
     * @param incomingResponse
     *         the incoming Response
     * @return a Promise
     */
    private Promise<JsonValue, NeverThrowsException> prepareResponseApiPayload(DecisionState decisionState,
                                                                               Response incomingResponse) {
        var payload = json(object(
                field("url", decisionState.url),
                field("method", decisionState.method),
                field("response_code", String.valueOf(incomingResponse.getStatus().getCode())),
                field("response_status", String.valueOf(incomingResponse.getStatus().getReasonPhrase())),
                field("http_version", decisionState.version),
                field("headers", headersToJson(incomingResponse.getHeaders())),
                field(decisionState.stateKey, decisionState.stateValue)
        ));

        return bodyReader.apply(incomingResponse)
                         .then(content -> payload.putIfNotNull("body", content));
    }

    /**
     * Creates a Json array from an Headers. Headers with multiple values will create an object for each value.
     *
     * @param headers
     *         The headers to process
     * @return A JSON Array as {@link JsonValue}
     */
    private JsonValue headersToJson(Headers headers) {
        // Each header value becomes its own single-field object, for example Accept: a, b gives
        // [{"Accept":"a"},{"Accept":"b"}].
        final var result = json(array());
        headers.asMapOfHeaders()
               .forEach((key, values) -> {
                   for (String value : values.getValues()) {
                       result.add(object(field(key, value)));
                   }
               });
        return result;
    }

    /**
     * Create the outgoing response from the sideband API response payload.
     *
     * @param apiResponseJson
     *         the sideband API Response Json payload
     * @param incomingResponse
     *         the original response to process
     * @return a Response to be sent to the Client
     */
    private Response createOutgoingResponse(JsonValue apiResponseJson, Response incomingResponse) {
        var response = new Response(readStatusFromJson(apiResponseJson));
        fillHeadersFromJson(response.getHeaders(), apiResponseJson.get("headers"));
        // The same rule applies on the response side: a string body replaces the gateway's body,
        // otherwise the gateway's content is streamed through.
        final String bodyAsString = apiResponseJson.get("body").asString();
        if (bodyAsString != null) {
            // As we are going to create an entirely new entity, the incomingResponse one must be closed
            closeSilently(incomingResponse);

            response.setEntity(StringEscapeUtils.unescapeJson(bodyAsString));
        } else {
            // Need to stream the originalResponse content to the newly create Response.
            response.getEntity().setContent(incomingResponse.getEntity().getRawContentFlowable());
        }

        return response;
    }

    private static Status readStatusFromJson(JsonValue responseContent) {
        // The sideband API sends the code as a string, for example "403", which becomes 403 here;
        // a non-numeric value makes Integer.valueOf throw NumberFormatException.
        return Status.valueOf(Integer.valueOf(responseContent.get("response_code").asString()),
                              responseContent.get("response_status").asString());
    }

    private static void fillHeadersFromJson(Headers headers, JsonValue jsonHeaders) {
        // This expects the array shape produced by headersToJson; headers.add appends, so repeated
        // names build up multi-valued headers.
        jsonHeaders.stream()
                   .flatMap(item -> item.asMap(String.class).entrySet().stream())
                   .forEach(entry -> headers.add(entry.getKey(), entry.getValue()));
    }

    /**
     * Converts HTTP versions from the common format ('HTTP/1.1' for instance)
     * to the Ping one ('1.1' for instance).
     */
    private static String toPingHttpVersion(String version) {
        // The mapping is strict: any version other than these three throws IllegalStateException.
        return switch (version) {
            case "HTTP/1.0" -> "1.0";
            case "HTTP/1.1" -> "1.1";
            case "HTTP/2" -> "2.0";
            default -> throw new IllegalStateException("Unrecognized HTTP version: " + version);
        };
    }

    /**
     * Eventually convert a HTTP version from the Ping format ('1.1' for instance)
     * to the common format ('HTTP/1.1' for instance).
     */
    private static String toCommonsHttpVersion(String version) {
        // This is the inverse of toPingHttpVersion; the sideband API must answer with "1.0", "1.1"
        // or "2.0", or building the outgoing request throws.
        return switch (version) {
            case "1.0" -> "HTTP/1.0";
            case "1.1" -> "HTTP/1.1";
            case "2.0" -> "HTTP/2";
            default -> throw new IllegalStateException("Unrecognized HTTP version: " + version);
        };
    }

    /**
     * Create a failed promise when Ping response isn't successful.
     */
    private static <T, E extends Exception> Promise<T, E> throwPingError(Status status, Entity entity) {
        var baseMessage = "Received a failed response (" + status + ") from Ping Sideband API: ";

        return entity.getStringAsync()
                     .thenAsync(content -> newIllegalStateExceptionPromise(baseMessage + content),
                                error -> newIllegalStateExceptionPromise(baseMessage + "failed to read its content",
                                                                         error));
    }

    private record DecisionState(String stateKey,
                                 Object stateValue,
                                 String url,
                                 String method,
                                 String version) { }

    /**
     * Captures the decisionState regarding the Ping API interaction.
     */
    private sealed interface Decision permits AcceptedDecision, DeniedDecision {
        static Decision create(JsonValue originalRequest, JsonValue jsonResponse) {
            // Any "response" member means the sideband API has answered on behalf of the gateway;
            // the request is then never forwarded and the response phase is skipped.
            if (jsonResponse.isDefined("response")) {
                return new DeniedDecision(jsonResponse.get("response"));
            } else {
                return new AcceptedDecision(originalRequest, jsonResponse);
            }
        }
    }

    /**
     * A advised response from Ping Sideband API to be sent to the Client.
     */
    private record DeniedDecision(JsonValue responseJson) implements Decision {

        Promise<Response, NeverThrowsException> advisedResponsePromise() {
            var response = new Response(readStatusFromJson(responseJson));
            fillHeadersFromJson(response.getHeaders(), responseJson.get("headers"));
            // The body is set only when "body" is a string; a missing or null body leaves the
            // advised response empty.
            responseJson.get("body")
                        .as(optionalOf(JsonValue::asString))
                        .map(body -> response.setEntity(StringEscapeUtils.unescapeJson(responseJson.get("body")
                                                                                                   .asString())));
            return Response.newResponsePromise(response);
        }
    }

    /**
     * An accepted to call the Gateway service and to handle the response from it as the next middleware to invoke.
     */
    private static final class AcceptedDecision implements Decision {
        private final DecisionState state;
        private final JsonValue completeResponse;

        AcceptedDecision(JsonValue sideBandRequest, JsonValue sideBandResponse) {
            this.completeResponse = sideBandResponse;
            final var state = sideBandResponse.get("state");
            // When the sideband API returns a "state" value, only that value is echoed back in the
            // response phase under "state"; otherwise the whole request-phase payload is resent
            // under "request", so the response call still has the request context.
            this.state = new DecisionState(state.isNotNull() ? "state" : "request",
                                           state.isNotNull() ? state.getObject() : sideBandRequest,
                                           completeResponse.get("url").asString(),
                                           completeResponse.get("method").asString(),
                                           completeResponse.get("http_version").asString());
        }

        Request createOutgoingRequest(Entity originalRequestEntity) {
            var request = new Request();
            fillHeadersFromJson(request.getHeaders(), completeResponse.get("headers"));
            request.setMethod(completeResponse.get("method").asString());
            request.setUri(URI.create(completeResponse.get("url").asString()));
            request.setVersion(toCommonsHttpVersion(completeResponse.get("http_version").asString()));
            // A "body" from the sideband API replaces the client body; without it the original raw
            // content is streamed on, so the sideband API only has to echo the body when it
            // changes it.
            if (completeResponse.get("body").isNotNull()) {
                request.getEntity()
                       .setString(StringEscapeUtils.unescapeJson(completeResponse.get("body").asString()));
            } else {
                // need to stream the originalRequest content to the newly createOutgoingRequest Request
                request.getEntity().setContent(originalRequestEntity.getRawContentFlowable());
            }

            return request;
        }
    }

}

// Stand-in for the outside JSON resource library: requests on resources sent as JSON REST calls over HTTP.
package org.braledex.json.resource.http;

import java.net.URI;

import org.braledex.http.Handler;
import org.braledex.http.header.AcceptApiVersionHeader;
import org.braledex.http.protocol.Form;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.http.util.Uris;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.Request;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Responses;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.NeverThrowsException;

/**
 * Sends requests on resources as JSON REST calls over an HTTP {@link Handler}: an action is
 * {@code POST <base>/<path>?_action=<name>} with the content as JSON body, a read is {@code GET <base>/<path>};
 * both carry {@code _fields=<f1>,<f2>} when fields are set and {@code Accept-API-Version: resource=<v>} when a
 * resource version is set. A 2xx answer's JSON body is the result; any other status fails with a
 * {@link ResourceException} of that code, whose message is the body's {@code message} if any.
 */
public final class CrestHttp {

    private CrestHttp() {
    }

    /**
     * Returns a request handler sending its requests to the resources under the given base URI.
     *
     * @param handler the HTTP handler that sends the calls
     * @param baseUri the URI the resource paths are relative to
     * @return the request handler
     */
    public static RequestHandler newRequestHandler(final Handler handler, final URI baseUri) {
        return new RequestHandler() {
            @Override
            public Promise<ActionResponse, ResourceException> handleAction(final Context context,
                                                                           final ActionRequest request) {
                final org.braledex.http.protocol.Request http = httpRequest("POST", baseUri, request, "_action",
                                                                            request.getAction());
                if (request.getContent().isNotNull()) {
                    http.getEntity().setJson(request.getContent().getObject());
                }
                return send(handler, context, http).then(Responses::newActionResponse);
            }

            @Override
            public Promise<ResourceResponse, ResourceException> handleRead(final Context context,
                                                                           final ReadRequest request) {
                return send(handler, context, httpRequest("GET", baseUri, request, null, null))
                        .then(Responses::newResourceResponse);
            }
        };
    }

    private static org.braledex.http.protocol.Request httpRequest(final String method,
                                                                  final URI baseUri,
                                                                  final Request request,
                                                                  final String parameter,
                                                                  final String value) {
        final String base = baseUri.toString();
        final URI uri = URI.create((base.endsWith("/") ? base : base + "/")
                                           + Uris.urlEncodePath(request.getResourcePath().toString()));
        final Form query = new Form();
        if (parameter != null) {
            query.putSingle(parameter, value);
        }
        if (!request.getFields().isEmpty()) {
            query.putSingle("_fields", String.join(",", request.getFields()));
        }
        final org.braledex.http.protocol.Request http = new org.braledex.http.protocol.Request()
                .setMethod(method)
                .setUri(Uris.appendQuery(uri, query));
        if (request.getResourceVersion() != null) {
            http.getHeaders().put(new AcceptApiVersionHeader(null, request.getResourceVersion()));
        }
        return http;
    }

    private static Promise<JsonValue, ResourceException> send(final Handler handler,
                                                              final Context context,
                                                              final org.braledex.http.protocol.Request request) {
        return handler.handle(context, request)
                      .thenAsync(CrestHttp::readResponse, NeverThrowsException.neverThrownAsync())
                      .thenCatchRuntimeExceptionAsync(e -> new ResourceException(
                              Status.BAD_GATEWAY.getCode(), "The request failed: " + e.getMessage(), e).asPromise())
                      .thenAlways(request::close);
    }

    private static Promise<JsonValue, ResourceException> readResponse(final Response response) {
        final Status status = response.getStatus();
        return response.getEntity().getJsonAsync()
                       .then(JsonValue::json, e -> {
                           if (status.isSuccessful()) {
                               throw new ResourceException(Status.BAD_GATEWAY.getCode(),
                                                           "The answer is not JSON", e);
                           }
                           return new JsonValue(null);
                       })
                       .then(json -> {
                           if (status.isSuccessful()) {
                               return json;
                           }
                           final String message = json.isMap() && json.get("message").isString()
                                   ? json.get("message").asString() : status.getReasonPhrase();
                           throw new ResourceException(status.getCode(), message, response.getCause());
                       })
                       .thenAlways(response::close);
    }
}

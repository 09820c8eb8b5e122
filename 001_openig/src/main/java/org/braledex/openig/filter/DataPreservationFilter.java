/*
 * Preserves the body of a POST that ends in an authentication redirect, and replays it when the
 * browser comes back. On a POST, a fresh random marker is added as a query parameter to an
 * AuthRedirectContext. If the downstream chain then flags an impending redirect and the body is
 * small enough, the body is stored in the session under "dpf:" plus the marker. The stored entry
 * also holds the store time and, for multipart data, the content type. A later GET whose original
 * URI carries the marker receives an auto-submitting HTML form that posts back to that same URI.
 * That POST takes the stored body out of the session, substitutes it, strips the marker and passes
 * through the preservation step again.
 */
package org.braledex.openig.filter;

import static org.braledex.http.protocol.Response.newResponsePromise;
import static org.braledex.http.routing.UriRouterContext.uriRouterContext;
import static org.braledex.json.JsonValueFunctions.duration;
import static org.braledex.openig.util.JsonValues.positiveInteger;

import java.net.URI;
import java.time.Clock;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.header.ContentLengthHeader;
import org.braledex.http.header.ContentTypeHeader;
import org.braledex.http.header.GenericHeader;
import org.braledex.http.protocol.Form;
import org.braledex.http.protocol.Header;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.http.routing.UriRouterContext;
import org.braledex.http.session.Session;
import org.braledex.http.session.SessionContext;
import org.braledex.http.util.Uris;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.TypeInfo;
import org.braledex.openig.util.Randoms;
import org.braledex.services.context.Context;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.encode.Base64;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter that will preserve any incoming POST data, and will replay the request within the preserved datas once the
 * redirect to authentication has ceded. The data will be stored encoded within the session and a
 * marker query parameter will be used to interact from the Browser to the Gateway.
 */
public class DataPreservationFilter implements Filter {

    static final String LIFETIME_DURATION = "lifetime";
    static final String LIFETIME_DURATION_DEFAULT = "5 minutes";
    static final String MAX_CONTENT_LENGTH = "maxContentLength";
    static final int MAX_CONTENT_LENGTH_DEFAULT = 4096;
    static final String NO_JAVASCRIPT_MESSAGE = "noJavaScriptMessage";
    static final String NO_JAVASCRIPT_MESSAGE_DEFAULT =
            "Javascript is disabled in your browser, click on this button to replay the preserved original request";
    /**
     * Query parameter carrying the marker between browser and gateway; its value is the session
     * key suffix.
     */
    static final String MARKER_PARAM = "_igdpf";
    /**
     * Separates preserved entries from other session attributes. The expiry sweep in
     * preserveEntityData only looks at keys with this prefix.
     */
    static final String DATA_SESSION_KEY_PREFIX = "dpf:";

    private static final Logger logger = LoggerFactory.getLogger(DataPreservationFilter.class);

    private static final String MULTIPART_FORM_DATA = "multipart/form-data";
    private static final Header CACHE_CONTROL_NO_STORE = new GenericHeader("Cache-Control", "no-store");
    private static final Header CONTENT_HTML = ContentTypeHeader.valueOf("text/html; charset=UTF-8");
    /**
     * Filled by String.format with the escaped action URI, the encoding type and the no-JavaScript
     * message; %n is a line separator. The page submits the empty form on load, and the noscript
     * button lets a user without JavaScript submit it by hand.
     */
    private static final String PDP_FORM =
            "<!DOCTYPE html>%n" +
            "<html>%n" +
            " <body onload='document.pdp_form.submit();'>%n" +
            "   <form id='post_auth' name='pdp_form' action='%s' enctype='%s' method='post'>%n" +
            "     <noscript><input type='submit' value='%s'/></noscript>%n" +
            "   </form>%n" +
            " </body>%n" +
            "</html>%n";
    /**
     * Keys of a stored entry: content type, entity and store time in epoch seconds. The content
     * type is present only for multipart bodies, and its presence alone is what marks an entry as
     * multipart.
     */
    private static final String CONTENTTYPE_KEY = "c";
    private static final String ENTITY_KEY = "e";
    private static final String INSTANT_KEY = "i";

    private final String noJavaScriptMessage;
    private final int maxContentLength;
    private final Randoms.UrlFriendlyRandomStringGenerator randomGenerator;
    /**
     * The lifetime is kept in whole seconds, so the default "5 minutes" becomes 300.
     */
    private final long lifetimeSeconds;
    private final Clock clock;

    /**
     * Creates a new DataPreservationFilter.
     *
     * @param noJavaScriptMessage
     *         The message that will be displayed when the 'Submit' button is displayed
     * @param maxContentLength
     *         The maximum allowed content length for the preservation feature (0 or less uses the default of 4096)
     * @param randomGenerator
     *         Random generator used to generate marker upon request received when redirecting for
     *         authentication
     * @param lifetime
     *         Lifetime of the preserved datas
     * @param clock
     *         the clock used for computing time
     */
    public DataPreservationFilter(final String noJavaScriptMessage,
                                  final int maxContentLength,
                                  final Randoms.UrlFriendlyRandomStringGenerator randomGenerator,
                                  final Duration lifetime,
                                  final Clock clock) {
        this.noJavaScriptMessage = Objects.requireNonNull(noJavaScriptMessage,
                                                          "The noJavaScriptMessage must be specified");
        // Zero or a negative value falls back to 4096, so the limit used later is always positive.
        this.maxContentLength = maxContentLength <= 0 ? MAX_CONTENT_LENGTH_DEFAULT : maxContentLength;
        this.randomGenerator = Objects.requireNonNull(randomGenerator, "The randomGenerator must be specified");
        this.lifetimeSeconds = Objects.requireNonNull(lifetime).to(TimeUnit.SECONDS);
        this.clock = Objects.requireNonNull(clock);
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(final Context context,
                                                          final Request request,
                                                          final Handler next) {
        // Only the exact method string "POST" counts. The flag decides both which branch runs and
        // whether stored data is consumed or only read.
        final boolean isPost = "POST".equals(request.getMethod());
        final Optional<Map<String, String>> preservedData = preservedData(context, isPost);

        // There are four cases. A POST with stored data replays it and re-enters preservation. A
        // non-POST with stored data gets the replay form without calling next. A POST without data
        // only sets up preservation. Anything else passes straight through.
        if (preservedData.isPresent()) {
            if (isPost) {
                logger.trace("Existing data found in the session, replacing entity before calling next");
                final Context updatedContext = replaceEntityAndRemoveMarkers(context, request, preservedData.get());
                return applyAuthRedirectContext(updatedContext, request, next);
            } else {
                logger.trace("Existing data found in the session, generating replay self-posting form response");
                return generateAutoSubmitForm(context, preservedData.get());
            }
        }
        if (isPost) {
            return applyAuthRedirectContext(context, request, next);
        }
        return next.handle(context, request);
    }

    @VisibleForTesting
    Optional<Map<String, String>> preservedData(final Context context, final boolean isPost) {
        // The marker is looked for in the original URI rather than the request URI, so it is found
        // even if routing has rewritten the request.
        final String query = context.asContext(UriRouterContext.class)
                .getOriginalUri()
                .getQuery();

        if (query == null) {
            logger.trace("No query params found in the originalUri");
            return Optional.empty();
        }

        logger.trace("Looking for the marker in the query params '{}' of the originalUri", query);
        final Form form = new Form().fromQueryString(query);
        final String marker = form.getFirst(MARKER_PARAM);
        if (marker != null) {
            final Session session = context.asContext(SessionContext.class)
                    .getSession();

            // A POST consumes the entry, so a stored body is replayed by only one POST. A non-POST
            // only reads it, so loading the replay page again still finds the data.
            final Object preservedData = isPost
                    ? session.remove(DATA_SESSION_KEY_PREFIX + marker)
                    : session.get(DATA_SESSION_KEY_PREFIX + marker);

            // An entry of any other type is logged and treated as absent. On a POST it has already
            // been removed from the session.
            if (preservedData instanceof Map) {
                logger.trace("Preserved data found for marker '{}'", marker);
                return Optional.of((Map<String, String>) preservedData);
            } else if (preservedData != null) {
                logger.warn("Preserved data found for marker '{}' but it wasn't a Map '{}'", marker, preservedData);
                return Optional.empty();
            }
        }

        logger.trace("No preserved data found");
        return Optional.empty();
    }

    private Promise<Response, NeverThrowsException> applyAuthRedirectContext(final Context context,
                                                                            final Request request,
                                                                            final Handler next) {
        // A new marker is generated for every POST handled here, including replayed ones. A replay
        // that is redirected again is therefore stored under a new key.
        final String markerValue = randomGenerator.generate();
        // check if an AuthRedirectContext is ready
        final Context authRedirectAwareContext = context.as(AuthRedirectContext.class)
                                                        .map(authRedirectContext -> {
                                                            authRedirectContext.addQueryParameter(MARKER_PARAM,
                                                                                                  markerValue);
                                                            return context;
                                                        })
                                                        .orElseGet(() -> {
                                                            AuthRedirectContext authRedirectContext =
                                                                    new AuthRedirectContext(context);
                                                            authRedirectContext.addQueryParameter(MARKER_PARAM,
                                                                                                  markerValue);
                                                            return authRedirectContext;
                                                        });

        // The body is stored only after next has answered, because only then is it known whether a
        // redirect was flagged. The response itself is returned unchanged.
        return next.handle(authRedirectAwareContext, request)
                   .thenAsync(response -> saveEntityIfNecessary(authRedirectAwareContext, request, response, markerValue));
    }

    private Context replaceEntityAndRemoveMarkers(final Context context,
                                                  final Request request,
                                                  final Map<String, String> preservedData) {
        // Multipart entries restore the original Content-Type, which carries the part boundary,
        // together with the Base64-decoded bytes. Other entries are set back as the stored string.
        if (isMultipart(preservedData)) {
            logger.trace("Replacing binary entity and ContentTypeHeader with preserved data");
            request.getHeaders()
                   .put(ContentTypeHeader.valueOf(preservedData.get(CONTENTTYPE_KEY)));
            request.setEntity(Base64.decode(preservedData.get(ENTITY_KEY)));
        } else {
            logger.trace("Replacing string entity with preserved data");
            request.setEntity(preservedData.get(ENTITY_KEY));
        }
        // The marker is removed from the request query, and the query is written back onto the
        // request so downstream handlers do not see it.
        final Form queryParams = request.getQueryParams();
        if (queryParams.containsKey(MARKER_PARAM)) {
            logger.trace("Removing marker from the request query");
            queryParams.remove(MARKER_PARAM);
            queryParams.toRequestQuery(request);
        }

        // The original URI is rebuilt without the marker in a new UriRouterContext. If it held no
        // marker, the given context is returned as is.
        final URI originalUri = context.asContext(UriRouterContext.class).getOriginalUri();
        String query = originalUri.getQuery();

        if (query != null) {
            Form taggedQuery = new Form();
            taggedQuery.fromQueryString(query);
            if (taggedQuery.containsKey(MARKER_PARAM)) {
                taggedQuery.remove(MARKER_PARAM);
                logger.trace("Removed marker from originalUri query");
                return uriRouterContext(context)
                        .originalUri(Uris.withQuery(originalUri, taggedQuery))
                        .build();
            }
        }

        return context;
    }

    private Promise<Response, NeverThrowsException> generateAutoSubmitForm(final Context context,
                                                                           final Map<String, String> preservedData) {
        // The form posts back to the original URI, which still holds the marker, so the browser's
        // POST reaches the replay branch of filter.
        final String action = context.asContext(UriRouterContext.class)
                .getOriginalUri()
                .toASCIIString();
        // The enctype mirrors how the body was stored. The form has no fields because the body is
        // put back on the gateway side.
        final String encodingType = isMultipart(preservedData)
                ? MULTIPART_FORM_DATA
                : "application/x-www-form-urlencoded";
        // The no-store header keeps browsers and caches from keeping a copy of the page.
        return newResponsePromise(
                new Response(Status.OK)
                        .addHeaders(CONTENT_HTML, CACHE_CONTROL_NO_STORE)
                        .setEntity(String.format(PDP_FORM, escapeHtmlAttribute(action), encodingType,
                                                 noJavaScriptMessage)));
    }

    // Escapes the characters that could break out of a quoted HTML attribute value
    private static String escapeHtmlAttribute(final String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                    .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private Promise<Response, NeverThrowsException> saveEntityIfNecessary(final Context context,
                                                                          final Request request,
                                                                          final Response response,
                                                                          final String key) {
        // Multipart bodies are read as bytes and Base64-encoded; all other bodies are read as a
        // string.
        if (requiresDataPreservation(context, request)) {
            if (isBinaryEntity(request)) {
                return request.getEntity()
                              .getBytesAsync()
                              .then(bytes -> {
                                        preserveEntityData(context, encodeBinary(request, bytes, clock.instant()),
                                                           key);
                                        return response;
                                    },
                                    e -> {
                                        logger.error("There was an issue reading the request entity as bytes, the " +
                                                             "data can't be preserved.",
                                                     e);
                                        return response;
                                    });
            } else {
                return request.getEntity()
                              .getStringAsync()
                              .then(entity -> {
                                        preserveEntityData(context, encodeString(entity, clock.instant()),
                                                           key);
                                        return response;
                                    },
                                    e -> {
                                        logger.error("There was an issue reading the request entity as a String, the " +
                                                             "data can't be preserved.",
                                                     e);
                                        return response;
                                    });
            }
        }
        // When nothing needs preserving, the response is wrapped in a completed promise as it is.
        return newResponsePromise(response);
    }

    private boolean isMultipart(final Map<String, String> preservedData) {
        return preservedData.containsKey(CONTENTTYPE_KEY);
    }

    @VisibleForTesting
    static Map<String, String> encodeBinary(final Request request,
                                            final byte[] binaryEntity,
                                            final Instant instant) {
        // Takes the first Content-Type value so the multipart boundary survives. The instant is
        // stored as a string of epoch seconds, for example "1000".
        return Map.of(CONTENTTYPE_KEY,
                      request.getHeaders().get("Content-Type").getFirstValue(),
                      ENTITY_KEY,
                      Base64.encode(binaryEntity),
                      INSTANT_KEY,
                      String.valueOf(instant.getEpochSecond()));
    }

    @VisibleForTesting
    static Map<String, String> encodeString(final String entity, final Instant instant) {
        return Map.of(ENTITY_KEY, entity, INSTANT_KEY, String.valueOf(instant.getEpochSecond()));
    }

    private boolean isBinaryEntity(final Request request) {
        final ContentTypeHeader contentTypeHeader = ContentTypeHeader.valueOf(request);
        // The type is compared ignoring case, so "Multipart/Form-Data" also counts as binary.
        return MULTIPART_FORM_DATA.equalsIgnoreCase(contentTypeHeader.getType());
    }

    private void preserveEntityData(final Context context, final Map<String, String> data, final String key) {
        final Session session = context.asContext(SessionContext.class).getSession();

        // Before the new entry is stored, every other "dpf:" entry is checked. It is dropped when
        // it has expired or when its time cannot be parsed. Entries that are not maps are kept.
        session.keySet().removeIf(possibleKey -> {
            final boolean match = possibleKey.startsWith(DATA_SESSION_KEY_PREFIX) && shouldBeRemoved(session,
                                                                                                     possibleKey);
            if (match && logger.isDebugEnabled()) {
                logger.debug("Removed data from an expired replay for key '{}'",
                             possibleKey.substring(DATA_SESSION_KEY_PREFIX.length()));
            }
            return match;
        });

        logger.debug("Preserving data into the session using the key '{}'", key);
        // Stored under the same key that preservedData later builds from the marker query
        // parameter.
        session.put(DATA_SESSION_KEY_PREFIX + key, data);
    }

    private boolean shouldBeRemoved(final Session session, final String possibleKey) {
        final Object item = session.get(possibleKey);

        if (!(item instanceof Map)) {
            logger.debug("Ignoring item found for key '{}' as it wasn't the expected Map '{}'", possibleKey, item);
            return false;
        }

        // The cast expects the time as a String, which is how encodeBinary and encodeString store
        // it.
        String instant = (String) ((Map) item).get(INSTANT_KEY);

        try {
            // Worked case: an entry stored at second 1000 with a 300-second lifetime is dropped
            // once the clock passes 1300, and at exactly 1300 it is kept. A missing time makes
            // parseLong throw NumberFormatException, so that entry is dropped.
            return clock.instant().isAfter(Instant.ofEpochSecond(Long.parseLong(instant)).plusSeconds(lifetimeSeconds));
        } catch (NumberFormatException e) {
            logger.debug("There was an issue parsing the instant '{}' for the key '{}'", instant, possibleKey, e);
            return true;
        }
    }

    private boolean requiresDataPreservation(final Context context, final Request request) {
        // Preservation needs the downstream chain to have flagged an upcoming redirect on the
        // AuthRedirectContext prepared in applyAuthRedirectContext.
        if (!context.asContext(AuthRedirectContext.class).isImpendingIgRedirectNotified()) {
            logger.trace("Request does not require data preservation");
            return false;
        }
        // Requests without a Content-Length header are never preserved, since their size cannot be
        // checked before reading.
        if (!request.getHeaders().containsKey("Content-Length")) {
            logger.debug("Data won't be preserved as there was no {} header in the request", "Content-Length");
            return false;
        }
        final ContentLengthHeader contentLengthHeader = ContentLengthHeader.valueOf(request);
        final long contentLength = contentLengthHeader.getLength();
        // With the default 4096, a body of 4096 bytes is kept and one of 4097 bytes is not.
        if (contentLength > maxContentLength) {
            logger.debug("Data won't be preserved as content-length:{} exceeds the configured maximum of:{} bytes",
                         contentLength, maxContentLength);
            return false;
        }
        logger.trace("Data will be preserved, content-length:{} bytes", contentLength);
        return true;
    }

    /**
     * Creates and initializes a data preservation filter in a heap environment.
     */
    @TypeInfo(DataPreservationFilterTypeProvider.class)
    public static class Heaplet extends GenericHeaplet {
        @Override
        public Object create() throws HeapException {

            // Each setting is evaluated against the heap properties and falls back to its default
            // when absent.
            final String noJavaScriptMessage = config.get(NO_JAVASCRIPT_MESSAGE)
                                                     .as(evaluatedWithHeapProperties())
                                                     .defaultTo(
                                                             NO_JAVASCRIPT_MESSAGE_DEFAULT)
                                                     .asString();
            final int maxContentLength = config.get(MAX_CONTENT_LENGTH)
                                               .as(evaluatedWithHeapProperties())
                                               .defaultTo(MAX_CONTENT_LENGTH_DEFAULT)
                                               .as(positiveInteger());
            final Duration lifetime = config.get(LIFETIME_DURATION)
                                            .as(evaluatedWithHeapProperties())
                                            .defaultTo(LIFETIME_DURATION_DEFAULT)
                                            .as(duration());

            // Markers come from Randoms.generateSecureRandomValue, and the clock is the heap
            // object named "Clock".
            return new DataPreservationFilter(
                    noJavaScriptMessage,
                    maxContentLength,
                    Randoms::generateSecureRandomValue,
                    lifetime,
                    heap.get("Clock", Clock.class));
        }
    }
}

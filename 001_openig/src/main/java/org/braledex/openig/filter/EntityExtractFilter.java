package org.braledex.openig.filter;

import io.reactivex.rxjava3.functions.BiConsumer;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Message;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueException;
import org.braledex.json.JsonValueFunctions;
import org.braledex.openig.el.Bindings;
import org.braledex.openig.el.LeftValueExpression;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.NoTypeInfo;
import org.braledex.openig.reactive.CharBufferToLineFlowableTransformer;
import org.braledex.openig.reactive.ReactiveUtils;
import org.braledex.openig.regex.PatternTemplate;
import org.braledex.openig.util.AsyncFunctions;
import org.braledex.openig.util.JsonValues;
import org.braledex.openig.util.MessageType;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * @see org.braledex.openig.filter.EntityExtractFilter.Heaplet
 */
public class EntityExtractFilter implements Filter {

    /**
     * Identity comes from the key alone (see equals), so the set holds at most one request per
     * key. The heaplet fills it, and each processed message works on its own copy.
     */
    private final Set<MatchRequest> matchRequests = new HashSet<>();

    private final Charset charset;

    private final LeftValueExpression<?> target;

    /**
     * Only the function for the configured message type runs process. The other one resolves at
     * once, so filter() can chain both without branching.
     */
    private final BiFunction<Bindings, Message<?>, Promise<Void, NeverThrowsException>> processRequest;
    private final BiFunction<Bindings, Message<?>, Promise<Void, NeverThrowsException>> processResponse;

    /**
     * Instantiates a new {@link EntityExtractFilter} with default {@link Charset} set. See
     * {@link #EntityExtractFilter(MessageType, LeftValueExpression, Charset)}
     *
     * @param type
     *         the {@link MessageType}, indicates if the filter will process the {@link Request} or the
     *         {@link Response}
     * @param target
     *         the storage location, as {@link org.braledex.openig.el.Expression}, of the data extracted from the
     *         {@link Message}
     */
    public EntityExtractFilter(MessageType type, LeftValueExpression<?> target) {
        // A null charset is passed straight through to the entity decoding.
        this(type, target, null);
    }

    /**
     * Instantiates a new {@link EntityExtractFilter}.
     *
     * @param type
     *         the {@link MessageType}, indicates if the filter will be processing the {@link Request} or the
     *         {@link Response}
     * @param target
     *         the storage location, as {@link org.braledex.openig.el.Expression}, of the data extracted from the
     *         {@link Message}
     * @param charset
     *         the {@link Charset} of the {@link Message}, may be {@code null}
     */
    public EntityExtractFilter(MessageType type, LeftValueExpression<?> target, Charset charset) {
        this.target = target;
        this.charset = charset;
        // Select the processing method
        processRequest = type == MessageType.REQUEST ? this::process : (b, m) -> Promises.newVoidResultPromise();
        processResponse = type == MessageType.RESPONSE ? this::process : (b, m) -> Promises.newVoidResultPromise();
    }

    /**
     * @return the {@link Set} of {@link MatchRequest}s
     */
    public Set<MatchRequest> getMatchRequests() {
        return this.matchRequests;
    }

    /**
     * Processes a {@link Message} (depending the method called during the {@link #filter(Context, Request, Handler)}).
     * It first retrieves a flow of lines of text from the message, using the {@link Charset} configured, and filters
     * those who match the searching {@link #matchRequests patterns}.
     * <p>
     * Interrupts line processing as soon as all the values have been extracted (better for performances).
     * <p>
     * Set to {@link org.braledex.openig.el.Expression} the values extracted (or {@code null} if value was missing).
     *
     * @param bindings
     *         the EL bindings
     * @param message
     *         the message to process
     * @return a void {@link Promise}
     */
    private Promise<Void, NeverThrowsException> process(Bindings bindings, Message<?> message) {
        if (message == null) {
            return Promises.newVoidResultPromise();
        }
        // The line consumer removes each request once it matches. Copying here keeps the
        // configured set intact for later messages and for concurrent calls.
        Set<MatchRequest> matchRequests = new HashSet<>(this.matchRequests);
        // Lines stop being read as soon as every request has matched, because takeWhile watches
        // the same copy the consumer shrinks. Keys that never match keep the null from
        // nullInitializedMap. A null result is stored as an empty map.
        return ((Promise<Map<String, String>, NeverThrowsException>) message.getEntity()
                                                         .decodedContentAsFlowable(charset)
                                                         .compose(new CharBufferToLineFlowableTransformer())
                                                         .takeWhile(line -> !matchRequests.isEmpty())
                                                         .collectInto(nullInitializedMap(),
                                                                      linesMatchingPattern(matchRequests))
                                                         .to(ReactiveUtils.toPromise()))
                .thenOnResult(map -> target.set(bindings, map == null ? new HashMap<>() : map))
                .thenDiscardResult();
    }

    /**
     * Builds a {@link BiConsumer} which will filter each line to check all a matching pattern exists between the
     * {@link MatchRequest}s. If yes, the mapping is removed and the entry added to the output map.
     * <p>
     * For being removed from upstream, the consumer will make use of the {@link Iterator} methods of set.
     *
     * @param matchRequests
     *         a set of {@link MatchRequest}s
     * @return a {@link BiConsumer}
     */
    private static BiConsumer<Map<String, String>, String> linesMatchingPattern(Set<MatchRequest> matchRequests) {
        // Removal goes through the iterator to avoid ConcurrentModificationException. Each request
        // takes the first line where find() succeeds and ignores later lines. One line can satisfy
        // several requests.
        return (results, line) -> {
            Iterator<MatchRequest> iterator = matchRequests.iterator();
            while (iterator.hasNext()) {
                MatchRequest matchRequest = iterator.next();
                Matcher matcher = matchRequest.pattern.matcher(line);
                if (matcher.find()) {
                    iterator.remove();
                    // The value is either the whole matched text or the template output with
                    // backreferences resolved.
                    results.put(matchRequest.key, matchRequest.template.apply(matcher));
                }
            }
        };
    }

    /**
     * Initialize the matching result {@link Map} and add a null value for each key. So, all these key are supposed
     * to belong only one time in at least one of the {@link MatchRequest}s.
     *
     * @return a null-initialized {@link Map}
     */
    private Map<String, String> nullInitializedMap() {
        // One entry per key is guaranteed by the key-only equality of MatchRequest.
        Map<String, String> resultMap = new HashMap<>(matchRequests.size());
        matchRequests.forEach(matchRequest -> resultMap.put(matchRequest.key, null));
        return resultMap;
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(Context context, Request request, Handler next) {
        // Extraction from the request completes before the next handler receives it. Extraction
        // from the response runs only after the response arrives, with bindings that include both
        // messages.
        return processRequest.apply(Bindings.bindings(context, request), request)
                             .thenAsync(ignored -> next.handle(context, request))
                             .thenAsync(AsyncFunctions.asyncResultHandler(response ->
                                                                   processResponse.apply(Bindings.bindings(context,
                                                                                                  request,
                                                                                                  response),
                                                                                         response)));
    }

    /**
     * Heaplet which creates a {@link EntityExtractFilter} from the following configuration parameters.
     *
     * <br><br><pre>{@code
     * "name" : "EntityExtractFilter",
     * "type" : "EntityExtractFilter",
     * "config" : {
     *     "messageType" : MessageType,
     *     "target" : LeftValueExpression,
     *     "charset" : Charset,
     *     "bindings" : [
     *         {
     *             "key" : String
     *             "pattern" : Pattern,
     *             "template" : String
     *         },
     *         ...
     *     ]
     * }
     * }</pre><br>
     *
     * <ul>
     * <li>{@code messageType} specifies the message interceptor bound to this filter.
     *
     * <li>{@code target} is the storage location, as {@link org.braledex.openig.el.Expression}, of the data
     * extracted from the {@link Message}.
     *
     * <li>{@code bindings} is the {@link List} of {@link MatchRequest} containing the information about patterns and
     * the storage key associated, and eventually a template. For indicating how to build the stored value, backward
     * references can be used in the template, e.g. {@code "$1, $2, .."}.
     * </ul>
     *
     * In each binding:
     * <ul>
     * <li>The {@code key} is the name of future the storage destination;
     * <li>The {@code pattern} is used to search for the potential matching line to extract the value from;
     * <li>The {@code template} is optional, when absent the extracted value is the text matched by the pattern.
     * Otherwise, it is used to build the data to store. Backward references can be used (see
     * {@link PatternTemplate}).
     * </ul>
     *
     * @see EntityExtractFilter
     */
    @NoTypeInfo
    public static class Heaplet extends GenericHeaplet {

        @Override
        public Object create() throws HeapException {
            // Only messageType and target are required. A missing charset becomes null.
            EntityExtractFilter filter = new EntityExtractFilter(
                    config.get("messageType")
                          .as(evaluatedWithHeapProperties())
                          .required()
                          .as(JsonValueFunctions.enumConstant(MessageType.class)),
                    config.get("target")
                          .required()
                          .as(JsonValues.leftValueExpression(Object.class)),
                    config.get("charset")
                          .as(evaluatedWithHeapProperties())
                          .as(JsonValueFunctions.charset()));

            // An empty bindings list is accepted. The target then receives an empty map.
            for (JsonValue jv : config.get("bindings").required().expect(List.class)) {
                jv.required().expect(Map.class);
                String key = jv.get("key")
                               .as(evaluatedWithHeapProperties())
                               .required()
                               .asString();
                // The key is evaluated with heap properties, but the template and the pattern are
                // used as written.
                String template = jv.get("template")
                                    .asString();
                MatchRequest matchRequest = new MatchRequest(key,
                                                             jv.get("pattern")
                                                               .required()
                                                               .as(JsonValueFunctions.pattern()),
                                                             template);
                // Duplicates are detected on the evaluated key. Two different raw keys that
                // evaluate to the same string are rejected.
                if (!filter.matchRequests.add(matchRequest)) {
                    throw new JsonValueException(jv.get("key"), "Key already defined (after evaluation : " + key + ")");
                }
            }

            return filter;
        }
    }

    /**
     * Holds a request matching containing the information about the pattern, the key and the template.
     */
    static class MatchRequest {

        private final String key;
        private final Pattern pattern;
        private final Function<Matcher, String> template;

        MatchRequest(String key, Pattern pattern, String template) {
            this.key = key;
            this.pattern = pattern;
            // Without a template, Matcher::group yields the whole text matched by find().
            this.template =
                    template != null
                    ? new PatternTemplate(template)::applyTo
                    : Matcher::group;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            MatchRequest that = (MatchRequest) o;
            // Pattern and template are ignored, so two requests with the same key are equal even
            // when their patterns differ.
            return this.key.equals(that.key);
        }

        @Override
        public int hashCode() {
            return Objects.hash(key);
        }

    }

}

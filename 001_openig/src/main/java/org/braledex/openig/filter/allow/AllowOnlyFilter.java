/*
 * Guards each request with a rule tree built from JSON configuration, passing it on only when the
 * tree evaluates to true. The Heaplet wraps every entry of "rules" in an any-of group, so one
 * matching rule is enough. Each rule is an all-of group of its optional "from", "destination" and
 * "when" parts. The "from" and "destination" lists are themselves any-of groups whose entries are
 * all-of groups of ip/certificate or hosts/ports/methods/paths checks. At request time the filter
 * tests the tree with a fresh reporter and sends the request either to the next handler or to the
 * failure handler. Malformed or empty configuration fails in create with a JsonValueException
 * instead of building a filter that matches everything.
 */
package org.braledex.openig.filter.allow;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueException;
import org.braledex.openig.el.Bindings;
import org.braledex.openig.el.Expression;
import org.braledex.openig.handler.Handlers;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.NoTypeInfo;
import org.braledex.openig.util.InetAddressMask;
import org.braledex.openig.util.JsonValues;
import org.braledex.services.context.ClientContext;
import org.braledex.services.context.Context;
import org.braledex.util.LambdaExceptionUtils;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.generator.IdGenerator;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.slf4j.LoggerFactory;

/**
 * Filter whitelisting the requests depending on some criteria (host's name, specific port, ...)
 *
 * <pre>
 *     {
 *         "name": "downloadServerRestriction",
 *         "type": "AllowOnlyFilter",
 *         "config": {
 *             "failureHandler": {
 *                 "type": "StaticResponseHandler",
 *                 "config": {
 *                     "status": 403,
 *                     "reason": "FORBIDDEN"
 *                 }
 *             },
 *             "rules": [
 *                  {
 *                      "name": "auth-svc to download-svc",
 *                      "from" : {
 *                          "ip": {
 *                              "list": [
 *                                  "127.0.0.1/32"
 *                              ],
 *                              "resolver": "${request.headers['X-Forwarded']}"
 *                          },
 *                          "certificate": {
 *                               "subjectDNs": [...]
 *                          }
 *                      },
 *                      "destination": {
 *                          "hosts": [
 *                               "download-svc"
 *                          ],
 *                          "ports": [
 *                               8080
 *                          ],
 *                          "methods": [
 *                               "GET"
 *                          ],
 *                          "paths": [
 *                               "/content/.*"
 *                          ]
 *                      },
 *                      "when": "${true}"
 *                  }
 *             ]
 *         }
 *     }
 * </pre>
 */
public class AllowOnlyFilter implements Filter {

    /**
     * Root of the rule tree; it is built once at configuration time and tested again for every
     * request.
     */
    private final TraceablePredicate predicate;
    private final Handler failureHandler;
    /**
     * Supplies a new reporter for each request, built from that request's context, so the trace
     * messages from predicates are tied to one evaluation.
     */
    private final ReporterFactory reporterFactory;

    /**
     * Construct a new {@code AllowOnlyFilter} with the provided {@code predicate}
     *
     * @param predicate a {@link TraceablePredicate} impl resulting in rules evaluation
     * @param failureHandler the {@code Handler} that is called when the predicate is not met
     * @param reporterFactory the factory creating the {@link Reporter} used while evaluating the predicate
     */
    public AllowOnlyFilter(TraceablePredicate predicate, Handler failureHandler, ReporterFactory reporterFactory) {
        this.predicate = Objects.requireNonNull(predicate);
        this.failureHandler = Objects.requireNonNull(failureHandler);
        this.reporterFactory = Objects.requireNonNull(reporterFactory);
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(final Context context,
                                                          final Request request,
                                                          final Handler next) {

        // The request is never modified here: a true result forwards it unchanged to next, and a
        // false one hands the same context and request to failureHandler.
        return predicate.test(reporterFactory.newReporter(context), context, request)
                        .thenAsync(evaluated -> evaluated ? next.handle(context, request)
                                                          : failureHandler.handle(context, request));
    }

    /**
     * Creates and initializes an {@link AllowOnlyFilter} in a heap environment.
     *
     * <pre>
     *     {
     *         "name": "downloadServerRestriction",
     *         "type": "AllowOnlyFilter",
     *         "config": {
     *             "rules": [
     *                  {
     *                      "name": "auth-svc to download-svc",
     *                      "from" : {
     *                          "ip": {
     *                              "list": [
     *                                  "127.0.0.1/32"
     *                              ],
     *                              "resolver": "${request.headers['X-Forwarded']}"
     *                          },
     *                          "certificate": {
     *                               "subjectDNs": [...]
     *                          }
     *                      },
     *                      "destination": {
     *                          "hosts": [
     *                               "download-svc"
     *                          ],
     *                          "ports": [
     *                               8080
     *                          ],
     *                          "methods": [
     *                               "GET"
     *                          ],
     *                          "paths": [
     *                               "/content/.*"
     *                          ]
     *                      },
     *                      "when": "${true}"
     *                  }
     *             ]
     *         }
     *     }
     * </pre>
     */
    @NoTypeInfo
    public static class Heaplet extends GenericHeaplet {

        @Override
        public AllowOnlyFilter create() throws HeapException {
            // Rules are built before anything else, with the heap properties as bindings, so
            // expressions in names, ports, methods and ip lists are resolved once at startup, not
            // per request.
            TraceablePredicate predicate = buildAndMergeRules(config, heap.getProperties());

            // The failure handler is optional; when "failureHandler" is absent, rejected requests
            // get Handlers.UNAUTHORIZED, otherwise the value must resolve to a Handler object in
            // the heap.
            Handler failureHandler = config.get("failureHandler")
                                           .as(JsonValues.optional())
                                           .map(LambdaExceptionUtils.rethrowFunction(
                                                   value -> value.as(JsonValues.requiredHeapObject(heap,
                                                                                                   Handler.class))))
                                           .orElse(Handlers.UNAUTHORIZED);

            // The logger name gets the heaplet name as suffix, e.g. a heaplet named
            // "downloadServerRestriction" reports under AllowOnlyFilter.downloadServerRestriction,
            // which keeps the traces of separate filter instances apart.
            ReporterFactory reporterFactory = new ReporterFactory(
                    LoggerFactory.getLogger(AllowOnlyFilter.class.getName() + "." + name));

            return new AllowOnlyFilter(predicate, failureHandler, reporterFactory);
        }

        @VisibleForTesting
        static TraceablePredicate buildAndMergeRules(JsonValue config, Bindings initBindings) {
            // "rules" is required, and each element is turned into one rule predicate by
            // ruleBuilder.
            List<TraceablePredicate> rules = config.get("rules").required().stream()
                                                   .map(ruleBuilder(initBindings))
                                                   .collect(Collectors.toList());
            // An empty "rules" array is rejected here, because an any-of group over no predicates
            // reduces to its identity, which is false, and would reject every request.
            return new AnyOfPredicate("AllowOnlyFilter", checkNotEmpty(config, rules));

        }

        private static Function<JsonValue, TraceablePredicate> ruleBuilder(Bindings initBindings) {
            return rule -> {
                // If nullable/optional then provide name.
                String ruleName = ruleName(rule.get("name").as(JsonValues.evaluated(initBindings)));

                // "from" and "destination" each hold a list; every list entry becomes an all-of
                // predicate, and the list as a whole becomes an any-of group, or an empty Optional
                // when the key is absent.
                Optional<TraceablePredicate> from = toOrGroupPredicates(rule, "from", fromBuilder(initBindings));
                Optional<TraceablePredicate> dest = toOrGroupPredicates(rule,
                                                                        "destination",
                                                                        destinationBuilder(initBindings));

                // The "when" expression is parsed with the startup bindings but evaluated for each
                // request by ExpressionPredicate.
                Optional<TraceablePredicate> when = buildWhen(rule.get("when"), initBindings);

                // A rule must set at least one of from, destination or when, since an all-of group
                // over no predicates reduces to true and would allow every request.
                return new AllOfPredicate(ruleName, checkNotEmpty(rule, removeEmptyElements(from, dest, when)));
            };
        }

        private static String ruleName(JsonValue ruleName) {
            // A missing name yields "Unnamed rule " followed by a generated id, so two unnamed
            // rules get distinct labels.
            return ruleName.as(JsonValues.optional())
                           .map(JsonValue::asString)
                           .orElseGet(() -> "Unnamed rule " + IdGenerator.DEFAULT.generate());
        }

        private static Optional<TraceablePredicate> toOrGroupPredicates(JsonValue rule,
                                                                        String key,
                                                                        Function<JsonValue, TraceablePredicate> builder) {
            // An absent key gives an empty Optional, while a key holding an empty list fails
            // checkNotEmpty, and the error points at the whole rule.
            return rule.get(key)
                       .as(JsonValues.optional())
                       // list of predicates to an group or predicates
                       .<List<TraceablePredicate>>map(list -> list.stream().map(builder).collect(Collectors.toList()))
                       // group them
                       .map(predicatesList -> new AnyOfPredicate(key + " predicates",
                                                                 checkNotEmpty(rule, predicatesList)));
        }

        private static Optional<TraceablePredicate> buildWhen(JsonValue when, Bindings initBindings) {
            // A missing "when" gives no predicate, so the rule depends only on its other parts.
            return when.as(JsonValues.optional())
                       .map(value -> value.as(JsonValues.expression(Boolean.class, initBindings)))
                       .map(ExpressionPredicate::new);
        }

        private static Function<JsonValue, TraceablePredicate> destinationBuilder(Bindings bindings) {
            return destination -> {
                // Hosts and paths are taken as literal strings, while ports and methods first go
                // through expression evaluation with the startup bindings, so those two lists may
                // be expressions.
                Optional<TraceablePredicate> hosts = listToPredicate(destination.get("hosts"), HostPredicate::new);
                Optional<TraceablePredicate> ports = listToPredicate(destination.get("ports")
                                                                                .as(JsonValues.evaluated(bindings)),
                                                                     PortPredicate::new);
                Optional<TraceablePredicate> methods = listToPredicate(destination.get("methods")
                                                                                  .as(JsonValues.evaluated(bindings)),
                                                                       MethodPredicate::new);
                Optional<TraceablePredicate> paths = listToPredicate(destination.get("paths"),
                                                                     PathPredicate::new);

                // Every criterion present in a destination entry must match, and an entry
                // declaring none of hosts, ports, methods or paths is rejected.
                return new AllOfPredicate("destination", checkNotEmpty(destination,
                                                                       removeEmptyElements(hosts, ports, methods, paths)));
            };
        }

        private static Function<JsonValue, TraceablePredicate> fromBuilder(Bindings initBindings) {
            return config -> {
                // When an entry sets both ip and certificate, the caller must satisfy both checks.
                Optional<TraceablePredicate> ipPredicate = toPredicate(config.get("ip"),
                                                                       ipPredicateBuilder(initBindings));

                Optional<TraceablePredicate> certPredicate = toPredicate(config.get("certificate"),
                                                                         Heaplet::certificatePredicate);

                return new AllOfPredicate("from", checkNotEmpty(config, removeEmptyElements(ipPredicate,
                                                                                            certPredicate)));
            };
        }

        private static Optional<TraceablePredicate> toPredicate(JsonValue config,
                                                                Function<JsonValue, TraceablePredicate> builder) {
            // A null value means the criterion is not configured, so it is skipped rather than
            // built.
            if (config.isNull()) {
                return Optional.empty();
            } else {
                return Optional.of(builder.apply(config));
            }
        }

        private static Function<JsonValue, TraceablePredicate> ipPredicateBuilder(Bindings initBindings) {
            return ipConfig -> {
                JsonValue ipList = ipConfig.get("list");
                // The list is evaluated with the startup bindings and is required; an empty list
                // is rejected so that the ip criterion cannot silently match nobody.
                List<String> ips = ipList.as(JsonValues.evaluated(initBindings)).required()
                                         .asList(String.class);
                if (ips.isEmpty()) {
                    throw new JsonValueException(ipList, "It is not allowed to have an empty IP list.");
                }
                // A configured "resolver" expression is evaluated for each request to obtain the
                // client address, e.g. from a forwarding header; without it the address comes from
                // ClientContext.
                BiFunction<Context, Request, Promise<String, NeverThrowsException>> resolver =
                        Optional.ofNullable(ipConfig.get("resolver")
                                .as(JsonValues.expression(String.class, initBindings)))
                                .map(Heaplet::toBiFunction)
                                .orElse(Heaplet::defaultIpAddressResolver);

                return new IpPredicate(InetAddressMask.fromCidrPatterns(ips), resolver);
            };
        }

        private static BiFunction<Context, Request, Promise<String, NeverThrowsException>> toBiFunction(Expression<String> expression) {
            // Binds the current context and request so the expression can read values such as
            // request headers.
            return (context, request) -> expression.evalAsync(Bindings.bindings(context, request));
        }

        private static Promise<String, NeverThrowsException> defaultIpAddressResolver(Context context,
                                                                                      Request request) {
            // Yields null when the context holds no ClientContext; the promise still completes
            // with a result.
            String remoteAddress = context.as(ClientContext.class).map(ClientContext::getRemoteAddress).orElse(null);
            return Promises.newResultPromise(remoteAddress);
        }

        private static TraceablePredicate certificatePredicate(JsonValue certificateConfig) {
            // "subjectDNs" is required and must not be empty; each entry is compiled as a regular
            // expression here, so an invalid pattern fails at startup rather than during a
            // request.
            final JsonValue subjectDnConfig = certificateConfig.get("subjectDNs").required();
            List<String> dnList = subjectDnConfig.asList(String.class);
            if (dnList.isEmpty()) {
                throw new JsonValueException(subjectDnConfig, "It is not allowed to have an empty DN list.");
            }
            List<Pattern> dnPatterns = dnList.stream()
                                             .map(Pattern::compile)
                                             .collect(Collectors.toList());
            return new SubjectDnPredicate(dnPatterns);
        }

        private static Optional<TraceablePredicate> listToPredicate(JsonValue config,
                                                                    Function<List<String>, TraceablePredicate> constructor) {
            // Omitting the key drops the criterion entirely, but giving it as an empty list, e.g.
            // "hosts": [], throws before the constructor is called.
            return config.as(JsonValues.optional())
                         .map(value -> value.asList(String.class))
                         .map(list -> checkNotEmpty(config, list))
                         .map(constructor);
        }

        @SafeVarargs
        private static <T> List<T> removeEmptyElements(Optional<T>... values) {
            // Keeps only the present values, in argument order, which fixes the order in which the
            // and/or chain evaluates them.
            return Stream.of(values)
                         .filter(Optional::isPresent)
                         .map(Optional::get)
                         .collect(Collectors.toList());
        }

        private static <T> List<T> checkNotEmpty(JsonValue jsonElement, List<T> list) {
            // The JSON element is used only so the exception names the configuration location that
            // holds the empty list.
            if (Objects.requireNonNull(list).isEmpty()) {
                throw new JsonValueException(jsonElement,
                                             "When set, this property must contain at least one element.");
            }
            return list;
        }

    }
}

package org.braledex.openig.openam;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.fieldIfNotNull;
import static org.braledex.openig.openam.AbstractConditionAdviceFilter.Advice.TRANSACTION_CONDITION_ADVICE;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.routing.UriRouterContext;
import org.braledex.http.util.Uris;
import org.braledex.json.JsonValue;
import org.braledex.openig.filter.AuthRedirectContext;
import org.braledex.openig.tools.am.AmService;
import org.braledex.openig.tools.am.Version;
import org.braledex.services.context.Context;
import org.braledex.util.encode.Base64;
import org.braledex.util.encode.Base64url;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstraction for filters that process AM advices. A given advice are converted into a specific OIDC claims belonging
 * to an id_token, in order to build an AM authentication request.
 */
public abstract class AbstractConditionAdviceFilter implements Filter {

    /**
     * Each AM policy advice is turned into OIDC id_token claims so that AM can be asked to
     * authenticate again, meeting the condition the advice names.
     */
    private static final Logger logger = LoggerFactory.getLogger(AbstractConditionAdviceFilter.class);

    /**
     * The claim name used to store the transaction id.
     */
    static final String ENV_TXID = "TxId";

    /**
     * The parameter name used for the transaction id.
     */
    static final String PARAM_TXID = "_txid";

    /** Access to AM. */
    protected final AmService amService;

    /** Handles the responses correctly matching AM version.
     */
    @Deprecated(since = "2023.6")
    protected AdviceFormatter.Encoder formatEncoder = AdviceFormatter.Encoder.BASE64;


    /**
     * Construct a new instance of this filter.
     * @param amService IG's AmService.
     * @param useLegacyAdviceEncoding {@literal false} to use the modern advice base64 url-safe encoding
     *                                {@literal true} to use the legacy advice encoding.
     */
    AbstractConditionAdviceFilter(final AmService amService,
                                  final boolean useLegacyAdviceEncoding) {
        // A null AmService fails here, at construction, and not on the first request.
        this.amService = Objects.requireNonNull(amService, "The amService must be specified");
        // The encoder is fixed once per instance from the AM version known at construction time.
        // Later version changes do not affect it.
        this.formatEncoder = formatEncoderForAmVersionOrLegacyEncoding(this.amService.getVersion(),
                                                                       useLegacyAdviceEncoding);
    }

    /**
     * Returns the appropriate format encoder depending on whether we are using legacy advice formatting or the target
     * AM version.
     *
     * @param amVersion           The target AM version.
     * @param useLegacyAdviceEncoding {@literal true} to use legacy advice encoding.
     * @return returns the advice format encoder.
     */
    static AdviceFormatter.Encoder formatEncoderForAmVersionOrLegacyEncoding(final Version amVersion,
            boolean useLegacyAdviceEncoding) {
        // The legacy flag takes precedence over the AM version, so legacy encoding can be forced
        // even on a recent AM.
        if (useLegacyAdviceEncoding) {
            return AdviceFormatter.Encoder.LEGACY;
        }

        return formatEncoderForAmVersion(amVersion);
    }

    /**
     * Returns the appropriate format encoder based on the target AM version.
     *
     * @param amVersion The target AM version
     * @return Returns the base64 encoder for AM that support it, the legacy advice encoder otherwise.
     */
    static AdviceFormatter.Encoder formatEncoderForAmVersion(final Version amVersion) {
        // Any AM strictly below 6.5.3 gets raw XML. For example, 6.5.2 gives LEGACY, while 6.5.3
        // and later give BASE64.
        return amVersion.is(Version.lowerThan(Version.v(6, 5, 3))) ? AdviceFormatter.Encoder.LEGACY
                                                                   : AdviceFormatter.Encoder.BASE64;
    }

    /**
     * Analyse and filters the request and if any supported advice are found, answers with a custom response or
     * redirects so that they are handled. If no supported advice are found, the original request is next forwarded.
     */
    @Override
    public Promise<Response, NeverThrowsException> filter(Context context, Request request, Handler next) {
        // Only advice types listed in Advice.SUPPORTED_ADVICES count. Other advice types never
        // trigger a response from this filter.
        List<Advice> advices = findSupportedAdvices(context);
        if (!advices.isEmpty()) {
            try {
                // A custom response, when present, is returned as an already completed promise and
                // no redirect happens. When there is none, the subclass redirect is used instead.
                return customAdvicesResponse(context, request, advices)
                        .<Promise<Response, NeverThrowsException>>map(Response::newResponsePromise)
                        .orElseGet(() -> redirectResponse(context, request, next, advices));
            } catch (RuntimeException exception) {
                // Runtime exceptions thrown synchronously by either subclass hook are turned into
                // a failed promise instead of escaping filter().
                return Promises.newRuntimeExceptionPromise(exception);
            }
        }
        // With no supported advice, the request passes downstream unchanged.
        return next.handle(context, request);
    }

    /**
     * Returns a response to send for the given advices, or empty to redirect instead.
     */
    protected Optional<Response> customAdvicesResponse(Context context, Request request,
                                                       List<Advice> advices) {
        // By default every supported advice ends in a redirect. Subclasses override this to answer
        // directly.
        return Optional.empty();
    }

    private Promise<Response, NeverThrowsException> redirectResponse(final Context context, final Request request,
                                                                     final Handler next, final List<Advice> advices) {
        // If an AuthRedirectContext is in the chain, it is told about the coming redirect and may
        // rewrite the URI used as the return target. A UriRouterContext is expected in either
        // case.
        URI originalUri = context.as(AuthRedirectContext.class)
                .map(authRedirectContext -> {
                    URI uri = context.asContext(UriRouterContext.class).getOriginalUri();
                    return authRedirectContext.notifyImpendingIgRedirectAndUpdateUri(uri);
                })
                .orElseGet(() -> context.asContext(UriRouterContext.class).getOriginalUri());
        return doRedirect(context, request, next, advices, originalUri);
    }

    /**
     * Find any supported advices in the {@link PolicyDecisionContext}.
     *
     * @return A list of found "supported" advices which may be the empty list.
     */
    private List<Advice> findSupportedAdvices(Context context) {
        PolicyDecisionContext policyDecisionContext = context.asContext(PolicyDecisionContext.class);
        // The key set is copied so that retainAll below does not change the advices held by the
        // PolicyDecisionContext.
        final Set<String> types = new HashSet<>(policyDecisionContext.getAdvices().keySet());

        // After this line, types holds only supported advice names. Its iteration order, and so
        // the order of the returned list, is not fixed.
        types.retainAll(Advice.SUPPORTED_ADVICES);
        if (!types.isEmpty()) {
            JsonValue jsonAdvices = policyDecisionContext.getJsonAdvices();
            // Each advice value must be a JSON list. A missing value becomes an empty list, so
            // that advice still appears, with no values.
            return types.stream()
                        .map(type -> new Advice(
                                type, jsonAdvices.get(type)
                                                 .expect(List.class)
                                                 .defaultTo(JsonValue.array())
                                                 .asList(String.class)))
                        .filter(advice -> {
                            // A transaction advice must carry exactly one transaction id or it is
                            // dropped. If it was the only advice, the result is empty and the
                            // request is forwarded as is.
                            if (TRANSACTION_CONDITION_ADVICE.equals(advice.type)
                                    && advice.values.size() != 1) {
                                logger.warn("{} should have exactly one transaction id, found {}.",
                                            TRANSACTION_CONDITION_ADVICE,
                                            advice.values.size());
                                return false;
                            }
                            return true;
                        })
                        .collect(Collectors.toList());
        }
        // Only reached when none of the advice types present is supported. In that case types is
        // always empty here.
        logger.warn("No supporting advices found for {}.", types);
        return Collections.emptyList();
    }

    /**
     * Abstract method to perform redirection.
     *
     * @return a promise with the redirection response.
     */
    protected abstract Promise<Response, NeverThrowsException> doRedirect(Context context, Request request,
                                                                          Handler next,
                                                                          List<Advice> advices, URI originalUri);

    /**
     * Class holding an advice type with its values.
     */
    static class Advice {

        static final String AUTH_TO_LEVEL_CONDITION_ADVICE = "AuthLevelConditionAdvice";
        static final String AUTH_TO_REALM_CONDITION_ADVICE = "AuthenticateToRealmConditionAdvice";
        static final String AUTH_TO_SCHEME_CONDITION_ADVICE = "AuthSchemeConditionAdvice";
        static final String AUTH_TO_SERVICE_CONDITION_ADVICE = "AuthenticateToServiceConditionAdvice";
        static final String TRANSACTION_CONDITION_ADVICE = "TransactionConditionAdvice";

        /**
         * These names are the advice keys as AM returns them and as they are written into the
         * Attribute name of the XML.
         */
        static final List<String> SUPPORTED_ADVICES = Arrays.asList(AUTH_TO_LEVEL_CONDITION_ADVICE,
                                                                    AUTH_TO_REALM_CONDITION_ADVICE,
                                                                    AUTH_TO_SCHEME_CONDITION_ADVICE,
                                                                    AUTH_TO_SERVICE_CONDITION_ADVICE,
                                                                    TRANSACTION_CONDITION_ADVICE);

        final String type;
        final List<String> values;

        Advice(String type, List<String> values) {
            this.type = Objects.requireNonNull(type);
            // A null type or a null value list throws at once. The values are copied into a new
            // list owned by this Advice.
            this.values = new ArrayList<>(Objects.requireNonNull(values));
        }

    }

    /**
     * Helper class enabling the conversion of a given advice into an OIDC claims part of an {@literal id_token}.
     */
    static final class AdviceFormatter {

        static final String COMPOSITE_ADVICE = "composite_advice";

        private static final String ADVICES_TAG_START = "<Advices>";
        private static final String ADVICES_TAG_END = "</Advices>";
        private static final String ADVICES_ATTRIBUTE_PAIR_TEMPLATE =
                "<AttributeValuePair><Attribute name=\"%s\"/>%s</AttributeValuePair>";
        private static final String ADVICES_VALUE_TEMPLATE = "<Value>%s</Value>";

        /**
         * The different advice encoding available in AM.
         */
        enum Encoder {

            /**
             * A modern advice base64 url-safe encoding.
             */
            BASE64 {
                // Encodes the UTF-8 bytes of the XML as URL-safe base64.
                @Override
                String encode(final String xml) {
                    return Base64url.encode(xml.getBytes(StandardCharsets.UTF_8));
                }
            },

            /**
             * A legacy advice encoding, leaving the xml as is.
             */
            LEGACY {
                @Override
                String encode(final String xml) {
                    return xml;
                }
            };

            /**
             * Encode advices.
             *
             * @param xml the xml representing all advices.
             * @return the encoded advices, maybe the same xml depending on the used encoding.
             */
            abstract String encode(final String xml);
        }

        private static final ObjectMapper MAPPER = new ObjectMapper();
        private static final String CLAIM_HEADER = "id_token";
        private static final String CONDITION_ADVICE_ACR = "acr";

        private AdviceFormatter() {
        }

        /**
         * Convert a list of given advice with a parameter name 'id_token' into an OIDC claims.
         *
         * @param advices a list of advices (never {@literal null}, maybe empty).
         * @return the id_token parameter
         * @throws JsonProcessingException if found any issues during the conversion of the advice into an OIDC claims.
         */
        static String toClaims(final List<Advice> advices, Encoder formatEncoder) throws JsonProcessingException {

            // Only the first transaction advice is used, and only its first value. Callers must
            // ensure that such an advice has at least one value, or get(0) throws.
            final Optional<String> transactionId = advices.stream()
                                                          .filter(advice -> TRANSACTION_CONDITION_ADVICE
                                                                  .equals(advice.type))
                                                          .map(advice -> advice.values.get(0))
                                                          .findFirst();

            // Produces, for example,
            // {"id_token":{"TxId":{"value":"t1"},"acr":{"essential":true,"values":["composite_advice:<form-encoded
            // advice>"]}}}. TxId is left out when there is no transaction advice.
            return MAPPER.writeValueAsString(JsonValue.object(
                    field(
                            CLAIM_HEADER,
                            JsonValue.object(
                                    fieldIfNotNull(ENV_TXID, transactionId.map(txid -> JsonValue.object(
                                            field("value", txid)))
                                                                          .orElse(null)),
                                    field(
                                            CONDITION_ADVICE_ACR,
                                            JsonValue.object(
                                                    field("essential", true),
                                                    field("values", JsonValue.array(
                                                            String.format("%s:%s", COMPOSITE_ADVICE,
                                                                          Uris.formEncodeParameterNameOrValue(
                                                                                  toXml(advices,
                                                                                        formatEncoder)))))))))));
        }

        /**
         * Transform all advices into an encoded (depending on the encoder) xml ready to be sent with the composite
         * advice.
         *
         * @param advices a list of advices (never {@literal null}, maybe empty).
         * @return the xml advice.
         */
        static String toXml(final List<Advice> advices, final Encoder formatEncoder) {
            // One level-2 advice gives <Advices><AttributeValuePair><Attribute
            // name="AuthLevelConditionAdvice"/><Value>2</Value></AttributeValuePair></Advices>. An
            // empty list gives <Advices></Advices>.
            final String xml = advices.stream()
                                      .map(AdviceFormatter::toAdvicesAttributePairXml)
                                      .collect(Collectors.joining("", ADVICES_TAG_START, ADVICES_TAG_END));

            return formatEncoder.encode(xml);
        }

        /**
         * Builds a JSON object mapping each advice type to its values, for example
         * {"AuthLevelConditionAdvice":["2"]}. It then applies standard base64, not the URL-safe
         * form. A repeated type keeps only its last values.
         */
        static String toBase64EncodedJson(final List<Advice> advices) throws JsonProcessingException {
            JsonValue json = JsonValue.json(JsonValue.object());
            advices.forEach(advice -> json.put(advice.type, advice.values));
            String content = MAPPER.writeValueAsString(json.getObject());
            return Base64.encode(content.getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Returns a string representation in xml format for a "Attribute" containing one or many "Value".
         */
        private static String toAdvicesAttributePairXml(final Advice advice) {
            return String.format(ADVICES_ATTRIBUTE_PAIR_TEMPLATE,
                                 advice.type,
                                 advice.values.stream()
                                              .map(AdviceFormatter::toAdvicesValueXml)
                                              .collect(Collectors.joining()));
        }

        /**
         * Returns a string representation in xml format for the advice "Value".
         */
        private static String toAdvicesValueXml(final String value) {
            return String.format(ADVICES_VALUE_TEMPLATE, value);
        }

    }

}

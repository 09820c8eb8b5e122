package org.braledex.openig.alias;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.braledex.openig.heap.Heaplet;
import org.braledex.openig.heap.Heaplets;

/**
 * {@link ClassAliasResolver} of the core heap objects and of the parts that have no resolver of their own. The
 * classes are named, and loaded only when an alias is resolved.
 */
public class CoreClassAliasResolver implements ClassAliasResolver {

    private static final String OPENIG = "org.braledex.openig.";
    private static final String FILTER = OPENIG + "filter.";
    private static final String HANDLER = OPENIG + "handler.";
    private static final String OAUTH2 = FILTER + "oauth2.";
    private static final String OPENAM = OPENIG + "openam.";

    /** Alias to class name. */
    private static final Map<String, String> ALIASES = new HashMap<>();

    static {
        // Decorations and default heap objects
        alias("CaptureDecorator", OPENIG + "decoration.capture.CaptureDecorator");
        alias("TimerDecorator", OPENIG + "decoration.timer.TimerDecorator");
        alias("BaseUriDecorator", OPENIG + "decoration.baseuri.BaseUriDecorator");
        alias("TemporaryStorage", OPENIG + "io.TemporaryStorageHeaplet");
        alias("ScheduledExecutorService", OPENIG + "thread.ScheduledExecutorServiceHeaplet");

        // Filters
        alias("Chain", FILTER + "ChainHandlerHeaplet");
        alias("ChainFilter", FILTER + "ChainFilterHeaplet");
        alias("ConditionalFilter", FILTER + "ConditionalFilterHeaplet");
        alias("CorsFilter", FILTER + "CorsFilterHeaplet");
        alias("CryptoHeaderFilter", FILTER + "CryptoHeaderFilter");
        alias("CsrfFilter", FILTER + "CsrfFilterHeaplet");
        alias("DataPreservationFilter", FILTER + "DataPreservationFilter");
        alias("DateHeaderFilter", FILTER + "DateHeaderFilter");
        alias("EntityExtractFilter", FILTER + "EntityExtractFilter");
        alias("ForwardedRequestFilter", FILTER + "ForwardedRequestFilter");
        alias("FragmentFilter", FILTER + "FragmentFilter");
        alias("HttpBasicAuthenticationClientFilter", FILTER + "HttpBasicAuthenticationClientFilterHeaplet");
        alias("JwtBuilderFilter", FILTER + "JwtBuilderFilter");
        alias("TransactionIdOutboundFilter", FILTER + "TransactionIdOutboundFilter");
        alias("UriPathRewriteFilter", FILTER + "UriPathRewriteFilter");
        alias("AllowOnlyFilter", FILTER + "allow.AllowOnlyFilter");
        alias("CircuitBreakerFilter", FILTER + "circuitbreaker.CircuitBreakerFilter");
        alias("FapiInteractionIdFilter", FILTER + "finance.FapiInteractionIdFilter");
        alias("JwtValidationFilter", FILTER + "jwt.JwtValidationFilter");
        alias("ScriptableJwtValidatorCustomizer", FILTER + "jwt.ScriptableJwtValidatorCustomizer");

        // Handlers
        alias("ClientHandler", HANDLER + "ClientHandlerHeaplet");
        alias("ReverseProxyHandler", HANDLER + "ReverseProxyHandlerHeaplet");
        alias("Router", HANDLER + "router.RouterHandler");
        alias("JwkSetHandler", HANDLER + "JwkSetHandler");
        alias("ScriptableHandler", HANDLER + "ScriptableHandler");
        alias("StaticResponseHandler", HANDLER + "StaticResponseHandler");
        alias("IdentityAssertionHandlerTechPreview", HANDLER + "assertion.IdentityAssertionHandlerTechPreview");
        alias("ScriptableIdentityAssertionPluginTechPreview",
              HANDLER + "assertion.ScriptableIdentityAssertionPluginTechPreview");

        // Sessions, proxies, secrets and TLS
        alias("JwtSessionManager", OPENIG + "jwt.JwtSessionManagerHeaplet");
        alias("JwtSessionFilter", OPENIG + "session.jwt.JwtSessionFilterHeaplet");
        alias("JwtSession", OPENIG + "session.jwt.JwtSessionFilterHeaplet");
        alias("CustomProxyOptions", OPENIG + "proxy.CustomProxyOptions");
        alias("NoProxyOptions", OPENIG + "proxy.NoProxyOptions");
        alias("SystemProxyOptions", OPENIG + "proxy.SystemProxyOptions");
        alias("JwkSetSecretStore", OPENIG + "secrets.JwkSetSecretStoreHeaplet");
        alias("KeyStoreSecretStore", OPENIG + "secrets.KeyStoreSecretStoreHeaplet");
        alias("PemPropertyFormat", OPENIG + "secrets.PemPropertyFormatHeaplet");
        alias("SecretKeyPropertyFormat", OPENIG + "secrets.SecretKeyPropertyFormatHeaplet");
        alias("SecretsKeyManager", OPENIG + "secrets.SecretsKeyManagerHeaplet");
        alias("SecretsProvider", OPENIG + "secrets.SecretsProviderHeaplet");
        alias("SecretsTrustManager", OPENIG + "secrets.SecretsTrustManagerHeaplet");
        alias("SystemAndEnvSecretStore", OPENIG + "secrets.SystemAndEnvSecretStoreHeaplet");
        alias("ClientTlsOptions", OPENIG + "security.ClientTlsOptionsHeaplet");
        alias("ServerTlsOptions", OPENIG + "security.ServerTlsOptionsHeaplet");

        // OAuth2
        alias("CacheAccessTokenResolver", OAUTH2 + "CaffeineCacheAccessTokenResolver");
        alias("OAuth2ResourceServerFilter", OAUTH2 + "OAuth2ResourceServerFilterHeaplet");
        alias("StatelessAccessTokenResolver", OAUTH2 + "StatelessAccessTokenResolver");
        alias("TokenIntrospectionAccessTokenResolver", OAUTH2 + "TokenIntrospectionAccessTokenResolverHeaplet");
        alias("ClientCredentialsOAuth2ClientFilter", OAUTH2 + "client.ClientCredentialsOAuth2ClientFilterHeaplet");
        alias("GrantSwapJwtAssertionOAuth2ClientFilter", OAUTH2 + "client.GrantSwapJwtAssertionOAuth2ClientFilter");
        alias("IdTokenValidationFilter", OAUTH2 + "client.IdTokenValidationFilterHeaplet");
        alias("CertificateThumbprintFilter", OAUTH2 + "cnf.CertificateThumbprintFilter");
        alias("ConfirmationKeyVerifierAccessTokenResolver", OAUTH2 + "cnf.ConfirmationKeyVerifierAccessTokenResolver");
        alias("IssuerRepository", OAUTH2 + "client.IssuerRepository");

        // SAML
        alias("SamlFederationFilter", HANDLER + "saml.SamlFederationFilterHeaplet");
        alias("SamlFederationHandler", HANDLER + "saml.SamlFederationHandlerHeaplet");

        // AM
        alias("AmService", OPENAM + "AmServiceHeaplet");
        alias("CapturedUserPasswordFilter", OPENAM + "CapturedUserPasswordFilter");
        alias("CrossDomainSingleSignOnFilter", OPENAM + "CrossDomainSingleSignOnFilter");
        alias("UserProfileFilter", OPENAM + "UserProfileFilterHeaplet");
        alias("UserProfileService", OPENAM + "UserProfileServiceHeaplet");
        alias("AmSessionIdleTimeoutFilter", OPENAM + "session.AmSessionIdleTimeoutFilter");
    }

    private static void alias(final String alias, final String className) {
        ALIASES.put(alias, className);
    }

    @Override
    public Class<?> resolve(final String alias) {
        final String className = ALIASES.get(alias);
        return className == null ? null : load(className);
    }

    @Override
    public Set<Class<? extends Heaplet>> supportedTypes() {
        return ALIASES.values()
                      .stream()
                      .map(CoreClassAliasResolver::load)
                      .filter(Objects::nonNull)
                      .map(Heaplets::findHeapletClass)
                      .filter(Optional::isPresent)
                      .map(Optional::get)
                      .collect(Collectors.toUnmodifiableSet());
    }

    /** Loads a class, or returns {@code null} if it is not in the build. */
    private static Class<?> load(final String className) {
        try {
            return Class.forName(className, false, CoreClassAliasResolver.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }
}

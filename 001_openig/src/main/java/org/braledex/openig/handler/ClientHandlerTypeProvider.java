package org.braledex.openig.handler;

import static org.braledex.openig.handler.HttpClientHandlerHeaplet.CB_ENABLED_DEFAULT;
import static org.braledex.openig.handler.HttpClientHandlerHeaplet.HTTP2_PRIOR_KNOWLEDGE_DEFAULT;
import static org.braledex.openig.handler.HttpClientHandlerHeaplet.RETRIES_CONDITION_DEFAULT;
import static org.braledex.openig.handler.HttpClientHandlerHeaplet.RETRIES_COUNT_DEFAULT;
import static org.braledex.openig.handler.HttpClientHandlerHeaplet.RETRIES_DELAY_DEFAULT;
import static org.braledex.openig.handler.HttpClientHandlerHeaplet.RETRIES_ENABLED_DEFAULT;
import static org.braledex.openig.model.component.Values.bool;
import static org.braledex.openig.model.component.Values.nil;
import static org.braledex.openig.model.component.Values.number;
import static org.braledex.openig.model.component.Values.string;
import static org.braledex.openig.model.type.DefaultValueProvider.defined;
import static org.braledex.openig.model.type.TypeDefinitions.BOOLEAN_TYPE;
import static org.braledex.openig.model.type.TypeDefinitions.JSON_TYPE;
import static org.braledex.openig.model.type.TypeDefinitions.NUMBER_TYPE;
import static org.braledex.openig.model.type.TypeDefinitions.STRING_TYPE;
import static org.braledex.openig.model.type.TypeDefinitions.choiceOf;
import static org.braledex.openig.model.type.TypeDefinitions.interfaceOf;
import static org.braledex.openig.model.type.TypeDefinitions.refTo;
import static org.braledex.openig.types.TypeDefinitions.DURATION_TYPE;
import static org.braledex.openig.types.TypeDefinitions.expressionOf;

import java.util.concurrent.ScheduledExecutorService;

import org.braledex.http.Handler;
import org.braledex.http.handler.HttpClientHandler.HostnameVerifier;
import org.braledex.openig.model.type.AttributeDefinition;
import org.braledex.openig.model.type.ComponentTypeDefinition;
import org.braledex.openig.model.type.ObjectTypeDefinition;
import org.braledex.openig.model.type.StructTypeDefinition;
import org.braledex.openig.model.type.TypeDefinition;
import org.braledex.openig.model.type.TypeDefinitionRegistry;
import org.braledex.openig.model.type.service.TypeDefinitionProvider;
import org.braledex.openig.security.ClientTlsOptionsTypeProvider;
import org.braledex.openig.tools.ProxyOptions;
import org.braledex.openig.types.Values;

/**
 * Provides the definition of the "ClientHandler" component, and the attributes it shares with the other
 * handlers built by an {@link HttpClientHandlerHeaplet}.
 */
public class ClientHandlerTypeProvider implements TypeDefinitionProvider {

    @Override
    public void execute(final TypeDefinitionRegistry registry) {
        final ComponentTypeDefinition type = new ComponentTypeDefinition("ClientHandler", interfaceOf(Handler.class));
        addSharedClientHandlerAttributes(type);
        registry.add(type);
    }

    /**
     * Adds the attributes read by {@link HttpClientHandlerHeaplet} to a component type.
     *
     * @param type the component type
     */
    protected void addSharedClientHandlerAttributes(final ComponentTypeDefinition type) {
        optional(type, HttpClientHandlerHeaplet.CONFIG_PROTOCOL_VERSION, STRING_TYPE);
        type.addAttribute(new AttributeDefinition(HttpClientHandlerHeaplet.CONFIG_HTTP2_PRIOR_KNOWLEDGE, BOOLEAN_TYPE,
                                                  defined(bool(HTTP2_PRIOR_KNOWLEDGE_DEFAULT))));
        optional(type, HttpClientHandlerHeaplet.CONFIG_CONNECTIONS, NUMBER_TYPE);
        optional(type, HttpClientHandlerHeaplet.CONFIG_WAIT_QUEUE_SIZE, NUMBER_TYPE);
        optional(type, HttpClientHandlerHeaplet.CONFIG_DISABLE_REUSE_CONNECTION, BOOLEAN_TYPE);
        optional(type, HttpClientHandlerHeaplet.CONFIG_HOSTNAME_VERIFIER, choiceOf(HostnameVerifier.class));
        optional(type, HttpClientHandlerHeaplet.CONFIG_TLS, refTo(ClientTlsOptionsTypeProvider.INTERFACE_TYPE_DEFINITION));
        optional(type, HttpClientHandlerHeaplet.CONFIG_SO_TIMEOUT, DURATION_TYPE);
        optional(type, HttpClientHandlerHeaplet.CONFIG_CONNECTION_TIMEOUT, DURATION_TYPE);
        optional(type, HttpClientHandlerHeaplet.CONFIG_CONNECTION_TIME_TO_LIVE, DURATION_TYPE);
        optional(type, HttpClientHandlerHeaplet.CONFIG_TEMPORARY_STORAGE, JSON_TYPE);
        optional(type, HttpClientHandlerHeaplet.CONFIG_PROXY_OPTIONS, refTo(interfaceOf(ProxyOptions.class)));
        optional(type, HttpClientHandlerHeaplet.CONFIG_PROXY, JSON_TYPE);
        optional(type, HttpClientHandlerHeaplet.CONFIG_SYSTEM_PROXY, BOOLEAN_TYPE);
        optional(type, HttpClientHandlerHeaplet.CONFIG_VERTX, JSON_TYPE);

        final StructTypeDefinition retries = new StructTypeDefinition(HttpClientHandlerHeaplet.CONFIG_RETRIES);
        retries.addAttribute(new AttributeDefinition(HttpClientHandlerHeaplet.CONFIG_RETRIES_ENABLED, BOOLEAN_TYPE,
                                                     defined(bool(RETRIES_ENABLED_DEFAULT))));
        optional(retries, HttpClientHandlerHeaplet.CONFIG_RETRIES_EXECUTOR,
                 refTo(interfaceOf(ScheduledExecutorService.class)));
        retries.addAttribute(new AttributeDefinition(HttpClientHandlerHeaplet.CONFIG_RETRIES_COUNT, NUMBER_TYPE,
                                                     defined(number(RETRIES_COUNT_DEFAULT))));
        retries.addAttribute(new AttributeDefinition(HttpClientHandlerHeaplet.CONFIG_RETRIES_DELAY, DURATION_TYPE,
                                                     defined(Values.duration(RETRIES_DELAY_DEFAULT))));
        retries.addAttribute(new AttributeDefinition(HttpClientHandlerHeaplet.CONFIG_RETRIES_CONDITION,
                                                     expressionOf(Boolean.class),
                                                     defined(string(RETRIES_CONDITION_DEFAULT,
                                                                    expressionOf(Boolean.class)))));
        optional(type, HttpClientHandlerHeaplet.CONFIG_RETRIES, retries);

        final StructTypeDefinition circuitBreaker =
                new StructTypeDefinition(HttpClientHandlerHeaplet.CONFIG_CIRCUIT_BREAKER);
        circuitBreaker.addAttribute(new AttributeDefinition(HttpClientHandlerHeaplet.CONFIG_CB_ENABLED, BOOLEAN_TYPE,
                                                            defined(bool(CB_ENABLED_DEFAULT))));
        circuitBreaker.addAttribute(new AttributeDefinition(HttpClientHandlerHeaplet.CONFIG_CB_MAX_FAILURES,
                                                            NUMBER_TYPE));
        circuitBreaker.addAttribute(new AttributeDefinition(HttpClientHandlerHeaplet.CONFIG_CB_OPEN_DURATION,
                                                            DURATION_TYPE));
        optional(circuitBreaker, HttpClientHandlerHeaplet.CONFIG_CB_OPEN_HANDLER, refTo(interfaceOf(Handler.class)));
        optional(circuitBreaker, HttpClientHandlerHeaplet.CONFIG_CB_EXECUTOR,
                 refTo(interfaceOf(ScheduledExecutorService.class)));
        final StructTypeDefinition slidingCounter =
                new StructTypeDefinition(HttpClientHandlerHeaplet.CONFIG_CB_SLIDING_COUNTER);
        slidingCounter.addAttribute(new AttributeDefinition(HttpClientHandlerHeaplet.CONFIG_CB_SC_SIZE, NUMBER_TYPE));
        circuitBreaker.addAttribute(new AttributeDefinition(HttpClientHandlerHeaplet.CONFIG_CB_SLIDING_COUNTER,
                                                            slidingCounter));
        optional(type, HttpClientHandlerHeaplet.CONFIG_CIRCUIT_BREAKER, circuitBreaker);
    }

    /** Adds an attribute whose default is null. */
    private static void optional(final ObjectTypeDefinition type, final String name,
                                 final TypeDefinition definition) {
        type.addAttribute(new AttributeDefinition(name, definition, defined(nil())));
    }
}

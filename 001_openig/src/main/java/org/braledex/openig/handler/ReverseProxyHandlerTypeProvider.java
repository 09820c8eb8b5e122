/*
 * Registers the ReverseProxyHandler component type as a Handler implementation, with the
 * attributes shared by client handlers plus an optional websocket object. The websocket struct
 * mirrors the keys ReverseProxyHandlerHeaplet reads, so the two must change together when a
 * setting is added or renamed.
 */
package org.braledex.openig.handler;

import org.braledex.http.Handler;
import org.braledex.openig.model.component.Values;
import org.braledex.openig.model.type.AttributeDefinition;
import org.braledex.openig.model.type.ComponentTypeDefinition;
import org.braledex.openig.model.type.DefaultValueProvider;
import org.braledex.openig.model.type.StructTypeDefinition;
import org.braledex.openig.model.type.TypeDefinitionRegistry;
import org.braledex.openig.model.type.TypeDefinitions;
import org.braledex.openig.security.ClientTlsOptionsTypeProvider;
import org.braledex.openig.tools.ProxyOptions;

/**
 * Provides the definition of "ReverseProxyHandler" component.
 *
 */
public class ReverseProxyHandlerTypeProvider extends ClientHandlerTypeProvider {

    @Override
    public void execute(TypeDefinitionRegistry registry) {
        final ComponentTypeDefinition type =
                new ComponentTypeDefinition("ReverseProxyHandler", TypeDefinitions.interfaceOf(Handler.class));
        addSharedClientHandlerAttributes(type);
        // The whole websocket object defaults to nil, so a configuration may omit it. The heaplet
        // then treats WebSocket support as disabled, since enabled falls back to false.
        type.addAttribute(new AttributeDefinition("websocket", webSocketType(), DefaultValueProvider.defined(Values.nil())));
        registry.add(type);
    }

    private StructTypeDefinition webSocketType() {
        final StructTypeDefinition websocket = new StructTypeDefinition("websocket");

        // enabled takes its default from the heaplet's constant, which keeps the declared default
        // and the runtime default the same. Every other websocket attribute defaults to nil and is
        // optional.
        websocket.addAttribute(new AttributeDefinition("enabled", TypeDefinitions.BOOLEAN_TYPE, DefaultValueProvider.defined(Values.bool(ReverseProxyHandlerHeaplet.WEBSOCKET_ENABLED_DEFAULT))));
        websocket.addAttribute(new AttributeDefinition("soTimeout", org.braledex.openig.types.TypeDefinitions.DURATION_TYPE, DefaultValueProvider.defined(Values.nil())));
        websocket.addAttribute(new AttributeDefinition("connectionTimeout", org.braledex.openig.types.TypeDefinitions.DURATION_TYPE, DefaultValueProvider.defined(Values.nil())));
        websocket.addAttribute(new AttributeDefinition("numberOfSelectors", TypeDefinitions.NUMBER_TYPE, DefaultValueProvider.defined(Values.nil())));
        websocket.addAttribute(new AttributeDefinition("tls", TypeDefinitions.refTo(ClientTlsOptionsTypeProvider.INTERFACE_TYPE_DEFINITION), DefaultValueProvider.defined(Values.nil())));
        websocket.addAttribute(new AttributeDefinition("vertx", TypeDefinitions.JSON_TYPE, DefaultValueProvider.defined(Values.nil())));
        // proxyOptions is typed by the ProxyOptions interface, so any component implementing it
        // may be given.
        websocket.addAttribute(new AttributeDefinition("proxyOptions", TypeDefinitions.interfaceOf(ProxyOptions.class), DefaultValueProvider.defined(Values.nil())));

        return websocket;
    }

}

package org.braledex.openig.openam;

import static org.braledex.openig.model.component.Values.bool;
import static org.braledex.openig.model.component.Values.choice;
import static org.braledex.openig.model.component.Values.list;
import static org.braledex.openig.model.component.Values.nil;
import static org.braledex.openig.model.component.Values.number;
import static org.braledex.openig.model.component.Values.string;
import static org.braledex.openig.model.type.DefaultValueProvider.defined;
import static org.braledex.openig.model.type.DefaultValueProvider.reference;
import static org.braledex.openig.model.type.TypeDefinitions.BOOLEAN_TYPE;
import static org.braledex.openig.model.type.TypeDefinitions.NUMBER_TYPE;
import static org.braledex.openig.model.type.TypeDefinitions.STRING_TYPE;
import static org.braledex.openig.model.type.TypeDefinitions.choiceOf;
import static org.braledex.openig.model.type.TypeDefinitions.interfaceOf;
import static org.braledex.openig.model.type.TypeDefinitions.listOf;
import static org.braledex.openig.model.type.TypeDefinitions.refTo;

import java.util.List;
import java.util.concurrent.Executor;

import org.braledex.http.Handler;
import org.braledex.openig.model.component.ChoiceValue;
import org.braledex.openig.model.type.AttributeDefinition;
import org.braledex.openig.model.type.ChoiceTypeDefinition;
import org.braledex.openig.model.type.ComponentTypeDefinition;
import org.braledex.openig.model.type.InterfaceTypeDefinition;
import org.braledex.openig.model.type.StructTypeDefinition;
import org.braledex.openig.model.type.TypeDefinitionRegistry;
import org.braledex.openig.model.type.service.TypeDefinitionProvider;
import org.braledex.openig.secrets.SecretsProviderTypeProvider;
import org.braledex.openig.security.ClientTlsOptionsTypeProvider;
import org.braledex.openig.tools.am.AmService;
import org.braledex.openig.tools.notifications.DisconnectionStrategy;
import org.braledex.openig.types.TypeDefinitions;

/**
 * This class provides meta-data definitions of the {@link AmService}.
 */
public class AmServiceTypeProvider implements TypeDefinitionProvider {

    private static final String AM_SERVICE = "AmService";
    public static final InterfaceTypeDefinition INTERFACE_TYPE_DEFINITION =
            new InterfaceTypeDefinition(AM_SERVICE);

    @Override
    public void execute(final TypeDefinitionRegistry registry) {
        ComponentTypeDefinition componentTypeDefinition =
                new ComponentTypeDefinition(AM_SERVICE, INTERFACE_TYPE_DEFINITION);
        componentTypeDefinition.addAttribute(new AttributeDefinition("url", TypeDefinitions.URI_TYPE));
        componentTypeDefinition.addAttribute(
                new AttributeDefinition("realm",
                                        TypeDefinitions.REALM_TYPE,
                                        defined(string("/", TypeDefinitions.REALM_TYPE))));
        componentTypeDefinition.addAttribute(
                new AttributeDefinition("ssoTokenHeader",
                                        STRING_TYPE,
                                        defined(nil())));
        componentTypeDefinition.addAttribute(
                new AttributeDefinition("version",
                                        TypeDefinitions.PRODUCT_VERSION_TYPE,
                                        defined(string(AmService.DEFAULT_AM_VERSION.toString(),
                                                       TypeDefinitions.PRODUCT_VERSION_TYPE))));
        componentTypeDefinition.addAttribute(
                new AttributeDefinition("sessionProperties",
                                        listOf(STRING_TYPE),
                                        defined(list(List.of()))));
        componentTypeDefinition.addAttribute(
                new AttributeDefinition("amHandler",
                                        refTo(interfaceOf(Handler.class)),
                                        reference("BraleDexClientHandler")));

        componentTypeDefinition.addAttribute(
                new AttributeDefinition("secretsProvider",
                                        refTo(SecretsProviderTypeProvider.INTERFACE_TYPE_DEFINITION),
                                        defined(nil())));
        componentTypeDefinition.addAttribute(new AttributeDefinition("agent", agent()));

        componentTypeDefinition.addAttribute(new AttributeDefinition("notifications",
                                                                     notification(),
                                                                     defined(nil())));
        componentTypeDefinition.addAttribute(new AttributeDefinition("sessionIdleRefresh",
                                                                     sessionIdleRefresh(),
                                                                     defined(nil())));
        componentTypeDefinition.addAttribute(new AttributeDefinition("sessionCache",
                                                                     sessionCache(),
                                                                     defined(nil())));

        registry.add(componentTypeDefinition);
    }

    private StructTypeDefinition agent() {
        StructTypeDefinition agent = new StructTypeDefinition("agent");
        agent.addAttribute(new AttributeDefinition("username", STRING_TYPE));
        agent.addAttribute(new AttributeDefinition("passwordSecretId", STRING_TYPE));

        return agent;
    }

    private StructTypeDefinition notification() {
        StructTypeDefinition notifications = new StructTypeDefinition("notifications");
        notifications.addAttribute(new AttributeDefinition("enabled",
                                                           BOOLEAN_TYPE,
                                                           defined(bool(true))));
        notifications.addAttribute(new AttributeDefinition("reconnectDelay",
                                                           TypeDefinitions.DURATION_TYPE,
                                                           defined(string("5 seconds",
                                                                          TypeDefinitions.DURATION_TYPE))));
        notifications.addAttribute(new AttributeDefinition("initialConnectionAttempts",
                                                           NUMBER_TYPE,
                                                           defined(number(5, NUMBER_TYPE))));
        notifications.addAttribute(new AttributeDefinition("heartbeatInterval",
                                                           TypeDefinitions.DURATION_TYPE,
                                                           defined(string("1 minute", TypeDefinitions.DURATION_TYPE))));
        notifications.addAttribute(new AttributeDefinition("renewalDelay",
                                                           TypeDefinitions.DURATION_TYPE,
                                                           defined(string("unlimited",
                                                                          TypeDefinitions.DURATION_TYPE))));
        notifications.addAttribute(new AttributeDefinition("connectionTimeout",
                                                           TypeDefinitions.DURATION_TYPE,
                                                           defined(string("60 seconds",
                                                                          TypeDefinitions.DURATION_TYPE))));
        notifications.addAttribute(new AttributeDefinition("idleTimeout",
                                                           TypeDefinitions.DURATION_TYPE,
                                                           defined(string("unlimited",
                                                                          TypeDefinitions.DURATION_TYPE))));
        notifications.addAttribute(new AttributeDefinition("vertx",
                                                           TypeDefinitions.DURATION_TYPE,
                                                           defined(nil())));
        notifications.addAttribute(new AttributeDefinition("tls",
                                                           refTo(ClientTlsOptionsTypeProvider.INTERFACE_TYPE_DEFINITION),
                                                           defined(nil())));

        return notifications;
    }

    private StructTypeDefinition sessionIdleRefresh() {
        StructTypeDefinition sessionIdleRefresh = new StructTypeDefinition("sessionIdleRefresh");
        sessionIdleRefresh.addAttribute(new AttributeDefinition("enabled",
                                                                BOOLEAN_TYPE,
                                                                defined(bool(false))));
        sessionIdleRefresh.addAttribute(new AttributeDefinition("interval",
                                                                TypeDefinitions.DURATION_TYPE,
                                                                defined(string("5 minutes",
                                                                               TypeDefinitions.DURATION_TYPE))));

        return sessionIdleRefresh;
    }

    private StructTypeDefinition sessionCache() {
        StructTypeDefinition sessionCache = new StructTypeDefinition("sessionCache");
        sessionCache.addAttribute(new AttributeDefinition("enabled",
                                                          BOOLEAN_TYPE,
                                                          defined(bool(false))));
        sessionCache.addAttribute(new AttributeDefinition("maximumSize",
                                                          NUMBER_TYPE,
                                                          defined(nil())));
        sessionCache.addAttribute(new AttributeDefinition("maximumTimeToCache",
                                                          NUMBER_TYPE,
                                                          defined(nil())));
        ChoiceTypeDefinition onNotificationDisconnectionChoice =
                choiceOf(DisconnectionStrategy.class.getSimpleName(),
                         DisconnectionStrategy.CLEAR_ON_DISCONNECT.name(),
                         DisconnectionStrategy.CLEAR_ON_RECONNECT.name(),
                         DisconnectionStrategy.NEVER_CLEAR.name());
        ChoiceValue defaultChoiceValue =
                choice(DisconnectionStrategy.CLEAR_ON_DISCONNECT.name(), onNotificationDisconnectionChoice);
        sessionCache.addAttribute(new AttributeDefinition("onNotificationDisconnection",
                                                          onNotificationDisconnectionChoice,
                                                          defined(defaultChoiceValue)));
        sessionCache.addAttribute(new AttributeDefinition("executor",
                                                          refTo(interfaceOf(
                                                                  Executor.class)),
                                                          defined(nil())));

        return sessionCache;

    }
}

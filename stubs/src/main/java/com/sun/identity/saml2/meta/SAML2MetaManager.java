// Stand-in for the SAML library: the metadata of the entities in the fedlet home.
package com.sun.identity.saml2.meta;

import static com.sun.identity.saml2.common.SAML2Utils.child;
import static com.sun.identity.saml2.common.SAML2Utils.children;

import com.sun.identity.saml2.common.SAML2Exception;
import com.sun.identity.saml2.common.SAML2Utils;
import com.sun.identity.saml2.jaxb.entityconfig.BaseConfigType;
import com.sun.identity.saml2.jaxb.entityconfig.SPSSOConfigElement;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

/**
 * Reads the entities of the fedlet home directory (the system property {@code com.sun.identity.fedlet.home}): each
 * {@code <name>.xml} holds the standard metadata of one entity ({@code EntityDescriptor} with an
 * {@code SPSSODescriptor} or {@code IDPSSODescriptor}); an entity is hosted if {@code <name>-extended.xml} holds an
 * {@code EntityConfig} with {@code hosted="true"}, whose {@code SPSSOConfig} gives the meta alias and
 * {@code Attribute name="..."}/{@code Value} settings. The realm is ignored.
 */
public class SAML2MetaManager {

    private final List<Entity> entities = new ArrayList<>();

    /**
     * Reads the metadata.
     *
     * @throws SAML2MetaException if the directory or a file cannot be read
     */
    public SAML2MetaManager() throws SAML2MetaException {
        final String home = System.getProperty("com.sun.identity.fedlet.home");
        final File[] files = home == null ? null : new File(home).listFiles(
                (dir, name) -> name.endsWith(".xml") && !name.endsWith("-extended.xml"));
        if (files == null) {
            throw new SAML2MetaException("No SAML metadata directory: " + home);
        }
        Arrays.sort(files);
        try {
            for (File file : files) {
                final Element descriptor = read(file);
                final File extended = new File(home, file.getName().replace(".xml", "-extended.xml"));
                final Element config = extended.isFile() ? read(extended) : null;
                entities.add(new Entity(descriptor.getAttribute("entityID"),
                                        child(descriptor, "SPSSODescriptor"),
                                        child(descriptor, "IDPSSODescriptor"),
                                        config != null && Boolean.parseBoolean(config.getAttribute("hosted"))
                                                ? child(config, "SPSSOConfig") : null));
            }
        } catch (IOException | SAML2Exception e) {
            throw new SAML2MetaException("Cannot read the SAML metadata in " + home + ": " + e.getMessage());
        }
    }

    private static Element read(final File file) throws IOException, SAML2Exception {
        return SAML2Utils.parse(Files.readAllBytes(file.toPath()));
    }

    /**
     * Returns the identity providers that are not hosted.
     *
     * @param realm ignored
     * @return their entity IDs, in file name order
     */
    public List<String> getAllRemoteIdentityProviderEntities(final String realm) {
        return entities.stream().filter(e -> e.idp != null && e.spConfig == null).map(e -> e.id)
                       .collect(Collectors.toList());
    }

    /**
     * Returns the meta aliases of the hosted service providers.
     *
     * @param realm ignored
     * @return their meta aliases, in file name order
     */
    public List<String> getAllHostedServiceProviderMetaAliases(final String realm) {
        return entities.stream().filter(e -> e.sp != null && e.spConfig != null).map(Entity::metaAlias)
                       .collect(Collectors.toList());
    }

    /**
     * Returns the configuration of a hosted service provider.
     *
     * @param realm ignored
     * @param entityId the entity ID
     * @return its configuration, or {@code null} if no hosted service provider has this ID
     */
    public SPSSOConfigElement getSPSSOConfig(final String realm, final String entityId) {
        final Entity entity = find(entityId);
        if (entity == null || entity.spConfig == null) {
            return null;
        }
        final Map<String, List<String>> attributes = new LinkedHashMap<>();
        for (Element attribute : children(entity.spConfig, "Attribute")) {
            attributes.put(attribute.getAttribute("name"), children(attribute, "Value").stream()
                                                                                       .map(Element::getTextContent)
                                                                                       .collect(Collectors.toList()));
        }
        return new SPSSOConfigElement(new BaseConfigType(entity.metaAlias(), attributes));
    }

    /**
     * Returns the hosted entity that has a meta alias.
     *
     * @param metaAlias the meta alias, such as {@code /sp}
     * @return its entity ID, or {@code null} if none has this alias
     */
    public String getEntityByMetaAlias(final String metaAlias) {
        return entities.stream().filter(e -> e.spConfig != null && e.metaAlias().equals(metaAlias))
                       .map(e -> e.id).findFirst().orElse(null);
    }

    /**
     * Returns the {@code SPSSODescriptor} of an entity.
     *
     * @param realm ignored
     * @param entityId the entity ID
     * @return the descriptor, or {@code null} if none
     */
    public Element getSPSSODescriptor(final String realm, final String entityId) {
        final Entity entity = find(entityId);
        return entity == null ? null : entity.sp;
    }

    /**
     * Returns the {@code IDPSSODescriptor} of an entity.
     *
     * @param realm ignored
     * @param entityId the entity ID
     * @return the descriptor, or {@code null} if none
     */
    public Element getIDPSSODescriptor(final String realm, final String entityId) {
        final Entity entity = find(entityId);
        return entity == null ? null : entity.idp;
    }

    private Entity find(final String entityId) {
        return entities.stream().filter(e -> e.id.equals(entityId)).findFirst().orElse(null);
    }

    private record Entity(String id, Element sp, Element idp, Element spConfig) {
        String metaAlias() {
            return spConfig.getAttribute("metaAlias");
        }
    }
}

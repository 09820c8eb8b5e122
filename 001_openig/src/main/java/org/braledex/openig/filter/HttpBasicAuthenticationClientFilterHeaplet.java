package org.braledex.openig.filter;

import org.braledex.http.filter.Filters;
import org.braledex.json.JsonValue;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.NoTypeInfo;
import org.braledex.openig.secrets.SecretsProviderHeaplet;
import org.braledex.openig.util.JsonValues;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.SecretReference;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.credentials.CredentialPair;

/**
 *
 * Creates a new instance of a filter that implements HTTP Basic Authentication according to RFC2617.
 *
 * Configuration options are:
 *
 * <pre>
 *      {@code
 *      "username" : test,              // REQUIRED - string that specifies the username.
 *      "passwordSecretId" : secretId,  // REQUIRED - specifies the secret ID for the password to lookup.
 *      "secretsProvider" : name,       // REQUIRED - specifies the secrets provider to use.
 *      "urlEncodeCredentials" : true   // OPTIONAL - Boolean that specifies whether or not the credentials should
 *                                              be URL encoded. Defaults to false
 *      }
 * </pre>
 */
@NoTypeInfo
public class HttpBasicAuthenticationClientFilterHeaplet extends GenericHeaplet {

    /**
     * Reads the username, the secrets provider and the password secret ID. All three are required,
     * so a missing key fails when the heap object is created.
     */
    @Override
    public Object create() throws HeapException {
        @SuppressWarnings("unchecked")
        final String username = config.get("username").as(evaluatedWithHeapProperties()).required().asString();
        // The provider is resolved first because the password secret reference below is bound to
        // it.
        final SecretsProvider secretsProvider = config.get("secretsProvider").required()
                                                        .as(SecretsProviderHeaplet.secretsProvider(heap));
        final SecretReference<GenericSecret> passwordSecretRef = config.get("passwordSecretId")
                                                                       .as(evaluatedWithHeapProperties())
                                                                       .required()
                                                                       .as(JsonValues
                                                                            .secretReferenceOf(JsonValues
                                                                                .purposeOf(GenericSecret.class), 
                                                                               secretsProvider));
        
        // When the key is absent the value is false, and the plain Basic authentication filter is
        // returned.
        final boolean useUrlEncodeCredentials = 
                config.get("urlEncodeCredentials").as(evaluatedWithHeapProperties()).defaultTo(false).asBoolean();
        
        // The username is fixed by configuration. The password is supplied only through the secret
        // reference, never as a literal value.
        final CredentialPair<GenericSecret> pair = 
            CredentialPair.fixedPrincipalCredentialPair(username, passwordSecretRef); 
        if(useUrlEncodeCredentials) {
            return Filters.newUrlEncodedHttpBasicAuthFilter(pair);
        }
        return Filters.newHttpBasicAuthenticationFilter(pair);
    }

}

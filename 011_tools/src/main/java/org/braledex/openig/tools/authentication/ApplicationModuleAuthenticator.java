/*
 * Supplies a fixed two-callback template without any server round trip. It fills the username into
 * the first callback and the password into the second. The constructor points the endpoint at the
 * authentication module by adding query parameters. Callers use callbacks() and then
 * populateCallbacks(), in the same order as with the tree-based authenticator.
 */
package org.braledex.openig.tools.authentication;

import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.net.URI;
import java.util.Objects;

import org.braledex.http.protocol.Form;
import org.braledex.http.util.Uris;
import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * Authenticator for AM before 7.3, which performs the authentication against the 'Application' authentication module.
 */
@Deprecated(since = "2023.4.0")
class ApplicationModuleAuthenticator implements Authenticator {

    private static final String VALUE = "value";

    /**
     * Shared constant: callbacks() hands out a copy because populateCallbacks writes values into
     * the inputs, which would otherwise alter the template for later callers.
     */
    private static final JsonValue CALLBACKS_TEMPLATE = json(object(
            // 1 IDToken1: NameCallback, 1 IDToken2: PasswordCallback (1: input array size)
            field("callbacks", array(
                    object(
                            field("type", "NameCallback"),
                            field("input", array(
                                    object(
                                            field("name", "IDToken1")
                                    ))
                            )
                    ),
                    object(
                            field("type", "PasswordCallback"),
                            field("input", array(
                                    object(
                                            field("name", "IDToken2")
                                    ))
                            )
                    )
            ))));

    private static final JsonPointer USERNAME_INPUT_PTR = JsonPointer.ptr("/callbacks/0/input/0");
    private static final JsonPointer PASSWORD_INPUT_PTR = JsonPointer.ptr("/callbacks/1/input/0");

    private final URI authenticateUri;

    ApplicationModuleAuthenticator(final URI authenticateUri) {
        this.authenticateUri = enforceApplicationModuleUsage(Objects.requireNonNull(authenticateUri));
    }

    @Override
    public Promise<JsonValue, AuthenticationException> callbacks(Context context) {
        return Promises.newResultPromise(CALLBACKS_TEMPLATE.copy());
    }

    @Override
    public JsonValue populateCallbacks(Context context, String username, char[] password, JsonValue callbacks) {
        // Positions are fixed by the template, with NameCallback at index 0 and PasswordCallback
        // at index 1, so no type check is made. The password char array is turned into a String in
        // the JSON.
        callbacks.get(USERNAME_INPUT_PTR).put(VALUE, username);
        callbacks.get(PASSWORD_INPUT_PTR).put(VALUE, String.valueOf(password));
        return callbacks;
    }

    @Override
    public URI authenticateUri() {
        return authenticateUri;
    }

    private URI enforceApplicationModuleUsage(final URI authenticateUri) {
        final Form form = new Form();
        // Adds authIndexType=module and authIndexValue=Application to the URI's query.
        form.putSingle("authIndexType", "module");
        form.putSingle("authIndexValue", "Application");
        return Uris.appendQuery(authenticateUri, form);
    }

}

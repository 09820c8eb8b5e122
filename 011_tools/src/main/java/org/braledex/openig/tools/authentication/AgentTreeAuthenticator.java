/*
 * Builds the agent-tree authentication exchange. The constructor fixes the endpoint to the tree by
 * adding query parameters. callbacks() POSTs an empty request to that endpoint and returns the
 * server's callback template once it has passed validation. populateCallbacks() then writes the
 * username and password into whichever of the two slots holds each callback type. Callers are
 * expected to call callbacks() first and pass its result to populateCallbacks(), because the
 * filling relies on a validated two-callback template.
 */
package org.braledex.openig.tools.authentication;

import java.net.URI;
import java.util.Objects;

import org.braledex.http.Handler;
import org.braledex.http.protocol.Form;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.http.util.Uris;
import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.openig.http.protocol.HeaderUtils;
import org.braledex.services.context.Context;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authenticator for AM 7.3+, which performs the authentication against the 'Agent' authentication tree.
 */
class AgentTreeAuthenticator implements Authenticator {

    private static final Logger logger = LoggerFactory.getLogger(AgentTreeAuthenticator.class);

    private static final String AUTHID = "authId";
    private static final String CALLBACKS = "callbacks";
    private static final String NAME_CALLBACK = "NameCallback";
    private static final String PASSWORD_CALLBACK = "PasswordCallback";
    private static final String VALUE = "value";

    /**
     * Pointers to the first input object of each of the two callbacks; values are written into
     * that object, and the validation treats a null lookup on these paths as a missing input.
     */
    private static final JsonPointer INPUT_0_PTR = JsonPointer.ptr("/" + CALLBACKS + "/0/input/0");
    private static final JsonPointer INPUT_1_PTR = JsonPointer.ptr("/" + CALLBACKS + "/1/input/0");

    private static final JsonPointer TYPE_0_PTR = JsonPointer.ptr("/" + CALLBACKS + "/0/type");
    private static final JsonPointer TYPE_1_PTR = JsonPointer.ptr("/" + CALLBACKS + "/1/type");

    private final Handler handler;
    private final URI authenticateUri;

    AgentTreeAuthenticator(final Handler handler, final URI authenticateUri) {
        this.handler = Objects.requireNonNull(handler);
        // The tree query parameters are added once here, so both the template fetch and the
        // caller's authentication POST, which reads authenticateUri(), target the same tree
        // endpoint.
        this.authenticateUri = enforceAgentTreeUsage(Objects.requireNonNull(authenticateUri));
    }

    @Override
    public Promise<JsonValue, AuthenticationException> callbacks(Context context) {
        Request emptyRequest = emptyAuthenticationRequest();
        // The request is closed after the response is handled, on success and on failure alike;
        // the handler's promise is declared never to fail, so only the response status and body
        // decide the outcome.
        return handler.handle(context, emptyRequest)
                .thenAsync(this::processCallbacksTemplate, NeverThrowsException.neverThrownAsync())
                .thenAlways(emptyRequest::close);
    }

    @Override
    public JsonValue populateCallbacks(Context context, String username, char[] password, JsonValue callbacks) {
        // Depending on the position (0 or 1) we use username or password.
        if (NAME_CALLBACK.equals(callbacks.get(TYPE_0_PTR).asString())) {
            // When slot 0 is the NameCallback, the username goes to slot 0 and the password to
            // slot 1. Any other type at slot 0 is taken to be the PasswordCallback, which holds
            // only for templates that passed isCallbacksTemplateValid.
            callbacks.get(INPUT_0_PTR).put(VALUE, username);
            callbacks.get(INPUT_1_PTR).put(VALUE, String.valueOf(password));
        } else {
            // Reversed order, e.g. types [PasswordCallback, NameCallback]: the password goes to
            // slot 0 and the username to slot 1.
            callbacks.get(INPUT_0_PTR).put(VALUE, String.valueOf(password));
            callbacks.get(INPUT_1_PTR).put(VALUE, username);
        }

        return callbacks;
    }

    @Override
    public URI authenticateUri() {
        return authenticateUri;
    }

    private Request emptyAuthenticationRequest() {
        final Request request = new Request();
        request.setUri(authenticateUri);
        request.setMethod("POST");
        // The POST carries no body and a zero Content-Length, so the server answers with its
        // callback template rather than a completed login.
        request.addHeaders(AuthenticatorAuthenticationService.ACCEPT_VERSION_2_0,
                           HeaderUtils.CONTENT_LENGTH_ZERO_HEADER);
        return request;
    }

    private Promise<JsonValue, AuthenticationException> processCallbacksTemplate(final Response response) {
        // Only a 200 yields a template. The body is decoded and then validated, and a decoding
        // failure becomes an AuthenticationException.
        if (response.getStatus().equals(Status.OK)) {
            return response.getEntity().getJsonAsync()
                         .then(JsonValue::json)
                         .then(this::validateCallbacksTemplate,
                               e -> {
                                   throw new AuthenticationException("Can't parse the callbacks response", e);
                               });
        } else {
            final String message = "callbacks template request failed with status: " + response.getStatus();
            // 400 and 401 are marked unrecoverable, which FallbackAuthenticationService uses to
            // switch to its secondary service. Any other status, such as 500, stays a plain
            // AuthenticationException, so the primary is kept.
            if (response.getStatus().equals(Status.BAD_REQUEST) || response.getStatus().equals(Status.UNAUTHORIZED)) {
                return Promises.newExceptionPromise(new UnrecoverableAuthenticationException(message, response.getCause()));
            } else {
                return Promises.newExceptionPromise(new AuthenticationException(message, response.getCause()));
            }
        }
    }

    private JsonValue validateCallbacksTemplate(JsonValue callbacksTemplate) throws AuthenticationException {

        if (isCallbacksTemplateValid(callbacksTemplate)) {
            return callbacksTemplate;
        } else {
            // The rejected template goes only to the debug log; the thrown exception carries no
            // body.
            logger.debug("Invalid callbacks template: {}", callbacksTemplate);
            throw new AuthenticationException("Invalid callbacks template");
        }

    }

    @VisibleForTesting
    static boolean isCallbacksTemplateValid(JsonValue callbacksTemplate) {
        if (callbacksTemplate == null) {
            return false;
        }

        JsonValue type0 = callbacksTemplate.get(TYPE_0_PTR);
        JsonValue type1 = callbacksTemplate.get(TYPE_1_PTR);
        if (type0 == null || type1 == null) {
            return false;
        }

        String value0 = type0.asString();
        String value1 = type1.asString();
        // Accepts only exactly two callbacks, a defined authId, an input at each slot, and one
        // NameCallback plus one PasswordCallback in either order. The first two type clauses
        // reject [Name, Name] and [Password, Password]; the last two reject any other type, e.g.
        // [Name, Choice], or a null type.
        return callbacksTemplate.isDefined(AUTHID)
                && callbacksTemplate.get(CALLBACKS).isList() && callbacksTemplate.get(CALLBACKS).asList().size() == 2
                && callbacksTemplate.get(INPUT_0_PTR) != null
                && callbacksTemplate.get(INPUT_1_PTR) != null
                // One of the two is a 'NameCallback'
                // One is a 'PasswordCallback'
                && (!NAME_CALLBACK.equals(value0) || !NAME_CALLBACK.equals(value1))
                && (!PASSWORD_CALLBACK.equals(value0) || !PASSWORD_CALLBACK.equals(value1))
                && (NAME_CALLBACK.equals(value0) || PASSWORD_CALLBACK.equals(value0))
                && (NAME_CALLBACK.equals(value1) || PASSWORD_CALLBACK.equals(value1));
    }

    /**
     * Appends authIndexType=service and authIndexValue=Agent to the given URI's query, selecting
     * the tree named Agent.
     */
    private static URI enforceAgentTreeUsage(final URI authenticateUri) {
        final Form form = new Form();
        form.putSingle("authIndexType", "service");
        form.putSingle("authIndexValue", "Agent");
        return Uris.appendQuery(authenticateUri, form);
    }

}

/*
 * Fetches a user profile by sending a CREST read request for the resource named by the username,
 * with resource version 3.0. The request can be limited to a chosen set of fields. A successful
 * response's content becomes a UserProfile. A resource error is logged and rethrown as a
 * UserProfileException, so the returned promise fails with that type.
 */
package org.braledex.openig.tools.userprofile;

import java.util.LinkedHashSet;
import java.util.Set;

import org.braledex.http.routing.Version;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.services.context.Context;
import org.braledex.util.Function;
import org.braledex.util.Reject;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses CREST calls to get user profile informations.
 * The version to the user profile resource is set to 3.0.
 */
public class CrestUserProfileService implements UserProfileService {

    private static final Logger logger = LoggerFactory.getLogger(CrestUserProfileService.class);

    /**
     * The version is sent on every read request built by userProfileRequest.
     */
    private static final Version RESOURCE_VERSION_3_0 = Version.version(3, 0);

    private final RequestHandler requestHandler;

    /** The attributes to be included in the user profile request. */
    private final Set<String> profileAttributes;

    public CrestUserProfileService(RequestHandler requestHandler, Set<String> profileAttributes) {
        this.requestHandler = Reject.checkNotNull(requestHandler);

        // The copy keeps the caller's attribute order, and later changes to the caller's set do
        // not affect it. A null set throws a NullPointerException here.
        this.profileAttributes = new LinkedHashSet<>(profileAttributes);
        // With {"mail","cn"} the request asks for mail, cn and username, while an empty set adds
        // no fields at all. Being a set, username is never listed twice.
        if (!this.profileAttributes.isEmpty()) {
            // When attributes are restricted, the username is always requested as well.
            this.profileAttributes.add("username");
        }
    }

    @Override
    public Promise<UserProfile, UserProfileException> getUserProfile(Context context, final String username) {
        // The resource name is the username itself, so the handler resolves it against its own
        // base path.
        return requestHandler.handleRead(context, userProfileRequest(username))
                             .then(response -> {
                                 JsonValue result = response.getContent();
                                 logger.trace("User profile result for user {}: {}", username, result);

                                 return new UserProfile(result);
                             }, errorResponse(username));
    }

    private ReadRequest userProfileRequest(String name) {
        ReadRequest request = Requests.newReadRequest(name).setResourceVersion(RESOURCE_VERSION_3_0);

        profileAttributes.forEach(attribute -> request.addField(attribute));

        return request;
    }

    /**
     * Throwing inside the failure function makes the resulting promise fail with the
     * UserProfileException, which carries the original ResourceException as its cause.
     */
    private Function<ResourceException, UserProfile, UserProfileException> errorResponse(final String username) {
        return resourceException -> {
            String msg = String.format("An error occurred when accessing the user profile of %s.", username);
            logger.error(msg, resourceException);
            throw new UserProfileException(msg, resourceException);
        };
    }
}

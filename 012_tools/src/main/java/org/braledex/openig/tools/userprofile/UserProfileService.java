package org.braledex.openig.tools.userprofile;

import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * Service retrieving user profile.
 */
public interface UserProfileService {

    /**
     * Fetches the {@link UserProfile user profile} for the given {@link String} {@code name}.
     *
     * @param context
     *         the request context
     * @param name
     *        The name of the user
     * @return {@code Promise<UserProfile, UserProfileException>} the found user profile.
     */
    Promise<UserProfile, UserProfileException> getUserProfile(Context context, String name);
}

package org.braledex.openig.openam;

import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.NoTypeInfo;
import org.braledex.openig.tools.userprofile.UserProfileService;
import org.braledex.openig.util.JsonValues;

/**
 * Creates and initializes a {@link UserProfileFilter userProfile} filter, gathering the information necessary to lookup
 * the user.
 * <p>
 * Accepted parameters are:
 *
 * <ul>
 *     <li><em>username</em>: The username of the user for which the info should be retrieved (required)</li>
 *     <li><em>userProfileService</em>: The {@link UserProfileService UserProfileService} used by the filter to get the
 *      user profile. (required)</li>
 * </ul>
 *
 * <pre>
 *     {
 *         "name": "UserProfileFilter",
 *         "type": "UserProfileFilter",
 *         "config": {
 *             "userProfileService": "UserProfileService",
 *             "username": "${contexts.ssoToken.username}"
 *         }
 *     }
 * </pre>
 *
 */
@NoTypeInfo
public class UserProfileFilterHeaplet extends GenericHeaplet {

    @Override
    public Object create() throws HeapException {
        // Both settings are required. username is kept as an expression and evaluated per request,
        // not at creation. userProfileService must name a heap object of that type.
        return new UserProfileFilter(config.get("username").required().as(expression(String.class)),
                                     config.get("userProfileService")
                                           .required()
                                           .as(JsonValues.requiredHeapObject(heap, UserProfileService.class)));
    }
}

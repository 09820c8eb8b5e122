package org.braledex.openig.filter.oauth2.cnf;

import org.braledex.http.oauth2.AccessTokenInfo;
import org.braledex.json.JsonValue;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * Contract to verify the confirmation key in an access_token.
 */
@FunctionalInterface
public interface ConfirmationKeyVerifier {

    /**
     * What to do if this verification method is unknown.
     */
    ConfirmationKeyVerifier UNKNOWN = (context, tokenInfo, cnfKey) -> Result.failure(
            cnfKey.getPointer().leaf() + " verification method is unknown").asPromise();

    /**
     * Verifies the configured key in the current context match the accessToken.
     *
     * @param context the context used for verification
     * @param tokenInfo the access_token to verify
     * @param cnfKey the key to verify
     * @return {@link Result#success()} if the access token can be trusted, {@link Result#failure(String)} otherwise.
     */
    Promise<Result, NeverThrowsException> verify(Context context, AccessTokenInfo tokenInfo, JsonValue cnfKey);

}

package org.braledex.openig.filter;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.braledex.http.protocol.Cookie;
import org.braledex.openig.el.Bindings;
import org.braledex.util.Reject;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * Contains the modifications to apply to a cookie we're interested in.
 */
final class CookieModifier {

    /**
     * Matched with matches(), so the pattern must cover the whole cookie name, not just a
     * substring.
     */
    private final Pattern cookieName;
    private final List<CookieModification<?>> cookieModifications;

    /**
     * Builds a modifier with a cookie name and the set of modifications to apply.
     */
    CookieModifier(final Pattern cookieName, final List<CookieModification<?>> cookieModifications) {
        Reject.ifNull(cookieName, cookieModifications);
        this.cookieName = cookieName;
        this.cookieModifications = cookieModifications;
    }

    /**
     * Update the cookie passed as a parameter, if its name matches.
     * @param cookie the cookie to update
     * @param bindings the context for expression evaluation
     * @return a Promise completed once all the modifications have been applied.
     */
    Promise<Void, NeverThrowsException> update(Cookie cookie, final Bindings bindings) {
        if (cookieName.matcher(cookie.getName()).matches()) {
            return update0(cookieModifications.iterator(), cookie, bindings);
        } else {
            // Cookies with other names are left unchanged and complete at once.
            return Promises.newVoidResultPromise();
        }
    }

    /**
     * Each modification starts only after the previous one's promise completes. List order
     * therefore decides what each sees as "previous". Every update call uses its own iterator.
     */
    private Promise<Void, NeverThrowsException> update0(final Iterator<CookieModification<?>> iterator,
                                                        final Cookie cookie,
                                                        final Bindings bindings) {
        if (!iterator.hasNext()) {
            // An empty modification list, or the end of the list, completes immediately.
            return Promises.newVoidResultPromise();
        } else {
            return iterator.next().apply(cookie, bindings)
                           .thenAsync(ignored -> update0(iterator, cookie, bindings));
        }
    }
}

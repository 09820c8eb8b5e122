package org.braledex.openig.tools.am;

import java.util.stream.Collectors;

import org.braledex.util.annotations.VisibleForTesting;

/**
 * Format the {@link Realm} to be added in {@link UriService}.
 * <code><blockquote><pre>
 * // In legacy mode, the realm's name is used (empty for the root realm)
 * // In structured mode, for {@code /realmA/realmB}, it will be
 * /realms/root/realms/realmA/realms/realmB
 * </pre></blockquote></code>
 */
@VisibleForTesting
public abstract class RealmNormalizer {

    /**
     * The realm is mapped to its name, the root realm to an empty path.
     */
    static final RealmNormalizer LEGACY = new RealmNormalizer() {

        @Override
        public String normalize(Realm realm) {
            // The root realm maps to an empty string, so nothing is inserted between the type and
            // the endpoint. For example, the URI becomes <base>/json/<endpoint>.
            return realm.getSegments().isEmpty() ? "" : realm.getName();
        }
    };

    /**
     * The realm is mapped to the tree path of REST endpoints.
     */
    static final RealmNormalizer STRUCTURED = new RealmNormalizer() {

        @Override
        public String normalize(Realm realm) {
            // Example: segments [realmA, realmB] give /realms/root/realms/realmA/realms/realmB. An
            // empty segment list gives just /realms/root.
            return realm.getSegments().stream()
                        .map(name -> "/realms/" + name) // Make the /realms/ path that precedes every segment
                        .collect(Collectors.collectingAndThen(Collectors.joining(),   // join all of them
                                                   path -> "/realms/root" + path)); // and finally add the root part
        }
    };

    private RealmNormalizer() {
        // Constructor is restricted as only declared constants can be part of this "abstract" enum
    }

    /**
     * Return the normalizer to use based on AM version.
     *
     * @param amVersion the AM version
     * @return the realm normalizer for this version.
     */
    @VisibleForTesting
    public static RealmNormalizer select(AmVersion amVersion) {
        // Works on normalized majors. OpenAM 14 (AM 5) and later use structured paths, while
        // OpenAM 10 to 13 (AM 1 to 4) stay legacy.
        return amVersion.major() >= 5 ? STRUCTURED : LEGACY;
    }

    /**
     * Return the REST path to be added for this realm.
     *
     * @param realm the realm
     * @return The realm's REST path.
     */
    abstract String normalize(Realm realm);
}

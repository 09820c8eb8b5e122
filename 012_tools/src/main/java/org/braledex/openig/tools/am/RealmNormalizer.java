package org.braledex.openig.tools.am;

import java.util.stream.Collectors;

/**
 * This class is responsible for the normalization of realm names.
 * <p>
 * A {@code RealmNormalizer} instance to use must be selected regarding the targeted AM version using the
 * {@link #select(AmVersion)} method.
 */
abstract class RealmNormalizer {

    /**
     * Standard behavior for AM versions prior to 5.x.
     */
    static final RealmNormalizer LEGACY = new RealmNormalizer() {
        @Override
        public String normalize(Realm realm) {
            // The root realm becomes an empty string; any other realm keeps its name, for example
            // "/customer/identities".
            return realm.getSegments().isEmpty() ? "" : realm.getName();
        }
    };

    /**
     * New structured behavior for AM versions starting from 5.x.
     */
    static final RealmNormalizer STRUCTURED = new RealmNormalizer() {
        @Override
        public String normalize(Realm realm) {
            // Root gives "/realms/root". ["customer","identities"] gives
            // "/realms/root/realms/customer/realms/identities".
            return realm.getSegments()
                        .stream()
                        .map(name -> "/realms/" + name)
                        .collect(Collectors.collectingAndThen(Collectors.joining(),
                                                              path -> "/realms/root" + path));
        }
    };

    /**
     * Only the two instances above can exist.
     */
    private RealmNormalizer() {
        // Private constructor.
    }

    /**
     * Selects a {@link RealmNormalizer} according to the specification of the {@literal AM version} of the remote
     * server to consume.
     *
     * @param version am version
     * @return a compatible {@code RealmNormalizer} instance
     */
    static RealmNormalizer select(AmVersion version) {
        // With AmVersion mapping, OpenAM 13 (AM 4) uses LEGACY and OpenAM 14 (AM 5) uses
        // STRUCTURED.
        if (version.major() >= 5) {
            return STRUCTURED;
        }
        return LEGACY;
    }

    /**
     * Normalize the realm regarding the remote AM server capability.
     *
     * @param realm the realm to normalize
     * @return normalized realm (ex: <i>/customer/identities/employees</i>)
     */
    abstract String normalize(Realm realm);
}

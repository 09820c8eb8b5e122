// Stand-in for the outside monitoring library: what every meter builder shares.
package org.braledex.monitoring.api.instrument;

import static java.util.Objects.requireNonNull;

/**
 * Collects the name, tags, description and hierarchical name of a meter before it is registered.
 *
 * @param <B> the type of the builder
 */
abstract class MeterBuilder<B extends MeterBuilder<B>> {

    private final String name;
    private Tags tags = Tags.EMPTY;
    private String description = "";
    private String hierarchicalName;

    MeterBuilder(final String name) {
        this.name = requireNonNull(name);
    }

    /**
     * Sets the description.
     *
     * @param description the description
     * @return this builder
     */
    public B description(final String description) {
        this.description = requireNonNull(description);
        return self();
    }

    /**
     * Adds tags.
     *
     * @param tags the tags
     * @return this builder
     */
    public B tags(final Tags tags) {
        this.tags = this.tags.and(tags);
        return self();
    }

    /**
     * Adds tags given as keys and values in turn.
     *
     * @param keyValues key, value, key, value...
     * @return this builder
     */
    public B tags(final String... keyValues) {
        this.tags = this.tags.and(keyValues);
        return self();
    }

    /**
     * Adds a tag.
     *
     * @param key the key
     * @param value the value
     * @return this builder
     */
    public B tag(final String key, final String value) {
        return tags(key, value);
    }

    /**
     * Sets the hierarchical name (the name by default).
     *
     * @param hierarchicalName the hierarchical name
     * @return this builder
     */
    public B hierarchicalName(final String hierarchicalName) {
        this.hierarchicalName = requireNonNull(hierarchicalName);
        return self();
    }

    Meter.Id id(final Meter.Type type) {
        return new Meter.Id(name, tags, description, hierarchicalName != null ? hierarchicalName : name, type);
    }

    @SuppressWarnings("unchecked")
    private B self() {
        return (B) this;
    }
}

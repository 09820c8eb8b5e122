package org.braledex.openig.jwt.dirty;

/**
 * Told when elements are removed through a view wrapped by {@link DirtyCollection} or {@link DirtySet}.
 */
public interface DirtyListener {

    /**
     * Called when elements have been removed.
     */
    void onElementsRemoved();
}

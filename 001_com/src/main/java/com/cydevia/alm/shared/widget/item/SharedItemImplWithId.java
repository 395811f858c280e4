package com.cydevia.alm.shared.widget.item;

import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Item with an id besides its label; two items are equal when id, label, icon and tooltip are.
 */
public class SharedItemImplWithId<T extends SharedItemImpl> extends SharedItemImpl<T> {

    private static final long serialVersionUID = 1L;

    private String id;

    /**
     * No-argument constructor for serialization; it leaves id and label unset.
     */
    protected SharedItemImplWithId() {
    }

    public SharedItemImplWithId(@NotNull String id, @NotNull String label) {
        super(label);
        this.id = id;
    }

    @NotNull
    public String getId() {
        return id;
    }

    @Override
    public int hashCode() {
        // A null id, as left by the no-argument constructor, counts as 0, so such an instance can
        // still be hashed.
        return 31 * super.hashCode() + (id == null ? 0 : id.hashCode());
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // obj is cast only after super.equals returned true. super.equals must therefore reject
        // objects that are not SharedItemImplWithId, or the cast throws.
        return super.equals(obj) && ObjectUtils.areEqual(id, ((SharedItemImplWithId<?>) obj).id);
    }

    @Override
    public String toString() {
        return "SharedItemImplWithId [id=" + id + ", " + super.toString() + "]";
    }
}

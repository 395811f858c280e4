package com.cydevia.alm.shared.widget.item;

import com.cydevia.alm.shared.api.model.HasReference;
import com.cydevia.alm.shared.api.model.ModelEntityReference;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * item related to any ModelEntity
 */
public final class SharedModelEntityItem<R extends ModelEntityReference> extends SharedItemImpl<SharedModelEntityItem>
        implements SharedItem, HasReference<R> {
    /**
     * The reference takes part in equals and hashCode, so items of different entities with the
     * same label differ.
     */
    private R reference;

    public SharedModelEntityItem(@NotNull String label, @NotNull R reference) {
        super(label);
        this.reference = reference;
    }

    /**
     * No-argument constructor for serialization; reference stays null here.
     */
    protected SharedModelEntityItem() {
    }

    @Override
    @NotNull
    public R getReference() {
        return reference;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + (reference == null ? 0 : reference.hashCode());
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        return super.equals(obj) && ObjectUtils.areEqual(reference, ((SharedModelEntityItem<?>) obj).reference);
    }
}

package com.cydevia.alm.shared.widget.item;

import com.cydevia.alm.shared.api.model.HasReference;
import com.cydevia.alm.shared.api.model.ModelEntityReference;

import org.jetbrains.annotations.NotNull;

/**
 * item related to any ModelEntity
 */
public final class SharedModelEntityItem<R extends ModelEntityReference> extends SharedItemImpl<SharedModelEntityItem>
        implements SharedItem, HasReference<R> {
    /**
     * The reference does not take part in equals or hashCode, which come from SharedItemImpl.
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
}

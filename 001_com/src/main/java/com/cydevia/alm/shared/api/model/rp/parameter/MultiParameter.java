package com.cydevia.alm.shared.api.model.rp.parameter;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;

import org.jetbrains.annotations.NotNull;

/**
 * T can be of any RichPageParameter type except Multi (or Composite parameters which contain Multi parameter inside)
 */
public interface MultiParameter<T extends RichPageParameter> extends RichPageParameter {

    /**
     * Returns an immutable snapshot; use add() or clear() to change the entries.
     */
    @NotNull
    ImmutableStrictList<T> get();

    /**
     * Creates a new entry, appends it and returns it so the caller can configure it.
     */
    @NotNull
    T add();

    void clear();

    interface Builder<T extends RichPageParameter> extends RichPageParameter.Builder<MultiParameter<T>, Builder<T>> {
    }
}

package com.cydevia.alm.shared.api.model.rp.parameter.impl.parameters;

import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;

import org.jetbrains.annotations.NotNull;

/**
 * Parameter that holds a list of page parameter IDs.
 */
public interface PageParametersListParameter extends RichPageParameter {

    /**
     * Returns the IDs of selected page parameters.
     * @return an immutable list, never null.
     */
    @NotNull
    ReadOnlyStrictList<String> getValue();

    /**
     * Sets the IDs of selected page parameters to be equal to the given ones.
     * @param value the new IDs of page parameters, must not be null
     * @return this instance to chain calls.
     */
    @NotNull
    PageParametersListParameter setValue(@NotNull ReadOnlyStrictList<String> value);

    /**
     * The builder for the {@link PageParametersListParameter}.
     */
    interface Builder extends RichPageParameter.Builder<PageParametersListParameter, PageParametersListParameter.Builder> {
        // nothing
    }

}

package com.cydevia.alm.shared.api.model.rp.widget;

import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adds page object, URL parameters and parameter definitions to the base context. Each may throw
 * where not applicable, and the maps may be empty but never null.
 */
public interface RichPageParametersContext extends RichPageContext {
    /**
     * Get the currently displayed page object.
     * Might raise an exception if not applicable.
     *
     * @return the currently displayed page object, may be absent
     */
    public @Nullable ModelObject object();
    /**
     * Get the URL parameters that are passed into the page.
     * Might raise an exception if not applicable.
     * The result is a map of URL parameters that may be used for matching parameter values.
     * The parameters should be checked for prohibited names.
     *
     * @return the map of URL parameter names and values, may be empty
     */
    public @NotNull ReadOnlyStrictMap<String, String> urlParameters();
    /**
     * Get the map of parameter definitions that are defined for this widget instance.
     * The method should be called after the transaction and context is created.
     * Might raise an exception if not applicable.
     *
     * @return the map of parameter definitions keyed by parameter key, may be empty
     */
    @NotNull ReadOnlyStrictMap<String, RichPageParameter> pageParameters();
}

package com.cydevia.alm.shared.api.model.rp.widget;

import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Context for processParameterDependencies. Unlike RichPageWidgetCommonContext it looks parameters
 * up by name, and pageContext is a raw mutable map shared with the page.
 */
public interface RichPageWidgetDependenciesContext extends RichPageParametersContext {
    /**
     * Get the {@link RichPageParameter} by given parameter name.
     * The parameters must be passed and initialized at this point or an exception will be thrown.
     *
     * @param name the parameter name
     * @return the parameter with interface of requested type
     */
    public @NotNull <T extends RichPageParameter> T parameter(@NotNull final String name);


    /**
     * Get the passed context map from the page.
     *
     * @return the map of context
     */
    public @NotNull Map<Object, Object> pageContext();
}

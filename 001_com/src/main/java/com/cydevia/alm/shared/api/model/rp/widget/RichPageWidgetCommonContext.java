package com.cydevia.alm.shared.api.model.rp.widget;

import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;

import org.jetbrains.annotations.NotNull;

/**
 * Combines resource URLs with rendering. parameter is generic, so a wrong type argument fails only
 * at the cast in the caller. columnWidth returns 1 to 12, or -1 when unknown.
 */
public interface RichPageWidgetCommonContext extends RichPageWidgetContext, RichPageRenderingContext {
    /**
     * Get the {@link RichPageParameter} by given parameter name.
     * The parameters should be passed and initialized at this point or an exception will be thrown.
     *
     * @param key the parameter key
     * @return the parameter with interface of requested type
     */
    public @NotNull <T extends RichPageParameter> T parameter(final @NotNull String key);
    /**
     * Get the effective column width this widget is being rendered in.
     * Returns -1 if column width could not be determined from the context, otherwise the number from 1 to 12 indicating the column width.
     */
    public int columnWidth();
}

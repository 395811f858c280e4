/*
 * Stores the number format option for float rendering but outputs nothing itself.
 * FloatFieldRendererImpl inherits it and reads the stored pattern when rendering.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.fields.FloatFieldRenderer;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EmptyFloatFieldRenderer extends EmptyRenderer<FloatFieldRenderer> implements FloatFieldRenderer {

    /**
     * Null means no format has been chosen, and the subclass then falls back to "0.##".
     */
    @Nullable
    protected String numberFormat;

    public EmptyFloatFieldRenderer(@NotNull SharedContext context) {
        super(context);
    }

    @NotNull
    @Override
    public FloatFieldRenderer withFormat(@Nullable String numberFormat) {
        // Passing null clears an earlier format, which brings the default back.
        this.numberFormat = numberFormat;
        return this;
    }

}

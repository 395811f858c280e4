/*
 * Holds the date rendering options and produces no output itself; DateFieldRendererImpl extends it
 * and reads both flags when rendering. By default midnight times are shown and no relative
 * difference is added. Each setter returns this, so options can be chained.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.fields.DateFieldRenderer;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;

import org.jetbrains.annotations.NotNull;

public class EmptyDateFieldRenderer extends EmptyRenderer<DateFieldRenderer> implements DateFieldRenderer {

    /**
     * When false, the subclass omits a time that formats as "00:00".
     */
    protected boolean withZeroTime = true;
    /**
     * When true, the subclass puts a difference from the current time before the bracketed date.
     */
    protected boolean withTimeDifference = false;

    public EmptyDateFieldRenderer(@NotNull UiContext context) {
        super(context);
    }

    @NotNull
    @Override
    public DateFieldRenderer withZeroTime(boolean value) {
        withZeroTime = value;
        return this;
    }

    @NotNull
    @Override
    public DateFieldRenderer withZeroTime() {
        return withZeroTime(true);
    }

    @NotNull
    @Override
    public DateFieldRenderer withTimeDifference(boolean value) {
        withTimeDifference = value;
        return this;
    }

    @NotNull
    @Override
    public DateFieldRenderer withTimeDifference() {
        return withTimeDifference(true);
    }
}

/*
 * Wraps another HTML builder target so that saved page HTML is pretty-printed, indenting sub and
 * span tags only while RpeRenderer has set insideParameters around writing the page-parameters
 * block; every other tag, and every tag outside that window, is reported as not indented.
 */
package com.cydevia.alm.shared.rpe;

import com.cydevia.alm.shared.api.utils.html.impl.DelegatingHtmlBuilderTarget;
import com.cydevia.alm.shared.api.utils.html.impl.FormattedStringBuilder;
import com.cydevia.alm.shared.api.utils.html.impl.FormattedStringBuilderImpl;
import com.cydevia.alm.shared.api.utils.html.impl.InternalHtmlBuilderTarget;

import org.jetbrains.annotations.NotNull;

public final class RpePrettyPrintTarget extends DelegatingHtmlBuilderTarget {

    /**
     * Set and cleared by RpeRenderer.appendPageParameters around the parameter block.
     */
    public boolean insideParameters;

    RpePrettyPrintTarget(InternalHtmlBuilderTarget delegate) {
        super(delegate);
    }

    @NotNull
    @Override
    public FormattedStringBuilder createFormattedStringBuilder() {
        return new FormattedStringBuilderImpl();
    }

    @Override
    public boolean shouldBeIndented(@NotNull String tagName) {
        if (this.insideParameters && ("sub".equals(tagName) || "span".equals(tagName))) {
            return true;
        }
        return false;
    }
}

/*
 * Adds to the public builder target a source of fresh output buffers and a per-tag indentation
 * decision.
 */
package com.cydevia.alm.shared.api.utils.html.impl;

import com.cydevia.alm.shared.api.utils.html.HtmlBuilderTarget;

import org.jetbrains.annotations.NotNull;

public interface InternalHtmlBuilderTarget extends HtmlBuilderTarget {

    @NotNull
    FormattedStringBuilder createFormattedStringBuilder();

    boolean shouldBeIndented(@NotNull String tagName);

}

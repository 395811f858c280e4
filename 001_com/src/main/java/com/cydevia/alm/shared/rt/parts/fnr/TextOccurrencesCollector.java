/*
 * Declares the sink that receives each match's range and whether the match may be edited.
 */
package com.cydevia.alm.shared.rt.parts.fnr;

import com.cydevia.alm.shared.html.selection.HtmlRange;

import org.jetbrains.annotations.NotNull;

public interface TextOccurrencesCollector {
    void addTextOccurrence(@NotNull HtmlRange range, boolean editable);
}

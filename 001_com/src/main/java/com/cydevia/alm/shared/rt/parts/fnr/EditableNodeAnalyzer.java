/*
 * Declares the test for whether an HTML node may be edited.
 */
package com.cydevia.alm.shared.rt.parts.fnr;

import com.cydevia.alm.shared.html.HtmlNode;

import org.jetbrains.annotations.NotNull;

public interface EditableNodeAnalyzer {

    boolean isEditableNode(@NotNull HtmlNode node);
}

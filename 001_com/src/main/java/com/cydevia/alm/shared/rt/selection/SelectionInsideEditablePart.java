/*
 * Narrows the single-part selection contract to editable parts: the range is declared non-null and
 * the part is an EditablePart.
 */
package com.cydevia.alm.shared.rt.selection;

import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.parts.EditablePart;

import org.jetbrains.annotations.NotNull;

public interface SelectionInsideEditablePart extends RichTextSelectionInsidePart {

    @Override
    @NotNull HtmlRange getRange();
    
    @Override
    @NotNull EditablePart getPart();

}

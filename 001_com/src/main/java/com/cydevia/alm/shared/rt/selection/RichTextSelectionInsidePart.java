/*
 * Selection confined to a single part, which getPart returns.
 */
package com.cydevia.alm.shared.rt.selection;

import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;

import org.jetbrains.annotations.NotNull;

public interface RichTextSelectionInsidePart extends CommonSelectionWithParts {
    
    @NotNull CommonRichTextPart getPart();
}

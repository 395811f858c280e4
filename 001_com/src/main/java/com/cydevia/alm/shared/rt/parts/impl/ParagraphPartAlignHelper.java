/*
 * Reads a paragraph element's text-align state and copies it to another paragraph by running that
 * paragraph's own alignment action.
 */
package com.cydevia.alm.shared.rt.parts.impl;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.style.TextAlign;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.actions.FormatterFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ParagraphPartAlignHelper {

    @NotNull
    private HtmlElement element;

    public ParagraphPartAlignHelper(@NotNull HtmlElement element) {
        this.element = element;
    }

    public boolean isCentered() {
        return (getAlign() == TextAlign.CENTER);
    }

    public boolean isLeft() {
        // A paragraph with no alignment set counts as left.
        return ((getAlign() == TextAlign.LEFT) || (getAlign() == null));
    }

    public boolean isRight() {
        return (getAlign() == TextAlign.RIGHT);
    }

    @Nullable
    private TextAlign getAlign() {
        // Returns the state at call time, or null when no alignment is set.
        return element.getStyle().getTextAlign().getState();
    }

    public void copyAlignToParagraphPart(@NotNull ParagraphPart target, @NotNull CommonEventContextWithParts context) {
        // Covers the whole target element, so the action applies to the entire paragraph; each
        // action is executed straight away.
        final FormatterFactory factory = target.getFormatterFactory(HtmlRange.createForNode(target.getElement()));

        if (isCentered()) {
            factory.alignCenter(context).execute(true);
        } else if (isRight()) {
            factory.alignRight(context).execute(true);
        } else { // left, null
            // A missing alignment also lands here, so the target ends up with an explicit left
            // alignment.
            factory.alignLeft(context).execute(true);
        }
    }

}

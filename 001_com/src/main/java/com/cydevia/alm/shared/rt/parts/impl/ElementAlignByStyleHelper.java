/*
 * Classifies an element's horizontal placement from its left and right margin styles, using the
 * CSS convention that auto margins on both sides center a block, an auto right margin with a zero
 * left margin keeps it left, and the mirror image puts it right. The result is mapped to a
 * TextAlign value, or applied to a paragraph by building a formatter over the contents of a target
 * element and running the matching align command. Centered is checked before right, and anything
 * matching neither falls back to left.
 */
package com.cydevia.alm.shared.rt.parts.impl;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.style.TextAlign;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.actions.FormatterFactory;
import com.cydevia.alm.shared.rt.parts.EditablePart;

import org.jetbrains.annotations.NotNull;

public class ElementAlignByStyleHelper {

    @NotNull
    private HtmlElement element;

    public ElementAlignByStyleHelper(@NotNull HtmlElement element) {
        this.element = element;
    }

    public boolean isCentered() {
        if (element.getStyle().getMarginLeft().isAuto() && element.getStyle().getMarginRight().isAuto()) {
            return true;
        }
        return false;
    }

    /**
     * Requires the left margin length to be exactly zero, so a left margin of any other length
     * with an auto right margin is not treated as left.
     */
    public boolean isLeft() {
        if (
            (element.getStyle().getMarginLeft().getLength().doubleValue() == 0) &&
            element.getStyle().getMarginRight().isAuto()
        ) {
            return true;
        }
        return false;
    }

    public boolean isRight() {
        if (element.getStyle().getMarginLeft().isAuto() && (element.getStyle().getMarginRight().getLength().doubleValue() == 0)) {
            return true;
        }
        return false;
    }

    /**
     * Independent of the three classifiers: both margins given as zero lengths count as defined,
     * yet match none of them and are treated as left by the converters.
     */
    public boolean isAlignDefined() {
        if (element.getStyle().getMarginLeft().isDefined() && element.getStyle().getMarginRight().isDefined()) {
            return true;
        }
        return false;
    }

    @NotNull
    public TextAlign convertTableAlignToTextAlign() {
        // Centered wins over right, so both-auto margins never reach isRight.
        if (isCentered()) {
            return TextAlign.CENTER;
        } else if (isRight()) {
            return TextAlign.RIGHT;
        }
        return TextAlign.LEFT;
    }

    public void copyAlignToParagraphPart(
        @NotNull ParagraphPart paragraph,
        @NotNull CommonEventContextWithParts context
    ){
        // The paragraph's own element is the target, so its whole contents are aligned.
        copyAlignToParagraphNode(paragraph, paragraph.getElement(), context);
    }

    public void copyAlignToParagraphNode(
        @NotNull EditablePart paragraph,
        @NotNull HtmlElement elementToAlign,
        @NotNull CommonEventContextWithParts context
    ){
        // The range covers the contents of elementToAlign rather than the element itself, so the
        // align command formats what is inside it.
        FormatterFactory formatterFactory = paragraph.getFormatterFactory(HtmlRange.createForNodeContents(elementToAlign));
        if (isCentered()) {
            formatterFactory.alignCenter(context).execute(true);
        } else if (isRight()) {
            formatterFactory.alignRight(context).execute(true);
        } else {
            formatterFactory.alignLeft(context).execute(true);
        }
    }
}

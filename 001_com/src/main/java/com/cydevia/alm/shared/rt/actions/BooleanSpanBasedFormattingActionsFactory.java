/*
 * Builds the boolean formatting actions for bold, italic, strikethrough, underline, subscript and
 * superscript over given ranges and parts. The first four use anonymous span-based delegates. Each
 * of them reads and writes one CSS property on the element's style and then hands off to the
 * adapter's updateElement. Subscript and superscript share elementBased, which uses the
 * tag/opposite-tag delegate. Every factory method returns a new BooleanBasedFormattingAction and
 * keeps no state of its own.
 */
package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.style.FontStyle;
import com.cydevia.alm.shared.html.style.FontWeight;
import com.cydevia.alm.shared.html.style.StateProperty;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BooleanSpanBasedFormattingActionsFactory {

    public static FormattingAction bold(
            @NotNull final ReadOnlyStrictList<HtmlRange> ranges,
            @NotNull final ReadOnlyStrictList<CommonRichTextPart> partsForChange) {
        return new BooleanBasedFormattingAction(new BooleanBasedFormattingAction.BooleanSpanBasedDelegate() {
            @Override
            @NotNull
            public HtmlElement updateElement(@NotNull HtmlElement element, @Nullable Boolean value) {
                StateProperty<FontWeight> fontWeight = element.getStyle().getFontWeight();
                // A null value clears font-weight entirely. TRUE sets BOLD and FALSE sets an
                // explicit NORMAL, so "off" is written as a value and not left blank.
                if (null == value) {
                    fontWeight.clear();
                } else {
                    fontWeight.setState(value ? FontWeight.BOLD : FontWeight.NORMAL);
                }
                // The style change is made first, and the adapter's updateElement then receives
                // the already-styled element.
                return super.updateElement(element, value);
            }

            @Override
            @Nullable
            public Boolean getValue(@NotNull HtmlElement element) {
                FontWeight state = element.getStyle().getFontWeight().getState();
                // Only an explicit font-weight produces a value: BOLD gives true, any other set
                // weight gives false, and no weight gives null.
                return null == state ? null : state == FontWeight.BOLD;
            }
        }, ranges, partsForChange);
    }

    public static FormattingAction italic(
            @NotNull final ReadOnlyStrictList<HtmlRange> ranges,
            @NotNull final ReadOnlyStrictList<CommonRichTextPart> partsForChange) {
        return new BooleanBasedFormattingAction(new BooleanBasedFormattingAction.BooleanSpanBasedDelegate() {
            @Override
            @NotNull
            public HtmlElement updateElement(@NotNull HtmlElement element, @Nullable Boolean value) {
                StateProperty<FontStyle> fontStyle = element.getStyle().getFontStyle();
                // Same three-way handling as bold: null clears font-style, TRUE sets ITALIC and
                // FALSE sets NORMAL.
                if (null == value) {
                    fontStyle.clear();
                } else {
                    fontStyle.setState(value ? FontStyle.ITALIC : FontStyle.NORMAL);
                }
                return super.updateElement(element, value);
            }

            @Override
            @Nullable
            public Boolean getValue(@NotNull HtmlElement element) {
                FontStyle state = element.getStyle().getFontStyle().getState();
                // An explicit ITALIC gives true, any other set style gives false, and an unset
                // style gives null.
                return null == state ? null : state == FontStyle.ITALIC;
            }
        }, ranges, partsForChange);
    }

    public static FormattingAction strike(
            @NotNull final ReadOnlyStrictList<HtmlRange> ranges,
            @NotNull final ReadOnlyStrictList<CommonRichTextPart> partsForChange) {
        return new BooleanBasedFormattingAction(new BooleanBasedFormattingAction.BooleanSpanBasedDelegate() {
            @Override
            @NotNull
            public HtmlElement updateElement(@NotNull HtmlElement element, @Nullable Boolean value) {
                // Only the line-through flag of text-decoration changes. Both null and FALSE
                // switch it off, so unlike bold and italic there is no separate cleared state.
                element.getStyle().getTextDecoration().setLineThrough(Boolean.TRUE.equals(value));
                return super.updateElement(element, value);
            }

            @Override
            @Nullable
            public Boolean getValue(@NotNull HtmlElement element) {
                // Gives true when line-through is set and null otherwise. It never gives false, so
                // a plain span is not treated as explicitly non-struck.
                return element.getStyle().getTextDecoration().isLineThrough() ? true : null;
            }
        }, ranges, partsForChange);
    }

    public static FormattingAction underline(
            @NotNull final ReadOnlyStrictList<HtmlRange> ranges,
            @NotNull final ReadOnlyStrictList<CommonRichTextPart> partsForChange) {
        return new BooleanBasedFormattingAction(new BooleanBasedFormattingAction.BooleanSpanBasedDelegate() {
            @Override
            @NotNull
            public HtmlElement updateElement(@NotNull HtmlElement element, @Nullable Boolean value) {
                // Works like strike but on the underline flag: null and FALSE both switch it off.
                element.getStyle().getTextDecoration().setUnderline(Boolean.TRUE.equals(value));
                return super.updateElement(element, value);
            }

            @Override
            @Nullable
            public Boolean getValue(@NotNull HtmlElement element) {
                // Gives true when underline is set and null otherwise, never false.
                return element.getStyle().getTextDecoration().isUnderline() ? true : null;
            }
        }, ranges, partsForChange);
    }

    /**
     * Shared builder for tag-based toggles: an element named tagName means on, and an element
     * named oppositeTagName means off.
     */
    private static FormattingAction elementBased(
            @NotNull final ReadOnlyStrictList<HtmlRange> ranges,
            @NotNull final ReadOnlyStrictList<CommonRichTextPart> partsForChange,
            @NotNull final String tagName, @NotNull final String oppositeTagName) {
        return new BooleanBasedFormattingAction(new BooleanBasedFormattingAction.ElementBasedDelegate(tagName, oppositeTagName), ranges, partsForChange);
    }

    public static FormattingAction subscript(
            @NotNull final ReadOnlyStrictList<HtmlRange> ranges,
            @NotNull final ReadOnlyStrictList<CommonRichTextPart> partsForChange) {
        // "sub" is the on tag and "sup" its opposite, so the delegate reads a superscript element
        // as subscript being off.
        return elementBased(ranges, partsForChange, "sub", "sup");
    }

    public static FormattingAction superscript(
            @NotNull final ReadOnlyStrictList<HtmlRange> ranges,
            @NotNull final ReadOnlyStrictList<CommonRichTextPart> partsForChange) {
        // Mirror of subscript with the two tags swapped.
        return elementBased(ranges, partsForChange, "sup", "sub");
    }
}

/*
 * Implements a two-state rich-text formatting toggle by wrapping a
 * GenericFormattingActionImpl<Boolean> and giving it a delegate that reads and writes the boolean
 * on HTML elements. Two delegate kinds are defined here. One is span-based, where a span counts
 * only when its value is true. The other maps one tag name to true and an opposite tag name to
 * false. isToggled asks the generic action for the combined value over the ranges, and execute
 * applies the new state and then moves the selection to the range the generic action returns.
 */
package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.html.HtmlTagSelector;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.util.HtmlUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BooleanBasedFormattingAction extends AbstractFormattingAction {

    @NotNull
    private final GenericFormattingActionImpl<Boolean> action;

    static abstract class BooleanSpanBasedDelegate extends GenericFormattingActionImpl.GenericSpanBasedDelegateAdapter<Boolean> {

        @Override
        public boolean isRelevant(@NotNull HtmlElement element) {
            // A span whose value is false or null is not relevant, so only spans that actually
            // carry the format are treated as formatting elements.
            if (element.is().span() && Boolean.TRUE.equals(getValue(element))) {
                return true;
            }
            return false;
        }

        @Override
        @Nullable
        public Boolean getDefaultValue() {
            // Text with no formatting reads as false, which is different from the null that
            // getValue can return.
            return false;
        }
    }

    static class ElementBasedDelegate implements GenericFormattingActionImpl.Delegate<Boolean> {

        @NotNull
        private final String tagName;

        @NotNull
        private final String oppositeTagName;

        public ElementBasedDelegate(@NotNull String tagName, @NotNull String oppositeTagName) {
            this.tagName = tagName;
            this.oppositeTagName = oppositeTagName;
        }

        @Override
        @NotNull
        public HtmlElement create(@NotNull HtmlTagSelector<HtmlElement> selector) {
            return selector.byName(tagName);
        }

        @Override
        public boolean isRelevant(@NotNull HtmlElement element) {
            // Both the tag and its opposite are relevant. For tagName "sub", both sub and sup
            // elements are handled and any other element is ignored.
            if (!tagName.equals(element.getTagName()) && !oppositeTagName.equals(element.getTagName())) {
                return false;
            }
            return true;
        }

        @Override
        @NotNull
        public HtmlElement updateElement(@NotNull HtmlElement element, @Nullable Boolean value) {
            // Turning the format on keeps the element unchanged. Turning it off yields a new span,
            // which replaces the element only when the element is attached to a parent.
            if (Boolean.TRUE.equals(value)) {
                return element;
            }
            HtmlElement span = element.createNewElement().span();
            if (element.getParent() != null) {
                HtmlUtils.replaceByAnother(span, element);
            }
            return span;
        }

        @Override
        @Nullable
        public Boolean getDefaultValue() {
            return false;
        }

        @Override
        @Nullable
        public Boolean getValue(@NotNull HtmlElement element) {
            // The result has three states: true for tagName, false for the opposite tag, and null
            // for anything else. With ("sub", "sup"), a sup element reads false and a b element
            // reads null.
            String elementTagName = element.getTagName();
            if (tagName.equals(elementTagName)) {
                return true;
            } else if (oppositeTagName.equals(elementTagName)) {
                return false;
            }
            return null;
        }
    }

    BooleanBasedFormattingAction(
            @NotNull GenericFormattingActionImpl.Delegate<Boolean> delegate,
            @NotNull ReadOnlyStrictList<HtmlRange> ranges,
            @NotNull ReadOnlyStrictList<CommonRichTextPart> partsForChange) {
        // The same ranges and parts go to both the base class and the generic action, so both work
        // on the same selection.
        super(ranges, partsForChange);
        this.action = new GenericFormattingActionImpl<>(ranges, partsForChange, delegate);
    }

    @Override
    public boolean isToggled() {
        // A null combined value counts as not toggled, the same as false.
        return Boolean.TRUE.equals(action.getValue());
    }

    @Override
    public void execute(boolean newToggled) {
        HtmlRange result = action.execute(newToggled);
        // When the generic action returns no range, the current selection is kept.
        if (result != null) {
            setSelection(result);
        }
    }

}

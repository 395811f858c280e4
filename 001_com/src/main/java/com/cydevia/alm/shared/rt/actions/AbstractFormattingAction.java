/*
 * Base for formatting actions that carries the HTML ranges an action works on, the rich-text parts
 * it will change, and an optional range to select afterwards. Subclasses record that range through
 * setSelection, and callers read it through getRangeForSelection. An action counts as enabled only
 * while it has at least one range. The static helper prepares a newly created element so the caret
 * can be placed in it.
 */
package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlText;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract implementation for text formatting actions.
 */
public abstract class AbstractFormattingAction implements FormattingAction {

    @NotNull
    private ReadOnlyStrictList<HtmlRange> ranges;
    @NotNull
    private ReadOnlyStrictList<? extends CommonRichTextPart> partsForChange;
    /**
     * Stays null until a subclass calls setSelection, so getRangeForSelection may return null.
     */
    private HtmlRange rangeForSelection;

    public AbstractFormattingAction(@NotNull ReadOnlyStrictList<HtmlRange> ranges, @NotNull ReadOnlyStrictList<? extends CommonRichTextPart> partsForChange) {
        this.ranges = ranges;
        this.partsForChange = partsForChange;
    }

    @Override
    public boolean isEnabled() {
        return !getRanges().isEmpty();
    }

    @Override
    @NotNull
    public ReadOnlyStrictList<? extends CommonRichTextPart> getPartsForChange() {
        return partsForChange;
    }

    protected ReadOnlyStrictList<HtmlRange> getRanges() {
        return ranges;
    }

    protected void setSelection(@NotNull HtmlRange rangeForSelection) {
        this.rangeForSelection = rangeForSelection;
    }

    @Override
    @Nullable
    public HtmlRange getRangeForSelection() {
        return rangeForSelection;
    }

    public static HtmlRange selectContentAnAddFakeTextInEmptyElement(@NotNull HtmlElement newElement) {
        if (newElement.isEmpty()) {
            // zero-width spaces give the empty element a position to place the caret in
            HtmlText workaroundText = newElement.createNewTextNode("\u200B\u200B");
            newElement.appendChild(workaroundText);
            // Offset 1 lies between the two zero-width characters, so the returned range starts
            // inside the new text node rather than at its edge.
            return new HtmlRangePoint(workaroundText, 1).toRange();
        } else {
            // A non-empty element gets a range over all of its contents instead of a caret
            // position.
            return HtmlRange.createForNodeContents(newElement);            
        }  
    }
    
}

/*
 * Indent action for one rich-text part that hands the work to an IndentActionImpl built from the
 * range and the container cell, then selects the range the impl returns. Enablement is inherited;
 * isToggled is always false and execute ignores its flag.
 */
package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;

import org.jetbrains.annotations.NotNull;

/**
 * Indent part action.
 */
public class NormalPartIndentAction extends AbstractFormattingAction {

    @NotNull
    private IndentActionImpl impl;

    /**
     * Constructs NormalPartIndentAction.
     * 
     * @param range
     *            range of text under decoration.
     * @param partsForChange
     *            part for change.
     * @param cellContainer
     *            container cell.
     */
    public NormalPartIndentAction(@NotNull HtmlRange range, @NotNull CommonRichTextPart partsForChange,
            @NotNull HtmlElement cellContainer) {
        // The single range and part go to the base class as one-element immutable lists, while the
        // impl gets the raw range.
        super(new ImmutableStrictList<HtmlRange>(range), new ImmutableStrictList<CommonRichTextPart>(partsForChange));
        this.impl = new IndentActionImpl(range, cellContainer);
    }

    @Override
    public boolean isToggled() {
        return false;
    }

    @Override
    public void execute(boolean toggled) {
        this.setSelection(impl.execute());
    }
}

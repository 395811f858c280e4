/*
 * Outdent action for one rich-text part: both enablement and execution come from an
 * OutdentActionImpl built from the range and the containing cell, and the range execute returns
 * becomes the selection. It never reports toggled and ignores the toggled flag.
 */
package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;

import org.jetbrains.annotations.NotNull;

/**
 * Normal part outdent action.
 */
public class NormalPartOutdentAction extends AbstractFormattingAction {

    @NotNull
    private OutdentActionImpl impl;

    /**
     * Constructs NormalPartOutdentAction.
     * 
     * @param range
     *            range of text under decoration.
     * @param partsForChange
     *            part for change.
     * @param cellContainer
     *            container cell.
     */
    public NormalPartOutdentAction(@NotNull HtmlRange range, @NotNull CommonRichTextPart partsForChange,
            @NotNull HtmlElement cellContainer) {
        super(new ImmutableStrictList<HtmlRange>(range), new ImmutableStrictList<CommonRichTextPart>(partsForChange));
        impl = new OutdentActionImpl(range, cellContainer);
    }

    @Override
    public boolean isEnabled() {
        // True only when the impl finds a margin div enclosing the selection or inside it.
        return impl.isEnabled();
    }

    @Override
    public boolean isToggled() {
        return false;
    }

    @Override
    public void execute(boolean toggled) {
        setSelection(impl.execute());
    }
}

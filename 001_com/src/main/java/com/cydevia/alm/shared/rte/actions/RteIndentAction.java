/*
 * Indent action for the rich-text editor that hands the work to an IndentActionImpl built from the
 * same range and body, then selects whatever range that implementation returns.
 */
package com.cydevia.alm.shared.rte.actions;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.actions.AbstractFormattingAction;
import com.cydevia.alm.shared.rt.actions.IndentActionImpl;

import org.jetbrains.annotations.NotNull;

public class RteIndentAction extends AbstractFormattingAction {

    @NotNull
    private IndentActionImpl impl;

    public RteIndentAction(@NotNull HtmlRange range, @NotNull HtmlElement body) {
        super(new ImmutableStrictList<HtmlRange>(range), ImmutableStrictList.EMPTY);
        this.impl = new IndentActionImpl(range, body);
    }

    @Override
    public boolean isToggled() {
        // Indent has no on state, so the action always reports itself as not toggled.
        return false;
    }

    @Override
    public void execute(boolean toggled) {
        setSelection(impl.execute());
    }

}

/*
 * Outdent action for the rich-text editor that delegates to an OutdentActionImpl built from the
 * same range and body, then selects whatever range that implementation returns.
 */
package com.cydevia.alm.shared.rte.actions;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.actions.AbstractFormattingAction;
import com.cydevia.alm.shared.rt.actions.OutdentActionImpl;

import org.jetbrains.annotations.NotNull;

public class RteOutdentAction extends AbstractFormattingAction {

    private OutdentActionImpl impl;

    public RteOutdentAction(@NotNull HtmlRange range, @NotNull HtmlElement body) {
        super(new ImmutableStrictList<HtmlRange>(range), ImmutableStrictList.EMPTY);
        this.impl = new OutdentActionImpl(range, body);
    }

    @Override
    public boolean isEnabled() {
        // Unlike indent, enablement comes from the implementation, so the action can be disabled
        // for a given selection.
        return impl.isEnabled();
    }

    @Override
    public boolean isToggled() {
        // Outdent has no on state and is always reported as not toggled.
        return false;
    }

    @Override
    public void execute(boolean toggled) {
        setSelection(impl.execute());
    }
}

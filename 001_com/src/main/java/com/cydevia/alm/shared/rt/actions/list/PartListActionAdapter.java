/*
 * Forwards enabled, toggled and command requests to one cached PartListAction, and rebuilds it
 * when the context or its selection changes.
 */
package com.cydevia.alm.shared.rt.actions.list;

import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;

import org.jetbrains.annotations.NotNull;

public class PartListActionAdapter {

    private CommonEventContextWithParts context;

    private CommonSelectionWithParts selection;

    private PartListAction action;

    @NotNull
    private PartListAction getDelegate(@NotNull CommonEventContextWithParts context, @NotNull CommonSelectionWithParts selection) {
        // Compared by identity: any new context or selection object, even an equal one, gets a
        // fresh action, so each call answers for exactly the objects passed in.
        if (this.action == null || context != this.context || selection != this.selection) {
            this.action = new PartListAction(context, selection);
            this.context = context;
            this.selection = selection;
        }
        return this.action;
    }

    public boolean isEnabled(@NotNull CommonEventContextWithParts context) {
        return getDelegate(context, context.getSelection()).isEnabled();
    }

    public boolean isToggled(@NotNull CommonEventContextWithParts context, boolean ordered) {
        PartListAction delegate = getDelegate(context, context.getSelection());
        return ordered ? delegate.isOlToggled() : delegate.isUlToggled();
    }

    public CommonCommand createCommand(@NotNull CommonEventContextWithParts context, boolean ordered) {
        return getDelegate(context, context.getSelection()).createCommand(ordered);
    }
}

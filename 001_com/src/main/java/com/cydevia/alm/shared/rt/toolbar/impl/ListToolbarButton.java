/*
 * Toolbar toggle button that turns the selection into an ordered or unordered list, chosen by the
 * constructor flag, and shows whether that list kind is active. update asks the
 * PartListActionAdapter whether the action is enabled and, only if so, whether it is toggled.
 * Clicks and the list shortcuts both build a command from the adapter inside a focused model
 * context and run it through the model's command stack, so the change goes through that stack.
 */
package com.cydevia.alm.shared.rt.toolbar.impl;

import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.actions.list.PartListActionAdapter;
import com.cydevia.alm.shared.rt.events.Shortcuts;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.toolbar.RichTextToolbarToggleButton;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ListToolbarButton extends RichTextToolbarToggleButton<CommonEventContextWithParts> {
    private final CommonModel model;
    private final boolean ordered;
    private PartListActionAdapter delegate;

    public ListToolbarButton(@NotNull CommonModel model, @NotNull PartListActionAdapter delegate, @Nullable String tooltip, boolean ordered) {
        super(
                ordered
                        ? "/cydevia/ria/images/dle/ordered_list.png"
                        : "/cydevia/ria/images/dle/unordered_list.png", tooltip);
        this.model = model;
        this.delegate = delegate;
        this.ordered = ordered;
    }

    @Override
    public void update(@NotNull CommonEventContextWithParts context) {
        boolean enabled = delegate.isEnabled(context);
        setEnabled(enabled);
        // A disabled button is never shown toggled, and isToggled is not queried in that case.
        setToggled(enabled ? delegate.isToggled(context, ordered) : false);
    }

    @Override
    protected void execute() {
        model.executeInContext().withFocus(new RunnableInContext<CommonEventContextWithParts>() {
            @Override
            public void run(@NotNull CommonEventContextWithParts context) {
                model.getCommandStack().executeCommand(delegate.createCommand(context, ordered));
            }
        });

    }

    @Override
    public boolean handleShortcut(@NotNull final SharedEvent event) {
        // Both list shortcuts are handled here, whatever this button's own flag is. The list kind
        // comes from the shortcut, so one button can serve both keys: unorderedList on an ordered
        // button still creates an unordered-list command.
        if (Shortcuts.orderedList.is(event) || Shortcuts.unorderedList.is(event)) {
            final boolean isOrderedFromShortcut = Shortcuts.orderedList.is(event);
            event.preventDefault();
            model.executeInContext().withFocus(new RunnableInContext<CommonEventContextWithParts>() {
                @Override
                public void run(@NotNull CommonEventContextWithParts ctx) {
                    model.getCommandStack().executeCommand(delegate.createCommand(ctx, isOrderedFromShortcut));
                }
            });
            // Returning true reports the event as consumed; any other event returns false and is
            // left to other handlers.
            return true;
        }
        return false;
    }

}

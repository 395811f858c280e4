/*
 * Builds the context menu shared by read-only parts: a delete item followed by an insert-paragraph
 * item, both created by the base class. Delete hides the menu and then runs a
 * DeleteNotWorkItemPart command on the command stack inside a focused event context.
 */
package com.cydevia.alm.shared.rt.parts.impl.readonly;

import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.parts.impl.ContextMenuBase;
import com.cydevia.alm.shared.dle.parts.impl.ContextMenuBuilder;
import com.cydevia.alm.shared.rt.parts.impl.commands.DeleteNotWorkItemPart;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;

/**
 * Context menu for all read only parts.
 */
public class ReadOnlyContextMenuBase<T extends ReadOnlyPart> extends ContextMenuBase<T> {

    /** Constructor. */
    public ReadOnlyContextMenuBase(@NotNull ContextMenuBuilder builder, @NotNull T part) {
        super(builder, part);
    }

    /** Create the context menu.*/
    @Override
    public void create() {
        // Subclasses that add items before calling super get those items above these two.
        addMenuItem(createDeleteItem());
        addMenuItem(createInsertParagraphItem());
    }

    /** Delete one block. */
    @Override
    protected void handleDelete() {
        hideMenu();

        model.executeInContext().withFocus(new RunnableInContext<DleEventContext>() {
            @Override
            public void run(@NotNull DleEventContext context) {
                // The part is resolved from the event context at run time and not taken from the
                // constructor argument.
                model.getDleModel().getCommandStack().executeCommand(
                        new DeleteNotWorkItemPart(getPart(context)));
            }
        });
    }

}

/*
 * Extends the read-only menu for wiki block parts with a modify item placed before delete and
 * insert paragraph. Choosing modify hides the menu and opens a WikiBlockDialog filled with the
 * part's source. Pressing OK runs a command that replaces the source. That command resolves the
 * part in prepare and registers it for change. In execute it sets the new source and moves the
 * cursor on from the part.
 */
package com.cydevia.alm.shared.rt.parts.impl.readonly;

import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.parts.impl.ContextMenuBuilder;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Context menu - used for the {@link WikiBlockPart}
 */
public class WikiBlockContextMenu extends ReadOnlyContextMenuBase<WikiBlockPart> {

    /** Basic constructor */
    public WikiBlockContextMenu(@NotNull ContextMenuBuilder builder, @NotNull WikiBlockPart part) {
        super(builder, part);
    }

    /** Creates the context menu*/
    @Override
    public void create() {
        // Adding modify before calling super puts it at the top of the menu.
        addMenuItem(createModifyItem());
        super.create();
    }

    /** The modify item. */
    private @Nullable SharedMenuItem createModifyItem() {
        // A read-only model yields null instead of a modify item.
        if (model.isReadOnly()) {
            return null;
        }

        String label = context.localization().getString("richtext.typeicon.modify");
        return factory.menuItem(label).setTooltip(label).setSelectionHandler(new Runnable() {
            @Override
            public void run() {
                handleModify();
            }
        });
    }

    private void handleModify() {
        hideMenu();
        // Runs in a normal context, not withFocus as delete does, because a dialog opens next.
        model.executeInContext().normal(new RunnableInContext<DleEventContext>() {
            @Override
            public void run(@NotNull DleEventContext eventContext) {
                handleModifyImpl(eventContext);
            }
        });
    }

    private void handleModifyImpl(@NotNull final DleEventContext eventContext) {
        final WikiBlockDialog dialog = new WikiBlockDialog(context);

        // The dialog starts with the part's current source.
        dialog.setAreaValue(getPart(eventContext).getSource());
        dialog.show(model.getArea(), new Runnable() {
            @Override
            public void run() {
                // Reached only through the dialog's OK handler, and reads the area text at that
                // moment.
                executeModification(dialog.getAreaValue());
            }
        });
    }

    private void executeModification(final @NotNull String value) {
        // Focus goes back to the editing area before the command runs, since the dialog held it.
        model.getDleModel().getContentModel().setFocusToArea();
        model.getDleModel().getCommandStack().executeCommand(new CommonCommand() {

            // Set in prepare and read in execute, so execute relies on prepare having run first.
            private WikiBlockPart part;

            @Override
            public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
                part = getPart(transaction.getEventContext());
                // Registers the part with the transaction before execute changes its source.
                transaction.partForChange(part);
                return true;
            }

            @Override
            public void execute(@NotNull CommonCommandTransaction transaction) {
                part.setSource(value, transaction.getEventContext().getUiContext());
                // Moves the cursor to the next suitable place after the modified part.
                transaction.getEventContext().setCursorOnNextAppropriatePlace(transaction, null, part);
            }
        });
    }
}

/*
 * Adds a Table of Figures entry to a toolbar menu and keeps its enabled state in step with the
 * current selection. Choosing the entry runs, in the model's focused context, a command that
 * builds a DleInsertTofAction from that context's model and UiContext and opens its dialog. update
 * asks the selection's formatter factory for its insert-table-of-figures action and copies that
 * action's enabled state to the menu item.
 */
package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.toolbar.RichTextToolbarMenuItem;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.button.WithMenu;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;

public class DleTofMenuItem<T extends CommonEventContextWithParts> implements RichTextToolbarMenuItem<T> {

    @NotNull
    private final CommonModel<T> model;
    @NotNull
    private final SharedMenuItem item;

    /**
     * The item is added to target during construction; its selection handler calls the private
     * execute.
     */
    public DleTofMenuItem(@NotNull final CommonModel<T> model, @NotNull UiContext context, @NotNull WithMenu target) {
        this.model = model;
        // @formatter:off
        this.item = context.create().button()
            .menuItem(context.localization().getString("richtext.toolbar.insert.TableOfFigures.label"))
            .setTooltip(context.localization().getString("richtext.toolbar.insert.TableOfFigures.tooltip"))
            .setIcon("/cydevia/ria/images/dle/insert/table_of_figures.png")
            .setSelectionHandler(new Runnable() {
                @Override
                public void run() {
                    execute();
                }
            });
        // @formatter:on
        target.addMenuItem(item);
    }

    private void execute() {
        execute(model);
    }

    /**
     * This command only opens the dialog. The table-of-figures part itself is created by a second
     * command once the dialog's Insert button is clicked.
     */
    static public <T extends CommonEventContextWithParts> void execute(@NotNull final CommonModel<T> model) {
        model.executeInContext().withFocus(new RunnableInContext<T>() {
            @Override
            public void run(@NotNull final T context) {
                model.getCommandStack().executeCommand(new CommonCommand() {
                    @Override
                    public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
                        return true;
                    }

                    @Override
                    public void execute(@NotNull CommonCommandTransaction transaction) {
                        new DleInsertTofAction(context.getCommonModel(), context.getUiContext()).execute(true);
                    }
                });
            }
        });
    }

    @Override
    public void update(@NotNull T context) {
        // The item's enabled state changes only when update is called.
        item.setEnabled(isEnabled(context));
    }

    private boolean isEnabled(@NotNull T context) {
        return context.getSelection().getFormatterFactory().insertTableOfFigures(context).isEnabled();
    }

}

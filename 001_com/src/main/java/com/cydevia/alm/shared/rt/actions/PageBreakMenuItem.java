/*
 * Toolbar menu entry for inserting a page break. The constructor creates a localized item with an
 * icon and adds it to the target menu. update enables the item from the insert-page-break action
 * that the selection's formatter factory builds for the current context. Choosing the item runs a
 * new DleInsertPageBreakAction on the model.
 */
package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.toolbar.RichTextToolbarMenuItem;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.button.WithMenu;

import org.jetbrains.annotations.NotNull;

public class PageBreakMenuItem implements RichTextToolbarMenuItem<DleEventContext> {
    @NotNull
    private final DleModel model;
    @NotNull
    private final SharedMenuItem item;
    
    public PageBreakMenuItem(final @NotNull DleModel model, @NotNull final UiContext context, @NotNull final WithMenu target) {
        this.model = model;
        this.item = context.create().button().menuItem(context.localization().getString("richtext.toolbar.insert.pagebreak.label")).setTooltip(
            context.localization().getString("richtext.toolbar.insert.pagebreak.tooltip")).setIcon("/cydevia/ria/images/dle/insert/page_break.png")
            .setSelectionHandler(new Runnable() {
                @Override
                public void run() {
                    execute();
                }
            });
        target.addMenuItem(this.item);
    }

    @Override
    public void update(@NotNull DleEventContext eventContext) {
        // Enablement changes only when update is called, so the item reflects the context of the
        // last update.
        this.item.setEnabled(isEnabled(eventContext));
    }

    private boolean isEnabled(@NotNull CommonEventContextWithParts eventContext) {
        return eventContext.getSelection().getFormatterFactory().insertPageBreak(eventContext).isEnabled();
    }
    
    private void execute() {
        // The enabled state is not checked again here; a fresh action runs with toggled set to
        // true.
        new DleInsertPageBreakAction(this.model).execute(true);
    }

}

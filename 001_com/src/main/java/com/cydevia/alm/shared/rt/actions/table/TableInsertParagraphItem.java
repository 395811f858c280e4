/*
 * Menu item that adds a paragraph above or below the selected table, with its label and tooltip
 * chosen by the above flag. It is enabled when the selection lies in a table that is not a
 * test-steps table. Its handle override passes the action straight to the proxy, along with the
 * flag.
 */
package com.cydevia.alm.shared.rt.actions.table;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.widget.button.WithMenu;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TableInsertParagraphItem extends TableMenuItem {

    private final boolean above;

    public TableInsertParagraphItem(
            @NotNull UiContext ui, @NotNull TableMenuProxy proxy, @NotNull WithMenu parent, boolean above) {
        super(ui, proxy, parent, above ?
                ui.localization().getString("richtext.toolbar.table.insert.paragraphAbove.label") :
                ui.localization().getString("richtext.toolbar.table.insert.paragraphBelow.label"), null);
        this.above = above;
        item.setTooltip(above ?
            ui.localization().getString("richtext.toolbar.table.insert.paragraphAbove.tooltip") :
            ui.localization().getString("richtext.toolbar.table.insert.paragraphBelow.tooltip"));
    }

    @Override
    boolean isEnabledFor(@NotNull HtmlRange selection) {
        if (isTestStepsTable(selection)) return false;
        HtmlElement selectedTable = getSelectedTable(selection);
        if (selectedTable != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void handle() {
        proxy.executeInsertParagraph(above);
    }

    /**
     * Throws on every call, so this item's work is done only through handle.
     */
    @Override
    @Nullable
    HtmlRange executeImpl(@NotNull HtmlRange selection) {
        throw new UnsupportedOperationException();
    }

}

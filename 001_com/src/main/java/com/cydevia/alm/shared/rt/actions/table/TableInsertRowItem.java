package com.cydevia.alm.shared.rt.actions.table;

import com.google.gwt.dom.client.Element;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.widget.button.WithMenu;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Menu item that inserts a row above or below the selected row. It is enabled whenever the
 * selection lies in a row, with no test-steps-table check. It runs by executing a
 * TableInsertRowCommand whose getElement goes through the proxy.
 */
public class TableInsertRowItem extends TableMenuItem {

    private final boolean above;

    public TableInsertRowItem(
            @NotNull UiContext ui, @NotNull TableMenuProxy proxy, @NotNull WithMenu parent, boolean above) {
        super(ui, proxy, parent, above ?
                ui.localization().getString("richtext.toolbar.table.insert.rowAbove.label") :
                ui.localization().getString("richtext.toolbar.table.insert.rowBelow.label"), null);
        this.above = above;
    }

    @Override
    boolean isEnabledFor(@NotNull HtmlRange selection) {
        HtmlElement selectedRow = getSelectedRow(selection);
        if (selectedRow != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    @Nullable
    HtmlRange executeImpl(@NotNull HtmlRange selection) {
        HtmlElement selectedRow = getSelectedRow(selection);
        // Throws IllegalStateException when the selection holds no row.
        if (selectedRow == null) {
            throw new IllegalStateException("No selected row found.");
        }
        // The anonymous subclass maps DOM cells to HtmlElements through the proxy, which the
        // command needs in order to build the returned range.
        TableInsertRowCommand insertRow = new TableInsertRowCommand() {
            @Override
            @NotNull
            public HtmlElement getElement(@NotNull Element row) {
                return proxy.getElement(row);
            }
        };
        return insertRow.execute(selectedRow, above);
    }

}

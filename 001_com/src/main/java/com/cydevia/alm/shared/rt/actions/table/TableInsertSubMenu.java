/*
 * Builds the Insert submenu in three groups split by separators: column left and right, row above
 * and below, and paragraph above and below. It keeps the row-below item so that item can be run
 * directly through the proxy.
 */
package com.cydevia.alm.shared.rt.actions.table;

import com.cydevia.alm.shared.UiContext;

import org.jetbrains.annotations.NotNull;

public class TableInsertSubMenu extends TableSubMenu {

    /**
     * Stays null until createSubItems runs; while it is null, executeInsertRowBelow does nothing.
     */
    private TableInsertRowItem insertRowBelowItem;

    public TableInsertSubMenu(@NotNull UiContext ui, @NotNull TableMenuProxy proxy) {
        super(ui, proxy, ui.localization().getString("richtext.toolbar.table.insert.label"));
    }

    void executeInsertRowBelow() {
        if (insertRowBelowItem != null) {
            proxy.execute(insertRowBelowItem);
        }
    }

    @Override
    protected void createSubItems() {
        createInsertColumnItem(true);
        createInsertColumnItem(false);
        item.addSeparator();
        createInsertRowItem(true);
        insertRowBelowItem = createInsertRowItem(false);
        item.addSeparator();
        createInsertParagraphItem(true);
        createInsertParagraphItem(false);
    }

    private void createInsertColumnItem(boolean toTheLeft) {
        subItems.add(new TableInsertColumnItem(context, proxy, item, toTheLeft));
    }

    @NotNull
    private TableInsertRowItem createInsertRowItem(boolean above) {
        TableInsertRowItem result = new TableInsertRowItem(context, proxy, item, above);
        subItems.add(result);
        return result;
    }

    /**
     * The flag is passed as the above argument, so true creates the paragraph-above item.
     */
    private void createInsertParagraphItem(boolean toTheLeft) {
        subItems.add(new TableInsertParagraphItem(context, proxy, item, toTheLeft));
    }

}

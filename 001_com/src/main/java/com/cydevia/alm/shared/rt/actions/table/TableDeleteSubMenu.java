/*
 * Submenu that collects the table delete actions: the whole table, the current column and the
 * current row.
 */
package com.cydevia.alm.shared.rt.actions.table;

import com.cydevia.alm.shared.UiContext;

import org.jetbrains.annotations.NotNull;

public class TableDeleteSubMenu extends TableSubMenu {

    public TableDeleteSubMenu(@NotNull UiContext context, @NotNull TableMenuProxy proxy) {
        super(context, proxy, context.localization().getString("richtext.toolbar.table.delete.label"));
    }

    @Override
    protected void createSubItems() {
        this.subItems.add(new TableDeleteItem(this.context, this.proxy, this.item));
        this.subItems.add(new TableDeleteColumnItem(this.context, this.proxy, this.item));
        // Row deletion reuses the copy, cut and paste row item with its DELETE action.
        this.subItems.add(new CopyPasteRowItem(this.context, this.proxy, this.item, CopyCutPasteDeleteRowCommand.Action.DELETE));
    }

}

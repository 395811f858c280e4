/*
 * Menu entry that deletes the whole selected table. It is enabled only when a table other than the
 * test steps table is selected. Its click handling goes straight to the proxy instead of the
 * range-based execution path, which this item does not support.
 */
package com.cydevia.alm.shared.rt.actions.table;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.widget.button.WithMenu;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TableDeleteItem extends TableMenuItem {

    public TableDeleteItem(@NotNull UiContext context, @NotNull TableMenuProxy proxy, @NotNull WithMenu target) {
        super(context, proxy, target, context.localization().getString("richtext.toolbar.table.delete.table.label"), null);
    }

    @Override
    boolean isEnabledFor(@NotNull HtmlRange selection) {
        if (isTestStepsTable(selection)) {
            return false;
        }

        if (getSelectedTable(selection) != null) {
            return true;
        }

        return false;
    }

    @Override
    protected void handle() {
        // Deletion is handed entirely to the proxy, so executeImpl is never needed here.
        this.proxy.executeDeleteTable();
    }

    @Override
    @Nullable
    HtmlRange executeImpl(@NotNull HtmlRange selection) {
        throw new UnsupportedOperationException();
    }
}

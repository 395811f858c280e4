/*
 * Builds the Move submenu: one column item for each MoveDirection value, then a separator, then
 * one row item for each value, and every item goes into subItems so TableSubMenu.update refreshes
 * it.
 */
package com.cydevia.alm.shared.rt.actions.table;

import com.cydevia.alm.shared.UiContext;

import org.jetbrains.annotations.NotNull;

public class TableMoveSubMenu extends TableSubMenu {

    public TableMoveSubMenu(@NotNull UiContext context, @NotNull TableMenuProxy proxy) {
        super(context, proxy, context.localization().getString("richtext.toolbar.table.move.label"));
    }

    @Override
    protected void createSubItems() {
        for (MoveDirection direction : MoveDirection.values()) {
            createMoveColumnItem(direction);
        }
        item.addSeparator();
        for (MoveDirection direction : MoveDirection.values()) {
            createMoveRowItem(direction);
        }
    }

    private void createMoveColumnItem(@NotNull MoveDirection direction) {
        subItems.add(new TableMoveColumnItem(context, proxy, item, direction));
    }

    private void createMoveRowItem(@NotNull MoveDirection direction) {
        subItems.add(new TableMoveRowItem(context, proxy, item, direction));
    }
}

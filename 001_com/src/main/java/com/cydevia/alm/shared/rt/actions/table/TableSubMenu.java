/*
 * Groups table menu items under one parent menu entry whose enabled state follows its children.
 * buildMenu must run first: it creates the entry, lets the subclass fill subItems, and then
 * attaches the entry to the target. A call to update before that does nothing.
 */
package com.cydevia.alm.shared.rt.actions.table;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.button.WithMenu;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TableSubMenu {
    @NotNull
    protected final UiContext context;
    @NotNull
    protected final TableMenuProxy proxy;
    @NotNull
    private final String label;
    protected SharedMenuItem item;
    @NotNull
    protected final StrictListImpl<TableMenuItem> subItems = new StrictListImpl<TableMenuItem>();

    public TableSubMenu(@NotNull UiContext context, @NotNull TableMenuProxy proxy, @NotNull String label) {
        this.context = context;
        this.proxy = proxy;
        this.label = label;
    }

    public void update(@Nullable HtmlRange selection, boolean isEditable) {
        if (item != null) {
            boolean someEnabled = false;
            for (TableMenuItem subItem : subItems) {
                // The non-short-circuit |= makes every sub-item run its update and set its own
                // state, even after one has been found enabled.
                someEnabled |= subItem.update(selection, isEditable);
            }
            item.setEnabled(someEnabled);
        }
    }

    public void buildMenu(@NotNull WithMenu target) {
        item = context.create().button().menuItem(label);
        createSubItems();
        target.addMenuItem(item);
    }

    protected abstract void createSubItems();
}

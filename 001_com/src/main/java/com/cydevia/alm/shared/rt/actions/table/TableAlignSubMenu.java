/*
 * Submenu that groups the three table alignment items under one localized label.
 */
package com.cydevia.alm.shared.rt.actions.table;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.html.style.TextAlign;

import org.jetbrains.annotations.NotNull;

public class TableAlignSubMenu extends TableSubMenu {

    public TableAlignSubMenu(@NotNull UiContext context, @NotNull TableMenuProxy proxy) {
        super(context, proxy, context.localization().getString("richtext.toolbar.table.align.label"));
    }

    @Override
    protected void createSubItems() {
        // Items are added in left, center, right order, and each shares the same proxy and uses
        // this submenu's item as its menu target.
        this.subItems.add(new TableAlignItem(this.context, this.proxy, this.item, TextAlign.LEFT));
        this.subItems.add(new TableAlignItem(this.context, this.proxy, this.item, TextAlign.CENTER));
        this.subItems.add(new TableAlignItem(this.context, this.proxy, this.item, TextAlign.RIGHT));
    }

}

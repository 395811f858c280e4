/*
 * Context menu for heading parts that adds copy, properties and insert-paragraph items; its copy
 * submenu holds only copy-ID and copy-link entries.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.cydevia.alm.shared.dle.parts.impl.ContextMenuBuilder;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;

import org.jetbrains.annotations.NotNull;

public class HeadingContextMenu extends WorkItemOrHeadingContextMenuBase<HeadingPart> {

    public HeadingContextMenu(ContextMenuBuilder builder, HeadingPart part) {
        super(builder, part);
    }

    @Override
    public void create() {
        addMenuItem(createCopyItem());
        addMenuItem(createPropertiesItem());
        addMenuItem(createInsertParagraphItem());
    }

    @Override
    protected void buildCopyMenu(@NotNull SharedMenuItem copyItem) {
        createCopyIdItem(copyItem);
        createCopyLinkItem(copyItem);
    }

    /**
     * Empty on purpose for headings: `create` adds no delete item, so nothing here acts on the
     * part.
     */
    @Override
    protected void handleDelete() {
    }

}

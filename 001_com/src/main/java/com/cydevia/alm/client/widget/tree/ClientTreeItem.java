/*
 * Wraps one GWT TreeItem for the shared tree API. Child items and widgets are unwrapped by casting
 * them to their client types before being handed to GWT. The opened flag maps to the TreeItem's
 * state, and the setters return this for chaining.
 */
package com.cydevia.alm.client.widget.tree;

import com.google.gwt.user.client.ui.TreeItem;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.tree.SharedTreeItem;

import org.jetbrains.annotations.NotNull;

public class ClientTreeItem implements SharedTreeItem {
    @NotNull
    final TreeItem item = new TreeItem();
    
    @NotNull
    @Override
    public SharedTreeItem setWidget(@NotNull SharedWidget<?> widget) {
        // The widget must be a ClientWidget, or this cast throws ClassCastException.
        item.setWidget(((ClientWidget) widget).getGwtWidget());
        return this;
    }
    
    @Override
    public void addItem(@NotNull SharedTreeItem item) {
        // The child must be a ClientTreeItem; its inner TreeItem is what gets attached.
        this.item.addItem(((ClientTreeItem) item).item);
    }
    
    @Override
    public boolean isOpened() {
        return item.getState();
    }

    @Override
    public void setOpened(boolean opened) {
        item.setState(opened);
    }
    
    @NotNull
    @Override
    public SharedTreeItem setVisible(boolean value) {
        item.setVisible(value);
        return this;
    }

    @Override
    public boolean isVisible() {
        return item.isVisible();
    }
}

/*
 * Wraps a GWT Tree that uses its own image bundle and that does not pass click events on to the
 * tree's default handling. Adding an item installs open and close handlers, once, that give each
 * item a debug ID built from its trimmed text plus "-opened" or "-closed". clear removes those
 * handlers again, and the next addItem puts them back.
 */
package com.cydevia.alm.client.widget.tree;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.logical.shared.OpenEvent;
import com.google.gwt.event.logical.shared.OpenHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Tree;
import com.google.gwt.user.client.ui.TreeItem;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.AbstractClientWidget;
import com.cydevia.alm.shared.widget.tree.SharedTree;
import com.cydevia.alm.shared.widget.tree.SharedTreeItem;

import org.jetbrains.annotations.NotNull;

public class ClientTree extends AbstractClientWidget<SharedTree> implements SharedTree {
    @NotNull
    private final Tree tree = new Tree(GWT.<Images> create(Images.class)) {
        @Override
        public void onBrowserEvent(Event event) {
            // Click events skip the Tree's own handling; every other event type is passed to it.
            if (DOM.eventGetType(event) != Event.ONCLICK) {
                super.onBrowserEvent(event);
            }
        }
    };
    private HandlerRegistration openHandler;
    private HandlerRegistration closeHandler;

    @NotNull
    @Override
    public Widget getGwtWidget() {
        return tree;
    }

    @Override
    public void addItem(@NotNull SharedTreeItem item) {
        // Items must be ClientTreeItem instances, or the cast throws ClassCastException.
        tree.addItem(((ClientTreeItem) item).item);
        // Handlers are added only when missing, so repeated calls keep one pair.
        addDebugIdHandlers();
    }

    @Override
    public void removeItem(@NotNull SharedTreeItem item) {
        // Removing items leaves the debug handlers in place, even if the tree is now empty.
        tree.removeItem(((ClientTreeItem) item).item);
    }
    
    @Override
    public void clear() {
        tree.clear();
        // Clearing the handler fields lets the next addItem register them again.
        removeDebugIdHandlers();
    }
    
    private void addDebugIdHandlers() {
        if (openHandler==null) {
            openHandler = tree.addOpenHandler(new OpenHandler<TreeItem>() {
                @Override
                public void onOpen(OpenEvent<TreeItem> event) {
                    TreeItem item = event.getTarget();
                    // Each open or close sets the item's debug ID from its text at that moment.
                    item.ensureDebugId(item.getText().trim()+"-opened"); //NON-NLS-1$
                }
            });
        }
        if (closeHandler==null) {
            closeHandler = tree.addCloseHandler(new CloseHandler<TreeItem>() {
                @Override
                public void onClose(CloseEvent<TreeItem> event) {
                    TreeItem item = event.getTarget();
                    item.ensureDebugId(item.getText().trim()+"-closed"); //NON-NLS-1$
                }
            });
        }
    }

    private void removeDebugIdHandlers() {
        if (openHandler!=null) {
            openHandler.removeHandler();
            openHandler=null;
        }
        if (closeHandler!=null) {
            closeHandler.removeHandler();
            closeHandler=null;
        }
    }

    @Override
    public SharedTree setScrollOnSelectEnabled(boolean scrollEnabled) {
        // Casts getGwtWidget back to Tree, and returns this so calls can be chained.
        Tree tree = (Tree)getGwtWidget();
        tree.setScrollOnSelectEnabled(scrollEnabled);
        return this;
    }
    
    public static interface Images extends Tree.Resources {
        @ClientBundle.Source("treeClosed.gif")
        @Override
        ImageResource treeClosed();

        @ClientBundle.Source("treeOpen.gif")
        @Override
        ImageResource treeOpen();

        /**
         * Leaf items use the same image as closed items.
         */
        @ClientBundle.Source("treeClosed.gif")
        @Override
        ImageResource treeLeaf();
    }
}

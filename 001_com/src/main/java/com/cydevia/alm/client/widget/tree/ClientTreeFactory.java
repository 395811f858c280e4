/*
 * Creates the client tree widgets: plain trees, tree items and multi-value selectors. Only the
 * selector is given the UI context; trees and items are built without it.
 */
package com.cydevia.alm.client.widget.tree;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.tree.SharedTree;
import com.cydevia.alm.shared.widget.tree.SharedTreeFactory;
import com.cydevia.alm.shared.widget.tree.SharedTreeItem;
import com.cydevia.alm.shared.widget.tree.SharedTreeMultiValueSelector;

import org.jetbrains.annotations.NotNull;

public class ClientTreeFactory implements SharedTreeFactory {

    @NotNull
    private final UiContext context;

    public ClientTreeFactory(@NotNull final UiContext context) {
        this.context = context;
    }

    @NotNull
    @Override
    public SharedTreeItem item() {
        return new ClientTreeItem();
    }

    @NotNull
    @Override
    public SharedTree plain() {
        return new ClientTree();
    }

    @NotNull
    @Override
    public SharedTreeMultiValueSelector multiValueSelector() {
        // The selector's element type is inferred from the call site.
        return new ClientTreeMultiValueSelector<>(context);
    }

}

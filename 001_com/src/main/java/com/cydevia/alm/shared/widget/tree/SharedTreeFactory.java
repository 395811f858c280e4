/*
 * Creates a single tree item, a plain tree, or a multi-value selector tree.
 */
package com.cydevia.alm.shared.widget.tree;

import org.jetbrains.annotations.NotNull;

public interface SharedTreeFactory {

    @NotNull
    SharedTreeItem item();

    @NotNull
    SharedTree plain();

    @NotNull
    SharedTreeMultiValueSelector multiValueSelector();
}

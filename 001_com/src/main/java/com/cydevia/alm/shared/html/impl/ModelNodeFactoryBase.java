/*
 * Locates the wrapper for an underlying node by walking up to its root while recording each child
 * index, then descending from the root's wrapper through those indexes. Subclasses supply root
 * detection, root lookup, parent and index access.
 */
package com.cydevia.alm.shared.html.impl;

import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.ModelParentNode;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ModelNodeFactoryBase<T, M extends InternalModelNode> implements ModelNodeFactory<T, M> {

    public static final String LAST_KNOWN_INDEX = "last_known_index";

    @Nullable
    @Override
    public final M findOrCreateFor(@Nullable final T node) {
        if (node == null) {
            return null;
        }

        if (isRootNode(node)) {
            return findOrCreateForRoot(node);
        }

        return findOrCreateForNotRoot(node);
    }

    protected abstract boolean isRootNode(@NotNull T node);

    @NotNull
    protected abstract M findOrCreateForRoot(@NotNull final T node);

    @NotNull
    private M findOrCreateForNotRoot(@NotNull T node) {
        // Indexes are gathered bottom-up, so index 0 belongs to the starting node itself.
        StrictListImpl<Integer> indexes = new StrictListImpl<Integer>();

        // collect child indexes on the way up to the root
        do {
            @NotNull
            T parent = ObjectUtils.notNull(getParent(node));
            indexes.add(getIndexOfChild(parent, node));
            node = parent;
        } while (!isRootNode(node));

        @NotNull
        M htmlNode = ObjectUtils.notNull(findOrCreateForRoot(node));

        // Replayed from the end: a node that is child 0 of child 2 of the root records [0, 2] and
        // is reached by getChild(2) then getChild(0).
        for (int i = indexes.size() - 1; i >= 0; i--) {
            final int index = indexes.get(i);
            htmlNode = (M) ((ModelParentNode) htmlNode).getChild(index);
        }

        return htmlNode;
    }

    @Nullable
    protected abstract T getParent(@NotNull T node);

    protected abstract int getIndexOfChild(@NotNull T parent, @NotNull T child);
}

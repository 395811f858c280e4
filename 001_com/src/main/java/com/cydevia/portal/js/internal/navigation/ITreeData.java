/*
 * Describes a navigation tree as its top-level nodes plus an optional map from nodes to their
 * child lists.
 */
package com.cydevia.portal.js.internal.navigation;

import com.cydevia.portal.shared.navigation.INode;

import java.util.ArrayList;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ITreeData {
    @NotNull
    ArrayList<INode> getTopNodes();

    /**
     * May be null when no child map was built, as in PlansTestData without a filter.
     */
    @Nullable
    Map<INode, ArrayList<INode>> getChildNodesMap();
}

/*
 * Adds the hooks that list code uses to attach a node to a parent and record its position among
 * siblings.
 */
package com.cydevia.alm.shared.html.impl;

import com.cydevia.alm.shared.html.ModelNode;
import com.cydevia.alm.shared.html.ModelParentNode;

import org.jetbrains.annotations.Nullable;

public interface InternalModelNode<N extends ModelNode, P extends ModelParentNode> extends ModelNode<N, P> {
    /** should be package private */
    void setParent(@Nullable P parent);
    /** should be package private */
    void setIndexInParent(int index);
    int getLastKnownIndexInParent();
}

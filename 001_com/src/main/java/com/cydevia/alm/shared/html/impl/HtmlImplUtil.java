/*
 * Holds a static ancestry check over ModelNode parent links.
 */
package com.cydevia.alm.shared.html.impl;

import com.cydevia.alm.shared.html.ModelNode;
import com.cydevia.alm.shared.html.ModelParentNode;

import org.jetbrains.annotations.NotNull;

public class HtmlImplUtil {

    private HtmlImplUtil() {
    }

    /**
     * True when child is node itself or node is among child's ancestors, found by following
     * getParent upward until node or a null parent is reached.
     */
    public static boolean isOrHasDescendant(@NotNull final ModelNode node, final @NotNull ModelNode child) {
        if(node == child) {
            return true;
        }
        ModelParentNode parent = child.getParent();

        while (parent != null && parent != node) {
            parent = parent.getParent();
        }
        if (parent == node) {
            return true;
        }
        return false;
    }
}

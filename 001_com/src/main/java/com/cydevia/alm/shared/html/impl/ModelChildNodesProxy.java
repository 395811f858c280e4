/*
 * Gives list code count, access and mutation on the underlying children of one node, while
 * mutations take the wrapper nodes that stand for them.
 */
package com.cydevia.alm.shared.html.impl;

import org.jetbrains.annotations.NotNull;

public interface ModelChildNodesProxy<T, M extends InternalModelNode> {
    boolean hasChildNodes();
    
    int getChildCount();

    @NotNull
    T getChild(int index);

    void appendChild(@NotNull M child);

    void removeChild(@NotNull M child);

    void insertBefore(@NotNull M newChild, @NotNull M referenceChild);

    void replaceChild(@NotNull M newChild, @NotNull M oldChild);
}

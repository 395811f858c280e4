package com.cydevia.alm.shared.rt.nodes.impl.finalnodes;

import com.cydevia.alm.shared.rt.nodes.RichTextNode;

import org.jetbrains.annotations.NotNull;

/**
 * Token for the {@link RichTextNode}. Class is introduced to encapsulate and hiding indexes etc. from client,
 * so that client can do only limited set of operations like comparing and insert.
 */
public interface RichTextToken {
    boolean isEqual(@NotNull RichTextToken another);
    void insert(@NotNull RichTextNode node);
}

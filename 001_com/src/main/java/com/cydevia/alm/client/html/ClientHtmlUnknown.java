/*
 * Stands for nodes that are neither element nor text, or whose type could not be read. Its offset
 * is always 0 and it always reports empty.
 */
package com.cydevia.alm.client.html;

import com.google.gwt.dom.client.Node;

import org.jetbrains.annotations.NotNull;

public class ClientHtmlUnknown extends ClientHtmlNode {
    public ClientHtmlUnknown(@NotNull Node node, @NotNull ClientHtmlNodeFactory factory) {
        super(node, factory);
    }

    @Override
    public int getMaxOffset() {
        return 0;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }
}

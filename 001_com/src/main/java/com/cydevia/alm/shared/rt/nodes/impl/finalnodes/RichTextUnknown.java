/*
 * Holds an HTML node as a leaf that adds nothing: it yields no word tokens and reports formatting
 * removal as done without changing anything.
 */
package com.cydevia.alm.shared.rt.nodes.impl.finalnodes;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.nodes.impl.RichTextNodeImpl;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

/**
 * Node that contains unknown content; it renders nothing and is removed on clean-up.
 */
public final class RichTextUnknown extends RichTextNodeImpl {

    public RichTextUnknown(@NotNull HtmlNode htmlNode) {
        super(htmlNode, null);
    }

    @Override
    public void render(@NotNull HtmlContentBuilder contentBuilder, @NotNull RichTextRenderingContext context) {
        // nothing to do
    }

    @Override
    public void cleanUp() {
        removeFromParent();
    }

    @Override
    public @NotNull Iterator<RichTextToken> getWordIterator(@NotNull UiContext uiContext) {
        // An empty list's iterator, so word-based processing finds no tokens in this node.
        return new StrictListImpl<RichTextToken>().iterator();
    }

    @Override
    public boolean removeFormatting() {
        // There is nothing to strip, so true is returned, as RichTextText does.
        return true;
    }
}

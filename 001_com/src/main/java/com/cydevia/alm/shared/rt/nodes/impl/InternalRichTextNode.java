/*
 * Extends the public rich-text node with internal access to the backing HtmlNode and an iterator
 * over word tokens. The child-node proxies call getHtmlNode to move the underlying HTML when
 * children are added, inserted or removed.
 */
package com.cydevia.alm.shared.rt.nodes.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.impl.InternalModelNode;
import com.cydevia.alm.shared.rt.nodes.RichTextElement;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextToken;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

public interface InternalRichTextNode extends RichTextNode, InternalModelNode<RichTextNode, RichTextElement> {

    @NotNull
    HtmlNode getHtmlNode();

    @NotNull
    Iterator<RichTextToken> getWordIterator(@NotNull UiContext context);

}

/*
 * Child-node proxy over HtmlNodes that hold InternalRichTextNode wrappers, with an extra way to
 * create new text nodes.
 */
package com.cydevia.alm.shared.rt.nodes.impl;

import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlText;
import com.cydevia.alm.shared.html.impl.ModelChildNodesProxy;

import org.jetbrains.annotations.NotNull;

public interface RichTextChildNodesProxy extends ModelChildNodesProxy<HtmlNode, InternalRichTextNode> {

    @NotNull
    HtmlText createNewTextNode(@NotNull String text);

}

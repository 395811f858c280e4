/*
 * Rich-text node that removes itself from its parent on cleanup, so its wrapped element drops out
 * of the text.
 */
package com.cydevia.alm.shared.rt.nodes.impl.finalnodes;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rt.nodes.impl.RichTextElementImpl;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;

import org.jetbrains.annotations.NotNull;

public class RichTextElementForDelete extends RichTextElementImpl {

    public RichTextElementForDelete(@NotNull HtmlElement element, @NotNull RichTextNodeFactory factory) {
        super(element, factory, null);
    }

    @Override
    public void cleanUp() {
        removeFromParent();
    }
}

/*
 * Styled element node that is kept even when empty: cleanUp removes it only when it is invisible,
 * then cleans its style, attributes and children.
 */
package com.cydevia.alm.shared.rt.nodes.impl.finalnodes;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.rt.nodes.impl.RichTextStyledElement;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RichTextPersistant extends RichTextStyledElement {

    public RichTextPersistant(@NotNull HtmlElement htmlElement, @NotNull RichTextNodeFactory factory) {
        this(htmlElement, factory, null);
    }

    public RichTextPersistant(@NotNull HtmlElement htmlElement, @NotNull RichTextNodeFactory factory,
            @Nullable HtmlTag newTag) {
        super(htmlElement, factory, newTag);
    }

    /**
     * Unlike RichTextNotEmpty, there is no required-attribute check, and a node with no children
     * stays in place.
     */
    @Override
    public void cleanUp() {
        if (removeAsInvisible()) {
            return;
        }
        cleanUpStyleAndAttributes();
        cleanUpChildren();
    }

}

/*
 * Extends RichTextNotEmpty and changes only removeFormatting, which still runs the inherited
 * removal but reports false to callers, so they cannot tell whether anything changed.
 */
package com.cydevia.alm.shared.rt.nodes.impl.finalnodes;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;

import org.jetbrains.annotations.NotNull;

public final class RichTextCodePre extends RichTextNotEmpty {

    public RichTextCodePre(@NotNull HtmlElement element, @NotNull RichTextNodeFactory factory) {
        super(element, factory);
    }

    @Override
    public boolean removeFormatting() {
        super.removeFormatting();
        return false; // always false, regardless of the superclass result
    }

}

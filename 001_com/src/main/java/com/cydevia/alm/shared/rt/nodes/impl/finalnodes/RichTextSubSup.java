/*
 * A persistent element that cleanup removes when it is invisible or left without children. It
 * keeps itself when formatting is cleared.
 */
package com.cydevia.alm.shared.rt.nodes.impl.finalnodes;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;

import org.jetbrains.annotations.NotNull;

public final class RichTextSubSup extends RichTextPersistant {

    public RichTextSubSup(@NotNull HtmlElement element, @NotNull RichTextNodeFactory factory) {
        super(element, factory);
    }

    @Override
    public void cleanUp() {
        if (removeAsInvisible()) {
            return;
        }
        super.cleanUp();
        // Checked after the base cleanup, which may have removed every child.
        if (!hasChildNodes()) {
            removeFromParent();
            return;
        }
    }

    @Override
    public boolean removeFormatting() {
        // The base removal still runs, but this always reports false whatever the base returned.
        super.removeFormatting();
        return false;
    }
}

/*
 * Styled element node that is deleted when it ends up with no children, or when it has required
 * attributes and every one of them is blank.
 */
package com.cydevia.alm.shared.rt.nodes.impl.finalnodes;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.rt.nodes.impl.RichTextStyledElement;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RichTextNotEmpty extends RichTextStyledElement {
    /**
     * Null until setRequiredAttributes is called; while it is null, cleanUp skips the attribute
     * check.
     */
    private String[] requiredAttrs;

    public RichTextNotEmpty(@NotNull HtmlElement element, @NotNull RichTextNodeFactory factory) {
        this(element, factory, null);
    }

    public RichTextNotEmpty(@NotNull HtmlElement element, @NotNull RichTextNodeFactory factory,
            @Nullable HtmlTag newTag) {
        super(element, factory, newTag);
    }

    /**
     * The required attributes are also added to the allowed set, so cleanup keeps them; the method
     * returns this so calls can be chained.
     */
    public RichTextNotEmpty setRequiredAttributes(@NotNull String... requiredAttrs) {
        this.requiredAttrs = requiredAttrs;
        addAllowedAttributes(requiredAttrs);
        return this;
    }

    /**
     * Final, so every subclass gets this same order: visibility check, style cleanup, attribute
     * check, child cleanup, emptiness check.
     */
    @Override
    public final void cleanUp() {
        if (removeAsInvisible()) {
            return;
        }
        cleanUpStyleAndAttributes();

        if (this.requiredAttrs != null) {
            // One non-blank required attribute is enough to keep the node. For example, with src
            // and alt required, a blank src and a non-empty alt keep it.
            boolean delete = true;
            for (String attr : this.requiredAttrs) {
                if (!StringUtils.isEmptyTrimmed(getHtmlNode().getAttribute()
                    .byName(attr))) {
                    delete = false;
                    break;
                }
            }

            if (delete) {
                // When all required attributes are blank, the node goes through
                // deleteSelfAndCleanChildren and the remaining steps are skipped.
                deleteSelfAndCleanChildren();
                return;
            }
        }

        cleanUpChildren();
        // A node left with no children after child cleanup is removed; otherwise
        // extractCommonStyle runs on it.
        if (!hasChildNodes()) {
            removeFromParent();
        } else {
            extractCommonStyle();
        }
    }
}

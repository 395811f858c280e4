/*
 * A styled rich-text element that cleanup removes when none of a configured set of attributes has
 * a non-blank value. setRequiredAttributes records the set and also registers the names as allowed
 * attributes, so the style and attribute cleanup keeps them.
 */
package com.cydevia.alm.shared.rt.nodes.impl.finalnodes;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.rt.nodes.impl.InternalRichTextNode;
import com.cydevia.alm.shared.rt.nodes.impl.RichTextStyledElement;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RichTextSimple extends RichTextStyledElement implements InternalRichTextNode {

    private String[] requiredAttrs;

    public RichTextSimple(@NotNull HtmlElement element, @NotNull RichTextNodeFactory factory) {
        this(element, factory, null);
    }

    public RichTextSimple(@NotNull HtmlElement element, @NotNull RichTextNodeFactory factory, @Nullable HtmlTag newTag) {
        super(element, factory, newTag);
    }

    /**
     * Returns this for chaining. A later call replaces the earlier set.
     */
    public RichTextSimple setRequiredAttributes(String... requiredAttrs) {
        this.requiredAttrs = requiredAttrs;
        addAllowedAttributes(requiredAttrs);
        return this;
    }

    @Override
    public void cleanUp() {
        if (removeAsInvisible()) {
            return;
        }
        cleanUpStyleAndAttributes();


        // The element stays if at least one required attribute is non-blank. For example, with
        // required href and name, an element with href=" " and no name is removed. When no set has
        // been configured, the element is never removed here.
        if (requiredAttrs != null) {
            for (String attr : requiredAttrs) {
                if (!StringUtils.isEmptyTrimmed(getHtmlNode().getAttribute().byName(attr))) {
                    return;
                }
            }
            removeFromParent();
        }
    }


}

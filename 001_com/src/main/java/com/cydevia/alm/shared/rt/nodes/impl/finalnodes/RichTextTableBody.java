/*
 * A table body struct. Cleanup dissolves it unless its parent is a table, and moves any child
 * other than tr out to follow it.
 */
package com.cydevia.alm.shared.rt.nodes.impl.finalnodes;

import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;

import org.jetbrains.annotations.NotNull;

public class RichTextTableBody extends RichTextStruct {

    /**
     * Static sets shared by all instances and passed to the struct constructor as the parent and
     * child rules.
     */
    private static StrictHashSet<HtmlTag> requriedParenTags = new StrictHashSet<HtmlTag>(HtmlTag.table);
    private static StrictHashSet<HtmlTag> requriedChildTags = new StrictHashSet<HtmlTag>(HtmlTag.tr);

    public RichTextTableBody(@NotNull HtmlElement element, @NotNull RichTextNodeFactory factory) {
        super(element, factory, requriedParenTags, requriedChildTags);
    }

}

/*
 * Models a table row that is accepted only under table, thead, tbody or tfoot and whose required
 * children are th and td cells; all other behaviour comes from RichTextStruct.
 */
package com.cydevia.alm.shared.rt.nodes.impl.finalnodes;

import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;

import org.jetbrains.annotations.NotNull;

public class RichTextTableRow extends RichTextStruct {

    private static StrictHashSet<HtmlTag> requriedParenTags = new StrictHashSet<>(HtmlTag.table, HtmlTag.thead, HtmlTag.tbody, HtmlTag.tfoot);
    private static StrictHashSet<HtmlTag> requriedChildTags = new StrictHashSet<>(HtmlTag.th, HtmlTag.td);

    public RichTextTableRow(@NotNull HtmlElement element, @NotNull RichTextNodeFactory factory) {
        super(element, factory, requriedParenTags, requriedChildTags);
    }

}

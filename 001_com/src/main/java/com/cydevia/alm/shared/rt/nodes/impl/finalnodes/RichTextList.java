/*
 * Models an ol or ul node and keeps its children in list form. In processChildren, a child whose
 * tag is not ol, ul or li is wrapped in a new list item, whitespace-only text is dropped, and
 * other text is wrapped too. cleanUp runs the base cleanup and then makes sure there is at least
 * one li. Rendering adds continued-numbering data through ListContinueNumberingHelper, and pasting
 * removes it.
 */
package com.cydevia.alm.shared.rt.nodes.impl.finalnodes;

import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.actions.list.ListContinueNumberingHelper;
import com.cydevia.alm.shared.rt.clipboard.RichTextPasteContext;
import com.cydevia.alm.shared.rt.nodes.RichTextElement;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;
import com.cydevia.alm.shared.util.HtmlUtils;

import org.jetbrains.annotations.NotNull;

public class RichTextList extends RichTextStruct {
    /**
     * The child tags allowed directly in a list; this set is also given to the base class as its
     * required child tags.
     */
    private static StrictHashSet<HtmlTag> requriedChildTags = new StrictHashSet<HtmlTag>(HtmlTag.ol, HtmlTag.ul,
            HtmlTag.li);

    public RichTextList(@NotNull HtmlElement element, @NotNull RichTextNodeFactory factory) {
        super(element, factory, null, requriedChildTags);
        allowedAttributes.add("class");
    }

    @Override
    public void cleanUp() {
        // An invisible list is removed at once, and no further cleanup runs.
        if (removeAsInvisible()) {
            return;
        }
        super.cleanUp();
        // If cleanup left no children, an empty li is added, so the list still has one item.
        if (getChildCount() == 0) {
            appendChild(factory.createFor((HtmlNode) element.createNewElement()
                .li()));
        }
    }

    @Override
    protected void processChildren() {
        // Loops over a copied array because wrap replaces children while the loop runs.
        for (RichTextNode child : childrenToArray()) {
            if (!requriedChildTags.contains(child.getTag()) && !(child instanceof RichTextText)) {
                wrap(child);
            }
        }
        // Text nodes are skipped in the first pass and handled only after the children have been
        // cleaned up.
        cleanUpChildren();
        for (RichTextNode child : childrenToArray()) {
            if (child instanceof RichTextText) {
                RichTextText text = (RichTextText) child;
                String textValue = text.getText();
                if (HtmlUtils.isOnlyWhiteSpace(textValue)) {
                    text.removeFromParent();
                } else {
                    wrap(child);
                }
            }
        }
    }

    @Override
    protected void renderContent(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context,
            @NotNull HtmlTagBuilder tagBuilder) {
        // Numbering data is set on the tag builder before the base class renders the content.
        ListContinueNumberingHelper.assignNumbering(tagBuilder, context, element);
        super.renderContent(builder, context, tagBuilder);
    }

    /**
     * Puts a new list item at the child's position and moves the child inside it.
     */
    private void wrap(RichTextNode child) {
        RichTextElement li = new RichTextListItem(element.createNewElement().li(), factory);
        replaceChild(li, child);
        li.appendChild(child);
    }

    @Override
    public void processForPasting(@NotNull RichTextPasteContext pasteContext) {
        super.processForPasting(pasteContext);
        // Numbering continuation is removed from pasted lists after the base paste processing has
        // run.
        ListContinueNumberingHelper.removeNumbering(element);
    }

}

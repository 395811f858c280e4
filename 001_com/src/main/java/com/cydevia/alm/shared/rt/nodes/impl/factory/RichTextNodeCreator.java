/*
 * Maps one HTML element to the rich-text node class that will wrap it. createNode first tries a
 * fixed sequence of content-based predicates, each a static is() on its node class: comment
 * markers, work item links, wiki links, Cydevia links, inline widgets, captions, caption
 * paragraphs and test parameters. Only when none of them matches does it fall back to createByTag,
 * which picks a class from the element's tag alone. The class keeps no fields, so one instance can
 * be shared by any number of factories.
 */
package com.cydevia.alm.shared.rt.nodes.impl.factory;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.rpe.elements.RichTextInlineWidgetElement;
import com.cydevia.alm.shared.rt.nodes.impl.InternalRichTextNode;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextAnchor;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextCaption;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextCaptionParagraph;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextCodePre;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextCommentMarker;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextDiv;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextElementForDelete;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextImage;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextList;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextListItem;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextCydeviaLink;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextSimple;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextSpan;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextSubSup;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextTable;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextTableBody;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextTableCell;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextTableRow;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextTestParameter;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextWikiLink;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextWorkItemLink;

import org.jetbrains.annotations.NotNull;

public class RichTextNodeCreator {
    /**
     * Receives the factory so that the node constructors get the same factory, and with it the
     * same fragment container, as the caller.
     */
    @NotNull
    public InternalRichTextNode createNode(@NotNull final HtmlElement element, @NotNull final RichTextNodeFactory factory) {
        HtmlTag tag = element.getTag();
        // An element with no recognised tag cannot reach the switch in createByTag, which would
        // throw a NullPointerException on a null enum, so it becomes a plain span here.
        if (tag == null) {
            return new RichTextSpan(element, factory, HtmlTag.span);
        }
        // The predicates run in this order and the first match wins. An element that satisfies
        // several of them gets the earlier class, so reordering these checks changes the resulting
        // node type.
        if (RichTextCommentMarker.is(element)) {
            return new RichTextCommentMarker(element, factory);
        }
        if (RichTextWorkItemLink.is(element)) {
            return new RichTextWorkItemLink(element, factory);
        }
        if (RichTextWikiLink.is(element)) {
            return new RichTextWikiLink(element, factory);
        }
        if (RichTextCydeviaLink.is(element)) {
            return new RichTextCydeviaLink(element, factory);
        }
        if (RichTextInlineWidgetElement.is(element)) {
            return new RichTextInlineWidgetElement(element, factory);
        }
        if (RichTextCaption.is(element)) {
            return new RichTextCaption(element, factory);
        }
        if (RichTextCaptionParagraph.is(element)) {
            return new RichTextCaptionParagraph(element, factory);
        }
        if (RichTextTestParameter.is(element)) {
            return new RichTextTestParameter(element, factory);
        }
        // Reached only by elements that none of the predicates claim; the tag is non-null here
        // because of the check above.
        return createByTag(tag, element, factory);
    }

    @NotNull
    private InternalRichTextNode createByTag(@NotNull final HtmlTag tag, @NotNull final HtmlElement element, @NotNull final RichTextNodeFactory factory) {
        // Several tags share one node class: all headings, p and blockquote become RichTextDiv, th
        // and td both become RichTextTableCell, and thead, tbody and tfoot all become
        // RichTextTableBody. The element, still carrying its own tag, is what each constructor
        // receives.
        switch (tag) {
            case a:
                return new RichTextAnchor(element, factory);
            case div: // block tags
            case h1:
            case h2:
            case h3:
            case h4:
            case h5:
            case h6:
            case p:
            case blockquote:
                return new RichTextDiv(element, factory);
            case table:
                return new RichTextTable(element, factory);
            case tr:
                return new RichTextTableRow(element, factory);
            case th:
            case td:
                return new RichTextTableCell(element, factory);
            case br:
            case hr:
                return new RichTextSimple(element, factory);
            // script and style map to the delete-marked node class rather than to any content
            // node.
            case script:
            case style:
                return new RichTextElementForDelete(element, factory);
            case img:
                return new RichTextImage(element, factory);
            case ul:
            case ol:
                return new RichTextList(element, factory);
            case li:
                return new RichTextListItem(element, factory);
            case code:
            case pre:
                return new RichTextCodePre(element, factory);
            case thead:
            case tbody:
            case tfoot:
                return new RichTextTableBody(element, factory);
            case sub:
            case sup:
                return new RichTextSubSup(element, factory);
            // Any tag not listed above becomes a span, and HtmlTag.span is passed explicitly
            // instead of the element's own tag.
            default: // span etc
                return new RichTextSpan(element, factory, HtmlTag.span);
        }
    }
}

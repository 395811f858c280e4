/*
 * Models an li node whose parent must be ul or ol. cleanUp splits an item that holds ul or ol
 * containers found by CellUtils. The content before, between and after those containers goes into
 * shallow clones of this li, and the containers become siblings. Each new node is inserted before
 * this item and cleaned, and then the item itself is removed. An item with no such containers just
 * processes its children.
 */
package com.cydevia.alm.shared.rt.nodes.impl.finalnodes;

import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlNodeSelectorTag;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;
import com.cydevia.alm.shared.html.style.HtmlStyleEnum;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;
import com.cydevia.alm.shared.rt.nodes.impl.InternalRichTextNode;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;
import com.cydevia.alm.shared.rt.parts.impl.CellUtils;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

public class RichTextListItem extends RichTextStruct {
    /**
     * The parent tags given to the base class: a list item belongs directly inside ul or ol.
     */
    private static StrictHashSet<HtmlTag> requriedParentTags = new StrictHashSet<HtmlTag>(HtmlTag.ul, HtmlTag.ol);

    /**
     * Text-level styles kept on a list item; getAllowedStyles returns this set.
     */
    public static final EnumSet<HtmlStyleEnum> LIST_ITEM_ALLOWED_STYLES = EnumSet.of(HtmlStyleEnum.FONT_WEIGHT,
            HtmlStyleEnum.FONT_STYLE,
            HtmlStyleEnum.TEXT_DECORATION,
            HtmlStyleEnum.COLOR,
            HtmlStyleEnum.TEXT_ALIGN);

    public RichTextListItem(@NotNull HtmlElement element, @NotNull RichTextNodeFactory factory) {
        super(element, factory, requriedParentTags, null);
    }

    @Override
    protected void deleteSelfAndCleanChildren() {
        // A br is added as the last child before the base deletion runs.
        RichTextNode newBr = factory.createFor((HtmlNode) element.createNewElement().br());
        appendChild(newBr);
        super.deleteSelfAndCleanChildren();
    }

    @Override
    @NotNull
    public EnumSet<HtmlStyleEnum> getAllowedStyles() {
        return LIST_ITEM_ALLOWED_STYLES;
    }

    @Override
    public void cleanUp() {
        if (removeAsInvisible()) {
            return;
        }
        cleanUpStyleAndAttributes();
        // When processSelf returns true, cleanup ends here and skips both the split and the child
        // processing.
        if (processSelf()) {
            return;
        }
        // The split only happens for an item that has a parent element.
        HtmlElement parent = element.getParent();
        if (parent != null) {
            StrictList<HtmlNode> cellContainers = CellUtils.findCellContainers(element,
                    new HtmlNodeSelectorTag(HtmlTag.ul, HtmlTag.ol));
            if (!cellContainers.isEmpty()) {
                StrictList<HtmlNode> newNodes = new StrictListImpl<HtmlNode>();
                // The walk starts at the item's start. Each container closes a range before
                // itself, and the point then moves past it. For content A, list L, content B, the
                // result is li(A), L, li(B).
                HtmlRangePoint point = HtmlRangePoint.createAtStart(element);
                for (HtmlNode cellContainer : cellContainers) {
                    HtmlRange range = HtmlRange.atPoint(point).before(cellContainer);
                    // Collapsed ranges are skipped, so a container at the very start or end gives
                    // no empty li.
                    if (!range.isCollapsed()) {
                        newNodes.add(createNewListItem(range));
                    }
                    newNodes.add(cellContainer);
                    point = HtmlRangePoint.createAfter(cellContainer);
                }
                HtmlRange range = HtmlRange.atPoint(point).endOf(element);
                if (!range.isCollapsed()) {
                    newNodes.add(createNewListItem(range));
                }
                for (HtmlNode node : newNodes) {
                    InternalRichTextNode newRichTextNode = factory.createFor(node);
                    // Inserting each node before this item keeps the new nodes in document order,
                    // and each is cleaned up right away.
                    getParent().insertChildBefore(newRichTextNode, this);
                    newRichTextNode.cleanUp();
                }

                // The content now lives in the new nodes, so the original item is removed and
                // nothing more is processed.
                removeFromParent();
                return;
            }
        }
        processChildren();
    }

    @NotNull
    private HtmlElement createNewListItem(@NotNull HtmlRange splittingRange) {
        // The shallow clone keeps the li tag and its attributes but no children; surroundContents
        // then moves the range's content into it.
        final HtmlElement listItem = element.cloneNode(false).asElement();
        splittingRange.execute().surroundContents(listItem);
        return listItem;
    }

}

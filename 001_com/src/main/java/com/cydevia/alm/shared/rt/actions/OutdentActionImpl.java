/*
 * Removes left-margin indentation from divs that enclose or lie inside a selection within one cell
 * container. The constructor fixes the working range, and isEnabled and execute both start from
 * hasParentDivWithMarging, which looks for a margin div between the range and the container. If
 * one encloses the range, splitContainer splits the ancestors around a temporary span up to that
 * div and clears its margin. Otherwise the outermost margin divs inside the range lose their
 * margins. Both paths end by replacing the span with its content and returning that content's
 * range.
 */
package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangeTreeIterator;
import com.cydevia.alm.shared.rt.actions.list.ListUtils;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextDiv;
import com.cydevia.alm.shared.util.HtmlUtils;

import org.jetbrains.annotations.NotNull;

/**
 * Outdent algorithm implementation.
 */
public class OutdentActionImpl {

    @NotNull
    private HtmlElement cellContainer;
    @NotNull
    private HtmlRange range;
    
    /**
     * Constructor.
     * @param range range.
     * @param cellContainer cell container.
     */
    public OutdentActionImpl(@NotNull HtmlRange range, @NotNull HtmlElement cellContainer) {
        this.cellContainer = cellContainer;
        // A paragraph container is taken as a whole node; any other container has the range
        // expanded by ListUtils within the container's contents.
        this.range = cellContainer.is().p() ? HtmlRange.createForNode(cellContainer) : ListUtils.expandSelectionRangeInText(range, HtmlRange
                .createForNodeContents(cellContainer));
    }
    
    
    /**
     * Check whether action can be executed in the current context.  
     * @return true if action can be executed.
     */
    public boolean isEnabled() {
        if (!hasParentDivWithMarging() && findAllChildDivs(range).isEmpty()) {
            return false;
        }
        return true;
    }
    
    private boolean hasParentDivWithMarging() {
        HtmlNode containerDiv = range.analyze().getCommonAncestorContainer().findAncestor(new ModelNodeSelector<HtmlNode>() {
            @Override
            public boolean matches(@NotNull HtmlNode node) {
                // The search also stops at the container, so a margin div outside the cell is
                // never found; reaching the container first, or nothing, means no enclosing margin
                // div.
                if (node == cellContainer || isDivWithMargin(node)) {
                    return true;
                }
                return false;
            }
        });
        if (containerDiv == null || containerDiv == cellContainer) {
            return false;
        }
        return true;
    }
    
    @NotNull
    private StrictList<HtmlElement> findAllChildDivs(HtmlRange rangeForChildren) {
        final StrictList<HtmlElement> divs = new StrictListImpl<HtmlElement>();
        new HtmlRangeTreeIterator(rangeForChildren).visit(new HtmlRangeTreeIterator.Visitor() {
            @Override
            public boolean visit(@NotNull HtmlNode node) {
                if (isDivWithMargin(node)) {
                    divs.add(node.asElement());
                }
                return false;
            }
            @Override
            public boolean shouldGoDeep(@NotNull HtmlNode node) {
                // Tables, lists, paragraphs and margin divs are not entered, so only the outermost
                // margin divs outside those structures are collected.
                if (node.is().table() || node.is().xl() || node.is().p() || isDivWithMargin(node)) {
                    return false;
                }
                return true;
            }
        });
        return divs;
    }
    
    /**
     * Executes action in the current context.
     * @return range of newly inserted content.
     */
    @NotNull
    public HtmlRange execute() {
        if (hasParentDivWithMarging()) {
            return splitContainer();    
        } else {
            HtmlElement tempElement = cellContainer.createNewElement().span();
            // The temporary span turns the selected content into one subtree that the div search
            // can cover and that replaceByContent later unwraps.
            range.execute().surroundContents(tempElement);
            HtmlRange rangeForChildren = HtmlRange.createForNodeContents(tempElement);
            StrictList<HtmlElement> divs = findAllChildDivs(rangeForChildren);
            for (HtmlElement div : divs) {
                // The whole left margin is cleared, not reduced by one step: a div at 120 ends up
                // with no margin.
                div.getStyle().getMarginLeft().clear();
                div.getStyle().writeToElement(RichTextDiv.DIV_ALLOWED_STYLES);
            }
            return HtmlUtils.replaceByContent(tempElement);
        }
    }
    
    @NotNull
    private HtmlRange splitContainer() {
        HtmlElement tempElement = cellContainer.createNewElement().span();
        range.execute().surroundContents(tempElement);
        HtmlElement currentElement = tempElement;
        // Relies on execute calling this only when an enclosing margin div exists, so the climb
        // reaches it. Each pass splits the parent at positions splitPoint and splitPoint+1 and
        // continues with the first element the split returns.
        while (!isDivWithMargin(currentElement)){
            HtmlElement currentParent = currentElement.getParent();
            int splitPoint = currentParent.getIndexOfChild(currentElement);
            StrictList<HtmlElement> newElements =  HtmlUtils.splitElement(currentParent, new StrictListImpl<Integer>(splitPoint, splitPoint + 1));
            currentElement = newElements.get(0);
        }
        currentElement.getStyle().getMarginLeft().clear();
        currentElement.getStyle().writeToElement(RichTextDiv.DIV_ALLOWED_STYLES);
        return HtmlUtils.replaceByContent(tempElement);
    }
    
    private boolean isDivWithMargin(HtmlNode node) {
        if (!(node.is().div())) {
            return false;
        }
        Double margin = node.asElement().getStyle().getMarginLeft().getLength();
        if (margin == null) {
            return false;
        } 
        // A div counts when its left margin is at least one step less a 0.1 tolerance: 39.95
        // counts, 20 does not.
        if ((double) margin - NormalTextIndentAction.indent > - 0.1) {
            return true;
        }
        return false;
    }
    
}

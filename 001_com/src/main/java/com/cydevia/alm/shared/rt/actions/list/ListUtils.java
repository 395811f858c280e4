/*
 * Static helpers that the list actions use for several jobs: locating list, list-item and cell
 * ancestors of range points, widening ranges to line and block boundaries, splitting ranges into
 * br-separated lines, and tidying nested lists after edits. Ancestor searches go through
 * getParents, which stops at the nearest table cell, so a list outside the cell holding a point is
 * never returned. Outermost-list lookups (findParentListElement) drive the selection checks, while
 * nearest-ancestor lookups serve list items and findList.
 */
package com.cydevia.alm.shared.rt.actions.list;

import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlNodeSelectorTag;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangeIterator;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;
import com.cydevia.alm.shared.rt.parts.impl.CellUtils;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.util.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ListUtils
{
    @Nullable
    private static HtmlRange adjustBorder(@NotNull HtmlRange initialBorder, @NotNull HtmlRangePoint point)
    {
        // If the point lies in a cell, the border is clipped to that cell's contents; the
        // intersection may be null when they do not overlap.
        HtmlNode cell = findParentCellElement(point);

        if (cell != null)
        {
            return initialBorder.intersect(HtmlRange.createForNodeContents(cell));
        }

        return initialBorder;
    }

    public static void cleanList(@NotNull HtmlElement listElement)
    {
        // Empty sub-lists go first so that lists they separated become adjacent and can be merged:
        // children [ul, empty ul, ul] become [ul, ul] and then one ul.
        removeEmptySubLists(listElement);
        mergeSubLists(listElement);
    }

    @NotNull
    public static HtmlRange expandRange(@NotNull HtmlRange range, @NotNull HtmlRange border)
    {
        HtmlRangePoint newStartPoint = border.getStart();
    
        // Part of the border before the selection; the last br in it marks the start of the
        // selection's line.
        HtmlRange preTreeRange = HtmlRange.atPoint(border.getStart()).atPoint(range.getStart());
    
        if (!preTreeRange.isCollapsed())
        {
            StrictList<HtmlNode> allLeafs = HtmlUtils.getAllLeafs(preTreeRange);
    
            // Scanned backwards so the nearest br before the selection wins; with no br the start
            // stays at the border start.
            for (int i = allLeafs.size() - 1; i >= 0; i--)
            {
                HtmlNode node = allLeafs.get(i);
    
                if (node.is().br())
                {
                    newStartPoint = HtmlRangePoint.createAfter(node);
                    break;
                }
            }
        }
    
        HtmlRangePoint newEndPoint = border.getEnd();
    
        // Part of the border after the selection; its first br ends the line. For leaves a, br, b,
        // c, br, d with c selected, the result runs from after the first br to after the second,
        // so the closing br is included.
        HtmlRange postTreeRange = HtmlRange.atPoint(range.getEnd()).atPoint(border.getEnd());
    
        if (!postTreeRange.isCollapsed())
        {
            StrictList<HtmlNode> allLeafs = HtmlUtils.getAllLeafs(postTreeRange);
    
            for (int i = 0; i < allLeafs.size(); i++)
            {
                HtmlNode node = allLeafs.get(i);
    
                if (node.is().br())
                {
                    newEndPoint = HtmlRangePoint.createAfter(node);
                    break;
                }
            }
        }
    
        HtmlRange newBorder = HtmlRange.atPoint(newStartPoint).atPoint(newEndPoint);
        return newBorder;
    }

    @NotNull
    public static HtmlRange expandSelectionRangeInText(@NotNull HtmlRange selectionRange, @NotNull HtmlRange formattingRange)
    {
        // notNull asserts that the selection start overlaps the clipped border.
        formattingRange = ObjectUtils.notNull(adjustBorder(formattingRange, selectionRange.getStart()));

        // Looks back from the selection start and forward from the selection end for the nearest
        // element accepted by isBorderElementForExpansion, then narrows the range to lie between
        // them, so expansion does not cross such a block.
        HtmlElement previousBorderElement = findNextBorderElement(selectionRange.getStart(), formattingRange.getStart(), false);
        HtmlElement nextBorderElement = findNextBorderElement(selectionRange.getEnd(), formattingRange.getEnd(), true);
    
        formattingRange = HtmlRange.atPoint(previousBorderElement != null ? HtmlRangePoint.createAfter(previousBorderElement) : formattingRange.getStart()).atPoint(nextBorderElement != null ? HtmlRangePoint.createBefore(nextBorderElement) : formattingRange.getEnd());
    
        // Final widening to the enclosing br-delimited line inside that block.
        return expandRange(selectionRange, formattingRange);
    }

    @Nullable
    public static HtmlElement findCommonParentList(@NotNull HtmlRange range)
    {
        // Both ends must resolve to the same outermost list; a range spanning two top-level lists
        // returns null.
        range = range.shrinkBoundariesToContent(true, false);
        HtmlElement startListElement = findParentListElement(range.getStart().getContainer());
        HtmlElement endListElement = findParentListElement(range.getEnd().getContainer());
    
        if (startListElement != null && startListElement == endListElement)
        {
            return startListElement;
        }
        else
        {
            return null;
        }
    }

    @Nullable
    public static HtmlElement findList(@NotNull HtmlRange range)
    {
        range = range.shrinkBoundariesToContent(true, false);
        // Unlike findCommonParentList, this uses the nearest list around each end, so both ends
        // must sit in the same innermost list.
        HtmlElement startListElement = findListElement(range.getStart().getContainer());
        HtmlElement endListElement = findListElement(range.getEnd().getContainer());
    
        if (startListElement != null && startListElement == endListElement)
        {
            return startListElement;
        }
        else
        {
            return null;
        }
    }

    @Nullable
    private static HtmlElement findNextBorderElement(@NotNull HtmlRangePoint point, @NotNull HtmlRangePoint stopPoint, boolean forward)
    {
        HtmlRange range = HtmlRange.atPoint(point).atPoint(stopPoint);
    
        // When searching backwards the point lies after the stop point, so the range is reordered
        // before iterating.
        if (!range.isNormalized())
        {
            range = range.getNormalized();
        }
    
        HtmlRangeIterator iterator = new HtmlRangeIterator(range, forward);
    
        while(iterator.hasNext())
        {
            HtmlNode node = iterator.next();
    
            if (isBorderElementForExpansion(node))
            {
                return node.asElement();
            }
        }
    
        return null;
    }

    @Nullable
    private static HtmlNode findParentCellElement(@NotNull HtmlRangePoint point)
    {
        // Starts at the container itself and climbs to the root using CellUtils.isCellElement,
        // with no table-cell stop.
        HtmlNode node = point.getContainer();
    
        while (node != null)
        {
            if (CellUtils.isCellElement(node))
            {
                return node;
            }
    
            node = node.getParent();
        }
    
        return null;
    }

    @Nullable
    public static HtmlElement findParentListElement(@NotNull HtmlRangePoint point)
    {
        return findParentListElement(point.getContainer());
    }

    @Nullable
    public static HtmlElement findParentListElement(@NotNull HtmlNode node)
    {
        // Parents are ordered top-down, so the first match is the outermost list below the nearest
        // table cell; the node itself counts.
        for (HtmlNode parent : getParents(node))
        {
            if (parent.is().xl())
            {
                return parent.asElement();
            }
        }

        return null;
    }

    @Nullable
    public static HtmlElement findListElement(@NotNull HtmlNode node)
    {
        StrictListImpl<HtmlNode> parents = getParents(node);

        // Iterates bottom-up, so the nearest list ancestor, or the node itself, is returned.
        for (int i = parents.size() - 1; i >= 0; i--)
        {
            HtmlNode parent = parents.get(i);

            if (parent.is().xl())
            {
                return parent.asElement();
            }
        }

        return null;
    }

    @Nullable
    public static HtmlElement findParentListItemElement(@NotNull HtmlNode node)
    {
        StrictListImpl<HtmlNode> parents = getParents(node);

        // Also bottom-up: the innermost li wins for nested lists.
        for (int i = parents.size() - 1; i >= 0; i--)
        {
            HtmlNode currentNode = parents.get(i);

            if (currentNode.is().li())
            {
                return currentNode.asElement();
            }
        }

        return null;
    }

    @Nullable
    public static HtmlElement findParentListItemElement(@NotNull HtmlRangePoint point)
    {
        return findParentListItemElement(point.getContainer());
    }

    @Nullable
    public static HtmlNode findParentTableCellElement(@NotNull HtmlRangePoint point)
    {
        return point.getContainer().findAncestor(HtmlUtils.TABLE_CELL_SELECTOR);
    }

    @Nullable
    public static HtmlElement findParentTableCellElement(@NotNull HtmlRange range)
    {
        // Same check as for lists, but this check more simple, because
        // List are from several list items (display:list-item), from the other side
        // Table is a single element.

        HtmlNode startCell = findParentCellElement(range.getStart());
        HtmlNode endCell = findParentCellElement(range.getEnd());

        // Two ends that are both outside any cell also return null.
        if (startCell == endCell && startCell != null)
        {
            return startCell.asElement();
        }
        else
        {
            return null;
        }
    }

    @NotNull
    private static StrictListImpl<HtmlNode> getParents(@NotNull HtmlNode node)
    {
        // Builds the chain root-first by inserting at index 0; the walk stops before the first
        // table cell element, which is left out. For text in an li in a ul inside a td, the result
        // is [ul, li, text].
        StrictListImpl<HtmlNode> parents = new StrictListImpl<>();
        HtmlNode parent = node;

        while (parent != null && !CellUtils.isTableCellElement(parent))
        {
            parents.add(0, parent);

            parent = parent.getParent();
        }

        return parents;
    }

    public static boolean isBorderElementForExpansion(@NotNull HtmlNode node)
    {
        if (node.is().table() || node.is().xl() || node.is().div() || node.is().p())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static boolean isInsideSomeList(@NotNull HtmlRange range)
    {
        if (findCommonParentList(range) != null)
        {
            return true;
        }
        return false;
    }

    public static boolean isInsideTable(@NotNull HtmlRange range)
    {
        // Only the start point is checked.
        if (findParentTableCellElement(range.getStart()) != null)
        {
            return true;
        }

        return false;
    }

    private static void mergeSubLists(@NotNull HtmlElement listElement)
    {
        StrictList<HtmlNode> childNodes = listElement.getChildNodes();
        // Snapshot of the children, because merging removes nodes from the node's child list.
        HtmlNode[] children = childNodes.toArray(new HtmlNode[childNodes.size()]);

        // Walks from the end so chains fold left: for adjacent lists A, B, C, the children of C
        // move into B, then those of B (now including C's) move into A. Only immediately adjacent
        // siblings merge; any node between them, even text, keeps them apart.
        for (int i = children.length - 1; i > 0; i--)
        {
            HtmlNode previous = children[i - 1];
            HtmlNode current = children[i];

            if (current.is().xl() && previous.is().xl())
            {
                previous.asElement().getChildNodes().addAll(current.asElement().getChildNodes().toArrayList());

                current.removeFromParent();
            }
        }

        // Each remaining child list is then merged the same way, level by level.
        for (HtmlNode htmlNode : childNodes)
        {
            if (htmlNode.is().xl())
            {
                mergeSubLists(htmlNode.asElement());
            }
        }
    }

    private static void removeEmptySubLists(@NotNull HtmlElement listElement)
    {
        List<HtmlElement> emptyLists = new ArrayList<>();

        for (HtmlNode htmlNode : listElement.getChildNodes())
        {
            if (htmlNode.is().xl())
            {
                // Recursion runs first, so a list whose only content was empty lists has child
                // count 0 when checked and is removed as well. The top-level listElement itself is
                // never removed.
                removeEmptySubLists(htmlNode.asElement());

                if (htmlNode.getChildCount() == 0)
                {
                    emptyLists.add(htmlNode.asElement());
                }
            }
        }

        // Removal is deferred so the child list is not changed while it is iterated.
        for (HtmlElement elementForRemove : emptyLists)
        {
            elementForRemove.removeFromParent();
        }
    }

    @NotNull
    public static HtmlRange replaceListByChildren(@NotNull HtmlElement list)
    {
        // Unlike the ListUnmarker version, items are unwrapped rather than replaced by divs; each
        // gets a trailing br so its text ends its own line.
        StrictList<HtmlNode> listElements = new StrictListImpl<>(list.getChildNodes());
        HtmlRange result = HtmlUtils.replaceByContent(list);

        for (HtmlNode item : listElements)
        {
            if (item.is().li())
            {
                item.asElement().appendChild(item.createNewElement().br());

                result = HtmlUtils.replaceByContent(item.asElement());
            }
            else if (item.is().xl())
            {
                result = replaceListByChildren(item.asElement());
            }
        }

        // Returns the range from the last replaceByContent call, that is, the last item processed,
        // nested ones included; with no children it is the range from unwrapping the list itself.
        return result;
    }
    
    @NotNull
    public static StrictList<HtmlRange> splitRangeByLines(@NotNull HtmlRange range)
    {
        StrictList<HtmlRange> result = new StrictListImpl<>();

        if (!range.isCollapsed())
        {
            // Each br closes a line ending at that br, and the leaf after it starts the next.
            // Leaves a, br, b give [a..br] and [b..b]; leaves a, br give only [a..br], because the
            // start becomes null after the last br.
            StrictList<HtmlNode> allLeafs = HtmlUtils.getAllLeafs(range);

            HtmlNode currentStartNode = allLeafs.get(0);
            HtmlNode currentEndNode = currentStartNode;

            for (int i = 0; i < allLeafs.size(); i++)
            {
                HtmlNode node = allLeafs.get(i);

                if (node.is().br())
                {
                    if (currentStartNode != null)
                    {
                        result.add(HtmlRange.startOf(currentStartNode).endOf(node));
                    }

                    if (i + 1 < allLeafs.size())
                    {
                        currentStartNode = allLeafs.get(i + 1);
                    }
                    else
                    {
                        currentStartNode = null;
                    }
                }
                else
                {
                    currentEndNode = node;
                }
            }

            // Adds the trailing line when leaves remain after the last br; a collapsed range
            // returns an empty list.
            if (currentStartNode != null)
            {
                result.add(HtmlRange.startOf(currentStartNode).endOf(currentEndNode));
            }

            return result;
        }
        else
        {
            return result;
        }
    }

    public static void trimListItem(@NotNull HtmlElement newListItem)
    {
        // Strips leading br elements, then trailing ones.
        ListUtils.removeBr(newListItem, true);
        ListUtils.removeBr(newListItem, false);
    }

    public static void removeBr(@NotNull HtmlElement newListItem, boolean fromStart)
    {
        // Style containers are passed over, and br nodes are removed until the first other node,
        // which stops the scan.
        HtmlRangeIterator iterator = new HtmlRangeIterator(HtmlRange.createForNodeContents(newListItem), fromStart);
    
        while(iterator.hasNext())
        {
            HtmlNode node = iterator.next();
    
            if (HtmlUtils.isStyleContainer(node))
            {
                continue;
            }
    
            if (node.is().br())
            {
                node.removeFromParent();
            }
            else
            {
                break;
            }
        }
    }

    private static boolean inDifferentTableCells(@NotNull HtmlRange range)
    {
        // Two points outside any cell compare equal (both null) and count as the same cell.
        if (findParentTableCellElement(range.getStart()) != findParentTableCellElement(range.getEnd()))
        {
            return true;
        }

        return false;
    }

    public static boolean isSupportedSelection(@NotNull HtmlRange range)
    {
        if (inDifferentTableCells(range))
        {
            return false;
        }

        HtmlElement startListElement = findParentListElement(range.getStart());
        HtmlElement endListElement = findParentListElement(range.getEnd());

        // A selection touching no list at all is allowed.
        if (startListElement == null && endListElement == null)
        {
            return true;
        }

        // Rejects ends in different outermost lists, or only one end in a list.
        if (startListElement != endListElement)
        {
            return false;
        }

        if (ObjectUtils.notNull(startListElement).is().xl())
        {
            // Supported only if the shared list holds at least one li somewhere inside it.
            if (ObjectUtils.notNull(startListElement).findDescendant(new HtmlNodeSelectorTag(HtmlTag.li)) != null)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if (findParentListItemElement(range.getStart()) != findParentListItemElement(range.getEnd()))
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    @NotNull
    public static StrictList<HtmlElement> collectListsForRemove(@NotNull HtmlRange range)
    {
        StrictList<HtmlElement> result = new StrictListImpl<>();

        // A start inside a list yields just that outermost list.
        HtmlElement list = findParentListElement(range.getStart());
        if (list != null)
        {
            return new StrictListImpl<>(list);
        }

        HtmlRange containerRange = range.analyze().getCommonAncestorContainerRange();

        HtmlNode container = containerRange.getStart().getContainer();

        int startOffset = containerRange.getStart().getOffset();
        int endOffset = containerRange.getEnd().getOffset();

        // Otherwise only direct children of the common container within the offsets are checked:
        // children [p, ul, p, ol] with offsets 0 and 4 give [ul, ol]. Lists nested deeper are not
        // collected.
        for (int index = startOffset; index < endOffset; index++)
        {
            HtmlNode currentNode = container.getChild(index);

            if (currentNode.is().xl())
            {
                result.add(currentNode.asElement());
            }
        }

        return result;
    }
}

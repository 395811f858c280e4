/*
 * Turns the selected run of list items into plain div lines, while the unselected items before and
 * after stay as lists. All the work runs in the constructor. The range is narrowed by
 * SelectionInListHelper and the first and last selected items are found. They are wrapped in a
 * temporary div, which repeated element splits lift out of the list; the remaining list pieces are
 * tidied, and the temporary div is unwrapped with each item replaced by a new div. Results are
 * then read through getBorderLists, getNewContainers and getRange, and the static unmark applies
 * this once per list.
 */
package com.cydevia.alm.shared.rt.actions.list;

import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlNodeSelectorTag;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.actions.AbstractFormattingAction;
import com.cydevia.alm.shared.rt.parts.impl.CellUtils;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;

/**
 * Creates uplevel text around list items
 * from first to last selected.
 * Items before and after selected part of list items
 * will be marked as lists.
 */
public class ListUnmarker
{
    /**
     * Selection being processed; surround sets it to null, and a null value from adjustRange makes
     * execute do nothing.
     */
    private HtmlRange range;
    private HtmlNode commonContainer;
    private HtmlElement startListItemElement;
    private HtmlElement startParentList;
    private HtmlElement endListItemElement;
    private HtmlElement endParentList;
    /**
     * Temporary div that holds the selected items from surround until replaceListByChildren
     * unwraps it.
     */
    private HtmlElement tempElement;
    /**
     * List fragments kept after the split; each is cleaned at most once.
     */
    private StrictList<HtmlElement> borderLists = new StrictListImpl<>();
    /**
     * Divs created in place of former list items, in document order; getRange uses the last one.
     */
    private StrictList<HtmlElement> newContainers = new StrictListImpl<>();

    @NotNull
    public static StrictList<ListUnmarker> unmark(@NotNull HtmlRange selectionRange, @NotNull StrictList<HtmlElement> lists)
    {
        StrictList<ListUnmarker> result = new StrictListImpl<>();

        StrictList<HtmlRange> ranges = new StrictListImpl<>();
        for (HtmlElement list : lists)
        {
            // notNull asserts that each list overlaps the selection; every intersection is
            // computed before the first ListUnmarker edits the tree in the loop below.
            ranges.add(ObjectUtils.notNull(selectionRange.intersect(HtmlRange.createForNodeContents(list))));
        }

        for(HtmlRange currentRange : ranges) {
            result.add(new ListUnmarker(currentRange));
        }
        return result;
    }

    public ListUnmarker(@NotNull HtmlRange range)
    {
        this.range = range;
        adjustRange();
        execute();
    }

    private void adjustRange()
    {
        SelectionInListHelper helper = new SelectionInListHelper(range);
        HtmlRange adjustedRange = helper.selectionInsideListItems();
        range = adjustedRange;
    }

    private void execute()
    {
        if (range == null)
        {
            return;
        }

        initBorders();
        surround();
        splitParentList();
        exctractContentFromTempElement();
    }

    private void splitParentList()
    {
        HtmlElement parentList = startParentList;

        // The temporary div must climb to the parent of the outermost list; splitting stops at
        // that level.
        HtmlElement nonSplittableElement = ObjectUtils.notNull(parentList.getParent());

        StrictList<HtmlElement> newClones = null;

        // Each pass splits the current parent around the temporary div at positions index and
        // index+1 and unwraps the first returned piece; the loop relies on this moving the div up
        // one level per pass.
        while (tempElement.getParent() != nonSplittableElement)
        {
            HtmlElement parent = tempElement.getParent();
            int index = parent.getIndexOfChild(tempElement);

            newClones = HtmlUtils.splitElement(parent, new StrictListImpl<Integer>(index, index + 1));

            HtmlUtils.replaceByContent(newClones.get(0));
        }

        // The original list and the second piece of the last split are the list parts left around
        // the lifted div; a part without any li is removed.
        cleanBorderList(parentList);
        cleanBorderList(newClones.get(1));
    }

    private void exctractContentFromTempElement()
    {
        replaceListByChildren(tempElement);
    }

    private void replaceListByChildren(@NotNull HtmlElement list)
    {
        // Children are copied first because replaceByContent moves them out of the list.
        StrictList<HtmlNode> listElements = new StrictListImpl<>(list.getChildNodes());
        HtmlUtils.replaceByContent(list);

        for (HtmlNode item : listElements)
        {
            if (item.is().li())
            {
                // Each item gets a trailing br before HtmlUtils.replaceByAnother puts a new div in
                // its place; that div is recorded for getRange.
                item.asElement().appendChild(item.createNewElement().br());

                HtmlElement newContainer = item.createNewElement().div();

                newContainers.add(newContainer);

                HtmlUtils.replaceByAnother(newContainer, item);
            }
            else if (item.is().xl())
            {
                // Nested lists are unwrapped recursively so their items become divs too; other
                // nodes stay as unwrapped content.
                replaceListByChildren(item.asElement());
            }
        }
    }

    private void cleanBorderList(@NotNull HtmlElement borderList)
    {
        // Keeps a fragment from being cleaned twice when both calls receive the same element.
        if (borderLists.contains(borderList))
        {
            return;
        }

        HtmlNode li = borderList.findDescendant(new HtmlNodeSelectorTag(HtmlTag.li));

        if (li == null)
        {
            borderList.removeFromParent();
        }
        else
        {
            // Kept fragments lose their id; ListUtils.cleanList then removes empty sub-lists and
            // merges adjacent ones.
            borderList.setId(null);
            ListUtils.cleanList(borderList);
            borderLists.add(borderList);
        }
    }

    private void initBorders()
    {
        StrictList<HtmlNode> nodes = getSubTreeTopLevelNodes();
        startListItemElement = getFirstList(nodes, true);
        // findParentListElement returns the outermost list ancestor, so start and end items in
        // nested lists still resolve to the same top list.
        startParentList = ListUtils.findParentListElement(startListItemElement);

        if (startParentList == null)
        {
            throw new IllegalStateException("List item without parent list is not expected.");
        }

        endListItemElement = getFirstList(nodes, false);
        endParentList = ListUtils.findParentListElement(endListItemElement);

        if (endParentList == null)
        {
            throw new IllegalStateException("List item without parent list is not expected.");
        }

        // Both ends must belong to one outermost list, since splitParentList only splits that
        // list.
        if (startParentList != endParentList)
        {
            throw new IllegalStateException("List item without parent list is not expected.");
        }
    }

    private void surround()
    {
        tempElement = startListItemElement.createNewElement().div();

        // Spans from just before the first item to just after the last, so whole li elements are
        // moved into the temporary div.
        HtmlRange cutRange = HtmlRange.before(startListItemElement).after(endListItemElement);

        cutRange.execute().surroundContents(tempElement);

        // Cleared after the move; the selection is not read again.
        range = null;
    }

    @NotNull
    private HtmlElement getFirstList(@NotNull StrictList<HtmlNode> nodes, boolean forward)
    {
        // Prefers the li around the range start, or the range end when forward is false. If that
        // point is in no li, it falls back to the first or last li among the top-level nodes of
        // the selected subtree.
        HtmlElement listItemElement = ListUtils.findParentListItemElement(forward ? range.getStart() : range.getEnd());

        if (listItemElement == null)
        {
            listItemElement = CellUtils.findFirstListItem(nodes, forward);
        }

        if (listItemElement == null)
        {
            throw new IllegalStateException("Selected range is not inside a list item and it does not contain any list item.");
        }

        return listItemElement;
    }

    @NotNull
    private StrictList<HtmlNode> getSubTreeTopLevelNodes()
    {
        StrictList<HtmlNode> nodes = new StrictListImpl<>();
        // Only the common container's children between its start and end offsets are collected:
        // offsets 1 and 3 give children 1 and 2. A non-element container is returned alone.
        HtmlRange commonAncestorContainerRange = range.analyze().getCommonAncestorContainerRange();
        commonContainer = commonAncestorContainerRange.getStart().getContainer();

        if (commonContainer.isElement())
        {
            StrictList<HtmlNode> childNodes = commonContainer.asElement().getChildNodes();

            for (int i = commonAncestorContainerRange.getStart().getOffset(); i < commonAncestorContainerRange.getEnd().getOffset(); i++)
            {
                nodes.add(childNodes.get(i));
            }

            return nodes;
        }
        else
        {
            nodes.add(commonContainer);
            return nodes;
        }
    }

    public StrictList<HtmlElement> getBorderLists()
    {
        return borderLists;
    }

    public StrictList<HtmlElement> getNewContainers()
    {
        return newContainers;
    }

    @NotNull
    public HtmlRange getRange()
    {
        HtmlRange result;

        // Selects the content of the last new div, then collapses it with collapse(false) to give
        // a caret position.
        result = AbstractFormattingAction.selectContentAnAddFakeTextInEmptyElement(newContainers.getLast());

        if (!result.isCollapsed())
        {
            result = result.collapse(false);
        }

        return result;
    }
}

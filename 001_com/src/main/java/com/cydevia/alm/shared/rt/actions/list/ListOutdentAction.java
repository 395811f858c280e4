/*
 * Outdents the list items covered by a selection by one level. The constructor narrows the
 * selection to list items and finds the enclosing list. execute wraps the run of selected items in
 * a temporary list and splits the enclosing list around it. It then either lifts the items into
 * the outer list, or, when items at the enclosing list's own level are selected, turns the middle
 * piece into non-list content. The two flags are cached on first call, and execute computes both
 * before changing any markup, so later part queries see the pre-edit state. getRangeForSelection
 * and getCreatedParts only have results after execute.
 */
package com.cydevia.alm.shared.rt.actions.list;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.actions.AdvancedFormattingAction;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.impl.CellUtils;
import com.cydevia.alm.shared.rt.parts.impl.ListPart;
import com.cydevia.alm.shared.rt.selection.impl.HtmlRangePointStateImpl;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.util.ObjectUtils;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ListOutdentAction implements AdvancedFormattingAction {

    private final CommonRichTextPart part;
    private boolean isEnabled;
    private final HtmlRange selectionRange;
    /**
     * Selection to apply after execute; null until execute sets it.
     */
    private HtmlRange rangeForSelection;
    private final HtmlElement parentListElement;
    /**
     * Cache for hasToplevelListItemsInSelection; null means not yet computed.
     */
    private Boolean hasToplevelListItemsInSelection;
    /**
     * Top-level nodes produced by an outdent from the enclosing list's own level. Left null by
     * execute unless isTopLevelListPartCase holds.
     */
    private StrictList<HtmlNode> createdTopLevelEments;
    /**
     * Start and end points saved relative to their list items, only in the nested case, so the
     * selection can be rebuilt after the items move.
     */
    private HtmlRangePointStateImpl startPointState;
    private HtmlRangePointStateImpl endPointState;
    /**
     * Cache for isTopLevelListPartCase; null means not yet computed.
     */
    private Boolean isTopLevelDleListPartCase;

    public ListOutdentAction(@Nullable CommonRichTextPart part, @NotNull HtmlRange selectionRange) {
        this.part = part;
        selectionRange = selectionRange.shrinkBoundariesToContent(true, false);
        SelectionInListHelper helper = new SelectionInListHelper(selectionRange);
        // May return null, and then the action stays disabled.
        this.selectionRange = helper.selectionInsideListItems();
        this.isEnabled = helper.isInsideSomeList() && this.selectionRange != null;
        this.parentListElement = helper.getParentList();
    }

    @Override
    public boolean isEnabled() {
        return this.isEnabled;
    }

    private boolean hasToplevelListItemsInSelection() {
        if (this.hasToplevelListItemsInSelection == null) {
            // Take the first parent point of each end, bounded by the enclosing list.
            HtmlRangePoint startPointInParentList = this.selectionRange.getStart().getParentPoints(false, this.parentListElement).get(0);
            HtmlRangePoint endPointInParentList = this.selectionRange.getEnd().getParentPoints(true, this.parentListElement).get(0);
            // If either point does not sit directly in the enclosing list, the answer is true
            // without scanning.
            if (startPointInParentList.getContainer() != this.parentListElement || endPointInParentList.getContainer() != this.parentListElement) {
                return this.hasToplevelListItemsInSelection = true;
            } else {
                // Otherwise scan the children between the two offsets. For example, offsets 1 and
                // 3 check children 1 and 2, and any li among them makes the answer true.
                for (int i = startPointInParentList.getOffset(); i < endPointInParentList.getOffset(); i++) {
                    HtmlNode child = this.parentListElement.getChild(i);
                    if (child.is().li()) {
                        return this.hasToplevelListItemsInSelection = true;
                    }
                }
            }
            this.hasToplevelListItemsInSelection = Boolean.FALSE;
        }
        return this.hasToplevelListItemsInSelection;
    }

    @Override
    public boolean isToggled() {
        return false;
    }

    private boolean isTopLevelListPartCase() {
        if (this.isTopLevelDleListPartCase == null) {
            // True only when the part is a ListPart whose own element is the list around the
            // selection start.
            this.isTopLevelDleListPartCase = this.part instanceof ListPart &&
                ListUtils.findParentListElement(this.selectionRange.getStart().getContainer()) == this.part.getElement();
        }
        return this.isTopLevelDleListPartCase;
    }

    @NotNull
    private HtmlElement getStartParentListElement() {
        return ObjectUtils.notNull(ListUtils.findParentListItemElement(this.selectionRange.getStart()));
    }

    @NotNull
    private HtmlElement getEndParentListElement() {
        return ObjectUtils.notNull(ListUtils.findParentListItemElement(this.selectionRange.getEnd()));
    }

    @Override
    public void execute(boolean toggled) {
        if (!isEnabled) {
            return;
        }
        // Read before the markup changes, because the list around the start moves below.
        boolean isTopLevelCase = isTopLevelListPartCase();
        HtmlNode startListItemElement = getStartParentListElement();
        HtmlNode endListItemElement = getEndParentListElement();
        // Spans whole list items from the one holding the start to the one holding the end.
        HtmlRange range = HtmlRange.before(startListItemElement).after(endListItemElement);
        // Must run before surroundContents moves the items, since the saved points are relative to
        // the original items.
        remberOldSelection(startListItemElement, endListItemElement);
        HtmlElement tempList = startListItemElement.createNewElement().ol();
        range.execute().surroundContents(tempList);
        // Must run while tempList still holds the items, because replaceByContent below removes
        // it.
        restoreOldSelection(tempList);
        HtmlElement elementForSplitting = ObjectUtils.notNull(tempList.getParent());
        int splitPoint = elementForSplitting.getIndexOfChild(tempList);
        // Splits the parent at the temporary list and just after it. As used below, the parent
        // keeps the items before it, newElements.get(0) holds the temporary list, and get(1) holds
        // the items after.
        StrictList<HtmlElement> newElements = HtmlUtils.splitElement(elementForSplitting, new StrictListImpl<Integer>(splitPoint, splitPoint + 1));
        // Unwraps the temporary list so the middle piece holds the items directly.
        HtmlUtils.replaceByContent(tempList);
        if (hasToplevelListItemsInSelection()) {
            extractTopLevelItems(elementForSplitting, newElements, isTopLevelCase);
        } else {
            // Nested case: unwrapping the middle piece puts its items at the outer list level, and
            // cleanList then tidies the enclosing list.
            HtmlElement middleListForReplace = newElements.get(0);
            HtmlUtils.replaceByContent(middleListForReplace);
            ListUtils.cleanList(this.parentListElement);
        }
    }

    private void remberOldSelection(HtmlNode startListItemElement, HtmlNode endListItemElement) {
        // In the top-level case nothing is saved, because extractTopLevelItems places the
        // selection instead.
        if (!hasToplevelListItemsInSelection()) {
            this.startPointState = new HtmlRangePointStateImpl(startListItemElement, this.selectionRange.getStart());
            this.endPointState = new HtmlRangePointStateImpl(endListItemElement, this.selectionRange.getEnd());
        }
    }

    private void restoreOldSelection(HtmlElement tempList) {
        if (!hasToplevelListItemsInSelection()) {
            // The boolean picks the search direction, giving the first and the last li of the
            // temporary list.
            HtmlElement firstLi = ObjectUtils.notNull(CellUtils.findFirstListItem(tempList.getChildNodes(), true));
            HtmlElement lastLi = ObjectUtils.notNull(CellUtils.findFirstListItem(tempList.getChildNodes(), false));
            this.rangeForSelection = new HtmlRange(
                ObjectUtils.notNull(this.startPointState.getRestoredPoint(firstLi)),
                ObjectUtils.notNull(this.endPointState.getRestoredPoint(lastLi)));
        }

    }

    /**
     * Turns the middle piece into top-level nodes, then assembles them with the surrounding list
     * pieces and picks the new selection.
     */
    private void extractTopLevelItems(@NotNull HtmlElement firstPartOfList, @NotNull StrictList<HtmlElement> newElements, boolean isTopLevelCase) {
        HtmlElement middleListForReplace = newElements.get(0);
        this.createdTopLevelEments = new NonRecursiveUnList(middleListForReplace, isTopLevelCase).execute();
        // An empty first piece is removed rather than kept as an empty list.
        if (firstPartOfList.isEmpty()) {
            firstPartOfList.removeFromParent();
        } else {
            // Keeps document order: first piece, converted nodes, last piece.
            this.createdTopLevelEments.add(0, firstPartOfList);
        }
        HtmlElement lastPartOfList = newElements.get(1);
        if (lastPartOfList.isEmpty()) {
            lastPartOfList.removeFromParent();
        } else {
            this.createdTopLevelEments.add(lastPartOfList);
        }
        cleanCreatedParts();
        this.rangeForSelection = null;
        // Walks backwards to find the last node that is not a list, and collapses the selection
        // inside its content.
        for (int i = createdTopLevelEments.size() - 1; i >= 0; i--) {
            HtmlNode topLevelElement = this.createdTopLevelEments.get(i);
            if (!topLevelElement.is().xl()) {
                this.rangeForSelection = HtmlRange.createForNodeContents(topLevelElement).shrinkBoundariesToContent(true, false).collapse(true);
                break;
            }
        }
        // Outside the top-level list part case the list is dropped, so getCreatedParts returns
        // nothing.
        if (!isTopLevelListPartCase()) {
            this.createdTopLevelEments = null;
        }
        // Reached when every created node is a list.
        if (this.rangeForSelection == null) {
            throw new IllegalStateException("Invalid selection");
        }
    }

    /**
     * Clears ids, drops empty lists and merges adjacent lists with the same tag. For example, [ul
     * A, ul B, p] moves A's children to the front of B and removes A. The list's entry for A is
     * then dropped by the detached-node pass below.
     */
    private void cleanCreatedParts() {
        HtmlElement previousNonEmptyList = null;
        for (HtmlNode currentElement : this.createdTopLevelEments) {
            if (currentElement.isElement()) {
                currentElement.asElement().setId(null);
            }
            if (currentElement.is().xl()) {
                if (currentElement.isEmpty()) {
                    currentElement.removeFromParent();
                    continue;
                }
                if (previousNonEmptyList != null && previousNonEmptyList.getTagName().equals(currentElement.getTagName())) {
                    currentElement.asElement().getChildNodes().addAll(0, new StrictListImpl<HtmlNode>(previousNonEmptyList.getChildNodes()));
                    previousNonEmptyList.removeFromParent();
                    ListUtils.cleanList(currentElement.asElement());
                }
                previousNonEmptyList = currentElement.asElement();
            } else {
                // Any non-list node breaks a run, so lists separated by it are not merged.
                previousNonEmptyList = null;
            }
        }
        Iterator<HtmlNode> it = this.createdTopLevelEments.iterator();
        while (it.hasNext()) {
            HtmlNode current = it.next();
            // Nodes removed from the document during the loop above are dropped from the list.
            if (current.getParent() == null) {
                it.remove();
            }
        }
    }

    @Override
    @Nullable
    public HtmlRange getRangeForSelection() {
        return this.rangeForSelection;
    }

    @Override
    @NotNull
    public ReadOnlyStrictList<? extends CommonRichTextPart> getPartsForChange() {
        // The part is reported as changed unless it is a ListPart with top-level items selected.
        // In that case getPartsForRemove handles it, but only for the top-level list part case.
        if (this.part != null && (!(this.part instanceof ListPart) || !hasToplevelListItemsInSelection())) {
            return new ImmutableStrictList<CommonRichTextPart>(this.part);
        }
        return ImmutableStrictList.EMPTY;
    }

    @Override
    @NotNull
    public ReadOnlyStrictList<? extends CommonRichTextPart> getPartsForRemove(@NotNull CommonEventContextWithParts context) {
        if (isTopLevelListPartCase() && hasToplevelListItemsInSelection()) {
            return new ImmutableStrictList<CommonRichTextPart>(this.part);
        }
        return ImmutableStrictList.EMPTY;
    }

    @Override
    @NotNull
    public ReadOnlyStrictList<? extends CommonRichTextPart> getCreatedParts(@NotNull CommonEventContextWithParts context) {
        StrictListImpl<CommonRichTextPart> result = new StrictListImpl<CommonRichTextPart>();
        // Null before execute or outside the top-level case, which gives an empty result.
        if (this.createdTopLevelEments != null) {
            for (HtmlNode element : this.createdTopLevelEments) {
                // Nodes that map to no part are skipped.
                CommonRichTextPart part = context.getParts().getPartFor(element);
                if (part != null) {
                    part.getId();
                    result.add(part);
                }
            }
        }
        return result.toImmutable();
    }
}

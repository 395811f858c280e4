/*
 * Indents the selected list items one level by wrapping them in a new nested list, from the item
 * holding the selection start through the item holding the end. The new list is of the same kind
 * as the list the start sits in. The selection is trimmed once in the constructor, and its points
 * are saved relative to their items before the DOM changes. After wrapping, the points are rebuilt
 * inside the new list and returned by getRangeForSelection. Only the given part, if any, is
 * reported as changed.
 */
package com.cydevia.alm.shared.rt.actions.list;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.html.HtmlTagSelector;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.actions.FormattingAction;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.impl.CellUtils;
import com.cydevia.alm.shared.rt.selection.impl.HtmlRangePointStateImpl;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ListIndentAction implements FormattingAction {

    @Nullable
    private final CommonRichTextPart part;

    @NotNull
    private final HtmlRange selectionRange;

    private final HtmlElement parentListElement;

    private final boolean ordered;

    private HtmlRange rangeForSelection;

    private HtmlRangePointStateImpl startPointState;

    private HtmlRangePointStateImpl endPointState;

    public ListIndentAction(@Nullable CommonRichTextPart part, @NotNull HtmlRange selectionRange) {
        super();
        this.part = part;

        // All later steps use this trimmed range, not the one passed in.
        this.selectionRange = selectionRange.shrinkBoundariesToContent(true, false);

        this.parentListElement = ListUtils.findParentListElement(this.selectionRange.getStart());
        // Fixed at construction; when no parent list is found, ordered is false and indenting
        // makes a UL.
        this.ordered = parentListElement != null && parentListElement.is().ol();

    }

    @Override
    public boolean isEnabled() {
        return ListUtils.isInsideSomeList(selectionRange);
    }

    @Override
    public boolean isToggled() {
        return false;
    }

    @Override
    public void execute(boolean toggled) {
        HtmlNode startListItemElement = ListUtils.findParentListItemElement(selectionRange.getStart());
        HtmlNode endListItemElement = ListUtils.findParentListItemElement(selectionRange.getEnd());

        // A selection end outside any list item leaves the DOM unchanged and rangeForSelection
        // stays null.
        if (startListItemElement == null || endListItemElement == null) {
            return;
        }

        // Spans whole items, so they are moved complete into the new list.
        HtmlRange range = HtmlRange.before(startListItemElement).after(endListItemElement);

        // Must run before surroundContents, while the selection points are still inside their
        // original items.
        remberOldSelection(startListItemElement, endListItemElement);

        // wrap the selected list items into a new nested list of the same kind
        HtmlTagSelector<HtmlElement> tagSelector = startListItemElement.createNewElement();
        HtmlElement list = ordered ? tagSelector.ol() : tagSelector.ul();
        range.execute().surroundContents(list);

        // restore old selection
        restoreOldSelection(list);

        // Tidies the list the selection started in, now that it holds the new nested list.
        ListUtils.cleanList(parentListElement);
    }

    private void remberOldSelection(HtmlNode startListItemElement, HtmlNode endListItemElement) {
        startPointState = new HtmlRangePointStateImpl(startListItemElement, selectionRange.getStart());
        endPointState = new HtmlRangePointStateImpl(endListItemElement, selectionRange.getEnd());
    }

    private void restoreOldSelection(HtmlElement tempList) {
        HtmlElement firstLi = ObjectUtils
                .notNull(CellUtils.findFirstListItem(tempList.getChildNodes(), true));
        HtmlElement lastLi = ObjectUtils
                .notNull(CellUtils.findFirstListItem(tempList.getChildNodes(), false));
        rangeForSelection = new HtmlRange(ObjectUtils.notNull(startPointState.getRestoredPoint(firstLi)),
                ObjectUtils.notNull(endPointState.getRestoredPoint(lastLi)));
    }

    @Override
    @Nullable
    public HtmlRange getRangeForSelection() {
        // Null until execute has wrapped the items.
        return rangeForSelection;
    }

    @Override
    @NotNull
    public ReadOnlyStrictList<? extends CommonRichTextPart> getPartsForChange() {
        // Without a part the action reports no parts to change.
        if (part != null) {
            return new ImmutableStrictList<>(new CommonRichTextPart[] { part });
        }
        return ImmutableStrictList.EMPTY;
    }

}

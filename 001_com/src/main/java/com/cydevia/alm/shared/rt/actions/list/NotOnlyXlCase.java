/*
 * Base list case in which neither list toggle is active, plus Impl, which turns a selection into a
 * new ol or ul. Impl wraps the widened selection in a temporary li and cuts its contents at br
 * elements and cell containers into one range per future item. Each plain range is wrapped in a
 * span, while sublists pass through unchanged. The top-level node around each span then moves into
 * its own li. The new list replaces the temporary li and is cleaned, and convertToList returns a
 * caret at the end of an item.
 */
package com.cydevia.alm.shared.rt.actions.list;

import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlTagSelector;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemPart;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangeFormattingUpdater;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;
import com.cydevia.alm.shared.html.selection.HtmlRangeTreeIterator;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.actions.AbstractFormattingAction;
import com.cydevia.alm.shared.rt.parts.impl.CellUtils;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class NotOnlyXlCase extends ListCase {
    @Override
    public boolean isOlToggled() {
        return false;
    }

    @Override
    public boolean isUlToggled() {
        return false;
    }

    protected static class Impl {

        /**
         * Processor used by getParentStyledElement: create yields a plain span and updateElement
         * returns the element unchanged, while isRelevant selects span, div, sup and sub elements.
         */
        private static class ListElementSplitter implements HtmlRangeFormattingUpdater.ElementProcessor<Void> {

            @NotNull
            public HtmlElement create(@NotNull HtmlTagSelector<HtmlElement> selector) {
                return selector.span();
            }

            public boolean isRelevant(@NotNull HtmlElement element) {
                if (element.is().span() || element.is().div() ||
                        element.is().sup() || element.is().sub()) {
                    return true;
                }
                return false;
            }

            @NotNull
            public HtmlElement updateElement(@NotNull HtmlElement element, @Nullable Void value) {
                return element;
            }
        }

        private static HtmlRangeFormattingUpdater<Void> createSplitter() {
            return new HtmlRangeFormattingUpdater<Void>(new ListElementSplitter());
        }

        @NotNull
        private final HtmlRange selectionRange;
        /**
         * May be null; the IE9 marker check is then skipped.
         */
        private final CommonEventContextWithParts context;

        public Impl(@Nullable CommonEventContextWithParts context, @NotNull HtmlRange selectionRange,
                    @NotNull HtmlRange formattingRange) {
            this.context = context;
            // Every later step works on this widened range rather than on the raw selection.
            this.selectionRange = ListUtils.expandSelectionRangeInText(selectionRange, formattingRange);
        }

        @NotNull
        public HtmlRange convertToList(boolean ordered) {
            HtmlTagSelector<HtmlElement> tagSelector = selectionRange.getStart().getContainer().createNewElement();
            HtmlElement tempElement = tagSelector.li();
            // All selected content goes into one temporary li; that li's parent is where the
            // finished list takes its place.
            selectionRange.execute().surroundContents(tempElement);
            HtmlElement listParent = ObjectUtils.notNull(tempElement.getParent());

            HtmlElement list = createList(ordered, tagSelector, tempElement);

            listParent.replaceChild(list, tempElement);

            ListUtils.cleanList(list);

            // Applies only when a context is present, the browser is IE9 and the list's parent
            // belongs to a WorkItemPart.
            if (isIE9ProblemCase(listParent)) {
                // zero-width marker text in front of the list
                listParent.insertChildBefore(list.createNewTextNode("\u200b\u200b"), list);
            }

            return getCursorAtTheEndOfLastListItem(list);
        }


        @NotNull
        private HtmlRange getCursorAtTheEndOfLastListItem(@NotNull HtmlElement list) {
            // The caret goes into a new span wrapping the collapsed end of the found item's
            // content.
            HtmlElement lastListItem = ObjectUtils.notNull(CellUtils.findFirstListItem(list.getChildNodes(), false));
            HtmlRange endRange = HtmlRange.createForNodeContents(lastListItem).shrinkBoundariesToContent(true, true).collapse(false);
            HtmlElement cursorSpan = lastListItem.createNewElement().span();
            endRange.execute().surroundContents(cursorSpan);
            return AbstractFormattingAction.selectContentAnAddFakeTextInEmptyElement(cursorSpan);
        }

        @NotNull
        private static HtmlElement createList(boolean ordered, @NotNull HtmlTagSelector<HtmlElement> tagSelector, @NotNull HtmlElement tempElement) {
            HtmlElement list = ordered ? tagSelector.ol() : tagSelector.ul();
            // createSpansAndSublists returns items back to front, and each is inserted at index 0,
            // which restores document order: spans s2, s1, s0 end up as li(s0), li(s1), li(s2).
            for (HtmlElement htmlElement : createSpansAndSublists(tagSelector, tempElement)) {
                if (htmlElement.is().span()) {
                    HtmlElement nextListItem = tagSelector.li();
                    // Each span becomes a new li holding the child of the temporary li that
                    // contains the span after splitting, trimmed by ListUtils.trimListItem.
                    nextListItem.appendChild(getParentStyledElement(tempElement, htmlElement));
                    ListUtils.trimListItem(nextListItem);
                    list.insertChild(0, nextListItem);
                } else {
                    list.insertChild(0, htmlElement);
                }
            }
            return list;
        }

        @NotNull
        private static HtmlNode getParentStyledElement(@NotNull final HtmlElement tempElement,
                                                       @NotNull HtmlElement htmlElement) {
            // Runs the splitter over the span, then climbs from the resulting start container to
            // the node whose parent is the temporary li; notNull requires that such a node exists.
            HtmlRange htmlRange = createSplitter().process(HtmlRange.createForNode(htmlElement));
            HtmlNode parentStyledElement = htmlRange.getStart().getContainer().
                    findAncestor(new ModelNodeSelector<HtmlNode>() {

                        public boolean matches(@NotNull HtmlNode node) {
                            if (node.getParent() == tempElement) {
                                return true;
                            } else {
                                return false;
                            }
                        }
                    });
            return ObjectUtils.notNull(parentStyledElement);
        }

        @NotNull
        private static StrictList<HtmlElement> createSpansAndSublists(@NotNull HtmlTagSelector<HtmlElement> tagSelector,
                                                                      @NotNull HtmlElement tempElement) {
            StrictList<HtmlRange> ranges = splitRange(HtmlRange.createForNodeContents(tempElement));
            StrictList<HtmlElement> spansAndSublists = new StrictListImpl<HtmlElement>();
            int countOfRanges = ranges.size();
            // Walks back to front, so wrapping a later range in a span does not shift the child
            // offsets that earlier ranges hold in the same container.
            for (int i = countOfRanges - 1; i >= 0; i--) {
                HtmlRange itemRange = ranges.get(i);
                HtmlElement sublist = findSublist(itemRange);
                if (sublist == null) {
                    HtmlElement newSpan = tagSelector.span();
                    itemRange.execute().surroundContents(newSpan);
                    // With several ranges, the last range is dropped when its span is empty or
                    // whitespace only, as after a trailing br. A single range is always kept, so
                    // the list gets at least one item.
                    if (!(countOfRanges > 1 && i == countOfRanges - 1 &&
                            HtmlUtils.isEmptyOrOnlyWhitespaceNode(newSpan))) {
                        AbstractFormattingAction.selectContentAnAddFakeTextInEmptyElement(newSpan);
                        spansAndSublists.add(newSpan);
                    }
                } else {
                    spansAndSublists.add(sublist);
                }
            }
            return spansAndSublists;
        }

        @Nullable
        private static HtmlElement findSublist(@NotNull HtmlRange itemRange) {
            // A range counts as a sublist when it covers exactly one child of one container and
            // that child passes is().xl(). For example, start (li, 2) and end (li, 3) select child
            // 2.
            if (itemRange.getStart().getContainer() == itemRange.getEnd().getContainer() &&
                    itemRange.getEnd().getOffset() - itemRange.getStart().getOffset() == 1) {
                HtmlNode child = itemRange.getStart().getContainer().getChild(itemRange.getStart().getOffset());
                if (child.is().xl()) {
                    return child.asElement();
                }
            }
            return null;
        }

        private boolean isIE9ProblemCase(@NotNull HtmlElement listParent) {
            if (context != null && context.getUiContext().browserType().isIE9()) {
                return context.getParts().getPartFor(listParent) instanceof WorkItemPart;
            }
            return false;
        }

        @NotNull
        private static StrictList<HtmlRange> splitRange(@NotNull HtmlRange range) {
            StrictList<HtmlRange> result = new StrictListImpl<HtmlRange>();
            HtmlRangePoint currentStartPoint = range.getStart();
            // Each br closes the current range just after itself, so the br stays at the end of
            // its item. A cell container becomes a range of its own, preceded by any non-empty
            // range before it. For example, a<br>b<br>c gives [a<br>], [b<br>], [c].
            for (HtmlElement borderElement : findAllBorderElements(range)) {
                if (CellUtils.isCellContainerElement(borderElement)) {
                    HtmlRange previousRange = new HtmlRange(currentStartPoint, HtmlRangePoint.createBefore(borderElement));
                    if (!previousRange.isCollapsed()) {
                        result.add(previousRange);
                    }
                    result.add(HtmlRange.createForNode(borderElement));
                    currentStartPoint = HtmlRangePoint.createAfter(borderElement);
                } else {
                    HtmlRangePoint nextPoint = HtmlRangePoint.createAfter(borderElement);
                    result.add(new HtmlRange(currentStartPoint, nextPoint));
                    currentStartPoint = nextPoint;
                }
            }
            HtmlRange lastRange = new HtmlRange(currentStartPoint, range.getEnd());
            // The tail after the last border is kept when it is non-empty, or when no range exists
            // yet, so the result is never empty. For example, a<br> yields only [a<br>] because
            // its tail is collapsed.
            if (!lastRange.isCollapsed() || result.isEmpty()) {
                result.add(lastRange);
            }
            return result;
        }

        @NotNull
        private static StrictList<HtmlElement> findAllBorderElements(HtmlRange range) {
            final StrictList<HtmlElement> borderElements = new StrictListImpl<HtmlElement>();
            // Collects br elements and cell containers but does not descend into cell containers,
            // so a br inside a cell never splits the selection.
            new HtmlRangeTreeIterator(range).visit(new HtmlRangeTreeIterator.Visitor() {

                public boolean visit(@NotNull HtmlNode node) {
                    if (node.is().br() || CellUtils.isCellContainerElement(node)) {
                        borderElements.add(node.asElement());
                    }
                    return false;
                }

                public boolean shouldGoDeep(@NotNull HtmlNode node) {
                    return !CellUtils.isCellContainerElement(node);
                }
            });
            return borderElements;
        }

    }
}

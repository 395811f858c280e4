/*
 * Removes inline formatting from the selected part of each editable part, and also strips styling
 * from paragraphs and table elements that the selection touches. The constructor clips the
 * selection to every part's content and keeps one range per part in insertion order. prepare marks
 * each of those parts for change. execute then runs one Impl per part and resets the part
 * afterwards. Each Impl first strips the special elements, then wraps each formatting range in a
 * temporary span and passes it through HtmlRangeFormattingUpdater with Processor. The selection
 * ranges that result are merged into a single selection.
 */
package com.cydevia.alm.shared.rt.parts.impl.commands;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlTagSelector;
import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangeFormattingUpdater;
import com.cydevia.alm.shared.html.selection.HtmlRangeTreeIterator;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.impl.CellUtils;
import com.cydevia.alm.shared.rte.RteCommand;
import com.cydevia.alm.shared.util.HtmlUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Use cases:
 *  1) Selection inside the part.
 *  2) Selection or some parts of the selection is empty.
 *
 */
public class RemoveFormattingCommand implements CommonCommand {
    /**
     * A part whose content does not overlap the selection gets a null intersection and is left
     * out, so prepare and execute never touch it.
     */
    public RemoveFormattingCommand(final @NotNull HtmlRange selectedRange, final @NotNull ImmutableStrictList<EditablePart> parts) {
        for (EditablePart part : parts) {
            HtmlRange range = HtmlRange.createForNodeContents(part.getElement()).intersect(selectedRange);
            if (range != null) {
                part2Range.put(part, range);
            }
        }
    }

    /*package*/ static class Processor implements HtmlRangeFormattingUpdater.ElementProcessor<Object> {
        /**
         * Processor carries the node factory and the part root; the root bounds which elements the
         * updater may rewrite.
         */
        public Processor(final RichTextNodeFactory factory, final HtmlElement root) {
            this.factory = factory;
            this.root = root;
        }
        private final RichTextNodeFactory factory;
        /*package*/ final HtmlElement root;
        /**
         * The second argument must be null, and any other value throws. If the node cannot drop
         * its formatting itself and has a parent, it is swapped for a bare span and the span is
         * returned in its place.
         */
        @Override
        public @NotNull HtmlElement updateElement(final @NotNull HtmlElement element, final @Nullable Object ignored) {
            if (ignored == null) {
                RichTextNode richTextNode = factory.createFor(element);
                HtmlElement parent = element.getParent();
                if (!richTextNode.removeFormatting() && parent != null) {
                    final HtmlElement span = element.createNewElement().span();
                    HtmlUtils.replaceByAnother(span, element);
                    return span;
                }
                return element;
            }
            throw new UnsupportedOperationException();
        }

        /**
         * Only descendants of root qualify; root itself is excluded explicitly, so the part
         * element is never replaced.
         */
        @Override
        public boolean isRelevant(final @NotNull HtmlElement element) {
            return element != root && element.findAncestor(new ModelNodeSelector<HtmlNode>() {
                @Override
                public boolean matches(final @NotNull HtmlNode htmlNode) {
                    if (htmlNode == root) {
                        return true;
                    }
                    return false;
                }
            }) != null;
        }

        /**
         * Elements the updater has to create are always plain spans.
         */
        @Override
        public @NotNull HtmlElement create(final @NotNull HtmlTagSelector<HtmlElement> selector) {
            return selector.span();
        }
    }

    /**
     * Runs the removal on one part element, with every input range clipped to that part's
     * selection.
     */
    public static class Impl implements RteCommand {
        public Impl(final @NotNull HtmlElement root, final @NotNull HtmlRange selectedRange, final @NotNull ReadOnlyStrictList<HtmlRange> formattingRanges, final @NotNull ReadOnlyStrictList<HtmlRange> removeFormattingRanges) {
            this.root = root;
            this.selectedRange = selectedRange;
            // intersect reads the selectedRange field, so that field has to be assigned before
            // these two calls; otherwise the clipping would run against null.
            this.removeFormattingRanges = intersect(removeFormattingRanges);
            this.formattingRanges = intersect(formattingRanges);
        }

        private final HtmlElement root;
        private final HtmlRange selectedRange;
        private final ReadOnlyStrictList<HtmlRange> formattingRanges;
        private final ReadOnlyStrictList<HtmlRange> removeFormattingRanges;

        /**
         * Ancestors of the range's start and end containers are collected as borders, and the
         * visitor skips them; elements that are only partly covered by the range keep their styles
         * here.
         */
        private class VisitorImpl implements HtmlRangeTreeIterator.Visitor {
            public VisitorImpl(final @NotNull HtmlRange currentRange) {
                borders.addAll(HtmlUtils.getParents(currentRange.getStart().getContainer()).toArrayList());
                borders.addAll(HtmlUtils.getParents(currentRange.getEnd().getContainer()).toArrayList());

            }
            private final Set<HtmlNode> borders = new HashSet<HtmlNode>();
            @Override
            public boolean visit(@NotNull final HtmlNode currentNode) {
                if (!borders.contains(currentNode)) {
                    if (isSpecialElement(currentNode)) {
                        removeFormatting(currentNode.asElement());
                    }
                }
                // visit returns false for every node, and shouldGoDeep below always returns true.
                return false;
            }

            @Override
            public boolean shouldGoDeep(@NotNull final HtmlNode htmlNode) {
                return true;
            }
        }
        /**
         * The factory is created once per Impl and is shared by Processor and
         * removeFormatting(HtmlElement).
         */
        private final RichTextNodeFactory factory = new RichTextNodeFactory(null);

        /**
         * Ranges that do not overlap the selection are dropped, so an input list with no overlap
         * gives an empty list.
         */
        private StrictList<HtmlRange> intersect(final @NotNull ReadOnlyStrictList<HtmlRange> ranges) {
            StrictList<HtmlRange> result = new StrictListImpl<HtmlRange>();
            for (HtmlRange range: ranges) {
                HtmlRange currentRange = selectedRange.intersect(range);
                if (currentRange != null) {
                    result.add(currentRange);
                }
            }
            return result;
        }

        /**
         * Special elements are stripped before the temporary spans are inserted, so the styling
         * pass sees the document before it is rewrapped.
         */
        @Override
        public @Nullable HtmlRange execute() {
            removeStylesFromSpecialElements();
            return  removeFormatting();
        }

        private HtmlRange removeFormatting() {
            // With a collapsed selection the formatting ranges are ignored and the caret comes
            // back unchanged.
            if (selectedRange.isCollapsed()) {
                return  selectedRange;
            }
            HtmlRange rangeForSelection = null;
            List<HtmlElement> temporarySpans = new ArrayList<HtmlElement>();
            // The ranges are wrapped from last to first, so each insertion lands after the ranges
            // still waiting to be wrapped. add(0, …) puts the spans back into document order.
            for (int i = formattingRanges.size() - 1; i >= 0; i--) {
                HtmlRange range = formattingRanges.get(i);
                HtmlElement span = root.createNewElement().span();
                range.execute().surroundContents(span);
                temporarySpans.add(0, span);
            }
            // Every span's result is merged into one range; with no formatting ranges the method
            // returns null.
            for (HtmlElement span : temporarySpans) {
                HtmlRange newRange = new HtmlRangeFormattingUpdater<Object>(new Processor(factory, root)).process(HtmlRange.createForNodeContents(span));
                rangeForSelection = rangeForSelection == null ? newRange : rangeForSelection.union(newRange);
            }
            return rangeForSelection;
        }

        /**
         * For each removal range, special ancestors of the common container lose their formatting
         * first, then the tree iterator handles the special elements inside the range.
         */
        private void removeStylesFromSpecialElements() {
            for (HtmlRange currentRange : removeFormattingRanges) {
                HtmlNode commonContainer = currentRange.analyze().getCommonAncestorContainer();
                for (HtmlNode node : HtmlUtils.getParents(commonContainer)) {
                    if (isSpecialElement(node)) {
                        removeFormatting(node.asElement());
                    }
                }
                new HtmlRangeTreeIterator(currentRange).visit(new VisitorImpl(currentRange));
            }
        }

        /**
         * Paragraphs, table cells, cell containers and other non-cell table elements count as
         * special.
         */
        private boolean isSpecialElement(HtmlNode node) {
            if (node.is().p() || CellUtils.isCellElement(node) || CellUtils.isCellContainerElement(node) || CellUtils.isTableNotCellElement(node)) {
                return  true;
            }
            return false;
        }

        private void removeFormatting(final @NotNull HtmlElement element) {
            factory.createFor(element).removeFormatting();
        }
    }

    /**
     * Each part maps to its clipped selection range, and LinkedHashMap keeps the parts in
     * constructor order for prepare and execute.
     */
    private @NotNull final Map<EditablePart, HtmlRange> part2Range = new LinkedHashMap<EditablePart, HtmlRange>();

    @Override
    public boolean prepare(final @NotNull CommonPrepareCommandTransaction transaction) {
        for (EditablePart part : part2Range.keySet()) {
            transaction.partForChange(part);
        }
        return true;
    }

    /**
     * A null result from one part is skipped. The first non-null result starts the union, and the
     * selection is only updated if at least one part produced a range.
     */
    @Override
    public void execute(final @NotNull CommonCommandTransaction transaction) {
        HtmlRange rangeForSelection = null;
        for (Map.Entry<EditablePart, HtmlRange> entry: part2Range.entrySet()) {
            final EditablePart part = entry.getKey();
            final HtmlRange currentRange = entry.getValue();
            HtmlRange newRange = new Impl(part.getElement(), currentRange, part.getFormatterFactory(currentRange).getRangesForSimpleAction(), part.getRangesForRemoveFormatting()).execute();
            if (rangeForSelection == null) {
                rangeForSelection = newRange;
            } else if (newRange != null) {
                rangeForSelection = rangeForSelection.union(newRange);
            }
            // The part is reset after its DOM was rewritten directly.
            part.reset();
        }

        if (rangeForSelection != null) {
            transaction.getEventContext().setHtmlRange(rangeForSelection);
        }
    }
}

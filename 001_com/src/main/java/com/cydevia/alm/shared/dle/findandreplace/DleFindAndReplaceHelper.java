/*
 * Find-and-replace support for a document made of rich-text parts. A single-replace command
 * resolves one occurrence to its part and swaps the text. A replace-all command gathers every
 * editable match across all parts in prepare, replaces them in execute, and reports found and
 * replaced counts through a callback. Static helpers walk the parts forward or backward, wrapping
 * at the document ends, to find the nearest part with matches. An IE-only pair of methods sets
 * contentEditable to true on elements around a range and later back to false, sharing a list of
 * node references that the pre-fix fills and the post-fix reads.
 */
package com.cydevia.alm.shared.dle.findandreplace;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonHybridCommand;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.findandreplace.manager.TextOccurrence;
import com.cydevia.alm.shared.dle.findandreplace.manager.TextRange;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.PartVisitor;
import com.cydevia.alm.shared.rt.parts.fnr.RangeHolder;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.input.HtmlNodeReference;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import java.util.ArrayList;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleFindAndReplaceHelper {

    /**
     * Attribute name written by both IE fixes: the pre-fix sets it to "true" and the post-fix sets
     * it back to "false".
     */
    private static final String PARAM_CONTENTEDITABLE = "contentEditable";

    /**
     * Replaces one known occurrence; prepare registers the occurrence's part with partForChange
     * and execute looks the part up again by element id.
     */
    public static class DleReplaceCommand implements CommonHybridCommand {
        @NotNull
        private TextOccurrence occurrence;

        @NotNull
        private String replaceText;

        /**
         * Run unchanged on both undo and redo; it gets no argument, so it cannot tell which of the
         * two triggered it. When null, undo and redo do nothing here.
         */
        @Nullable
        private Runnable undoRedoCallback;

        public DleReplaceCommand(@NotNull TextOccurrence occurrence, @NotNull String replaceText,
                @Nullable Runnable undoRedoCallback) {
            this.occurrence = occurrence;
            this.replaceText = replaceText;
            this.undoRedoCallback = undoRedoCallback;
        }

        @Override
        public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {

            CommonEventContextWithParts context = transaction.getEventContext();
            CommonRichTextPart part = context.getPartForElementId(occurrence.getElementId());
            if (part != null) {
                transaction.partForChange(part);
            }

            // Returns false when no part has the occurrence's element id, and then no part is
            // registered for change.
            return part != null;
        }

        @Override
        public void execute(@NotNull CommonCommandTransaction transaction) {

            CommonEventContextWithParts context = transaction.getEventContext();
            // The occurrence must carry a text range, since notNull enforces it before the range
            // reference is used.
            TextRange textRange = ObjectUtils.notNull(occurrence.getTextRange());
            // The stored range reference is resolved against the current context; if it no longer
            // resolves, nothing is replaced and the selection stays as it was.
            HtmlRange htmlRange = textRange.getRangeReference().getRange(context);
            if (htmlRange != null) {
                CommonRichTextPart part = context.getPartForElementId(occurrence.getElementId());
                if (part != null) {
                    // The part's helper returns the range left after the replacement, and it
                    // becomes the selection only when non-null.
                    htmlRange = part.getFindAndReplaceHelper().replace(htmlRange, replaceText, context.getUiContext());
                    if (htmlRange != null) {
                        context.setHtmlRange(htmlRange);
                    }
                }
            }
        }

        @Override
        public void undo(@NotNull CommonEventContextWithParts context) {
            if (undoRedoCallback != null) {
                undoRedoCallback.run();
            }
        }

        @Override
        public void redo(@NotNull CommonEventContextWithParts context) {
            if (undoRedoCallback != null) {
                undoRedoCallback.run();
            }
        }
    }

    /**
     * Replaces every editable match of searchText in all parts; prepare collects the ranges and
     * execute applies them.
     */
    public static class DleReplaceAllCommand implements CommonCommand {

        @NotNull
        final String searchText;
        boolean matchCase;

        @NotNull
        private String replaceText;
        /**
         * When false, execute replaces text without moving the selection or scrolling.
         */
        private boolean updateSelection;
        @NotNull
        private ReplaceAllCallback callback;
        /**
         * Holds only matches that are editable and lie in an editable part, in the order the parts
         * were visited.
         */
        @NotNull
        StrictListImpl<RangeHolder> ranges;
        /**
         * Counts every match, editable or not, so it can exceed the number replaced: 5 matches
         * with 2 in a read-only part give callback(5, 3).
         */
        int allRangesCount;

        public DleReplaceAllCommand(@NotNull String searchText, boolean matchCase, @NotNull String replaceText,
                boolean updateSelection, @NotNull ReplaceAllCallback callback) {
            this.ranges = new StrictListImpl<>();
            this.searchText = searchText;
            this.matchCase = matchCase;
            this.replaceText = replaceText;
            this.updateSelection = updateSelection;
            this.callback = callback;
        }

        @Override
        public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
            // This resets the total and the collected ranges because each prepare run recounts
            // every visible match in every part.
            allRangesCount = 0;
            ranges.clear();
            // An empty search text collects nothing, yet prepare still returns true; execute then
            // reports (0, 0).
            if (!searchText.isEmpty()) {
                transaction.getEventContext().visitAllParts(new PartVisitor<DlePart>() {
                    @Override
                    public boolean visit(@NotNull DlePart part) {
                        boolean rangeAdded = false;
                        ImmutableStrictList<RangeHolder> foundRanges = part.getFindAndReplaceHelper().find(searchText,
                                matchCase, transaction.getEventContext());
                        // Added before filtering, so read-only matches still count as found.
                        allRangesCount += foundRanges.size();
                        // only editable occurrences in editable parts are replaced
                        for (RangeHolder rangeHolder : foundRanges) {
                            if (rangeHolder.isEditable() && rangeHolder.getPart().isEditable()) {
                                ranges.add(rangeHolder);
                                rangeAdded = true;
                            }
                        }
                        // A part is registered for change only if at least one of its ranges will
                        // be replaced.
                        if (rangeAdded) {
                            transaction.partForChange(part);
                        }
                        return true;
                    }
                });
            }
            return true;
        }

        @Override
        public void execute(@NotNull CommonCommandTransaction transaction) {
            // allRangesCount can be positive while ranges is empty, when every match is read-only;
            // the loop then does nothing, rangeToSet stays null and the callback gets (n, 0).
            if (allRangesCount > 0) {
                // Ranges are applied last to first, so the first replacement done is the last
                // match collected.
                ArrayList<RangeHolder> reversedRanges = getReversedRanges();
                HtmlRange rangeToSet = null;
                boolean firstReplace = true;

                for (RangeHolder rangeHolder : reversedRanges) {
                    HtmlRange range = doReplace(rangeHolder, replaceText, transaction.getEventContext());
                    // Only the range from the first replacement, the last match in visit order, is
                    // kept for the selection, even if it is null.
                    if (firstReplace) {
                        rangeToSet = range;
                        firstReplace = false;
                    }
                }
                if (updateSelection) {
                    setSelectionAndScroll(transaction, rangeToSet);
                }
                // The replaced count is the number of ranges attempted; a null result from
                // doReplace still counts.
                callback.callback(allRangesCount, reversedRanges.size());
            } else {
                callback.callback(allRangesCount, 0);
            }

        }

        @NotNull
        private ArrayList<RangeHolder> getReversedRanges() {
            ArrayList<RangeHolder> reversedRanges = ranges.toArrayList();
            Collections.reverse(reversedRanges);
            return reversedRanges;
        }

        private void setSelectionAndScroll(@NotNull CommonCommandTransaction transaction,
                @Nullable HtmlRange rangeToSet) {
            // A null range leaves both the selection and the scroll position untouched.
            if (rangeToSet != null) {
                transaction.getEventContext().setHtmlRange(rangeToSet);
                // The start container may be a text node, so it is mapped to the nearest element
                // before scrolling.
                HtmlElement elementToScroll = findNearestAncestorElement(rangeToSet.getStart().getContainer());
                if (elementToScroll != null) {
                    transaction.getEventContext().scrollToElement(elementToScroll, true);
                }
            }
        }

    }

    /**
     * Returns null for a null holder; otherwise passes the holder's own replace result through.
     */
    @Nullable
    private static HtmlRange doReplace(@Nullable RangeHolder replaceRangeHolder, @NotNull String replaceText,
            @NotNull CommonEventContextWithParts context) {
        if (replaceRangeHolder != null) {
            return replaceRangeHolder.replace(replaceText, context);
        } else {
            return null;
        }
    }

    @Nullable
    public static HtmlElement findNearestAncestorElement(@NotNull HtmlNode htmlNode) {
        // An element returns itself; any other node, such as text, returns its parent, which may
        // be null.
        return htmlNode.isElement() ? htmlNode.asElement() : htmlNode.getParent();
    }

    /**
     * foundCount includes read-only matches; replacedCount is the number of ranges handed to
     * replace.
     */
    public interface ReplaceAllCallback {
        void callback(int foundCount, int replacedCount);
    }

    /**
     * In IE, temporarily makes the non-editable elements around the given range editable and remembers them
     * in the given list, so they can be restored later.
     */
    public static void applyIEContentEditablePreFix(
            @NotNull StrictListImpl<HtmlNodeReference<HtmlElement, DleEventContext>> changedElementsRefIE,
            @NotNull DleEventContext docContext, @NotNull RangeHolder rangeHolder) {
        // On other browsers the list is not even cleared, so it keeps whatever it held before.
        if (docContext.getUiContext().browserType().isIE()) {
            changedElementsRefIE.clear();
            // If the range can no longer be restored, the method returns with the list already
            // cleared, so the post-fix then does nothing.
            HtmlRange restoredRange = rangeHolder.getRangeReference().getRange(docContext);
            if (restoredRange == null) {
                return;
            }
            HtmlNode commonAncestorContainer = restoredRange.analyze().getCommonAncestorContainer();
            // Looks for an ancestor whose contentEditable, trimmed, is "true" or "false"; the
            // result is cast to HtmlElement.
            HtmlElement ancestorWithContentEditableParam = (HtmlElement) commonAncestorContainer
                    .findAncestor(new ModelNodeSelector<HtmlNode>() {
                        @Override
                        public boolean matches(@NotNull HtmlNode node) {
                            if (node.isElement()) {
                                HtmlElement elem = (HtmlElement) node;
                                String contentEditable = elem.getAttribute().contentEditable();
                                if (StringUtils.areEqualTrimmed(contentEditable,
                                        "false") || StringUtils.areEqualTrimmed(contentEditable, "true")) {
                                    return true;
                                }
                            }
                            return false;
                        }
                    });
            // When that ancestor is the body, no element is changed.
            if (ancestorWithContentEditableParam == docContext.getBody()) {
                return;
            }
            if (ancestorWithContentEditableParam != null) {
                StrictList<HtmlNode> nodesToChange = new StrictListImpl<>();
                // This check compares the exact, untrimmed value, so an ancestor found through a
                // padded " false " is not added here.
                if (checkContentEditable(ancestorWithContentEditableParam, "false")) {
                    nodesToChange.add(ancestorWithContentEditableParam);
                }
                // Descendants of the common container marked exactly "false" are added only when
                // the found ancestor is a different node from that container.
                if (ancestorWithContentEditableParam != commonAncestorContainer) {
                    nodesToChange.addAll(
                            HtmlUtils.findAllDescendant(commonAncestorContainer, new ModelNodeSelector<HtmlNode>() {

                                @Override
                                public boolean matches(@NotNull HtmlNode node) {
                                    if (node.isElement()) {
                                        String contentEditable = node.asElement().getAttribute().contentEditable();
                                        if (StringUtils.areEqual("false", contentEditable)) {
                                            return true;
                                        }
                                    }
                                    return false;
                                }
                            }));
                }
                for (HtmlNode htmlNode : nodesToChange) {
                    HtmlElement element = htmlNode.asElement();
                    // Each collected element is made editable and its reference stored, so the
                    // post-fix can find it again even after the DOM changes.
                    element.setAttribute(PARAM_CONTENTEDITABLE, "true");
                    changedElementsRefIE.add(docContext.getNodeReference(element));
                }
            }
        }
    }

    /**
     * Exact string comparison with no trimming, unlike the ancestor search above.
     */
    private static boolean checkContentEditable(@NotNull HtmlElement element, @NotNull String value) {
        String contentEditable = element.getAttribute().contentEditable();
        if (StringUtils.areEqual(value, contentEditable)) {
            return true;
        }
        return false;
    }

    /**
     * Undoes the pre-fix by setting each recorded element back to "false"; it does nothing when
     * the list is empty.
     */
    public static void applyIEContentEditablePostFix(
            StrictListImpl<HtmlNodeReference<HtmlElement, DleEventContext>> changedElementsRefIE,
            @NotNull DleModel model) {
        if (!changedElementsRefIE.isEmpty()) {
            model.executeInContext().forFindAndReplace(new RunnableInContext<DleEventContext>() {
                @Override
                public void run(@NotNull DleEventContext docContext) {
                    for (HtmlNodeReference<HtmlElement, DleEventContext> elementReference : changedElementsRefIE) {
                        // References that no longer resolve to an element are skipped; the list
                        // itself is not cleared here.
                        HtmlElement element = elementReference.get(docContext);
                        if (element != null) {
                            element.setAttribute(PARAM_CONTENTEDITABLE, "false");
                        }
                    }
                }
            });
        }
    }

    /**
     * Moves backward from the part of the first current range, wrapping to the last part when that
     * part is the first one. If matches are found, they replace the list's contents. The return
     * value is the last index, the match to select when going backward. For example, 3 ranges
     * found in the previous part give 2. With no match, ranges stays as it was and its last index
     * is returned. The list must be non-empty, which the assert checks only when assertions are
     * enabled.
     */
    public static int tryFindRangesInPreviousParts(String text, boolean matchCase, DleEventContext docContext,
            StrictList<RangeHolder> ranges) {
        assert ranges.size() > 0;

        CommonRichTextPart actualPart = ranges.get(0).getPart();
        CommonRichTextPart startPart = null;
        if (actualPart.equals(docContext.getParts().getFirstPart())) {
            startPart = docContext.getParts().getLastPart();
        } else {
            startPart = actualPart.getPreviousPart();
        }
        ImmutableStrictList<RangeHolder> previousRanges = findRangesInSomePreviousPart(docContext, text, matchCase,
                actualPart, startPart);
        if (!previousRanges.isEmpty()) {
            ranges.clear();
            ranges.addAll(previousRanges);
            return ranges.size() - 1;
        }
        return ranges.size() - 1;
    }

    /**
     * Mirrors the backward search going forward, wrapping from the last part to the first. Both
     * branches return 0, so the first range of whatever the list holds is the one selected.
     */
    public static int tryFindRangesInNextParts(@NotNull String text, boolean matchCase,
            @NotNull DleEventContext docContext, @NotNull StrictList<RangeHolder> ranges) {
        assert ranges.size() > 0;

        CommonRichTextPart actualPart = ranges.get(0).getPart();
        CommonRichTextPart startPart = null;
        if (actualPart.equals(docContext.getParts().getLastPart())) {
            startPart = docContext.getParts().getFirstPart();
        } else {
            startPart = actualPart.getNextPart();
        }
        ImmutableStrictList<RangeHolder> nextRanges = findRangesInSomeNextPart(docContext, text, matchCase, actualPart,
                startPart);
        if (!nextRanges.isEmpty()) {
            ranges.clear();
            ranges.addAll(nextRanges);
            return 0;
        }
        return 0;
    }

    /**
     * Searches forward starting at partForSearching and returns the first non-empty result. After
     * the last part it wraps to the first, and it stops just before reaching startPart, so
     * startPart is never searched. Example with parts A, B, C, startPart B and partForSearching C:
     * it searches C, wraps to A, searches A, then sees that the next part is B and returns an
     * empty list.
     */
    @NotNull
    public static ImmutableStrictList<RangeHolder> findRangesInSomeNextPart(@NotNull DleEventContext docContext,
            @NotNull String text, boolean matchCase, @NotNull CommonRichTextPart startPart,
            @Nullable CommonRichTextPart partForSearching) {
        while (partForSearching != null) {
            ImmutableStrictList<RangeHolder> foundRanges = partForSearching
                    .getFindAndReplaceHelper().find(text, matchCase, docContext);
            if (!foundRanges.isEmpty()) {
                return foundRanges;
            }

            CommonRichTextPart nextPart = partForSearching.getNextPart();
            // Wraps only when the part has no next part and is the last part; any other missing
            // next part ends the loop with an empty list.
            if (nextPart == null && partForSearching.equals(docContext.getParts().getLastPart())) {
                nextPart = docContext.getParts().getFirstPart();
            }
            // foundRanges is empty at this point, so returning it reports that no match was found.
            if (isWholeDocumentSearched(startPart, nextPart)) {
                return foundRanges;
            }
            // Catches a part whose next part is itself, as in a one-part document after wrapping,
            // and prevents an endless loop.
            if (partForSearching.equals(nextPart)) {
                return foundRanges;
            }
            partForSearching = nextPart;
        }
        return new ImmutableStrictList<>(new RangeHolder[0]);
    }

    /**
     * Backward counterpart of findRangesInSomeNextPart: after the first part it wraps to the last
     * part, and it stops before revisiting startPart or when a part's previous part is itself.
     */
    @NotNull
    public static ImmutableStrictList<RangeHolder> findRangesInSomePreviousPart(
            @NotNull CommonEventContextWithParts docContext, @NotNull String text, boolean matchCase,
            @NotNull CommonRichTextPart startPart, @Nullable CommonRichTextPart partForSearching) {
        while (partForSearching != null) {
            ImmutableStrictList<RangeHolder> foundRanges = partForSearching
                    .getFindAndReplaceHelper().find(text, matchCase, docContext);
            if (!foundRanges.isEmpty()) {
                return foundRanges;
            }

            CommonRichTextPart previousPart = partForSearching.getPreviousPart();
            // Wraps to the last part only from the first part; otherwise a missing previous part
            // leaves the loop and an empty list is returned.
            if (previousPart == null && partForSearching.equals(docContext.getParts().getFirstPart())) {
                previousPart = docContext.getParts().getLastPart();
            }
            if (isWholeDocumentSearched(startPart, previousPart)) {
                return foundRanges;
            }
            if (partForSearching.equals(previousPart)) {
                return foundRanges;
            }
            partForSearching = previousPart;
        }
        return new ImmutableStrictList<>(new RangeHolder[0]);
    }

    private static boolean isWholeDocumentSearched(CommonRichTextPart startPart, CommonRichTextPart part) {
        // Uses equals, so how parts define equality decides when a full pass over the document
        // counts as finished.
        return startPart.equals(part);
    }

}

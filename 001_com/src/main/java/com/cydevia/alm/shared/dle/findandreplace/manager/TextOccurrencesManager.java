package com.cydevia.alm.shared.dle.findandreplace.manager;

import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.parts.PartVisitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/*
 * Tracks text occurrences in DlePart objects.
 * It allows to navigate through occurrences and find next/previous occurrences.
 */
public class TextOccurrencesManager {

    // text occurences for parts included in document
    // each part from DLE document is included in this collection, even if only part of the content is currently in DOM
    @NotNull
    private List<PartTextOccurrences> parts = new ArrayList<>();

    // map of text occurrences of all parts of the document, keyed by part element id
    @NotNull
    private Map<String, PartTextOccurrences> partsMap = new HashMap<>();

    // index of currently active occurrence
    @NotNull
    private TextOccurrenceIndex currentIndex = new TextOccurrenceIndex(-1, -1);

    /*
     * Index of last part with valid index offset.
     * All parts up to lastPartWithIndexOffset have valid index offset.
     */
    private int lastPartWithIndexOffset = 0;

    public void clear() {
        parts.clear();
        partsMap.clear();
        // The index object is cleared in place rather than replaced, so anyone holding it sees the
        // cleared value too.
        currentIndex.clear();
        lastPartWithIndexOffset = 0;
    }

    /*
     * Returns count of all parts (in case of body with placeholders and both initialized and uninitialized items).
     */
    public int getPartCount() {
        return parts.size();
    }

    /*
     * Returns count of parts with initialized=initialized value.
     */
    public int getPartCount(boolean initialized) {
        int partCount = 0;

        for (PartTextOccurrences part : parts) {
            if (part.isInitialized() == initialized) {
                partCount++;
            }
        }

        return partCount;
    }

    /*
     * Returns count of parts with occurrences whose placeholder flag equals the given one.
     */
    public int getPartCountWithOccurrences(boolean placeholder) {
        int partCount = 0;

        for (PartTextOccurrences part : parts) {
            if (part.getNumberOfOccurrences() <= 0) {
                continue;
            }
            if (part.isPlaceholder() == placeholder) {
                partCount++;
            }
        }

        return partCount;
    }

    /*
     * Returns up to batchSize elementIds of uninitialized parts with the given placeholder flag.
     */
    @NotNull
    public List<String> getPartIdsToSearch(boolean placeholder, int batchSize) {

        List<String> partIdsToSearch = new ArrayList<>();

        for (PartTextOccurrences part : parts) {
            if (part.isPlaceholder() != placeholder) {
                continue;
            }
            if (part.isInitialized()) {
                continue;
            }
            partIdsToSearch.add(part.elementId);
            if (partIdsToSearch.size() >= batchSize) {
                break;
            }
        }

        return partIdsToSearch;
    }

    /*
     * Returns list of partIds with occurrences, flag placeholder describes what type of parts to return.
     */
    @NotNull
    public List<String> getPartIdsWithOccurrences(boolean placeholder, int batchSize) {
        List<String> partIdsWithOccurrences = new ArrayList<>();

        for (PartTextOccurrences part : parts) {
            if (part.isPlaceholder() != placeholder) {
                continue;
            }
            if (part.getNumberOfOccurrences() <= 0) {
                continue;
            }
            partIdsWithOccurrences.add(part.elementId);
            if (partIdsWithOccurrences.size() >= batchSize) {
                break;
            }
        }

        return partIdsWithOccurrences;
    }

    /*
     * Returns occurrence count in all parts.
     */
    public int getNumberOfOccurrences() {
        if (parts.isEmpty()) {
            return 0;
        }

        // Forces offsets up to the last part so the total is its offset plus its own count, for
        // example offset 5 plus 3 occurrences gives 8.
        updatePartIndexOffset(parts.size() - 1);

        PartTextOccurrences lastPart = parts.get(parts.size() - 1);
        return lastPart.getIndexOffset() + lastPart.getNumberOfOccurrences();
    }

    /*
     * Returns complete list index of given occurrence index.
     */
    public int getIndexValue(@Nullable TextOccurrenceIndex index) {
        if (index != null && index.getPartIndex() >= 0 && index.getPartIndex() < parts.size()) {
            // The offset must be brought up to date before it is read, since changes to earlier
            // parts only mark it stale.
            updatePartIndexOffset(index.getPartIndex());

            PartTextOccurrences part = parts.get(index.getPartIndex());
            return part.getIndexOffset() + index.getRangeIndex();
        }

        return -1;
    }

    private void invalidatePartIndexOffset(int partIndex) {
        // Only moves the valid boundary backwards; a change in a part leaves offsets of earlier
        // parts correct but makes every later offset stale.
        if (partIndex < lastPartWithIndexOffset) {
            lastPartWithIndexOffset = partIndex;
        }
    }

    /**
     * Offsets are filled lazily: starting from the last part whose offset is valid, each following
     * part gets the previous part's offset plus that previous part's count. With counts 2, 0 and 3
     * and part 0 at offset 0, parts 1 and 2 get offsets 2 and 2.
     */
    private void updatePartIndexOffset(int partIndex) {
        if (partIndex > lastPartWithIndexOffset) {
            PartTextOccurrences part = parts.get(lastPartWithIndexOffset);
            int indexOffset = part.getIndexOffset();
            for (int i = lastPartWithIndexOffset + 1; i <= partIndex; ++i) {
                indexOffset += part.getNumberOfOccurrences();
                part = parts.get(i);
                part.setIndexOffset(indexOffset);
            }
            lastPartWithIndexOffset = partIndex;
        }
    }

    public void updatePartsFromDocument(@NotNull DocumentParts documentParts) {
        // The id is taken before parts is cleared, because it is looked up through the old list
        // positions.
        String currentPartId = getCurrentPartId();

        parts.clear();
        // The list is rebuilt in document order, so no offset is valid yet; part 0 gets offset 0
        // once the list is rebuilt.
        lastPartWithIndexOffset = 0;

        Set<String> documentPartIds = new HashSet<>();

        documentParts.visitParts(new PartVisitor<DlePart>() {
            @Override
            public boolean visit(@NotNull DlePart dlePart) {

                String partId = dlePart.getElement().getId();
                boolean placeholder = dlePart.isPlaceholder();

                PartTextOccurrences part = partsMap.get(partId);
                if (part != null) {
                    // every update isPlaceholder is correctly set
                    part.setPlaceholder(placeholder);
                    if (!placeholder) {
                        // set part as uninitialized
                        part.setInitialized(false);
                    }
                } else {
                    // create new part for partsMap
                    part = new PartTextOccurrences(partId, placeholder);
                    partsMap.put(partId, part);
                }

                // Part index is reassigned on every rebuild since parts can move, be inserted or
                // be removed.
                part.setPartIndex(parts.size());
                parts.add(part);
                documentPartIds.add(partId);

                return true;
            }
        });

        if (!parts.isEmpty()) {
            parts.get(0).setIndexOffset(0);
        }

        // remove parts which are no longer in the document
        List<String> keyList = new LinkedList<>(partsMap.keySet());
        for (String partId : keyList) {
            if (!documentPartIds.contains(partId)) {
                partsMap.remove(partId);
            }
        }

        // Must run after parts and partsMap are rebuilt so the part index refers to the new list.
        updateCurrentIndex(currentPartId);
    }

    /*
     * When updating parts from document, we want to preserve id of current part of active occurrence.
     */
    @Nullable
    private String getCurrentPartId() {
        if (currentIndex.getPartIndex() >= 0 && currentIndex.getPartIndex() < parts.size()) {
            return parts.get(currentIndex.getPartIndex()).elementId;
        }

        return null;
    }

    /*
     * When updating parts from document, we want to preserve active occurrence pointing to the same part
     * but the rangeIndex could be inconsistent so we update it accordingly.
     */
    private void updateCurrentIndex(@Nullable String currentPartId) {
        // A null id yields no part and so clears the current index.
        PartTextOccurrences part = partsMap.get(currentPartId);

        if (part != null) {
            // Keeps the same range index if the part still has that many occurrences, otherwise
            // clamps to its last occurrence, or clears when it has none.
            if (currentIndex.getRangeIndex() < part.getNumberOfOccurrences()) {
                currentIndex = new TextOccurrenceIndex(part.getPartIndex(), currentIndex.getRangeIndex());
            } else if (part.getNumberOfOccurrences() > 0) {
                currentIndex = new TextOccurrenceIndex(part.getPartIndex(), part.getNumberOfOccurrences() - 1);
            } else {
                currentIndex.clear();
            }
        } else {
            currentIndex.clear();
        }
    }

    /*
     * Updates textRanges for part with elementId.
     */
    public void updateTextRanges(@NotNull String elementId, @NotNull List<TextRange> textRanges) {
        PartTextOccurrences part = partsMap.get(elementId);
        if (part != null) {
            part.setTextRanges(textRanges);
            invalidatePartIndexOffset(part.getPartIndex());
        }
    }

    /*
     * Updates number of occurrences for placeholder part with elementId.
     * Only placeholder parts can change numberOfOccurrences without loading their content.
     */
    public void updateNumberOfOccurrences(@NotNull String elementId, int numberOfOccurrences) {
        PartTextOccurrences part = partsMap.get(elementId);
        // Counts of non-placeholder parts come only from their text ranges, so calls for them are
        // ignored.
        if (part != null && part.isPlaceholder()) {
            part.setNumberOfOccurrences(numberOfOccurrences);
            invalidatePartIndexOffset(part.getPartIndex());
        }
    }

    /*
     * Determines occurrence nearest to user interest.
     * If the currently active occurrence is selected, finds next/previous occurrence from it,
     * otherwise finds next/previous occurrence starting from the selection.
     */
    @Nullable
    public TextOccurrenceIndex findNearestOccurrence(@NotNull RangeContext context, boolean next) {
        if (parts.isEmpty()) {
            return null;
        }

        // Continuing from the active occurrence only when it is still the selection keeps repeated
        // find steps moving through occurrences; any other selection restarts from the selection.
        if (isOccurrenceSelected(currentIndex, context)) {
            return findNearestOccurrenceFromIndex(currentIndex, next);
        } else {
            return findNearestOccurrenceFromSelection(context, next);
        }
    }

    /*
     * Checks whether occurrence with given occurrenceIndex is selected by given rangeContext.
     */
    private boolean isOccurrenceSelected(@NotNull TextOccurrenceIndex occurrenceIndex, @NotNull RangeContext rangeContext) {
        // Range index -1, as used for placeholder parts, always counts as not selected.
        if (occurrenceIndex.getPartIndex() < 0 || occurrenceIndex.getPartIndex() >= parts.size()) {
            return false;
        }

        PartTextOccurrences part = parts.get(occurrenceIndex.getPartIndex());

        if (occurrenceIndex.getRangeIndex() < 0 || occurrenceIndex.getRangeIndex() >= part.getNumberOfOccurrences()) {
            return false;
        }

        TextRange textRange = part.getTextRange(occurrenceIndex.getRangeIndex());
        HtmlRange occurrenceRange = rangeContext.getRange(textRange.getRangeReference());

        if (occurrenceRange != null) {
            HtmlRange selectedRange = rangeContext.getSelectedRange();
            if (selectedRange != null) {
                // The occurrence counts as selected when the selection contains it, not only when
                // it matches exactly.
                return selectedRange.analyze().containsRange(occurrenceRange, false);
            }
        }

        return false;
    }

    /*
     * Finds nearest occurrence from user selection. The part containing the selection start is looked up
     * and the occurrence is searched in it; if none is found there, the search continues in the
     * following (or preceding) parts.
     */
    @Nullable
    public TextOccurrenceIndex findNearestOccurrenceFromSelection(@NotNull RangeContext context, boolean next) {
        HtmlRange searchRange;

        HtmlRange selectedRange = context.getSelectedRange();
        if (selectedRange != null) {
            searchRange = selectedRange;
        } else {
            return null;
        }

        // Find part in which selection is (find part through selection start).
        PartTextOccurrences part = null;
        HtmlNode htmlNode = searchRange.getStart().getContainer();
        // Walks up from the selection start until an element with an id known as a part is found;
        // elements with empty ids are skipped.
        while (htmlNode != null) {
            if (htmlNode.isElement() && !htmlNode.asElement().getId().isEmpty()) {
                part = partsMap.get(htmlNode.asElement().getId());
                if (part != null) {
                    break;
                }
            }
            htmlNode = htmlNode.getParent();
        }

        if (part != null) {
            Integer rangeIndex = part.findRangeIndexFromSelection(context, searchRange, next);
            if (rangeIndex == null) {
                // there is no occurrence found in part,
                // continue the search from the last (next) or first (previous) occurrence of this part
                rangeIndex = next ? part.getNumberOfOccurrences() - 1 : 0;

                return findNearestOccurrenceFromIndex(new TextOccurrenceIndex(part.getPartIndex(), rangeIndex), next);
            } else {
                return new TextOccurrenceIndex(part.getPartIndex(), rangeIndex);
            }
        } else {
            // part containing selection start not found, unable to find occurrence for given selection
            return null;
        }
    }

    /*
     * Finds nearest occurrence to given occurrence index.
     */
    @Nullable
    private TextOccurrenceIndex findNearestOccurrenceFromIndex(@NotNull TextOccurrenceIndex index, boolean next) {
        // Assumes a valid part index; callers pass only indexes of existing parts.
        PartTextOccurrences occurrencesInPart = parts.get(index.getPartIndex());

        // search for next part with occurrences
        if (next) {
            if (index.getRangeIndex() + 1 < occurrencesInPart.getNumberOfOccurrences()) {
                // return next range index (in this part)
                return index.offset(0, 1);
            } else {
                // first part is at index 0, last part is at (parts.size - 1).
                // for next part, if this part is last, return index 0.
                // the part itself may have no occurrences, this is handled by findNearestOccurrenceInList.
                int partIndex = (index.getPartIndex() < parts.size() - 1) ? index.getPartIndex() + 1 : 0;

                return findNearestOccurrenceInList(partIndex, true);
            }
        } else {
            // search for previous part with occurrences
            if (index.getRangeIndex() > 0 && occurrencesInPart.getNumberOfOccurrences() > 0) {
                // return previous range index (in this part)
                return index.offset(0, -1);
            } else {
                // first part is at index 0, last part is at (parts.size - 1).
                // for previous part, if this part is first, return last index.
                // the part itself may have no occurrences, this is handled by findNearestOccurrenceInList.
                int partIndex = (index.getPartIndex() > 0) ? index.getPartIndex() - 1 : parts.size() - 1;

                return findNearestOccurrenceInList(partIndex, false);
            }
        }
    }

    /*
     * Starts from part passed in startPartIndex and looks for nearest (previous or next)
     * occurrence depending on parameter next. If at least one part is found index of the part
     * is used to find occurrence, if occurrences count of all parts is zero,
     * null index is returned.
     */
    @Nullable
    private TextOccurrenceIndex findNearestOccurrenceInList(int startPartIndex, boolean next) {
        int partIndex = startPartIndex;
        PartTextOccurrences occurrencesInPart = parts.get(partIndex);

        // Steps over parts with no occurrences, wrapping at either end, and stops after one full
        // round back to the start part.
        while (occurrencesInPart.getNumberOfOccurrences() == 0) {
            partIndex = next ? partIndex + 1 : partIndex - 1;

            if (next && partIndex > parts.size() - 1) {
                partIndex = 0;
            }
            if (!next && partIndex < 0) {
                partIndex = parts.size() - 1;
            }

            occurrencesInPart = parts.get(partIndex);

            if (partIndex == startPartIndex) {
                break;
            }
        }

        // Reached only when every part has zero occurrences.
        if (occurrencesInPart.getNumberOfOccurrences() == 0) {
            return null;
        }

        // Placeholder content is not in the DOM, so only the part is pointed at, with range index
        // -1.
        if (occurrencesInPart.isPlaceholder()) {
            return new TextOccurrenceIndex(partIndex, -1);
        } else {
            int rangeIndex = next ? 0 : occurrencesInPart.getNumberOfOccurrences() - 1;
            return new TextOccurrenceIndex(partIndex, rangeIndex);
        }
    }

    /*
     * Returns occurrence identified by passed occurrenceIndex.
     */
    @Nullable
    public TextOccurrence getOccurence(@Nullable TextOccurrenceIndex index) {
        if (index != null && index.getPartIndex() >= 0 && index.getPartIndex() < parts.size()) {
            PartTextOccurrences part = parts.get(index.getPartIndex());

            // Loaded parts need a range index within their count, placeholder parts exactly -1;
            // any other combination gives null.
            if (!part.isPlaceholder() && index.getRangeIndex() >= 0 && index.getRangeIndex() < part.getNumberOfOccurrences()) {
                return new TextOccurrence(part.elementId, part.getTextRange(index.getRangeIndex()));
            } else if (part.isPlaceholder() && index.getRangeIndex() == -1) {
                // in case part is placeholder, TextOccurrenceIndex.rangeIndex is -1.
                return new TextOccurrence(part.elementId, null);
            }
        }

        return null;
    }

    @Nullable
    public TextOccurrence getCurrentOccurence() {
        return getOccurence(currentIndex);
    }

    public void setCurrentIndex(@NotNull TextOccurrenceIndex index) {
        // The index is stored as given, without a bounds check; getters and lookups check it
        // against parts when used.
        this.currentIndex = index;
    }

    @NotNull
    public TextOccurrenceIndex getCurrentIndex() {
        return currentIndex;
    }
}

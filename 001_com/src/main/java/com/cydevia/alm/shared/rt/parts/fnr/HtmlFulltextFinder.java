/*
 * Searches a part's range for a text and reports each match to a collector, which either builds
 * range holders with editability or only counts. Both public methods share findAndCollect, which
 * walks the part range with a tree iterator and feeds visible text runs through a
 * FindAndReplaceTreeVisitor into a TextNodesProcessorImpl. Editability is judged against the
 * content range. The processor, analyzer and visitor are created anew for every search, so the
 * same finder can be searched repeatedly.
 */
package com.cydevia.alm.shared.rt.parts.fnr;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.dle.findandreplace.manager.RangeContextImpl;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangeTreeIterator;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;

import org.jetbrains.annotations.NotNull;

public class HtmlFulltextFinder {

    @NotNull private HtmlRange partRange;
    @NotNull private HtmlRange contentRange;

    public HtmlFulltextFinder(@NotNull HtmlRange partRange, @NotNull HtmlRange contentRange) {
        this.partRange = partRange;
        this.contentRange = contentRange;
    }

    @NotNull
    public ImmutableStrictList<RangeHolder> find(
            @NotNull String text,
            boolean matchCase,
            @NotNull CommonRichTextPart part,
            @NotNull CommonEventContextWithParts eventContext) {

        // Range references come from a RangeContextImpl over this event context, so holders can
        // later resolve their ranges in a given context.
        final TextRangesCollector collector = new TextRangesCollector(part, new RangeContextImpl(eventContext));

        findAndCollect(text, matchCase, collector);

        return collector.getTextRanges();
    }


    public int getNumberOfOccurrences(@NotNull String text,
                                      boolean matchCase) {
        // Counts matches without building ranges; editability does not affect the count.
        final NumberOfOccurrencesCollector collector = new NumberOfOccurrencesCollector();

        findAndCollect(text, matchCase, collector);

        return collector.getNumberOfOccurrences();
    }

    private void findAndCollect(
            @NotNull String text,
            boolean matchCase,
            @NotNull TextOccurrencesCollector collector) {

        final HtmlRangeTreeIterator treeIterator = new HtmlRangeTreeIterator(partRange);
        final TextNodesProcessor textNodesProcessor = new TextNodesProcessorImpl(text, matchCase, collector);
        final EditableNodeAnalyzer editableNodeAnalyzer = new EditableNodeAnalyzerImpl(contentRange);

        // Try-with-resources closes the visitor after the walk and flushes the final text run;
        // without it, a match at the end of the part would go unreported.
        try (FindAndReplaceTreeVisitor treeVisitor = new FindAndReplaceTreeVisitor(textNodesProcessor, editableNodeAnalyzer)) {
            treeIterator.visit(treeVisitor);
        }
    }
}

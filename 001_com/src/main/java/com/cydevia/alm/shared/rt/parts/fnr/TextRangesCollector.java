/*
 * Turns each reported match into a range holder for the part given at construction, keeping the
 * order in which matches are reported, and returns them as an immutable list.
 */
package com.cydevia.alm.shared.rt.parts.fnr;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.dle.findandreplace.manager.RangeContext;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;

import org.jetbrains.annotations.NotNull;

public class TextRangesCollector implements TextOccurrencesCollector {

    @NotNull private final CommonRichTextPart richTextPart;
    @NotNull private final RangeContext rangeContext;
    @NotNull private StrictListImpl<RangeHolder> textRanges = new StrictListImpl<>();

    public TextRangesCollector(@NotNull CommonRichTextPart richTextPart, @NotNull RangeContext rangeContext) {
        this.richTextPart = richTextPart;
        this.rangeContext = rangeContext;
    }

    @Override
    public void addTextOccurrence(@NotNull HtmlRange range, boolean editable) {
        // Only a reference obtained from the range context is stored, so the holder can resolve
        // the range again in a later event context.
        textRanges.add(new RangeHolderImpl(richTextPart, rangeContext.getRangeReference(range), editable));
    }

    @NotNull
    public ImmutableStrictList<RangeHolder> getTextRanges() {
        return textRanges.toImmutable();
    }
}

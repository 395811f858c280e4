/*
 * Holds one find result as a part, a range reference and an editability flag. Replacement resolves
 * both the range and the part again from the event context passed in, then delegates to that
 * part's find-and-replace helper. The stored part object serves only to locate its element. When
 * the range no longer resolves, replace returns null and changes nothing.
 */
package com.cydevia.alm.shared.rt.parts.fnr;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangeReference;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.input.HtmlNodeReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RangeHolderImpl implements RangeHolder {

    @NotNull private CommonRichTextPart part;
    @NotNull private final HtmlRangeReference range;
    private boolean editable;

    public RangeHolderImpl(
            @NotNull CommonRichTextPart part,
            @NotNull HtmlRangeReference range,
            boolean editable) {

        this.part = part;
        this.range = range;
        this.editable = editable;
    }

    @Override
    @Nullable
    public HtmlRange replace(@NotNull String text, @NotNull CommonEventContextWithParts eventContext) {
        final HtmlRange htmlRange = range.getRange(eventContext);
        if (htmlRange != null) {
            return getPartForCurrentContext(eventContext).getFindAndReplaceHelper().replace(htmlRange, text, eventContext.getUiContext());
        }
        return null;
    }

    @NotNull
    @Override
    public CommonRichTextPart getPartForCurrentContext(CommonEventContextWithParts eventContext) {
        // The stored part's element becomes a node reference that is read back in this context,
        // and the part owning that node is then looked up; a missing part is handled only by
        // ObjectUtils.notNull.
        final HtmlNodeReference<HtmlElement, CommonEventContextWithParts> nodeReference = eventContext.getNodeReference(part.getElement());
        final HtmlElement node = nodeReference.get(eventContext);
        return ObjectUtils.notNull(eventContext.getParts().getPartFor(node));
    }

    @NotNull
    @Override
    public CommonRichTextPart getPart() {
        return part;
    }

    @Override
    @NotNull
    public HtmlRangeReference getRangeReference() {
        return range;
    }

    @Override
    public boolean isEditable() {
        return editable;
    }
}

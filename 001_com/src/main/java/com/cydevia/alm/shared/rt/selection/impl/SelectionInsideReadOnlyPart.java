/*
 * Represents a selection that lies wholly inside one read-only part. It always reports itself as
 * not editable and cancels the browser's default handling of incoming events, and it takes its
 * formatters from the part for the unmodified range.
 */
package com.cydevia.alm.shared.rt.selection.impl;

import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.actions.FormatterFactory;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.parts.PartsChangeDetector;
import com.cydevia.alm.shared.rt.parts.impl.readonly.ReadOnlyPart;
import com.cydevia.alm.shared.rt.selection.RichTextSelectionInsidePart;

import org.jetbrains.annotations.NotNull;

public final class SelectionInsideReadOnlyPart extends RichTextSelectionBase implements RichTextSelectionInsidePart {

    @NotNull
    private final ReadOnlyPart part;

    public SelectionInsideReadOnlyPart(@NotNull HtmlRange range, @NotNull ReadOnlyPart part) {
        super(range);
        this.part = part;
    }

    @Override
    public void detectChangeFromBrowserEvent(@NotNull AbstractEvent event, @NotNull PartsChangeDetector changesDetector) {
        // Cancelling the default stops the browser from applying its own edit to the read-only
        // part's markup. The change detector is never called, so nothing is recorded.
        event.getBasicEvent().preventDefault();
    }

    @Override
    @NotNull
    public ReadOnlyPart getPart() {
        return part;
    }

    @NotNull
    @Override
    public FormatterFactory getFormatterFactory() {
        return part.getFormatterFactory(range);
    }

    @Override
    public boolean isEditable() {
        return false;
    }

}

/*
 * Represents a selection inside a single work item part and passes change detection and
 * editability on to that part. The formatter factory is built on first request and then reused for
 * the life of this selection object.
 */
package com.cydevia.alm.shared.rt.selection.impl;

import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemPart;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.actions.FormatterFactory;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.parts.PartsChangeDetector;
import com.cydevia.alm.shared.rt.selection.SelectionInsideEditablePart;

import org.jetbrains.annotations.NotNull;

public final class SelectionInsideWorkItemPart extends RichTextSelectionBase implements SelectionInsideEditablePart {

    @NotNull
    private final WorkItemPart part;
    /**
     * Null until getFormatterFactory is first called; after that it is cached and never rebuilt.
     */
    private FormatterFactory formatterFactory;

    public SelectionInsideWorkItemPart(@NotNull HtmlRange range, @NotNull WorkItemPart part) {
        super(range);
        this.part = part;
    }

    @Override
    public void detectChangeFromBrowserEvent(@NotNull AbstractEvent event, @NotNull PartsChangeDetector changesDetector) {
        // Unlike the read-only case, the event is not cancelled here; the part receives it
        // together with this selection's range.
        part.detectChangeFromBrowserEvent(event, range, changesDetector);
    }

    @NotNull
    @Override
    public HtmlRange getRange() {
        return range;
    }

    @NotNull
    @Override
    public WorkItemPart getPart() {
        return part;
    }

    @NotNull
    @Override
    public FormatterFactory getFormatterFactory() {
        if (null == formatterFactory) {
            // The part receives the range after shrinkBoundariesToText, not the raw range held in
            // this object.
            formatterFactory = part.getFormatterFactory(range.shrinkBoundariesToText());
        }
        return formatterFactory;
    }

    @Override
    public boolean isEditable() {
        return part.isEditable();
    }

}

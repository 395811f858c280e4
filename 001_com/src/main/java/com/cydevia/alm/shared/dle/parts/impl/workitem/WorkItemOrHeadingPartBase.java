/*
 * Base for document parts that stand for a work item or a heading, where the part's identity is
 * held by a DocumentWorkItemElementIdHandler rather than generated by the part. The part id, the
 * table-of-contents label and editability are all read from that handler. Id generation does
 * nothing, and any browser event reported to the part is treated as a change to its content.
 * Subclasses supply the content range and decide how an outline number is written into the part.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.cydevia.alm.shared.dle.parts.WorkItemOrHeadingPart;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.parts.FieldRichTextRenderer;
import com.cydevia.alm.shared.rt.parts.PartIdGenerator;
import com.cydevia.alm.shared.rt.parts.PartWithOutlineNumbers;
import com.cydevia.alm.shared.rt.parts.PartsChangeDetector;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.shared.rt.parts.impl.RichTextPartBase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class WorkItemOrHeadingPartBase extends RichTextPartBase
    implements
        WorkItemOrHeadingPart,
        PartWithOutlineNumbers {

    @NotNull
    protected final DocumentWorkItemElementIdHandler idHandler;

    /**
     * Fixed at construction; isEditable combines it with the handler's external flag.
     */
    private final boolean editable;

    protected WorkItemOrHeadingPartBase(@NotNull final DocumentWorkItemElementIdHandler idHandler, final boolean editable) {
        this.idHandler = idHandler;
        this.editable = editable;
    }

    @Override
    @NotNull
    public final String getId() {
        return this.idHandler.getPartId();
    }

    @Override
    @NotNull
    public DocumentWorkItemElementIdHandler getIdHandler() {
        return this.idHandler;
    }

    /**
     * The id is owned by the handler, so a supplied generator is ignored; being final, subclasses
     * cannot add id generation here.
     */
    @Override
    public final void generateNewId(@Nullable final PartIdGenerator idGenerator) {
        //nothing
    }

    @Override
    public final void detectChangeFromBrowserEvent(@NotNull final AbstractEvent<? extends CommonEventContextWithParts> event, @Nullable final HtmlRange range, @NotNull final PartsChangeDetector changesDetector) {
        // No analysis of the event or range is done: every reported browser event marks this whole
        // part as changed.
        changesDetector.partContentWasChanged(this);
    }

    @NotNull
    protected abstract HtmlRange getContentRange();

    // ---------------------------------------------------------------------------------------------------------

    protected void cleanAditionalParamsAndCopyToElement() {
        // Clipboard parameters are cleared on the handler first, so the copy that follows writes
        // only the remaining id data to the element.
        this.idHandler.cleanClipboardParameters();
        this.copyIdFromIdHandlerToElement();
    }

    // ------------------------------------------------------------------------------

    @Override
    public boolean isEditable() {
        // Both conditions must hold: a part built with editable true is still read-only when its
        // handler marks it external.
        if (!this.editable || this.idHandler.isExternal()) {
            return false;
        }
        return true;
    }

    @Nullable
    public String getTocLabel(@NotNull final FieldRichTextRenderer fieldRichTextRenderer) {
        // An unresolvable reference yields null, so callers get no label at all rather than one
        // for a missing item.
        if (fieldRichTextRenderer.isUnresolvable(this.idHandler.getWorkItemReference())) {
            return null;
        }
        return fieldRichTextRenderer.getWorkItemLabel(this.idHandler.getWorkItemReference());
    }

    // ------------------------------------------------------------------------------

    @Override
    public boolean isPlaceholder() {
        // Default for this base; WorkItemPart overrides it by inspecting its element.
        return false;
    }

    @Override
    public abstract void setOutlineNumberValue(@Nullable final String newValue);

}

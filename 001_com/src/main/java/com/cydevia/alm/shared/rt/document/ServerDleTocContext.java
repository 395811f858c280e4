/*
 * Answers table-of-contents queries while a document is rendered on the server. Labels and work
 * item lookups go to the field renderer, and outline settings come from the document. Icon URLs
 * are encoded through the UI context. Both methods taking an RpeHeadingPart throw, so only DLE
 * work item and heading parts are supported. Recalculation is never requested.
 */
package com.cydevia.alm.shared.rt.document;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemOrHeadingPartBase;
import com.cydevia.alm.shared.rpe.parts.impl.RpeHeadingPart;
import com.cydevia.alm.shared.rt.parts.FieldRichTextRenderer;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.shared.rt.parts.impl.readonly.toc.TocContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ServerDleTocContext implements TocContext {

    @NotNull
    private final InternalDocument document;

    @NotNull
    private final UiContext context;

    @NotNull
    private final FieldRichTextRenderer fieldRichTextRenderer;

    ServerDleTocContext(@NotNull InternalDocument document, @NotNull UiContext context, @NotNull FieldRichTextRenderer fieldRichTextRenderer) {
        this.document = document;
        this.context = context;
        this.fieldRichTextRenderer = fieldRichTextRenderer;
    }

    @NotNull
    @Override
    public SharedLocalization localization() {

        return context.localization();
    }

    @Override
    @Nullable
    public String getLabel(@NotNull RpeHeadingPart heading) {
        // Throws for any RPE heading.
        throw new UnsupportedOperationException();
    }

    @Override
    @Nullable
    public String getLabel(@NotNull WorkItemOrHeadingPartBase workItem) {

        // The part builds its own label and only borrows the renderer to do so.
        return workItem.getTocLabel(fieldRichTextRenderer);
    }

    @Override
    @Nullable
    public String getIcon(@NotNull WorkItemOrHeadingPartBase workItem) {
        // Resolves the part's work item reference through its id handler, asks the renderer for
        // the type icon link and encodes that link as a URL for the GWT target.
        return context.createHtmlBuilderFor().gwt().target().toEncodedUrl(fieldRichTextRenderer.getWorkItemTypeIconLink(workItem.getIdHandler().getWorkItemReference()));
    }

    @Override
    public boolean isRecalculationRequired() {
        // Always false.
        return false;
    }

    @Override
    public boolean isOutlineNumbersEnabled() {
        return document.isOutlineNumberEnabled();
    }

    @Override
    @Nullable
    public String getOutlinePrefix() {
        return document.getOutlineNumberPrefix();
    }

    @Override
    @NotNull
    public String getIdForLinkTarget(@NotNull RpeHeadingPart heading) {
        throw new UnsupportedOperationException();
    }

    @Override
    @NotNull
    public String getIdForLinkTarget(@NotNull WorkItemOrHeadingPartBase workItem) {
        // Combines the element id with the current document's project id, so the anchor matches
        // the id the work item element gets in the rendered page.
        return new DocumentWorkItemElementIdHandler(workItem.getElement().getId(), document.getReferenceToCurrent().projectId()).getId();
    }

    @Override
    @Nullable
    public String getLabel(@NotNull WorkItemReference wi) {
        // An unresolvable reference yields a null label, and getWorkItemLabel is not called for
        // it.
        if (fieldRichTextRenderer.isUnresolvable(wi)) {
            return null;
        } else {
            return fieldRichTextRenderer.getWorkItemLabel(wi);
        }
    }

}

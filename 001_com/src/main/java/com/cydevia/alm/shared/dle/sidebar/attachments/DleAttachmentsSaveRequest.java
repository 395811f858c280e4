/*
 * Holds the document's attachments and per-work-item attachment lists gathered by the attachments
 * sidebar, and applies them during saving. check compares the document attachments against the
 * original document and records conflicts in the persist context's report. persist writes the
 * document attachments first, then each work item's list through an updatable work item from the
 * transaction. configure registers the document attachments with an attachments persist context.
 */
package com.cydevia.alm.shared.dle.sidebar.attachments;

import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.api.model.document.internal.InternalUpdatableDocument;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.model.wi.internal.InternalUpdatableWorkItem;
import com.cydevia.alm.shared.dle.DlePersistContext;
import com.cydevia.alm.shared.dle.persist.DleSubSaveRequest;
import com.cydevia.alm.shared.rt.attachments.AttachmentsPersistContext;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class DleAttachmentsSaveRequest extends DleSubSaveRequest {

    private List<JSAttachment> attachments;
    private Map<WorkItemReference, List<JSAttachment>> workItemAttachments;

    public DleAttachmentsSaveRequest(@NotNull List<JSAttachment> attachments, @NotNull Map<WorkItemReference, List<JSAttachment>> workItemAttachments) {
        this.attachments = attachments;
        this.workItemAttachments = workItemAttachments;
    }

    private DleAttachmentsSaveRequest() {
    }

    @Override
    public void check(@NotNull DlePersistContext persistContext) {
        final InternalUpdatableDocument currentDocument = persistContext.getCurrentDocument();
        final InternalDocument originalDocument = persistContext.getOriginalDocument();
        // Only document-level attachments take part in the conflict check; the work item lists are
        // not passed in.
        currentDocument.checkConflictsInAttachments(attachments, originalDocument, persistContext.getReport());
    }

    @Override
    public void persist(@NotNull DlePersistContext persistContext) {
        persistContext.getCurrentDocument().saveAttachments(attachments);
        for(Map.Entry<WorkItemReference, List<JSAttachment>> entry : workItemAttachments.entrySet()) {
            // Each reference is resolved to an updatable work item within the current transaction.
            // The cast is needed because saveAttachments is called on the internal updatable type.
            // With an empty map, only the document's attachments are saved.
            InternalUpdatableWorkItem workItem = (InternalUpdatableWorkItem) entry.getKey().getUpdatable(persistContext.getTransaction());
            workItem.saveAttachments(entry.getValue());
        }
    }

    public void configure(@NotNull AttachmentsPersistContext attachmentsContext) {
        // Registers the document attachments only; work item attachments are not registered here.
        for(JSAttachment attachment : attachments) {
            attachmentsContext.registerAttachment(attachment);
        }
    }

}

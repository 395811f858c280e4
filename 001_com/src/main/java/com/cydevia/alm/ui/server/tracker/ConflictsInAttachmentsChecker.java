package com.cydevia.alm.ui.server.tracker;

import com.cydevia.alm.shared.dle.persist.DleSaveReport;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IModuleAttachment;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;
import com.cydevia.portal.server.IJSObjectTransformer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Compares the attachments a web client submits with the document's current attachments and
 * records conflicting filenames in the save report; call check() once per instance, since the
 * change maps are filled and never cleared.
 */
public class ConflictsInAttachmentsChecker {

    @NotNull
    private final IModule  module;                                  // document, being updated

    @NotNull
    private final IModule  revisionModule;                          // last known revision of the document

    @NotNull
    private final List<JSAttachment>    attachments;                // attachments from web part

    @NotNull
    private final DleSaveReport           report;                     // DLE save report

    @NotNull
    private final Map<String, IModuleAttachment> modifiedAttachments = new HashMap<>();

    @NotNull
    private final Map<String, IModuleAttachment> addedAttachments = new HashMap<>();

    @NotNull
    private final Map<String, IModuleAttachment> removedAttachments = new HashMap<>();

    public ConflictsInAttachmentsChecker(
        @NotNull IModule module,
        @NotNull IModule revisionModule,
        @NotNull List<JSAttachment> attachments,
        @NotNull DleSaveReport conflictDetails
    ) {
        this.module = module;
        this.revisionModule = revisionModule;
        this.attachments = attachments;
        report = conflictDetails;
    }

    /**
     * Fills the added, modified and removed maps by comparing the current document's attachments
     * with those of the revision the client last saw, keyed by attachment file name.
     */
    private void detectChanges() {

        Map<String, IModuleAttachment> revisionAttachments = getAttachmentsFromModule(revisionModule);
        Map<String, IModuleAttachment> lastSavedAttachments = getAttachmentsFromModule(module);

        // determine if any of current attachments were not present in revision(added and modified, the latter requires additional check)
        for (Map.Entry<String, IModuleAttachment> lastSavedAttachment : lastSavedAttachments.entrySet()) {
            if (!revisionAttachments.containsKey(lastSavedAttachment.getKey())) {
                addedAttachments.put(lastSavedAttachment.getKey(), lastSavedAttachment.getValue());
            } else {
                // The age is judged on the current copy's last revision against the revision
                // module's number.
                if (wasAttachmentModified(lastSavedAttachment.getValue(), revisionModule)) {
                    modifiedAttachments.put(lastSavedAttachment.getKey(), lastSavedAttachment.getValue());
                }
            }
        }

        // determine attachments that were present in document revision but were removed in latest version
        for (Map.Entry<String, IModuleAttachment> revisionAttachment : revisionAttachments.entrySet()) {
            if (!lastSavedAttachments.containsKey(revisionAttachment.getKey())) {
                removedAttachments.put(revisionAttachment.getKey(), revisionAttachment.getValue());
            }
        }
    }

    /**
     * Records at most one conflict per submitted attachment; the first matching branch wins, so
     * modified is checked before removed and added.
     */
    public void check() {
        detectChanges();

        for (JSAttachment attachment : attachments) {        // iterate on attachments from web-part
            String attachmentFilename = attachment.getFilename();
            IModuleAttachment changedAttachment = null;

            /* There are 5 possible combinations:
             * 1) attachment is removed and some other user edited/re-added it to the document
             * 2) attachment is edited and some other user edited/re-added it to the document
             * 3) attachment is included and some other user removed it
             * 4) attachment is included and some other user edited/re-added it to the document
             * 5) attachment is not changed in the document on server
             */
            if (attachment.isRemoved() && (changedAttachment = modifiedAttachments.get(attachmentFilename)) != null) {
                // A null new URL marks that the client deleted an attachment the server still has
                // in a changed form.
                report.addAttachmentWithConflict(attachmentFilename, null, getAttachmentURL(changedAttachment));
            } else if (!attachment.isRemoved() && (changedAttachment = modifiedAttachments.get(attachmentFilename)) != null) {
                report.addAttachmentWithConflict(attachmentFilename, attachment.getAttachmentUrl(), getAttachmentURL(changedAttachment));
            } else if (!attachment.isRemoved() && removedAttachments.containsKey(attachmentFilename)) {
                // A null server URL marks that the server copy is gone while the client still
                // keeps it.
                report.addAttachmentWithConflict(attachmentFilename, attachment.getAttachmentUrl(), null);
            } else if (!attachment.isRemoved() && (changedAttachment = addedAttachments.get(attachmentFilename)) != null) {
                report.addAttachmentWithConflict(attachmentFilename, attachment.getAttachmentUrl(), getAttachmentURL(changedAttachment));
            }
        }
    }

    @NotNull
    private String getAttachmentURL(@NotNull IModuleAttachment moduleAttachment) {
        // Asks the transformer for only the "url" field, so the rest of the JSAttachment is not
        // filled.
        IJSObjectTransformer transformer = (IJSObjectTransformer) moduleAttachment.adapt(IJSObjectTransformer.class);
        JSAttachment jsAttachment = (JSAttachment) transformer.transformToJS(Collections.<String>singletonList("url"),
                                               false, null, null, true, true, null);
        return jsAttachment.getAttachmentUrl();
    }

    @NotNull
    private Map<String, IModuleAttachment> getAttachmentsFromModule(@NotNull IModule module) {
        Map<String, IModuleAttachment> attachmentsMap = new HashMap<>();

        List<IModuleAttachment> attachments = module.getAttachments();
        for (IModuleAttachment attachment : attachments) {
            // Attachments are keyed by object name; if two share a name the later one in the list
            // replaces the earlier.
            String attachmentId = attachment.getObjectId().getLocalId().getObjectName();
            attachmentsMap.put(attachmentId, attachment);
        }

        return attachmentsMap;
    }

    private boolean wasAttachmentModified(@NotNull IModuleAttachment revisionAttachment, @NotNull IModule module) {
        // Revisions are compared as numbers, not strings, so "9" is older than "10"; a non-numeric
        // revision throws NumberFormatException.
        if (Long.parseLong(revisionAttachment.getLastRevision()) > Long.parseLong(module.getRevision())) {
            return true;
        } else {
            return false;
        }
    }
}

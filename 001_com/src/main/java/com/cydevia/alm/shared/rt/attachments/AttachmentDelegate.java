/*
 * Holds the attachment state of an edited object and builds the hybrid commands that change it.
 * Existing attachments come from the constructor or update. Additions from document and rich page
 * add commands go into newAttachments, keyed by the ID parsed from the attachment URL.
 * getAttachmentsList merges the two, with new entries winning, while getAttachmentsForSave sends
 * only the new attachments and the removed ones. Work item attachments are kept in a separate
 * ModelObjectAttachments store. The sidebar view and the embedded attachments model are transient
 * and created lazily by getWidget or createAddAttachmentCommand, so the methods that use
 * embededAttachments need one of those to run first.
 */
package com.cydevia.alm.shared.rt.attachments;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.rp.RichPageReference;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.model.wi.internal.InternalWorkItem;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonHybridCommand;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.tracker.web.internal.shared.Attachments;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AttachmentDelegate implements IsSerializable, Serializable {

    /**
     * Attachments already stored on the object; update replaces this list as a whole, and saving
     * scans it for entries flagged removed.
     */
    private ArrayList<JSAttachment> existingAttachments;

    @NotNull
    private HashMap<String, JSAttachment> newAttachments = new HashMap<>();
    /**
     * Transient, so it is not serialized; getWidget rebuilds it after deserialization or after
     * update has dropped it.
     */
    private transient AttachmentsSidebarView view;
    private transient EmbededAttachmentsModel embededAttachments;

    /**
     * Null when the object has no work item attachments; every user checks for null and then
     * returns empty results or does nothing.
     */
    private ModelObjectAttachments<InternalWorkItem, WorkItemReference> workItemAttachments;

    /**
     * Set from outside and only stored here, then reported through canInsertImageIntoSelection.
     */
    private boolean canInsertImageIntoSelection;

    /**
     * Leaves existingAttachments null, which getAttachmentsList guards against.
     */
    @SuppressWarnings("unused")// For GWT serialization
    private AttachmentDelegate() {
    }

    public AttachmentDelegate(@NotNull List<JSAttachment> attachments,
            @Nullable ModelObjectAttachments<InternalWorkItem, WorkItemReference> workItemAttachments) {
        // Copies the list, so later changes the caller makes to its own list do not reach this
        // delegate.
        this.existingAttachments = new ArrayList<>(attachments);
        this.workItemAttachments = workItemAttachments;
    }

    /**
     * Takes the attachment data of a fresh delegate but keeps this instance's embedded model.
     * Returns true only when an existing view was built for a different upload permission; that
     * view is dropped so the next getWidget rebuilds it. Pending new attachments are discarded.
     */
    public boolean update(boolean canUploadAttachments, @NotNull AttachmentDelegate delegate) {
        boolean result = false;
        if (view != null && view.canUploadAttachments != canUploadAttachments) {
            view = null;
            result = true;
        }
        // Assigns the other delegate's list and work item store by reference, so both delegates
        // share them.
        existingAttachments = delegate.existingAttachments;
        newAttachments.clear();
        workItemAttachments = delegate.workItemAttachments;
        return result;
    }

    @NotNull
    public ArrayList<JSAttachment> getAttachmentsForSave() {
        ArrayList<JSAttachment> attachments = new ArrayList<>(newAttachments.values());
        for (JSAttachment attachment : existingAttachments) {
            if (attachment.isRemoved()) {
                attachments.add(attachment);
            }
        }
        return attachments;
    }

    @NotNull
    public Map<WorkItemReference, List<JSAttachment>> getWIAttachmentsForSave() {
        return workItemAttachments == null ? Collections.emptyMap() : workItemAttachments.getChangedAttachments();
    }

    @NotNull
    public Attachments getAttachments() {
        return new Attachments(getAttachmentsList());
    }

    @NotNull
    public Attachments getWIAttachments(WorkItemReference reference) {
        List<JSAttachment> attachments = workItemAttachments == null ? Collections.emptyList() : workItemAttachments.getAttachments(reference);
        return new Attachments(attachments);
    }

    @NotNull
    public List<JSAttachment> getAttachmentsList() {
        // A LinkedHashMap keeps the order of existing attachments. A new attachment whose ID is
        // already present replaces that entry in place, and other new ones follow at the end.
        // Example: existing [x, y] and new {y'} give [x, y'].
        LinkedHashMap<String, JSAttachment> map = new LinkedHashMap<>();
        if (existingAttachments != null) {
            for (JSAttachment attachment : existingAttachments) {
                map.put(attachment.getId(), attachment);
            }
        }
        map.putAll(newAttachments);
        return new ArrayList<>(map.values());
    }

    @NotNull
    public CommonHybridCommand createAddCommand(@NotNull JSAttachment attachment, @NotNull ModelObjectReference reference, boolean last) {
        if (reference instanceof WorkItemReference) {
            return createWIAttachmentAddCommand(attachment, (WorkItemReference) reference);
        }

        if ((reference instanceof DocumentReference) || (reference instanceof RichPageReference)) {
            return createDocumentAttachmentAddCommand(attachment, last);
        }

        throw new IllegalStateException("Illegal object reference is set. It should be set to DocumentReference, RichPageReference or WorkItemReference");
    }

    private CommonHybridCommand createDocumentAttachmentAddCommand(@NotNull JSAttachment attachment, boolean last) {
        // The ID is computed once when the command is built, so execute, undo and redo all use the
        // same key.
        String attachmentId = JSAttachment.getIdFromUrl(attachment.getAttachmentUrl());
        return new CommonHybridCommand() {

            @Override
            public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
                return true;
            }

            @Override
            public void execute(@NotNull CommonCommandTransaction transaction) {
                newAttachments.put(attachmentId, attachment);
                refreshIfLast();
            }

            @Override
            public void undo(@NotNull CommonEventContextWithParts context) {
                newAttachments.remove(attachmentId);
                refreshIfLast();
            }

            @Override
            public void redo(@NotNull CommonEventContextWithParts context) {
                newAttachments.put(attachmentId, attachment);
                refreshIfLast();
            }

            // Only the command built with last set to true refreshes the view, so a batch whose
            // final command carries that flag refreshes the sidebar once.
            private void refreshIfLast() {
                if (last && view != null) {
                    view.refreshIfShown();
                }
            }
        };
    }

    @NotNull
    public CommonHybridCommand createWIAttachmentAddCommand(@NotNull JSAttachment attachment, @NotNull WorkItemReference workItemReference) {
        String attachmentId = JSAttachment.getIdFromUrl(attachment.getAttachmentUrl());
        return new CommonHybridCommand() {
            // The attachment that the latest execute or redo displaced under the same work item
            // and ID; undo puts it back.
            @Nullable
            private JSAttachment previousAttachment;

            @Override
            public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
                return true;
            }

            @Override
            public void execute(@NotNull CommonCommandTransaction transaction) {
                putAttachment(workItemReference, attachment);
            }

            // When workItemAttachments is null, undo does nothing, just as execute and redo did
            // nothing.
            @Override
            public void undo(@NotNull CommonEventContextWithParts context) {
                // When there was no previous attachment, undo removes the added one.
                if (previousAttachment != null && workItemAttachments != null) {
                    workItemAttachments.putAttachment(workItemReference, attachmentId, previousAttachment);
                } else if (workItemAttachments != null) {
                    workItemAttachments.removeAttachment(workItemReference, attachmentId);
                }
            }

            @Override
            public void redo(@NotNull CommonEventContextWithParts context) {
                putAttachment(workItemReference, attachment);
            }

            private void putAttachment(@NotNull WorkItemReference workItemReference, @NotNull JSAttachment attachment) {
                if (workItemAttachments != null) {
                    // Stores what putAttachment returns as the displaced attachment; null means
                    // undo should remove the entry instead.
                    previousAttachment = workItemAttachments.putAttachment(workItemReference, attachmentId, attachment);
                }
            }
        };
    }

    /**
     * Writes the given lists into the work item store with no undo, overwriting entries that have
     * the same work item and ID; does nothing when there is no store.
     */
    public void updateForWorkItems(@NotNull StrictMap<WorkItemReference, List<JSAttachment>> workItemsAttachments) {
        if (workItemAttachments != null) {
            for (Map.Entry<WorkItemReference, List<JSAttachment>> entry : workItemsAttachments.entrySet()) {
                WorkItemReference workItemReference = entry.getKey();
                for (JSAttachment attachment : entry.getValue()) {
                    String attachmentId = JSAttachment.getIdFromUrl(attachment.getAttachmentUrl());
                    workItemAttachments.putAttachment(workItemReference, attachmentId, attachment);
                }
            }
        }
    }

    @NotNull
    public CommonHybridCommand createRefreshCommand() {
        // Changes no data: prepare always succeeds, and execute, undo and redo each just refresh
        // the sidebar if a view exists.
        return new CommonHybridCommand() {
            @Override
            public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
                return true;
            }

            private void refreshIfShown() {
                if (view != null) {
                    view.refreshIfShown();
                }
            }

            @Override
            public void execute(@NotNull CommonCommandTransaction transaction) {
                refreshIfShown();
            }

            @Override
            public void undo(@NotNull CommonEventContextWithParts context) {
                refreshIfShown();
            }

            @Override
            public void redo(@NotNull CommonEventContextWithParts context) {
                refreshIfShown();
            }
        };
    }

    @NotNull
    public CommonHybridCommand createUpdateCommand(@NotNull JSAttachment attachment, @NotNull ModelObjectReference reference, boolean last) {
        // An update follows the add path, so it replaces whatever entry has the same URL-derived
        // ID.
        return createAddCommand(attachment, reference, last);
    }

    @NotNull
    public CommonHybridCommand createAddAttachmentCommand(@NotNull JSAttachment attachment, @NotNull CommonModel model) {
        // Creating the embedded model here lets this command work even if the sidebar was never
        // shown.
        initEmbeddedAttachmentModel(model);
        return embededAttachments.createAddAttachmentCommand(attachment);
    }

    /**
     * This method and replaceAttachment, scrollToImage and addEmbededAttachments use
     * embededAttachments directly, so getWidget or createAddAttachmentCommand must have run first.
     */
    public void removeAttachment(@NotNull AttachmentListBoxItem attachment) {
        embededAttachments.removeAttachment(attachment);
    }

    public void replaceAttachment(@NotNull JSAttachment oldAttachment, @NotNull JSAttachment newAttachment) {
        embededAttachments.replaceAttachment(oldAttachment, newAttachment);
    }

    public void scrollToImage(@NotNull String fileName) {
        embededAttachments.scrollToImage(fileName);
    }

    @NotNull
    public SharedWidget<?> getWidget(@NotNull UiContext context, @NotNull CommonModel<? extends CommonEventContextWithParts> model, @NotNull AttachmentsSidebarProxy proxy) {
        // The view and embedded model are created once and reused; because update nulls the view,
        // a permission change forces a rebuild here.
        if (view == null) {
            view = new AttachmentsSidebarView(context, proxy);
            initEmbeddedAttachmentModel(model);
        }
        return view.getWidget();
    }

    private void initEmbeddedAttachmentModel(@NotNull CommonModel<? extends CommonEventContextWithParts> model) {
        if (embededAttachments == null) {
            // The model is built by the page model with this delegate and refreshed straight away,
            // which happens only the first time.
            embededAttachments = model.createEmbededAttachments(this);
            embededAttachments.refresh();
        }
    }

    public void addEmbededAttachments(@NotNull JSAttachment attachment) {
        embededAttachments.addAttachment(attachment);
    }

    @NotNull
    public AttachmentsSidebarView getView() {
        // Meant for use after getWidget has created the view.
        return ObjectUtils.notNull(view);
    }

    @NotNull
    public EmbededAttachmentsModel getEmbededAttachments() {
        return ObjectUtils.notNull(embededAttachments);
    }

    public void setCanInsertImageIntoSelection(boolean canInsertImageIntoSelection) {
        this.canInsertImageIntoSelection = canInsertImageIntoSelection;
    }

    public boolean canInsertImageIntoSelection() {
        return canInsertImageIntoSelection;
    }

}

/*
 * Looks up one attachment of a work item's module on the server and stores it in result, converted
 * to JSAttachment. Callers set attachmentId and wiReference before initialize runs. result stays
 * null when the work item has no readable module or when no attachment id matches.
 */
package com.cydevia.alm.shared.rt.attachments;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.model.attachment.AttachmentBase;
import com.cydevia.alm.shared.api.model.document.Document;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.model.wi.internal.InternalWorkItem;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;
import com.cydevia.alm.ui.server.tracker.ModuleHandlerAttachments;

import org.jetbrains.annotations.NotNull;

public class InitializePictureData implements CanBeInitializedOnServer {

    public String attachmentId = null;
    public WorkItemReference wiReference = null;
    public JSAttachment result;

    @GwtIncompatible
    @Override
    public void initialize(final @NotNull InternalReadOnlyTransaction transaction) {
        final InternalWorkItem workItem = transaction.workItems().getBy().reference(wiReference);
        final Document module = workItem.fields().module().getIfCan();
        if (module != null) {
            for (AttachmentBase attachment : module.fields().attachments()) {
                if (StringUtils.areEqual(attachmentId, attachment.fields().id().get())) {
                    result = transformAttachment(attachment);
                    break;
                }
            }
        }
    }

    /**
     * Converts through the older attachment API; a subclass can override this to change the
     * conversion.
     */
    @GwtIncompatible
    protected @NotNull JSAttachment transformAttachment(AttachmentBase attachment) {
        return ModuleHandlerAttachments.transformAttachment(attachment.getOldApi());
    }
}

/*
 * Pairs a work item with one of its attachments: the id comes from the work item and the update
 * date from the attachment.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.reina.web.js.util.JSDate;

public class JSWorkItemAttachmentContainer implements IJSAttachmentContainer {

    public JSWorkItem container;
    public JSAttachment attachment;

    /**
     * Leaves both fields null, so getId and getUpdated throw until they are set.
     */
    public JSWorkItemAttachmentContainer() {
    }

    public JSWorkItemAttachmentContainer(JSWorkItem container_, JSAttachment attachment_) {
        container = container_;
        attachment = attachment_;
    }

    @Override
    public String getId() {
        return container.getId();
    }

    @Override
    public JSAttachment getAttachment() {
        return attachment;
    }

    /**
     * Returns the work item itself as the serializable container.
     */
    @Override
    public IsSerializable getContainer() {
        return container;
    }

    @Override
    public JSDate getUpdated() {
        return attachment.getUpdated();
    }

}

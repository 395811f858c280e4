/*
 * Adapts a wiki index node and an attachment to IJSAttachmentContainer: the id comes from the
 * node, the update time from the attachment, and the node itself is returned as the container.
 */
package com.cydevia.alm.ui.shared.wiki;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.tracker.web.internal.shared.IJSAttachmentContainer;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;
import com.cydevia.reina.web.js.util.JSDate;

public class JSWikiIndexDataNodeAttachmentContainer implements IJSAttachmentContainer {
    
    public WikiIndexDataNode container;
    public JSAttachment attachment;
    
    /**
     * Leaves both fields null, so getId and getUpdated would throw until they are set.
     */
    private JSWikiIndexDataNodeAttachmentContainer() {
    }

    public JSWikiIndexDataNodeAttachmentContainer(WikiIndexDataNode container, JSAttachment attachment) {
        this.container = container;
        this.attachment = attachment;
    }
    
    @Override
    public JSAttachment getAttachment() {
        return attachment;
    }

    @Override
    public String getId() {
        return container.id;
    }

    @Override
    public IsSerializable getContainer() {
        return container;
    }

    @Override
    public JSDate getUpdated() {
        return attachment.getUpdated();
    }
}

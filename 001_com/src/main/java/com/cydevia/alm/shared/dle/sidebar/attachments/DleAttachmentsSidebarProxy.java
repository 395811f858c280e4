/*
 * Adapter that exposes the attachments sidebar and its delegate through the
 * AttachmentsSidebarProxy interface used by the shared attachment code. Attachment list and
 * embedded attachment operations go to the delegate given to the constructor. Permission,
 * visibility, editability and prototype questions go to the sidebar and its document model. Image
 * insertion, the fullscreen preview and the reference widget are reached through the document
 * model's attachment delegate and UI objects from getDleModel.
 */
package com.cydevia.alm.shared.dle.sidebar.attachments;

import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.rt.actions.CommonInsertImageAction;
import com.cydevia.alm.shared.rt.attachments.AttachmentDelegate;
import com.cydevia.alm.shared.rt.attachments.AttachmentListBoxItem;
import com.cydevia.alm.shared.rt.attachments.AttachmentsSidebarProxy;
import com.cydevia.alm.shared.rt.attachments.FullScreenAttachmentPreview;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.tracker.web.internal.shared.Attachments;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class DleAttachmentsSidebarProxy implements AttachmentsSidebarProxy {

    @NotNull
    private final DleAttachmentsSidebar sidebar;
    @NotNull
    private final AttachmentDelegate attachmentDelegate;

    public DleAttachmentsSidebarProxy(@NotNull final DleAttachmentsSidebar sidebar, @NotNull AttachmentDelegate attachmentDelegate) {
        this.sidebar = sidebar;
        this.attachmentDelegate = attachmentDelegate;
    }

    @Override
    public boolean canUploadAttachments() {
        // Checks the permission against the sidebar's current model.
        return canUploadAttachments(sidebar.getDleModel());
    }

    /**
     * Static so the sidebar's update can check the permission for a newer model without a proxy
     * instance.
     */
    public static boolean canUploadAttachments(@NotNull final DleModel model) {
        return model.getPermissions().canUploadAttachments();
    }

    @Override
    public boolean isShown() {
        return sidebar.isShown();
    }

    @Override
    public void refresh() {
        // Refreshes only the delegate's embedded attachments, not the whole attachment list.
        attachmentDelegate.getEmbededAttachments().refresh();
    }

    @Override
    public void addEmbededAttachments(@NotNull JSAttachment attachment) {
        attachmentDelegate.getEmbededAttachments().addAttachment(attachment);
    }

    @NotNull
    @Override
    public Set<String> getEmbededAttachmentIds() {
        return attachmentDelegate.getEmbededAttachments().getEmbededAttachmentIds();
    }

    @NotNull
    @Override
    public Attachments getAttachments() {
        return attachmentDelegate.getAttachments();
    }

    @Override
    public boolean isPageEditable() {
        return sidebar.isPageEditable();
    }

    @Override
    public void removeAttachment(@NotNull AttachmentListBoxItem attachment) {
        attachmentDelegate.removeAttachment(attachment);
    }

    @Override
    public void replaceAttachment(@NotNull JSAttachment oldAttachment, @NotNull JSAttachment newAttachment) {
        attachmentDelegate.replaceAttachment(oldAttachment, newAttachment);
    }

    @NotNull
    @Override
    public List<JSAttachment> getAttachmentsList() {
        return attachmentDelegate.getAttachmentsList();
    }

    @Override
    public void scrollToImage(@NotNull String fileName) {
        attachmentDelegate.scrollToImage(fileName);
    }

    @NotNull
    @Override
    public PrototypeEnum getPrototype() {
        return sidebar.getDleModel().getPrototype();
    }

    @Override
    public void insertAttachment(@NotNull JSAttachment attachment) {
        // Inserts the attachment's preview URL as an image through the model's insert-image
        // action. The action receives a refresh command from the model's attachment delegate.
        new CommonInsertImageAction(sidebar.getDleModel()).insertImage(attachment.getAttachmentPreviewUrl(), sidebar.getDleModel().getAttachmentDelegate().createRefreshCommand());
    }

    @Override
    public void openAttachmentOnFullscreen(@NotNull JSAttachment attachment) {
        // The preview is built with the sidebar's UI context and shown over the model's UI proxy
        // obtained for the model's own UI context.
        new FullScreenAttachmentPreview(sidebar.getUiContext(), attachment).show(sidebar.getDleModel().getUiProxy(sidebar.getDleModel().getUiContext()));
    }

    @Override
    public boolean canInsertImageIntoSelection() {
        // Returns the value DleAttachmentsSidebar.updateForChangedSelection last stored on the
        // delegate.
        return this.attachmentDelegate.canInsertImageIntoSelection();
    }

    @NotNull
    @Override
    public SharedWidget<?> getReferenceWidget() {
        // The widget comes from the view of the document model's attachment delegate, fetched
        // through getDleModel rather than from the constructor's delegate.
        return this.sidebar.getDleModel().getAttachmentDelegate().getView().getWidget();
    }
}

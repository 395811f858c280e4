/*
 * Adapter that gives the shared attachments UI access to the rich page editor. List and
 * embedded-attachment calls go to the AttachmentDelegate. Visibility, editability, prototype,
 * image insertion and the full-screen preview go through the owning sidebar and its RpeModel. The
 * upload flag is fixed when the proxy is built, so RpeAttachmentsSidebar creates a new proxy with
 * a freshly computed flag each time it builds the view.
 */
package com.cydevia.alm.shared.rpe.sidebar.attachments;

import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.rpe.RpeModel;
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

public class RpeAttachmentsSidebarProxy implements AttachmentsSidebarProxy {

	// dependencies

	@NotNull
	private final RpeAttachmentsSidebar sidebar;

	@NotNull
	private final AttachmentDelegate attachmentDelegate;

	/**
	 * Snapshot taken at construction; it does not follow later permission or editability changes.
	 */
	private final boolean canUploadAttachments;

	public RpeAttachmentsSidebarProxy(@NotNull RpeAttachmentsSidebar sidebar, @NotNull AttachmentDelegate attachmentDelegate, boolean canUploadAttachments) {
		this.sidebar = sidebar;
		this.attachmentDelegate = attachmentDelegate;
		this.canUploadAttachments = canUploadAttachments;
	}

	@Override
	public boolean canUploadAttachments() {
		return canUploadAttachments;
	}

	/**
	 * Both conditions must hold. For example, a user with upload rights on a page that is not
	 * editable gets false.
	 */
	public static boolean canUploadAttachments(@NotNull RpeModel rpeModel) {
		return rpeModel.getPermissions().canUploadAttachments() && rpeModel.isPageEditable();
	}

	@Override
	public boolean isShown() {
		return sidebar.isShown();
	}

	@Override
	public void refresh() {
		// Refreshes only the embedded-attachments part of the delegate.
		attachmentDelegate.getEmbededAttachments().refresh();
	}

	@Override
	public void addEmbededAttachments(@NotNull JSAttachment attachment) {
		attachmentDelegate.getEmbededAttachments().addAttachment(attachment);
	}

	@Override
	@NotNull
	public Set<String> getEmbededAttachmentIds() {
		return attachmentDelegate.getEmbededAttachments().getEmbededAttachmentIds();
	}

	@Override
	@NotNull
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

	@Override
	@NotNull
	public List<JSAttachment> getAttachmentsList() {
		return attachmentDelegate.getAttachmentsList();
	}

	@Override
	public void scrollToImage(@NotNull String fileName) {
		attachmentDelegate.scrollToImage(fileName);
	}

	@Override
	@NotNull
	public PrototypeEnum getPrototype() {
		return sidebar.getRpeModel().getPrototype();
	}

	@Override
	public void insertAttachment(@NotNull JSAttachment attachment) {
		// The image is inserted by its preview URL. The refresh command comes from the editor
		// model's attachment delegate, not from the attachmentDelegate field.
		new CommonInsertImageAction(sidebar.getRpeModel()).insertImage(attachment.getAttachmentPreviewUrl(), sidebar.getRpeModel().getAttachmentDelegate().createRefreshCommand());
	}

	@Override
	public void openAttachmentOnFullscreen(@NotNull JSAttachment attachment) {
		// The preview is built with the sidebar's UiContext but anchored to the editor model's UI
		// proxy widget, the same widget that getReferenceWidget returns.
		new FullScreenAttachmentPreview(sidebar.getUiContext(), attachment).show(sidebar.getRpeModel().getUiProxy(sidebar.getRpeModel().getUiContext()));
	}

	@Override
	public boolean canInsertImageIntoSelection() {
		return attachmentDelegate.canInsertImageIntoSelection();
	}

	@Override
	@NotNull
	public SharedWidget<?> getReferenceWidget() {
		return sidebar.getRpeModel().getUiProxy(sidebar.getRpeModel().getUiContext());
	}
}

/*
 * Adapts a JSAttachment to AttachmentProxy by reading its fields on each call; getAttachment
 * returns the wrapped object.
 */
package com.cydevia.alm.shared.rt.attachments;

import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;

import org.jetbrains.annotations.NotNull;

public class AttachmentProxyImpl implements AttachmentProxy {
	@NotNull
	private final JSAttachment attachment;

	public AttachmentProxyImpl(@NotNull JSAttachment attachment) {
		this.attachment = attachment;
	}

	@Override
	@NotNull
	public String getLabel() {
		// A title is put before the file name: title "Spec" with file "spec.pdf" gives "Spec -
		// spec.pdf"; with no title, the label is just the file name.
		return (attachment.getTitle() != null) ? attachment.getTitle() + " - " + attachment.getFilename() : attachment.getFilename();
	}

	@Override
	@NotNull
	public String getPreviewUrl() {
		return attachment.getAttachmentPreviewUrl();
	}

	@Override
	@NotNull
	public String getFileName() {
		return attachment.getFilename();
	}

	@NotNull
	public JSAttachment getAttachment() {
		return attachment;
	}
}

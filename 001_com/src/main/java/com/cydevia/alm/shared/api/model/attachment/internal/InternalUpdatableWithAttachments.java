package com.cydevia.alm.shared.api.model.attachment.internal;

import com.cydevia.alm.shared.api.model.attachment.AttachmentReference;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Object whose attachments can be copied in from another object and saved.
 */
public interface InternalUpdatableWithAttachments<T extends AttachmentReference> extends InternalWithAttachments<T> {

	/**
	 * Copies the given attachment into this object under the new name; returns the reference to
	 * the copy, or null if there was nothing to copy.
	 */
	@Nullable
	T copyAttachment(@NotNull T sourceAttachment, @NotNull String newAttachmentName);

	/**
	 * Deprecated; takes attachments in the same JSAttachment form that getAttachments returns.
	 */
	@Deprecated
	void saveAttachments(@NotNull List<JSAttachment> attachments);
}

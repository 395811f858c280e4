package com.cydevia.alm.shared.api.model.attachment.internal;

import com.cydevia.alm.shared.api.model.attachment.AttachmentReference;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Object with attachments, as the rich text editors see them.
 */
public interface InternalWithAttachments<T extends AttachmentReference> {

	/**
	 * Deprecated; the attachments in the JSAttachment form used by the rich text editors.
	 */
	@Deprecated
	@NotNull
	List<JSAttachment> getAttachments();
}

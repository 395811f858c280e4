/*
 * Adds a removed flag to the preview tile contract for read-only tiles.
 */
package com.cydevia.alm.shared.rt.attachments;

interface AttachmentPreviewReadOnly extends AttachmentPreview {
	void markAsRemoved(boolean aRemoved);
}

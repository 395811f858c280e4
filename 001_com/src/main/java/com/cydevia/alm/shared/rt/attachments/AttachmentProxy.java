/*
 * Read-only view of an attachment: its label, preview URL and file name.
 */
package com.cydevia.alm.shared.rt.attachments;

import org.jetbrains.annotations.NotNull;

interface AttachmentProxy {

	@NotNull
	String getLabel();

	@NotNull
	String getPreviewUrl();

	@NotNull
	String getFileName();
}

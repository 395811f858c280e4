package com.cydevia.alm.shared.api.model.attachment;

import com.cydevia.alm.shared.api.model.fields.StringField;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;

import org.jetbrains.annotations.NotNull;

/**
 * URL of an attachment's content.
 */
public interface AttachmentBaseUrlField extends StringField {

	/**
	 * Link that opens the attachment.
	 */
	@NotNull
	HtmlLink linkToOpen();
}

package com.cydevia.alm.shared.api.model.attachment;

import com.cydevia.alm.shared.api.model.fields.DateField;
import com.cydevia.alm.shared.api.model.fields.Fields;
import com.cydevia.alm.shared.api.model.fields.IdField;
import com.cydevia.alm.shared.api.model.fields.LongField;
import com.cydevia.alm.shared.api.model.fields.StringField;
import com.cydevia.alm.shared.api.model.project.ProjectField;
import com.cydevia.alm.shared.api.model.user.UserField;

import org.jetbrains.annotations.NotNull;

/**
 * Fields every kind of attachment has; AttachmentBaseFieldsEnum has one constant for each, named
 * after its method.
 */
public interface AttachmentBaseFields extends Fields {

	@NotNull
	IdField id();

	@NotNull
	ProjectField project();

	@NotNull
	UserField author();

	@NotNull
	StringField fileName();

	/**
	 * A string field that also gives the link that opens the attachment.
	 */
	@NotNull
	AttachmentBaseUrlField url();

	@NotNull
	StringField title();

	@NotNull
	DateField updated();

	/**
	 * Size of the attachment in bytes.
	 */
	@NotNull
	LongField length();
}

package com.cydevia.alm.shared.api.model.rp;

import com.cydevia.alm.shared.api.model.attachment.AttachmentBasesField;
import com.cydevia.alm.shared.api.model.fields.DateField;
import com.cydevia.alm.shared.api.model.fields.Fields;
import com.cydevia.alm.shared.api.model.fields.LocationField;
import com.cydevia.alm.shared.api.model.fields.RichTextField;
import com.cydevia.alm.shared.api.model.fields.StringField;
import com.cydevia.alm.shared.api.model.project.ProjectField;
import com.cydevia.alm.shared.api.model.space.SpaceField;
import com.cydevia.alm.shared.api.model.user.UserField;

import org.jetbrains.annotations.NotNull;

/**
 * Read-only fields of a rich page. Each method has a constant in RichPageFieldsEnum that calls it;
 * a method added here needs a new constant there to be reachable by id.
 */
public interface RichPageFields extends Fields
{

	@NotNull
	StringField pageName();

	@NotNull
	SpaceField spaceId();

	@NotNull
	StringField title();

	@NotNull
	ProjectField project();

	@NotNull
	UserField author();

	@NotNull
	DateField created();

	@NotNull
	DateField updated();

	@NotNull
	UserField updatedBy();

	@NotNull
	RichTextField homePageContent();

	@NotNull
	AttachmentBasesField attachments();

	@NotNull
	LocationField location();
}

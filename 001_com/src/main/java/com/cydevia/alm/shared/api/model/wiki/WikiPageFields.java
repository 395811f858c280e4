package com.cydevia.alm.shared.api.model.wiki;

import com.cydevia.alm.shared.api.model.fields.DateField;
import com.cydevia.alm.shared.api.model.fields.Fields;
import com.cydevia.alm.shared.api.model.fields.RichTextField;
import com.cydevia.alm.shared.api.model.fields.StringField;
import com.cydevia.alm.shared.api.model.project.ProjectField;
import com.cydevia.alm.shared.api.model.space.SpaceField;
import com.cydevia.alm.shared.api.model.user.UserField;

import org.jetbrains.annotations.NotNull;

/**
 * Fields of a wiki page; WikiPageFieldsEnum exposes each of them, so a field added here needs a
 * matching constant there.
 */
public interface WikiPageFields extends Fields
{

	@NotNull
	SpaceField spaceId();

	@NotNull
	StringField pageName();

	@NotNull
	StringField title();

	@NotNull
	UserField author();

	@NotNull
	DateField created();

	@NotNull
	DateField updated();

	@NotNull
	ProjectField project();

	@NotNull
	RichTextField homePageContent();

	@NotNull
	UserField updatedBy();
}

package com.cydevia.alm.shared.api.model.document;

import com.cydevia.alm.shared.api.model.attachment.AttachmentBasesField;
import com.cydevia.alm.shared.api.model.comment.CommentBase;
import com.cydevia.alm.shared.api.model.comment.CommentBasesTreeField;
import com.cydevia.alm.shared.api.model.eo.EnumOptionField;
import com.cydevia.alm.shared.api.model.eo.EnumOptionsField;
import com.cydevia.alm.shared.api.model.fields.BooleanField;
import com.cydevia.alm.shared.api.model.fields.DateField;
import com.cydevia.alm.shared.api.model.fields.FieldReferencesField;
import com.cydevia.alm.shared.api.model.fields.Fields;
import com.cydevia.alm.shared.api.model.fields.LocationField;
import com.cydevia.alm.shared.api.model.fields.RichTextField;
import com.cydevia.alm.shared.api.model.fields.StringField;
import com.cydevia.alm.shared.api.model.project.ProjectField;
import com.cydevia.alm.shared.api.model.space.SpaceField;
import com.cydevia.alm.shared.api.model.user.UserField;

import org.jetbrains.annotations.NotNull;

/**
 * Fields of a document; DocumentFieldsEnum has one constant for each, named after its method.
 */
public interface DocumentFields extends Fields
{

	@NotNull
	ProjectField project();

	@NotNull
	StringField moduleName();

	@NotNull
	StringField title();

	@NotNull
	EnumOptionField type();

	@NotNull
	EnumOptionField status();

	@NotNull
	UserField author();

	@NotNull
	DateField created();

	@NotNull
	DateField updated();

	@NotNull
	UserField updatedBy();

	/**
	 * Holds another document, as does branchedFrom.
	 */
	@NotNull
	DocumentField derivedFrom();

	@NotNull
	EnumOptionField derivedFromLinkRole();

	@NotNull
	FieldReferencesField derivedFields();

	@NotNull
	DocumentField branchedFrom();

	@NotNull
	StringField branchedWithQuery();

	@NotNull
	BooleanField usesOutlineNumbering();

	@NotNull
	RichTextField homePageContent();

	@NotNull
	AttachmentBasesField attachments();

	/**
	 * The comments as a tree of CommentBase.
	 */
	@NotNull
	CommentBasesTreeField<CommentBase> comments();

	@NotNull
	BooleanField autoSuspect();

	@NotNull
	BooleanField areLinksFromParentToChild();

	@NotNull
	EnumOptionField structureLinkRole();

	/**
	 * Several enum options, unlike the single option held by type, status and the link roles.
	 */
	@NotNull
	EnumOptionsField allowedWITypes();

	/**
	 * A space field, whereas moduleLocation and location are location fields.
	 */
	@NotNull
	SpaceField moduleFolder();

	@NotNull
	LocationField moduleLocation();

	@NotNull
	LocationField location();

	/**
	 * The document's workflow signatures, in a field type of this package.
	 */
	@NotNull
	DocumentWorkflowSignaturesField workflowSignatures();
}

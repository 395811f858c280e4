package com.cydevia.alm.shared.api.model.document;

import com.cydevia.alm.shared.api.model.eo.UpdatableEnumOptionField;
import com.cydevia.alm.shared.api.model.fields.UpdatableBooleanField;
import com.cydevia.alm.shared.api.model.fields.UpdatableRichTextField;
import com.cydevia.alm.shared.api.model.fields.UpdatableStringField;

import org.jetbrains.annotations.NotNull;

/**
 * Writable view of the document fields; each override narrows a read-only field to its updatable
 * type. Fields not listed here keep their read-only types.
 */
public interface UpdatableDocumentFields extends DocumentFields
{

	@NotNull
	@Override
	UpdatableStringField title();

	@NotNull
	@Override
	UpdatableEnumOptionField type();

	@NotNull
	@Override
	UpdatableEnumOptionField status();

	@NotNull
	@Override
	UpdatableBooleanField usesOutlineNumbering();

	@NotNull
	@Override
	UpdatableRichTextField homePageContent();

	@NotNull
	@Override
	UpdatableBooleanField autoSuspect();

	@NotNull
	@Override
	UpdatableEnumOptionField structureLinkRole();
}

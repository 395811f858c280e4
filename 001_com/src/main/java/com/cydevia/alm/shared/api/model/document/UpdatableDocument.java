package com.cydevia.alm.shared.api.model.document;

import com.cydevia.alm.shared.api.model.UpdatableModelObjectBase;

import org.jetbrains.annotations.NotNull;

/**
 * Writable document; fields and items narrow to their updatable forms.
 */
public interface UpdatableDocument extends Document, UpdatableModelObjectBase<Document, DocumentReference>
{

	@NotNull
	@Override
	UpdatableDocumentFields fields();

	@NotNull
	@Override
	UpdatableDocumentWorkItems items();
}

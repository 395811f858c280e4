/*
 * Document-valued reference field on a persistent object, built on the generic object-reference
 * field. Its set() selector resolves a chosen DocumentReference to a Document in the field's
 * transaction, stores that Document through set(document), and returns it.
 */
package com.cydevia.alm.server.api.model.document;

import com.cydevia.alm.server.api.model.fields.ProxyObjectReferenceField;
import com.cydevia.alm.shared.api.model.document.Document;
import com.cydevia.alm.shared.api.model.document.DocumentField;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.document.DocumentSelector;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.platform.persistence.model.IHasValues;

import org.jetbrains.annotations.NotNull;

public class ProxyDocumentField extends ProxyObjectReferenceField<Document, DocumentReference, DocumentSelector<Document>> implements DocumentField {

	public ProxyDocumentField(
			@NotNull String id,
			@NotNull IHasValues object,
			@NotNull InternalReadOnlyTransaction transaction) {
		super(id, object, transaction);
	}

	@NotNull
	@Override
	public DocumentSelector<Document> set() {
		return new DocumentSelectorImpl<Document>() {
			@Override
			@NotNull
			public Document reference(@NotNull DocumentReference selected) {
				// The reference is resolved in the field's own transaction, so the stored Document
				// belongs to that transaction.
				Document document = selected.getOriginal(ProxyDocumentField.this.transaction);
				ProxyDocumentField.this.set(document);
				return document;
			}

		};
	}

}

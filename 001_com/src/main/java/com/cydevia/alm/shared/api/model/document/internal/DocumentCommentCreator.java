/*
 * Builds a new comment: set its plain text, then call finished to obtain the resulting updatable
 * comment.
 */
package com.cydevia.alm.shared.api.model.document.internal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DocumentCommentCreator {

	void setPlainText(@Nullable String plainText);

	@NotNull
	UpdatableDocumentComment finished();

}

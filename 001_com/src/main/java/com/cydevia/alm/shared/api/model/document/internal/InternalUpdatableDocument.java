/*
 * Writable counterpart of the internal document: adds setters for home page HTML, outline
 * numbering, type, auto-suspect and signature verdicts, layout saving, and comment creation.
 */
package com.cydevia.alm.shared.api.model.document.internal;

import com.cydevia.alm.shared.api.model.attachment.internal.InternalUpdatableWithAttachments;
import com.cydevia.alm.shared.api.model.document.DocumentAttachmentReference;
import com.cydevia.alm.shared.api.model.document.UpdatableDocument;
import com.cydevia.alm.ui.shared.tracker.JSModuleHomeSaveData;
import com.cydevia.alm.ui.shared.tracker.JSModuleRenderingLayout;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface InternalUpdatableDocument extends InternalDocument, UpdatableDocument, InternalUpdatableWithAttachments<DocumentAttachmentReference> {

	void setHomePageContentHtml(@Nullable String value);

	@Deprecated
	void saveWorkItems(@NotNull JSModuleHomeSaveData data);

	@Deprecated
	void saveLayouts(@NotNull List<JSModuleRenderingLayout> layouts);

	/**
	 * addLayout adds a single layout, whereas saveLayouts takes the full list.
	 */
	void addLayout(@NotNull JSModuleRenderingLayout layout);

	void removeRoundtripTemplate();

	void setAutoSuspect(boolean isAutoSuspect);

	void setOutlineNumberPrefix(@Nullable String prefix);

	void setOutlineNumberEnabled(boolean isOutlineNumber);

	void setType(@Nullable String type);

	/**
	 * A signature entry is addressed by signature id and signer id; verdict id, verdict text and
	 * role may each be null.
	 */
	void setSignatureVerdict(@NotNull String signatureId, @NotNull String signerId, @Nullable String verdictId, @Nullable String verdictText, @Nullable String signerRole);

	void setSignatureSignerRole(@NotNull String signatureId, @NotNull String signerId, @Nullable String signerRole);

	/**
	 * The caller sets the text on the returned creator and then calls finished to get the comment.
	 */
	@NotNull
	DocumentCommentCreator createComment();

	void saveHeadingLayout(@Nullable JSModuleRenderingLayout layout);

	/**
	 * Call this method if you perform some operation on the document that needs a new revision and is not all-comments-being-saved operation.
	 */
	void setNotOnlyCommentsChanged();

}

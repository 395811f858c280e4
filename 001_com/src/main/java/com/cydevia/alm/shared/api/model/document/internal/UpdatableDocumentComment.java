/*
 * Writable view of a comment: it can start a reply through a creator, change the resolved flag,
 * work item link and signature data, and be saved or removed.
 */
package com.cydevia.alm.shared.api.model.document.internal;

import com.cydevia.alm.shared.api.model.signatures.internal.SharedSignatureData;
import com.cydevia.alm.shared.api.model.wi.WorkItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface UpdatableDocumentComment extends DocumentComment {

	@NotNull
	DocumentCommentCreator createChildComment(boolean isResolved);

	@Deprecated
	void setReferredWorkItem(@Nullable WorkItem workItem);

	void setResolvedComment(boolean resolved);

	void setSignatureData(@NotNull SharedSignatureData sharedSignatureData);

	void save();

	void remove();

}

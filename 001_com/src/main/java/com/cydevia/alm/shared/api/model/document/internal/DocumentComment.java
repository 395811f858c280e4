/*
 * Read-only view of one comment on a document, forming a thread: each comment knows its document,
 * its parent and root comments and its child comments, and may carry signature and workflow action
 * data. Changes go through the updatable view obtained with a write transaction.
 */
package com.cydevia.alm.shared.api.model.document.internal;

import com.cydevia.alm.shared.api.model.HasId;
import com.cydevia.alm.shared.api.model.document.Document;
import com.cydevia.alm.shared.api.model.signatures.internal.SharedSignatureData;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.transaction.WriteTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DocumentComment extends HasId {

	/**
	 * Editing needs a write transaction; the returned view exposes save and remove.
	 */
	@NotNull
	UpdatableDocumentComment getUpdatable(@NotNull WriteTransaction txn);

	@NotNull
	@Override
	String id();

	@NotNull
	String getAuthorName();

	@Nullable
	String getAuthorId();

	@Nullable
	String getAuthorDescription();

	@Nullable
	Date getCreated();

	@NotNull
	@Deprecated
	String getHtmlText();

	@NotNull
	ImmutableStrictList<DocumentComment> getChildComments();

	@NotNull
	Document getDocument();

	/**
	 * Never null, unlike getParentComment, which may return null.
	 */
	@NotNull
	DocumentComment getRootComment();

	@Nullable
	DocumentComment getParentComment();

	@Deprecated
	@Nullable
	WorkItem getReferredWorkItem();

	boolean isResolvedComment();

	@Nullable
	SharedSignatureData getSignatureData();

	@Nullable
	String getWorkflowActionId();

	@Nullable
	String getWorkflowActionLabel();

	@Nullable
	String getSignerRole();

	boolean canResolve();

}

/*
 * Wraps a tracker module comment so the shared document-comment API can read and change it,
 * keeping the owning ProxyDocument and the wrapper of its parent in the thread. Reads go straight
 * to the wrapped comment. Child comments are wrapped anew on each call, with this object as their
 * parent, so parent links follow the path walked down from a root. Setting the resolved flag or
 * creating a child first reports just the affected comment to the document's module, when that
 * module is a Module. Signature data is converted both ways between shared signature records and
 * tracker signature data.
 */
package com.cydevia.alm.server.api.model.document;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.server.api.model.wi.ProxyWorkItem;
import com.cydevia.alm.shared.api.model.document.Document;
import com.cydevia.alm.shared.api.model.document.internal.DocumentComment;
import com.cydevia.alm.shared.api.model.document.internal.DocumentCommentCreator;
import com.cydevia.alm.shared.api.model.document.internal.UpdatableDocumentComment;
import com.cydevia.alm.shared.api.model.signatures.internal.SharedSignatureData;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.transaction.WriteTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.item.SharedItemImplWithId;
import com.cydevia.alm.tracker.internal.model.Module;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IModuleComment;
import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.model.signatures.IDocumentWorkflowSignature;
import com.cydevia.alm.tracker.model.signatures.ISignatureData;
import com.cydevia.alm.tracker.model.signatures.IWorkflowSignature;
import com.cydevia.core.util.types.Text;
import com.cydevia.subterra.base.SubterraURI;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyDocumentComment implements UpdatableDocumentComment {

	@NotNull
	private final IModuleComment comment;

	@NotNull
	private final ProxyDocument document;

	/**
	 * Null for a top-level comment; getParentComment returns it and getRootComment follows these
	 * links upward.
	 */
	@Nullable
	private final ProxyDocumentComment parent;

	public ProxyDocumentComment(@NotNull IModuleComment comment, @NotNull ProxyDocument document, @Nullable ProxyDocumentComment parent) {
		this.comment = comment;
		this.parent = parent;
		this.document = document;
	}

	@NotNull
	public IModuleComment getModuleComment() {
		return comment;
	}

	@Override
	@NotNull
	public UpdatableDocumentComment getUpdatable(@NotNull WriteTransaction transaction) {
		// The same object is returned for any transaction, since this wrapper already exposes the
		// setters.
		return this;
	}

	@Override
	@NotNull
	public String id() {
		return comment.getId();
	}

	@Override
	public boolean isResolvedComment() {
		return comment.isResolvedComment();
	}

	@Override
	public void setResolvedComment(boolean resolved) {
		// The module is told that only this comment changed before the flag itself is updated.
		setWereOnlyCommentsChanged(Collections.singleton(comment));
		comment.setResolvedComment(resolved);
	}

	@Override
	@Nullable
	public SharedSignatureData getSignatureData() {
		ISignatureData signatureData = comment.getSignatureData();
		// Null is returned both when the comment has no signature data and, below, when its target
		// status or workflow signature is missing.
		if (null != signatureData) {
			IStatusOpt targetWorkflowStatus = signatureData.getTargetStatus();
			IWorkflowSignature workflowSignature = signatureData.getWorkflowSignature();
			if (null == targetWorkflowStatus || null == workflowSignature) {
				return null;
			}
			// The status conversion is wrapped in notNull, but the verdict is not and may stay
			// null when passed to setVerdict.
			SharedItemImplWithId status = ObjectUtils.notNull(ProxyDocument.optionToSharedItem(targetWorkflowStatus));
			SharedItemImplWithId verdict = ProxyDocument.optionToSharedItem(signatureData.getVerdict());
			String workflowSignatureURI = workflowSignature.getUri().toString();
			SharedSignatureData result = new SharedSignatureData(workflowSignatureURI, status, signatureData.getWorkflowActionId(),
					signatureData.getWorkflowActionLabel());
			result.setVerdict(verdict, signatureData.getSignerRole());
			return result;
		} else {
			return null;
		}
	}

	@Override
	public void setSignatureData(@NotNull SharedSignatureData signatureData) {
		// The workflow signature is looked up by URI through the comment's data service; an object
		// of another type at that URI makes the cast throw ClassCastException.
		SubterraURI workflowSignatureURI = SubterraURI.fromString(signatureData.getWorkflowSignatureURI());
		IDocumentWorkflowSignature workflowSignature = (IDocumentWorkflowSignature)comment.getDataSvc().getInstance(workflowSignatureURI);
		ISignatureData commentSignature = comment.setSignatureData(workflowSignature, signatureData.getWorkflowActionId());
		SharedItemImplWithId verdict = signatureData.getVerdict();
		// Verdict and signer role are written only when a verdict is present; otherwise the
		// signature keeps just the workflow signature and action id.
		if (null != verdict) {
			commentSignature.setVerdictData(verdict.getId(), signatureData.getSignerRole());
		}
	}

	@Override
	@Deprecated
	@NotNull
	public String getAuthorName() {
		// The name is chosen in order: a non-blank imported author, then "" when there is no
		// author, then the id for an unresolvable user or the name otherwise, with a blank name
		// falling back to the id. For example, an imported author of "  " is skipped and a
		// resolvable user with a blank name yields its id.
		String name;
		IModuleComment.IImportedCommentStruct importedComment = comment.getImportedComment();
		if (null != importedComment) {
			name = importedComment.getAuthor();
			if (!StringUtils.isEmptyTrimmed(name)) {
				return name;
			}
		}
		IUser author = comment.getAuthor();
		if (null == author) {
			return "";
		}
		name = author.isUnresolvable() ? author.getId() : author.getName();
		if (StringUtils.isEmptyTrimmed(name)) {
			return author.getId();
		}
		return name;
	}

	@Override
	@Nullable
	public String getAuthorId() {
		IUser author = comment.getAuthor();
		if (null != author) {
			return author.getId();
		} else {
			return null;
		}
	}

	@Override
	@Nullable
	public String getAuthorDescription() {
		String description;
		IUser author = comment.getAuthor();
		// A description is returned only for a resolvable author whose description, as plain text,
		// is not blank; anything else gives null.
		if (null != author && !author.isUnresolvable() && null != author.getDescription()
				&& !StringUtils.isEmptyTrimmed(author.getDescription().convertToPlainText().getContent())) {
			description = author.getDescription().convertToPlainText().getContent();
			return description;
		} else {
			return null;
		}
	}

	@Override
	@Deprecated
	@Nullable
	public Date getCreated() {
		return comment.getCreated();
	}

	@Override
	@Deprecated
	@NotNull
	public String getHtmlText() {
		Text text = this.comment.getText();
		if (null == text) {
			return "";
		}
		String content = text.convertToHTML().getContent();
		// Both a missing text and a null HTML conversion become "", keeping the @NotNull contract.
		return null == content ? "" : content;
	}

	@Override
	@NotNull
	public ImmutableStrictList<DocumentComment> getChildComments() {
		StrictListImpl<DocumentComment> result = new StrictListImpl<>();
		List<IModuleComment> childComments = this.comment.getChildComments();

		// Null entries are skipped, and new wrappers are built on every call, so two calls return
		// different objects for the same comments.
		for (IModuleComment comment : childComments) {
			if (comment != null) {
				result.add(new ProxyDocumentComment(comment, this.document, this));
			}
		}

		return result.toImmutable();
	}

	@Override
	@NotNull
	public Document getDocument() {
		return this.document;
	}

	@Override
	@NotNull
	public DocumentComment getRootComment() {
		DocumentComment comment;
		// The loop has no body: it climbs parent links until one has no parent, so a top-level
		// comment returns itself.
		for (comment = this; comment.getParentComment() != null; comment = comment.getParentComment()) {
		}

		return comment;
	}

	@Override
	@Nullable
	public DocumentComment getParentComment() {
		return this.parent;
	}

	@Override
	@NotNull
	public DocumentCommentCreator createChildComment(final boolean reopen) {
		// The creator can be finished once. The text stays null if setPlainText was never called,
		// and that null is what createChildComment receives.
		return new DocumentCommentCreator() {
			private Text text;
			private boolean finished;

			@Override
			public void setPlainText(@Nullable String value) {
				this.text = Text.plain(value);
			}

			@NotNull
			@Override
			public UpdatableDocumentComment finished() {
				// A second call to finished() throws IllegalStateException instead of creating
				// another child.
				if (this.finished) {
					throw new IllegalStateException();
				} else {
					this.finished = true;
					// The child is created in the tracker and reported to the module as the only
					// changed comment. Its wrapper gets this object as parent, so getRootComment
					// on it reaches this thread's root.
					IModuleComment child = ProxyDocumentComment.this.comment.createChildComment(this.text, reopen);
					ProxyDocumentComment.this.setWereOnlyCommentsChanged(Collections.singleton(child));
					return new ProxyDocumentComment(child, ProxyDocumentComment.this.document, ProxyDocumentComment.this);
				}
			}
		};
	}

	@Override
	@Deprecated
	@Nullable
	public WorkItem getReferredWorkItem() {
		IWorkItem workItem = this.comment.getReferredWorkItem();
		if (workItem == null) {
			return null;
		} else {
			// The document's transaction is cast to the internal type so the tracker work item can
			// be mapped to its shared WorkItem.
			InternalReadOnlyTransaction transaction = (InternalReadOnlyTransaction)this.document.transaction();
			return (WorkItem)transaction.workItems().getBy().oldApiObject(workItem);
		}
	}

	@Override
	@Deprecated
	public void setReferredWorkItem(@Nullable WorkItem value) {
		// A non-null value must be a ProxyWorkItem or the cast throws ClassCastException; null
		// clears the reference.
		this.comment.setReferredWorkItem(value != null ? ((ProxyWorkItem)value).getIWorkItem() : null);
	}

	@Override
	public void save() {
		this.comment.save();
	}

	@Override
	public void remove() {
		// For an unresolvable comment nothing is removed and no error is raised.
		if (!this.comment.isUnresolvable()) {
			this.document.getModule().removeComment(this.comment);
		}
	}

	@Override
	public boolean canResolve() {
		return this.comment.can().resolve();
	}

	private void setWereOnlyCommentsChanged(@NotNull Collection<IModuleComment> changedComments) {
		IModule module = this.document.getModule();
		// Module implementations other than Module are not notified at all.
		if (module instanceof Module) {
			((Module)module).setWereOnlyCommentsChanged(changedComments);
		}

	}

	@Override
	@Nullable
	public String getWorkflowActionId() {
		// These three getters read the raw signature data, so unlike getSignatureData they still
		// return values when the target status or workflow signature is missing.
		ISignatureData signatureData = this.getModuleComment().getSignatureData();
		return signatureData != null ? signatureData.getWorkflowActionId() : null;
	}

	@Override
	@Nullable
	public String getWorkflowActionLabel() {
		ISignatureData signatureData = this.getModuleComment().getSignatureData();
		return signatureData != null ? signatureData.getWorkflowActionLabel() : null;
	}

	@Override
	@Nullable
	public String getSignerRole() {
		ISignatureData signatureData = this.getModuleComment().getSignatureData();
		return signatureData != null ? signatureData.getSignerRole() : null;
	}
}

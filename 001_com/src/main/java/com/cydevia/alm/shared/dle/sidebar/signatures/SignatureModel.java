/*
 * Holds one signer's signature on a workflow signature, keeping the loaded verdict and signer role
 * separate from pending edits made in the sidebar. Getters return the pending value when one
 * exists, and the change checks compare pending values against loaded ones. addSaveRequests turns
 * these differences into at most one verdict request and one signer role request; their persist
 * methods later write to the current document through the persist context. Every verdict edit also
 * tells the owning workflow signature to forget its policy verdict.
 */
package com.cydevia.alm.shared.dle.sidebar.signatures;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.model.signatures.internal.SharedSignature;
import com.cydevia.alm.shared.dle.DlePersistContext;
import com.cydevia.alm.shared.dle.persist.DleSubSaveRequest;
import com.cydevia.alm.shared.dle.sidebar.comments.DleCommentModel;
import com.cydevia.alm.shared.widget.item.SharedItemImplWithId;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SignatureModel implements IsSerializable, Serializable {

	private WorkflowSignatureModel contextModel;

	private SharedItemImplWithId signedBy;

	private @Nullable String verdict;
	private Date verdictTime;

	private @Nullable String newVerdict;
	/**
	 * Needed in addition to newVerdict because null is a valid pending verdict. Without the flag,
	 * a cleared verdict could not be told apart from no edit at all.
	 */
	private boolean newVerdictSet;

	private @Nullable String signerRole;
	private @Nullable String newSignerRole;

	private @Nullable DleCommentModel verdictComment;

	// required by gwt-serialization
	private SignatureModel() {
	}

	public SignatureModel(@NotNull WorkflowSignatureModel contextModel, @NotNull SharedSignature signature) {
		this.contextModel = contextModel;

		signedBy = signature.getSignedBy();
		verdict = signature.getVerdict().getId();
		verdictTime = signature.getVerdictTime();

		signerRole = signature.getSignerRole();
		// The pending role starts equal to the loaded one, so isSignerRoleChanged stays false
		// until setSignerRole gives a different value.
		newSignerRole = signerRole;
	}

	/**
	 * Builds a signature for a user with no stored signature, so the verdict, the verdict time and
	 * both roles stay null.
	 */
	public SignatureModel(@NotNull WorkflowSignatureModel contextModel, @NotNull SharedItemImplWithId user) {
		this.contextModel = contextModel;
		this.signedBy = user;
	}

	public void setVerdict(@Nullable String verdict) {
		newVerdictSet = true;
		this.newVerdict = verdict;
		contextModel.forgetPolicyVerdict();
	}

	/**
	 * Example: a loaded verdict of signed becomes a pending invited, which differs from the loaded
	 * value and is therefore saved. With no loaded verdict the pending value is null, which equals
	 * the loaded one, so nothing is saved.
	 */
	public void unsetVerdict() {
		newVerdictSet = true;

		// an existing verdict is reset to "invited"
		if (this.verdict != null) {
			this.newVerdict = "invited";
		} else {
			this.newVerdict = null;
		}
		contextModel.forgetPolicyVerdict();
	}

	// ------------------------------------------------------------------------

	@NotNull
	public SharedItemImplWithId getSignedBy() {
		return this.signedBy;
	}

	/**
	 * Stays null for signatures built by the user-only constructor.
	 */
	@NotNull
	public Date getVerdictTime() {
		return this.verdictTime;
	}

	@Nullable
	public String getVerdict() {
		if (newVerdictSet) {
			return this.newVerdict;
		}
		return this.verdict;
	}

	public void setSignerRole(@Nullable String newSignerRole) {
		this.newSignerRole = newSignerRole;
	}

	@Nullable
	public String getSignerRole() {
		return this.newSignerRole;
	}

	@NotNull
	WorkflowSignatureModel getContextModel() {
		return this.contextModel;
	}

	public void setVerdictComment(@Nullable DleCommentModel verdictComment) {
		this.verdictComment = verdictComment;
	}

	@Nullable
	public DleCommentModel getVerdictComment() {
		return this.verdictComment;
	}

	// ------------------------------------------------------------------------

	public void addSaveRequests(List<DleSubSaveRequest> subrequests) {
		String targetStatusId = this.contextModel.getTargetStatus().getId();
		String userId = this.signedBy.getId();

		// A comment alone triggers a verdict request. In that case newVerdict is sent as it is,
		// which is null when no verdict was edited.
		if (isVerdictChanged() || isVerdictCommentAdded()) {
			subrequests.add(new VerdictSaveRequest(
					targetStatusId,
					userId,
					this.newVerdict,
					this.contextModel.getActualDocumentRevision(),
					this.verdictComment ));
		}

		if (isSignerRoleChanged()) {
			subrequests.add(new SignerRoleSaveRequest(targetStatusId, userId, this.newSignerRole));
		}

	}

	private boolean isVerdictCommentAdded() {
		if (this.verdictComment != null) {
			return true;
		}
		return false;
	}

	/**
	 * A pending comment alone does not count as a change here, unlike in addSaveRequests.
	 */
	public boolean isChanged() {
		if (isVerdictChanged() || isSignerRoleChanged()) {
			return true;
		}
		return false;
	}

	/**
	 * True only when the pending verdict differs from the loaded one and is signed or declined; a
	 * pending invited or null verdict gives false.
	 */
	public boolean isVerdictSet() {
		// 1. does the user has any verdict (in sidebar) for that signature
		// 2. verdict = signed or declined
		if (isVerdictChanged() == false) {
			return false;
		}

		if ("signed".equals(newVerdict) || "declined".equals(this.newVerdict)) {
			return true;
		}
		return false;
	}

	private boolean isVerdictChanged() {
		if (this.newVerdictSet && JSSharedUtil.areEqual(this.verdict, this.newVerdict) == false) {
			return true;
		}
		return false;
	}

	private boolean isSignerRoleChanged() {
		// Unlike the verdict, no flag is needed here, because the pending role is always
		// initialized from the loaded role.
		return JSSharedUtil.areEqual(this.signerRole, this.newSignerRole) == false;
	}

	// ------------------------------------------------------------------------

	/**
	 * Saves a change of a signer role.
	 */
	public static class SignerRoleSaveRequest extends DleSubSaveRequest {
		private String targetStatus;
		private String userId;
		private @Nullable String signerRole;

		// required by gwt-serialization
		@SuppressWarnings("unused")
		private SignerRoleSaveRequest() {
		}

		private SignerRoleSaveRequest(@NotNull String targetStatus, @NotNull String userId, @Nullable String signerRole) {
			super();
			this.targetStatus = targetStatus;
			this.userId = userId;
			this.signerRole = signerRole;
		}

		@Override
		public void persist(@NotNull DlePersistContext persistContext) {
			persistContext.getCurrentDocument().setSignatureSignerRole(this.targetStatus, this.userId, this.signerRole);
		}

	}

	/**
	 * Saves verdict (set/change) change.
	 */
	public static class VerdictSaveRequest extends DleSubSaveRequest {
		private String targetStatus;
		private String userId;
		private @Nullable String verdict;
		private @Nullable String revision;
		private DleCommentModel verdictComment;

		// required by gwt-serialization
		@SuppressWarnings("unused")
		private VerdictSaveRequest() {
		}

		private VerdictSaveRequest(@NotNull String targetStatus, @NotNull String userId, @Nullable String verdict, @Nullable String revision, @Nullable DleCommentModel comment) {
			super();
			this.targetStatus = targetStatus;
			this.userId = userId;
			this.verdict = verdict;
			this.revision = revision;
			this.verdictComment = comment;
		}

		/**
		 * Resolves the sidebar comment id to its persistent id through the persist context before
		 * writing the verdict, so the verdict can reference the stored comment. Without a comment,
		 * the comment id passed is null.
		 */
		@Override
		public void persist(@NotNull DlePersistContext persistContext) {
			String persistentCommentId = null;
			if (this.verdictComment != null) {
				// save comment first and store the id of the persistent comment
				persistContext.getCurrentDocument();
				persistentCommentId = persistContext.getPersistentCommentId(this.verdictComment.getId());

			}
			persistContext.getCurrentDocument().setSignatureVerdict(this.targetStatus, this.userId, this.verdict, this.revision, persistentCommentId);
		}

	}

}

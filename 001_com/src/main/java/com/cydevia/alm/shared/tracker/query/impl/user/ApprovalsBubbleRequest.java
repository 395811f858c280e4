/*
 * Loads the user list for an approvals bubble and restores an approvals model from an initial
 * query. The inherited allUsers flag picks either the all-users model or the approval-users model,
 * and the loaded model takes over the approval option of the initial model.
 */
package com.cydevia.alm.shared.tracker.query.impl.user;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.tracker.query.BubbleModelProvider;
import com.cydevia.alm.shared.tracker.query.BubbleModelRequest;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.EnumeratedBubbleModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ApprovalsBubbleRequest extends UserBubbleRequest {
	
	public static final String APPROVALS_ID = "approvals";

	@SuppressWarnings("unused")
	private ApprovalsBubbleRequest() {
	}

	public ApprovalsBubbleRequest(@NotNull EnumeratedBubbleModel trivialModel, @Nullable EnumeratedBubbleModel initialModel, @Nullable LuceneQueryPart initialQuery) {
		super(trivialModel, initialModel, initialQuery);
	}
	
	@NotNull
	@Override
	public BubbleModelRequest myClone() {
		return new ApprovalsBubbleRequest((EnumeratedBubbleModel) this.getTrivialModel().myClone(), (EnumeratedBubbleModel) this.getInitialModel().myClone(), this.initialQuery);
	}
	
	@NotNull
	@Override
	protected ApprovalsBubbleModel getModelFromProvider(@NotNull BubbleModelProvider provider) {
		// The ids come from a throwaway request built with an empty ApprovalsBubbleModel and the
		// same initial query.
		StrictListImpl<String> list = (new ApprovalsBubbleRequest(new ApprovalsBubbleModel(), null, this.initialQuery)).getListOfIds();
		ApprovalsBubbleModel result = this.allUsers ? provider.tranform(provider.getAllUsersModel(list)) : provider.getApprovalsUsersModel(list);
		// Requires the initial model to be an ApprovalsBubbleModel. Copying its option means the
		// freshly loaded list keeps the option already chosen.
		result.setApprovalsOption(((ApprovalsBubbleModel) getInitialModel()).getApprovalsOption());
		return result;
	}
	
	@Override
	protected void initiliaze(@NotNull EnumeratedBubbleModel model) {
		// With no initial query the model is left as it is, and the base initialization is skipped
		// too.
		if (this.initialQuery == null) {
			return;
		}
		final ImmutableStrictList<String> list = this.initialQuery.getValues();
		// A single value made of a prefix plus an asterisk is the form that fillAnyQuery and
		// fillNoneQuery write. For example, a negative fullxxxdisapprovedxxx* yields any, with not
		// set and option Disapproved. All other queries go to the base initialization.
		if (list.size() == 1) {
			final String value = list.get(0);
			ApprovalsOption approvalsOption = ApprovalsOption.getOption(value);
			if (approvalsOption != null) {
				String suffix = ApprovalsOption.extractUserId(approvalsOption, value);
				if ("*".equals(suffix)) {
					model.any();
					model.not(this.initialQuery.isNegative());
					final ApprovalsBubbleModel approvalsBubbleModel = (ApprovalsBubbleModel) model;
					approvalsBubbleModel.setApprovalsOption(approvalsOption);
					return;
				}
			}
		}
		super.initiliaze(model);
	}

}

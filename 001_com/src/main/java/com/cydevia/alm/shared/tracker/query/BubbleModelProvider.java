/*
 * Factory for the value models that bubbles offer for selection. Most methods return an
 * EnumeratedBubbleModel, built from a field key and value map, a list of ids, or a context id.
 * Approvals use ApprovalsBubbleModel instead, and every result is declared non-null.
 */
package com.cydevia.alm.shared.tracker.query;

import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.EnumeratedBubbleModel;
import com.cydevia.alm.shared.tracker.query.impl.user.ApprovalsBubbleModel;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface BubbleModelProvider {

	@NotNull
	EnumeratedBubbleModel getEnumeratedModel(@NotNull String fieldKey, @NotNull Map<String, ? extends Set<String>> fieldMap);

	@NotNull
	EnumeratedBubbleModel getPriorityModel();

	@NotNull
	EnumeratedBubbleModel getUserModel(@NotNull StrictList<String> ids);

	@NotNull
	EnumeratedBubbleModel getAllUsersModel(@NotNull StrictList<String> ids);

	@NotNull
	ApprovalsBubbleModel getApprovalsUsersModel(@NotNull StrictList<String> ids);

	
	/**
	 * Converts an existing enumerated model into an approvals model.
	 */
	@NotNull
	ApprovalsBubbleModel tranform(@NotNull EnumeratedBubbleModel model); 
	
	@NotNull
	EnumeratedBubbleModel getAssignableUsersModel(@NotNull StrictList<String> ids);

	@NotNull
	EnumeratedBubbleModel getProjectUsersModel(@NotNull StrictList<String> ids);

	@NotNull
	EnumeratedBubbleModel getNearTimepointsModel(@NotNull StrictList<String> ids);

	@NotNull
	EnumeratedBubbleModel getAllTimepointsModel(@NotNull StrictList<String> ids);

	@NotNull
	EnumeratedBubbleModel getCategories();
	
	@NotNull
	EnumeratedBubbleModel getTemplates(@NotNull String contextId);

}

/*
 * Checks whether the work item on one merge side was branched from the work item on the other,
 * looking through every branched-from work item the matcher reports.
 */
package com.cydevia.alm.shared.dle.compare.condition;

import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.dle.compare.DleWIsMergeActionsFactory.MergeActionsContext;
import com.cydevia.alm.shared.dle.compare.DleWorkitemsMatcher;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkItemBranchedFromCondition implements ActionCondition {

	public static final String sourceFromTargetID = "com.cydevia.sourceWorkItemBranchedFromTarget";
	public static final String targetFromSourceID = "com.cydevia.targetWorkItemBranchedFromSource";
	/**
	 * True means the target work item is tested as branched from the source one; false reverses
	 * the roles.
	 */
	private final boolean targetFromSource;

	public WorkItemBranchedFromCondition(final boolean targetFromSource) {
		this.targetFromSource = targetFromSource;
	}

	@Override
	public boolean evaluate(@NotNull final MergeActionsContext context) {
		final WorkItem branched;
		final WorkItem expectedOriginal;
		if (this.targetFromSource) {
			branched = context.target.workItem;
			expectedOriginal = context.source.workItem;
		} else {
			branched = context.source.workItem;
			expectedOriginal = context.target.workItem;
		}

		return evaluate(branched, expectedOriginal);
	}

	private boolean evaluate(@Nullable final WorkItem branched, @Nullable final WorkItem expectedOriginal) {
		// Either side can lack a work item, and then the condition fails, unlike the query
		// condition, which passes in that case.
		if (branched == null || expectedOriginal == null) {
			return false;
		}

		final WorkItemReference expectedOriginalReference = expectedOriginal.getReferenceToCurrent();
		// Returns true on the first returned item whose current reference equals the expected
		// item's, and false if none does.
		for (final WorkItem actualOriginal : DleWorkitemsMatcher.getAllBranchedFromFor(branched).toImmutableList()) {
			if (actualOriginal.getReferenceToCurrent().equals(expectedOriginalReference)) {
				return true;
			}
		}
		return false;
	}

}

/*
 * Tests whether a merge-side work item matches a configured query by searching for that single
 * work item with the query added. A missing work item or a missing query makes the condition hold.
 */
package com.cydevia.alm.shared.dle.compare.condition;

import com.cydevia.alm.shared.api.model.ModelObjectReferenceBase;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.dle.compare.DleWIsMergeActionsFactory.MergeActionsContext;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.util.GwtIncompatibleHelper;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.core.util.xml.DOMHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;

public class WorkItemQueryCondition extends AbstractBidirectionalCondition implements ActionCondition {

	public static final String sourceWorkItemQueryId = "com.cydevia.sourceWorkItemQuery";
	public static final String targetWorkItemQueryId = "com.cydevia.targetWorkItemQuery";
	@Nullable
	private final String query;

	/**
	 * Builds an id clause from the reference path and appends AND, so the configured query narrows
	 * a search on this item's id.
	 */
	private static class QueryHelper extends GwtIncompatibleHelper<ModelObjectReferenceBase, String> {
		@Override
		@NotNull
		public String runNNWithReturnNN(@NotNull final ModelObjectReferenceBase reference) {
			final LuceneQueryPart part = new LuceneQueryPart("id");
			part.addValue(reference.toPath());
			return part.toLuceneString() + " AND ";
		}
	}

	public WorkItemQueryCondition(@NotNull final Element element, final boolean aboutTarget) {
		super(aboutTarget);
		this.query = StringUtils.getNullOrNotEmpty(DOMHelper.getContainedText(element));
	}

	@Override
	public boolean evaluate(@NotNull final MergeActionsContext context) {
		final WorkItem workItem = this.aboutTarget ? context.target.workItem : context.source.workItem;
		if (workItem == null || this.query == null) {
			return true;
		}

		// The baseline revision comes from the context for the chosen side, not from the work item
		// reference.
		final String revision = context.getRequestedRevision(this.aboutTarget);
		final String completeQuery = new QueryHelper().runNNWithReturnNN(workItem.getReference()) + this.query;
		// Any search hit means the work item satisfies the query; an empty result makes the
		// condition false.
		return !workItem.transaction().workItems().search().baseline(revision).query(completeQuery).isEmpty();
	}

}

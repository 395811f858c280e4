/*
 * Tests whether a merge-side document matches a configured query by running a document search
 * limited to that document. The query text comes from the element's content; with none the
 * condition holds.
 */
package com.cydevia.alm.shared.dle.compare.condition;

import com.cydevia.alm.shared.api.model.document.Document;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.dle.compare.DleWIsMergeActionsFactory.MergeActionsContext;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.util.GwtIncompatibleHelper;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.core.util.xml.DOMHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;

public class DocumentQueryCondition extends AbstractBidirectionalCondition implements ActionCondition {

	public static final String sourceDocumentQueryId = "com.cydevia.sourceDocumentQuery";
	public static final String targetDocumentQueryId = "com.cydevia.targetDocumentQuery";
	@Nullable
	private final String query;

	/**
	 * Builds the prefix that pins the search to the document's project, space path and name, each
	 * joined by AND and ending in AND so the configured query follows as one more clause.
	 */
	private static class QueryHelper extends GwtIncompatibleHelper<DocumentReference, String> {
		@Override
		@NotNull
		public String runNNWithReturnNN(@NotNull final DocumentReference reference) {
			return new LuceneQueryPart("project.id").addValue(reference.projectId()).toLuceneString() + " AND "
					+ new LuceneQueryPart("space.id")
					.addValue("\"" + reference.spaceReference().spacePath() + "\"")
					.toLuceneString() + " AND "
					+ new LuceneQueryPart("moduleName").addValue("\"" + reference.name() + "\"")
					.toLuceneString() + " AND ";
		}
	}

	public DocumentQueryCondition(@NotNull final Element element, final boolean aboutTarget) {
		super(aboutTarget);
		this.query = StringUtils.getNullOrNotEmptyTrimmed(DOMHelper.getContainedText(element));
	}

	@Override
	public boolean evaluate(@NotNull final MergeActionsContext context) {
		final Document document = this.aboutTarget ? context.targetDocument : context.sourceDocument;
		if (this.query == null) {
			return true;
		}

		// For a configured query such as status:open, the full query is the prefix followed by
		// status:open.
		final String completeQuery = new QueryHelper().runNNWithReturnNN(document.getReference()) + this.query;
		// The search runs at the revision requested in the document's reference, and any hit makes
		// the condition true.
		return !document.transaction().documents().search().baseline(document.getReference().requestedRevision())
				.query(completeQuery).isEmpty();
	}

}

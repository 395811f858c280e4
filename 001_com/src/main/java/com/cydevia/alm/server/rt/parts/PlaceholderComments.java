/*
 * Gathers ids of document comments from three sources: span elements whose id holds the comment
 * prefix, direct adds, and comments in a document revision that reference a work item. render
 * writes one hidden span per id and reports each id to the context's reference collector. Ids are
 * kept in a list, so duplicates from different sources are written and reported again.
 */
package com.cydevia.alm.server.rt.parts;

import com.cydevia.alm.shared.api.model.document.internal.DocumentComment;
import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;

import org.jetbrains.annotations.NotNull;

public class PlaceholderComments implements PlaceholderDescriptionRenderer {

	@NotNull
	private StrictList<String> commentIds = new StrictListImpl<String>();

	@Override
	public void render(@NotNull HtmlContentBuilder builder, @NotNull final RichTextRenderingContext context) {
		if (hasData()) {
			for (String commentId : commentIds) {
				final HtmlTagBuilder span = builder.tag().span();
				// The id written here carries the same prefix matches looks for, so parsing the
				// rendered output again yields the same comment ids.
				span.attributes().id("cydevia-comment:"+commentId);
				span.attributes().style("display: none;");
				span.finished();
				// Each id is reported as it is rendered, so the reference collector learns only
				// about comments that were actually written out.
				context.dle().getReferencesCollector().addReferencedCommentId(commentId);
			}
		}
	}

	@Override
	public boolean hasData() {
		return !commentIds.isEmpty();
	}

	@Override
	public void matches(@NotNull HtmlNode node) {
		if (node.is().span()) {
			String id = node.getId();
			// The prefix can appear anywhere in the id; everything after it is the comment id,
			// e.g. "x-cydevia-comment:7" gives "7".
			int index = id.indexOf("cydevia-comment:");
			if (index > -1) {
				index += "cydevia-comment:".length();
				String commentId = id.substring(index);
				commentIds.add(commentId);
			}
		}
	}
	
	public void add(@NotNull String commentId) {
		commentIds.add(commentId);
	}
	
	@NotNull
	public StrictList<String> getCommentIds() {
		return commentIds;
	}

	/**
	 * Appends to the existing ids without clearing them, so calling this twice for the same work
	 * item adds its comment ids twice.
	 */
	public void findReferencedComments(@NotNull WorkItemReference workItemReference, @NotNull InternalDocument documentWithRevision) {
		final ImmutableStrictList<DocumentComment> comments = documentWithRevision.findCommentsReferencingWorkItem(workItemReference);
		for (DocumentComment comment : comments) {
			commentIds.add(comment.id());
		}
	}

}

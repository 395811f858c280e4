/*
 * Decides, for one heading part, whether another part counts as the same heading, whether a
 * three-way merge with a server part may go ahead, and how to take a client's version while
 * choosing a title. Identity means an equal heading level and id. Titles are compared as rendered
 * text only when WorkItemPartMerger.isNewerRevision holds for the persist context and the part's
 * id handler. A title edited differently on both sides is recorded as a conflict in the persist
 * report, but the merge is still allowed.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.rt.RichTextMergeContext;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;

final class HeadingPartMerger {
	
	private final @NotNull HeadingPart part;
	
	HeadingPartMerger(final @NotNull HeadingPart part) {
		this.part = part;
	}
	
	/**
	 * Returns true only for a HeadingPart with the same level and id and, for newer revisions, the
	 * same rendered title. Any part of another type is never the same.
	 */
	public boolean isSame(final @NotNull RichTextMergeContext context, final @NotNull CommonRichTextPart currentPart) {
		if (!(currentPart instanceof HeadingPart)) {
			return false;
		}
		
		HeadingPart other = (HeadingPart) currentPart;
		if (!isSameElementConfiguration(other)) {
			return false;
		}
		
		return isSameTitle(context.current, other);
	}
	
	private boolean isSameElementConfiguration(final @NotNull HeadingPart other) {
		// Both level and id must match, so a heading with the same id moved to another level
		// counts as a different element.
		if (part.getHeadingLevel() != other.getHeadingLevel() || !part.getId().equals(other.getId())) {
			return false;
		}
		return true;
	}
	
	private boolean isSameTitle(final @NotNull RichTextRenderingContext context, final @NotNull HeadingPart other) {
		if (!WorkItemPartMerger.isNewerRevision(context.dle().getPersistContext(), part.idHandler)) {
			// titles are not compared for older revisions
			return true;
		}
		// The two sides are rendered with different flags of renderForCompare but through the same
		// rendering context.
		String thisText = part.renderForCompare(context, false);
		String otherText = other.renderForCompare(context, true);
		return StringUtils.areEqual(thisText, otherText);
	}
	
	/**
	 * An original heading with the same level and id counts as changed only in its work item
	 * content. Titles are not looked at here, and a non-heading original never qualifies.
	 */
	public boolean isOnlyContentOfWorkItemChanged(final @NotNull DlePart originalPart) {
		if (originalPart instanceof HeadingPart) {
			return isSameElementConfiguration(((HeadingPart) originalPart));
		}
		return false;
	}
	
	/**
	 * Returns false unless the original and server parts are headings and the server part has this
	 * part's id. For every heading that passes, the result is true; the title check below can only
	 * add a conflict entry to the report.
	 */
	public boolean isMergeable(final @NotNull RichTextMergeContext context, final @NotNull CommonRichTextPart originalPart, final @NotNull CommonRichTextPart serverPart) {
		if (!(originalPart instanceof HeadingPart)) {
			return false;
		}
		if (!(serverPart instanceof HeadingPart) || !part.getId().equals(serverPart.getId())) {
			return false;
		}
		if (!WorkItemPartMerger.isNewerRevision(context.current.dle().getPersistContext(), part.idHandler)) {
			// only the title is checked for conflicts, and only for the newer revision
			return true;
		}
		
		String title = part.getTitle();
		String originalTitle = ((HeadingPart) originalPart).renderForCompare(context.original, false);
		String serverTitle = ((HeadingPart) serverPart).renderForCompare(context.current, true);
		// Example: original 'A', this part 'B' and server 'C' make both flags true, and 'B'
		// differs from 'C', so a conflict is reported. Had the server also held 'B', nothing would
		// be reported.
		boolean titleChanged = !title.equals(originalTitle);
		boolean serverTitleChanged = !serverTitle.equals(originalTitle);
		if (titleChanged && serverTitleChanged && !title.equals(serverTitle)) {
			context.current.dle().getPersistContext().getReport().addWIwithConflict(part.idHandler.getWorkItemReference());
		}
		return true;
	}
	
	/**
	 * Throws IllegalArgumentException when the ids differ or when the original or client part is
	 * not a heading. The id test runs first, so a non-heading with another id reports the id
	 * error.
	 */
	public void merge(final @NotNull RichTextMergeContext context, final @NotNull CommonRichTextPart originalPart, final @NotNull CommonRichTextPart clientPart) {
		if (!part.getId().equals(clientPart.getId())) {
			throw new IllegalArgumentException("Ids are different");
		}
		
		if (!(originalPart instanceof HeadingPart) || !(clientPart instanceof HeadingPart)) {
			throw new IllegalArgumentException("Invalid type of part");
		}
		
		HeadingPart otherPart = (HeadingPart) clientPart;
		
		String thisTitle = part.renderForCompare(context.current, true);
		String clientTitle = otherPart.getTitle();
		
		// When the client's title already equals the current rendered title, the client content is
		// taken as it is.
		if (thisTitle.equals(clientTitle)) {
			part.copyContentFrom(otherPart);
		}
		else {
			String originalTitle = ((HeadingPart) originalPart).renderForCompare(context.original, false);
			// A client title equal to the original means only the current side changed it. The
			// content is copied, then the current title is written into both this part and the
			// client part. Example: original 'A', current 'B', client 'A' ends with 'B' in both.
			if (clientTitle.equals(originalTitle)) {
				// client has old title - use current
				part.copyContentFrom(otherPart);
				part.setTitle(thisTitle);
				otherPart.setTitle(thisTitle);
			}
			else {
				// client changed the title - keep the client's one
				part.copyContentFrom(otherPart);
			}
		}
	}
}

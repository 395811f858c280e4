/*
 * Holds one side of a compared node: the work item, its outline number, the revision it is frozen
 * to, whether it is an external reference, and a mutable level. existsAdditionalInfo decides
 * whether renderAdditionalInfo has anything to show. That is the case for a frozen revision, an
 * external reference, or a link whose role option id is "branched_from". The no-arg constructor
 * builds an empty side whose four boolean queries all return false, and whose rendering yields
 * only the styled div.
 */
package com.cydevia.alm.shared.dle.compare;

import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemRenderer;
import com.cydevia.alm.shared.api.model.wi.linked.LinkedWorkItem;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleWorkItemsCompareNodeSide {
	
	@Nullable
	public final WorkItem workItem;
	@Nullable
	public final String requestedRevision;
	@Nullable
	protected final String outlineNumber;
	private final boolean isExternalWI;
	public int level;
	
	public DleWorkItemsCompareNodeSide(@NotNull WorkItem workItem, @Nullable String outlineNumber, boolean isExternalWI,
			@Nullable String requestedRevision) {
		this.workItem = workItem;
		this.outlineNumber = outlineNumber;
		this.requestedRevision = requestedRevision;
		this.isExternalWI = isExternalWI;
	}
	
	public DleWorkItemsCompareNodeSide() {
		this.workItem = null;
		this.requestedRevision = null;
		this.outlineNumber = null;
		this.isExternalWI = false;
	}
	
	protected boolean existsAdditionalInfo() {
		if (requestedRevision != null || isExternalWI) return true;
		WorkItem wi = workItem;
		if (wi == null) return false;
		// Direct links (via directIfCan) are checked first, then back links. A "branched_from"
		// role in either direction counts as additional info.
		if (checkLinks(wi.fields().linkedWorkItems().directIfCan().iterator())) return true;
		return checkLinks(wi.fields().linkedWorkItems().back().iterator());
	}
	
	/**
	 * Stops at the first link whose role option id is "branched_from". Calling equals on the
	 * literal keeps a null option id from failing.
	 */
	private boolean checkLinks(@NotNull Iterator<LinkedWorkItem> iterator) {
		while (iterator.hasNext()) {
			LinkedWorkItem linkedWI = iterator.next();
			if ("branched_from".equals(linkedWI.fields().role().optionIdIfCan())) return true;
		}
		return false;
	}
	
	protected void renderAdditionalInfo(@NotNull HtmlContentBuilder builder) {
		HtmlTagBuilder div = builder.tag().div();
		WorkItem wi = workItem;
		if (wi != null) {
			// A frozen revision wins over the external marker, so at most one of the two messages
			// is shown. Branched-from info is appended after it in every case where a work item
			// exists.
			if (requestedRevision != null) {
				div.append().html("&nbsp;");
				div.append().text(builder.context().localization().getString("compare.frozenToWI", new String[] { requestedRevision }));
			} else if (isExternalWI) {
				div.append().html("&nbsp;");
				div.append().text(builder.context().localization().getString("compare.liveReferencedToWI"));
			}
			renderBranchedFrom(div.append(), wi);
		}
		// The class name is set after the content, so it also applies to the empty div produced
		// when there is no work item.
		div.attributes().className("cydevia-Compare-table-status-indent");
	}
	
	private void renderBranchedFrom(@NotNull HtmlContentBuilder builder, @NotNull WorkItem wi) {
		final ImmutableStrictList<WorkItem> allBranchedFrom = DleWorkitemsMatcher.getAllBranchedFromFor(wi).toImmutableList();
		int size = allBranchedFrom.size();
		// Entry 0 is never shown. With two entries, the message names entry 1. With three or more,
		// it names entry 1 and the last entry, so five entries name entries 1 and 4 and skip those
		// in between.
		if (size > 1) {
			builder.html("&nbsp;");
			SharedLocalization l = builder.context().localization();
			String branchedFrom = renderBranchedFromItem(allBranchedFrom.get(1));
			if (size > 2) {
				String branchedFrom2 = renderBranchedFromItem(allBranchedFrom.getLast());
				builder.html(l.getString("compare.branchedFromWIs", new String[] { branchedFrom, branchedFrom2 }));
			} else builder.html(l.getString("compare.branchedFromWI", new String[] { branchedFrom }));
		}
	}

	@NotNull
	private String renderBranchedFromItem(@NotNull WorkItem workItem) {
		// Renders the item as GWT HTML with links, but without the revision icon and text.
		return workItem.render().withRevisionIcon(false).withLinks().withText(false).htmlFor().gwt().toString();
	}

	/**
	 * Needs a work item to be present, so an empty side is neither external nor internal.
	 */
	public boolean isExternalWorkItemReference() {
		if (workItem != null && isExternalWI) return true;
		return false;
	}
	
	public boolean isInternalWorkItem() {
		if (workItem != null && !isExternalWI) return true;
		return false;
	}
	
	/**
	 * Only direct() links are checked here, whereas existsAdditionalInfo also looks at back links.
	 */
	public boolean isBranchedFrom() {
		if (workItem != null && checkLinks(workItem.fields().linkedWorkItems().direct().iterator())) return true;
		return false;
	}

}

/*
 * Carries one interval of a lazily loaded compare table between client and server. The constructor
 * copies the loader's two document revisions, the merge flag and the interval's slice of paired
 * left and right work item references. initialize then renders one HTML row per pair on the
 * server, and receivedBack writes those rows into the table. The three lists share indexes, so
 * entry i in each belongs to the same table row. receivedBack sets nothing unless initialize has
 * filled the rows first.
 */
package com.cydevia.alm.shared.dle.compare;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.model.fields.FieldDifferences;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.model.wi.internal.InternalWorkItem;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.ui.client.widgets.tables.LazyLoadedTableData;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleWorkItemsCompareLazyRequest implements CanBeInitializedOnServer {
	
	String leftDocumentRevision;
	String rightDocumentRevision;
	boolean forMerge;
	private int offset;
	@NotNull
	private ArrayList<WorkItemReference> leftWorkItems = new ArrayList<WorkItemReference>();
	@NotNull
	private ArrayList<WorkItemReference> rightWorkItems = new ArrayList<WorkItemReference>();
	@NotNull
	private ArrayList<String> renderedRows = new ArrayList<String>();
	
	public DleWorkItemsCompareLazyRequest(@NotNull final DleWorkItemsCompareLazyLoader loader, @NotNull final LazyLoadedTableData.Interval interval) {
		this.leftDocumentRevision = loader.leftDocumentRevision;
		this.rightDocumentRevision = loader.rightDocumentRevision;
		this.forMerge = loader.forMerge;
		this.offset = interval.offset;
		// The end is clamped to the left list's size. For example, offset 40, count 20 and 50
		// items give end 50, so 10 pairs are copied. The right list is read at the same indexes,
		// so it must be at least as long as the left one.
		int end = Math.min(interval.offset + interval.count, loader.notRenderedLeftWorkItems.size());
		for (int i = interval.offset; i < end; i++) {
			leftWorkItems.add(loader.notRenderedLeftWorkItems.get(i));
			rightWorkItems.add(loader.notRenderedRightWorkItems.get(i));
		}
	}
	
	@SuppressWarnings("unused")
	private DleWorkItemsCompareLazyRequest() {}

	@Override
	@GwtIncompatible
	public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
		for (int i = 0; i < leftWorkItems.size(); i++) {
			InternalWorkItem left = getWorkItem(transaction, leftWorkItems.get(i), leftDocumentRevision);
			InternalWorkItem right = getWorkItem(transaction, rightWorkItems.get(i), rightDocumentRevision);
			// A null placeholder keeps renderedRows aligned with the pair index. receivedBack
			// skips such entries, so that table row is left unchanged.
			if (left == null && right == null) renderedRows.add(null);
			else {
				HtmlFragmentBuilder builder = transaction.context().createHtmlFragmentBuilderFor().gwt();
				// When only one side exists, its fields are rendered on their own. When both
				// exist, the field differences found by the comparator are rendered.
				if (left == null || right == null) DleWorkitemsCompareNodeRenderer.renderFieldsOnlyOnOneSide(builder, left, right, forMerge);
				else {
					IterableWithSize<FieldDifferences> differences = DleWorkItemsComparator.compare(left, right);
					DleWorkitemsCompareNodeRenderer.renderDifferences(builder, differences, forMerge);
				}
				renderedRows.add(builder.toString());
			}
		}
	}
	
	@Nullable
	private InternalWorkItem getWorkItem(@NotNull InternalReadOnlyTransaction transaction, @Nullable WorkItemReference reference,
			@NotNull String documentRevision) {
		if (reference == null) return null;
		// A reference without its own revision is pinned to its side's document revision, so the
		// item is read as it was in that document. A reference that already has a revision keeps
		// it.
		if (reference.requestedRevision() == null) reference = reference.getWithRevision(documentRevision);
		return (InternalWorkItem) reference.get(transaction);
	}

	public void receivedBack(@NotNull final LazyLoadedTableData data) {
		for (int i = 0; i < renderedRows.size(); i++) {
			String row = renderedRows.get(i);
			// Row i of this batch lands at table row offset + i. For example, offset 40 and i 3
			// give row 43.
			if (row != null) data.setRenderedRow(offset + i, row);
		}
	}

}

/*
 * Represents a recycle-bin entry: a work item that can be inserted into a document, plus an HTML
 * label built on the server for the list.
 */
package com.cydevia.alm.shared.dle.sidebar.unreferenced;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.dle.DlePermissions;
import com.cydevia.alm.shared.dle.DleWorkItemForInsert;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleUnreferencedWorkItem extends DleWorkItemForInsert {
	
	private String label;
	
	protected DleUnreferencedWorkItem() {
	}
	
	public DleUnreferencedWorkItem(@NotNull DocumentReference documentReference, @NotNull WorkItemReference reference, boolean external) {
		super(documentReference, reference, external);
	}
	
	@Override
	@GwtIncompatible
	public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
		super.initialize(transaction);
		// The label is built only when base initialization recorded no error, otherwise it stays
		// null; the work item is rendered into a GWT HTML builder with the arguments true, true
		// and 4, then a dash and the outline number and title are appended.
		if(!this.hasError()) {
			IHTMLBuilder builder = (IHTMLBuilder)transaction.context().createHtmlBuilderFor().gwt();
			this.getWorkItem().render(builder, true, true, 4);
			builder.appendText(" - "+this.getWorkItem().getOutlineNumberAndTitle());
			label = builder.toString();
		}
	}
	
	/**
	 * Exposes the inherited permissions, which may be null, so the insert command can pass them on
	 * per work item.
	 */
	@Nullable
	public DlePermissions getDlePermissions() {
		return this.dlePermissions;
	}
	
	public String getLabel() {
		return label;
	}
}

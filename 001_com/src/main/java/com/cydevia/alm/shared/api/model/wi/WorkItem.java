/*
 * Read-only work item model object: it exposes typed fields, a renderer, permission checks, a test
 * case view and the IWorkItem object from getOldApi. getUpdatable binds the item to a write
 * transaction and returns its writable form.
 */
package com.cydevia.alm.shared.api.model.wi;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.model.ModelObjectBase;
import com.cydevia.alm.shared.api.model.wi.testcase.TestCase;
import com.cydevia.alm.shared.api.transaction.WriteTransaction;
import com.cydevia.alm.tracker.model.IWorkItem;

import org.jetbrains.annotations.NotNull;

public interface WorkItem extends ModelObjectBase<WorkItem, WorkItemReference>
{

	@NotNull
	@Override
	UpdatableWorkItem getUpdatable(@NotNull WriteTransaction tx);

	@NotNull
	@Override
	WorkItemFields fields();

	/**
	 * GwtIncompatible keeps this method out of GWT client code, so only JVM-side callers can reach
	 * IWorkItem through it.
	 */
	@NotNull
	@Override
	@GwtIncompatible
	IWorkItem getOldApi();

	@NotNull
	@Override
	WorkItemRenderer render();

	@NotNull
	@Override
	WorkItemPermissions can();

	@NotNull
	TestCase testCase();

}

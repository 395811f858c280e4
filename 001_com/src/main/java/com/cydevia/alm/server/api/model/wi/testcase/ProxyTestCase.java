/*
 * Exposes a work item as a test case. Its test steps come from a test-steps custom field when one
 * is configured. Otherwise, if the caller allows it, the steps are parsed from the item's
 * description. Both lookups and the parameter names go through the legacy work item returned by
 * getOldApi. The stored transaction is only passed on to the wrapper built for description-based
 * steps.
 */
package com.cydevia.alm.server.api.model.wi.testcase;

import com.cydevia.alm.server.api.model.ts.ProxyTestSteps;
import com.cydevia.alm.shared.api.model.ts.TestSteps;
import com.cydevia.alm.shared.api.model.ts.TestStepsField;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.testcase.internal.InternalTestCase;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.tracker.internal.TestStepsUtils;
import com.cydevia.alm.tracker.model.ITestSteps;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.subterra.base.data.model.ICustomField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyTestCase implements InternalTestCase {

	@NotNull
	private final WorkItem workItem;
	
	@NotNull
	private final InternalReadOnlyTransaction transaction;

	public ProxyTestCase(@NotNull WorkItem workItem,
			@NotNull InternalReadOnlyTransaction transaction) {
		this.workItem = workItem;
		this.transaction = transaction;
	}

	@Override
	@Nullable
	public TestStepsField testSteps() {
		// A null result means no test-steps field applies to this item, and the method then
		// returns null without querying the item's fields.
		final ICustomField customField = TestStepsUtils
				.getTestStepsCustomField(workItem.getOldApi());
		if (customField != null) {
			// The cast assumes the field registered under that id is a TestStepsField; any other
			// field type would throw ClassCastException here.
			return (TestStepsField) workItem.fields().get(customField.getId());
		}
		return null;
	}
	
	@Override
	@Nullable
	public TestSteps testSteps(boolean allowOldTestSteps) {
		final TestStepsField testStepsField = testSteps();
		// When the field exists, its value is returned even if it is null, so description parsing
		// is tried only when no test-steps field is configured at all.
		if (testStepsField != null) {
			return testStepsField.get();
		}
		if (allowOldTestSteps) {
			IWorkItem oldTestCase = workItem.getOldApi();
			ITestSteps oldTestSteps = TestStepsUtils.getTestStepsFromDesc(oldTestCase);
			if (oldTestSteps != null) {
				// Legacy steps are wrapped together with their source item and this transaction so
				// they present the same TestSteps API as field-based steps.
				return new ProxyTestSteps(oldTestSteps, oldTestCase, transaction);
			}
		}
		return null;
	}

	@Override
	@NotNull
	public ImmutableStrictList<String> usedParameterNames() {
		// Parameter names are read from the legacy test case and handed to an ImmutableStrictList.
		return new ImmutableStrictList<String>(
				workItem.getOldApi().getTestCase().getTestParameterNames());
	}
}

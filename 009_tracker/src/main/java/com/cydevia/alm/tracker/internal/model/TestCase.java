/*
 * Test-case view of a work item. Test steps are read and written through an injected test
 * management service, and parameter names come from analyzing this test case.
 */
package com.cydevia.alm.tracker.internal.model;

import com.google.inject.Inject;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.internal.model.parameters.TestParametersAnalyzer;
import com.cydevia.alm.tracker.model.ITestCase;
import com.cydevia.alm.tracker.model.ITestSteps;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.collection.AlphabeticalComparator;
import com.cydevia.platform.guice.internal.GuicePlatform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestCase implements ITestCase {

	private ITestManagementService testingService;

	@NotNull
	private final IWorkItem workItem;

	public TestCase(@NotNull IWorkItem workItem) {
		this.workItem = workItem;
		// Guice calls the @Inject setter here, so testingService is set before any test-step call.
		GuicePlatform.getGlobalInjector().injectMembers(this);
	}

	@Inject
	public void setTestingService(ITestManagementService testingService) {
		this.testingService = testingService;
	}

	@Override
	@Nullable
	public ITestSteps getTestSteps() {
		return testingService.getTestSteps(workItem);
	}

	@Override
	public void setTestSteps(@Nullable ITestSteps testSteps) {
		testingService.setTestSteps(workItem, testSteps);
	}

	@Override
	@NotNull
	public List<String> getTestParameterNames() {
		// Copies the analyzer's names into a new list before sorting, so the caller gets its own
		// alphabetically ordered list.
		final List<String> names = new ArrayList<String>(new TestParametersAnalyzer(this).getParameterNames());
		Collections.sort(names, new AlphabeticalComparator());
		return names;
	}

}

/*
 * Renders a test case work item the same way as any work item, but replaces the link so it also
 * carries the test run of the given test record.
 */
package com.cydevia.alm.server.api.model.wi.testcase;

import com.cydevia.alm.server.api.model.wi.WorkItemRendererImpl;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.tr.record.TestRecord;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.links.WorkItemLinkBuilder;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class TestCaseRendererImpl extends WorkItemRendererImpl {

	private WorkItem testCase;
	private TestRecord testRecord;

	public TestCaseRendererImpl(@NotNull UiContext context,
			@NotNull WorkItem testCase,
			@NotNull TestRecord testRecord) {
		super(context, testCase);
		this.testCase = testCase;
		this.testRecord = testRecord;
	}
	
	@Override
	@NotNull
	protected WorkItemLinkBuilder getWorkItemLink() {
		final WorkItemReference reference = testCase.getReference();
		// The map holds only "testrun", set to the path of the run's reference to its current
		// version, not to a specific revision of the run.
		final Map<String, String> parameterMap = new HashMap<String, String>();
		parameterMap.put("testrun", testRecord.testRun().getReferenceToCurrent().toPath());
		// Project, id and requested revision all come from the test case reference, so a link to a
		// historical revision of the test case keeps that revision.
		final WorkItemLinkBuilder testCaseLink = context
				.createPortalLink().project(reference.projectId())
				.workItem(reference.id()).revision(reference.requestedRevision()).parameters(parameterMap);
		return testCaseLink;
	}
}

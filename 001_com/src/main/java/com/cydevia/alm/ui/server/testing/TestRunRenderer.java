/*
 * Renders activity text about a test run into a shared IHTMLBuilder: the run label, totals of
 * records per result, summaries of added, planned, removed or paused records, and field
 * differences. The constructor converts the run to a JSTestRun once, builds a PObjectRenderer on
 * the same run, JS object and builder, and then has Guice inject the testing service. Multi-record
 * summaries group records through TestRecordsData into per-result counts and id queries, while
 * single-record summaries render the test case through a read-only transaction. Every render
 * method appends to the builder in call order, so callers control the layout by the order of their
 * calls.
 */
package com.cydevia.alm.ui.server.testing;

import com.google.inject.Inject;
import com.cydevia.alm.server.api.transaction.ReadOnlyTransactionImpl;
import com.cydevia.alm.shared.api.model.tr.record.TestRecord;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.web.internal.shared.JSTestRecord;
import com.cydevia.alm.tracker.web.internal.shared.JSTestRun;
import com.cydevia.alm.tracker.web.server.transformer.TestRunTransformer;
import com.cydevia.alm.ui.server.IRenderer;
import com.cydevia.alm.ui.server.PObjectRenderer;
import com.cydevia.alm.ui.shared.EasyURL;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.renderers.HistoryRenderer;
import com.cydevia.portal.shared.JSUIObject;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;
import com.cydevia.subterra.base.data.model.IType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TestRunRenderer implements IRenderer<ITestRecord> {
	/**
	 * Filled by setter injection at the end of the constructor and used for the result enumeration
	 * and the defect link role.
	 */
	private ITestManagementService testingService;

	@NotNull
	private final ITestRun testRun;

	@NotNull
	private final JSTestRun jsTestRun;

	@NotNull
	private final IHTMLBuilder builder;

	@NotNull
	private final String projectId;

	@NotNull
	private final String testRunId;

	private final PObjectRenderer objectRenderer;

	public TestRunRenderer(@NotNull final ITestRun testRun,
			@NotNull final IHTMLBuilder builder) {
		// Transforming here and passing the result on gives jsTestRun and the PObjectRenderer the
		// same JSTestRun instance.
		this(testRun, transformInstance(testRun), builder);
	}

	private TestRunRenderer(@NotNull final ITestRun testRun,
			@NotNull final JSTestRun jsTestRun,
			@NotNull final IHTMLBuilder builder) {
		this.testRun = testRun;
		this.jsTestRun = jsTestRun;
		this.builder = builder;
		this.projectId = testRun.getProject().getId();
		this.testRunId = testRun.getId();
		this.objectRenderer = new PObjectRenderer(testRun, jsTestRun, builder);
		// Runs after all fields are assigned, so testingService is set before any render method
		// can be called on the new instance.
		GuicePlatform.getGlobalInjector().injectMembers(this);
	}

	@Inject
	public void setTestingService(ITestManagementService testingService) {
		this.testingService = testingService;
	}

	@Override
	@NotNull
	public JSTestRun transform(@NotNull final IPObject testRun) {
		return transformInstance(testRun);
	}

	@NotNull
	public static JSTestRun transformInstance(@NotNull final IPObject testRun) {
		// Shared by the public constructor and transform, so both produce the JSTestRun with the
		// same transformation arguments.
		return (JSTestRun) PObjectDataProvider.transformInstance(testRun, null,
				false, Collections.singletonList("attachments"), null, true,
				true, null);
	}

	/**
	 * Wraps the single record in a one-element list, transforms it as the value of the run's
	 * "records" key, and returns element 0, which corresponds to that one record.
	 */
	private static JSTestRecord transformRecord(ITestRecord testRecord) {
		ITestRun testRun = testRecord.getTestRun();
		IType keyType = testRun.getPrototype().getKeyType("records");
		@SuppressWarnings("rawtypes")
		TestRunTransformer transformer = new TestRunTransformer(testRun);
		List<ITestRecord> testRecords = new ArrayList<ITestRecord>();
		testRecords.add(testRecord);
		@SuppressWarnings("unchecked")
		List<JSTestRecord> records = (List<JSTestRecord>) transformer
				.transformValueToJs(keyType, testRecords, "records");
		return records.get(0);
	}

	@NotNull
	public JSTestRun getJSObject() {
		return this.jsTestRun;
	}

	@Override
	public void renderLabel(@Nullable final String style,
			final boolean withLink, @Nullable final String verticalAlign) {
		// The URL without revision is passed only when a link is requested; null renders the label
		// as plain text.
		objectRenderer.renderLabel(style, withLink ? jsTestRun
				.getUrlWithoutRevision() : null, verticalAlign);
	}

	@Override
	public void renderTotalRecordsSummary(boolean withLink) {
		// The output takes the form "total N (a Result1, b Result2)", optionally followed by ", W
		// waiting".
		builder.appendText(Localization
				.getString("activity.testrun.summaryTotal")
				+ " ");
		renderTestRecordsLink(
				testRun.getRecordsCount(),
				PortalService.getPortal().createTestRunRecordsUrl(projectId,
						testRunId, null, null));
		builder.appendText(" (");

		IEnumeration resultEnum = testingService
				.getTestRecordResultEnum(projectId);
		List<IEnumOption> resultOptions = resultEnum.getAllOptions();
		// An explicit iterator lets hasNext decide the separator: options A, B and C with counts
		// 1, 0 and 2 give "1 A, 0 B, 2 C" with no trailing comma.
		for (Iterator<IEnumOption> iter = resultOptions.iterator(); iter
				.hasNext();) {
			IEnumOption result = iter.next();
			int recordsCount = testRun.getRecordsCount(result.getId());
			EasyURL link = withLink ? PortalService.getPortal()
					.createTestRunRecordsUrl(projectId, testRunId,
							result.getId(), null) : null;
			renderTestRecordsLink(recordsCount, link);
			builder.appendText(" " + result.getName());
			if (iter.hasNext()) {
				builder.appendText(", ");
			}
		}
		builder.appendText(")");

		// The waiting segment appears only when the run has a query; it counts WorkItem instances
		// matching the query for test cases not yet executed.
		if (!ObjectUtils.emptyString(testRun.getQuery())) {
			String waitingQuery = testRun.createQueryForNotExecutedTestCases();
			int waitingCount = testRun.getDataSvc().getInstancesCount(
					"WorkItem", waitingQuery);
			builder.appendText(", ");
			renderTestRecordsLink(
					waitingCount,
					PortalService.getPortal().createTrackerTableUrl(projectId,
							null, waitingQuery, null, null));
			builder.appendText(" ");
			builder.appendText(Localization
					.getString("activity.testrun.summaryWaiting"));
		}
	}

	@Override
	public void renderAddedRecordsSummary(
			@NotNull Collection<ITestRecord> addedRecords) {
		// One record gets a richer sentence with the test case, result and defect instead of
		// counts.
		if (addedRecords.size() == 1) {
			// only one record executed - need to show more user friendly text
			// extended with icons and more precise links
			renderAddedRecordSummary(addedRecords.iterator().next());
			return;
		}
		TestRecordsData recordsData = new TestRecordsData(addedRecords);
		// Null when the records' test cases span several projects or no record has a test case.
		String projectId = recordsData.getCommonTestCaseProjectId();

		builder.appendText(Localization
				.getString("activity.testrun.testRecordsExecuted"));
		builder.appendText(" ");
		// The number is the record count, while the query holds distinct test case ids, so two
		// records of one test case show 2 but link to one item.
		renderTestRecordsLink(addedRecords.size(), PortalService.getPortal()
				.createTrackerTableUrl(projectId, null,
						recordsData.getTestCasesQuery(), null, null));
		builder.appendText(" (");

		// iterates over all result options configured for project of test run
		String testRunProjectId = testRun.getProject().getId();
		IEnumeration resultEnum = testingService
				.getTestRecordResultEnum(testRunProjectId);
		List<IEnumOption> resultOptions = resultEnum.getAllOptions();
		for (Iterator<IEnumOption> iter = resultOptions.iterator(); iter
				.hasNext();) {
			IEnumOption result = iter.next();
			// Both are null when no added record has this result; renderTestRecordsLink then
			// prints 0.
			Integer count = recordsData.getCount(result.getId());
			String query = recordsData.getTestCaseQuery(result.getId());
			renderTestRecordsLink(count, PortalService.getPortal()
					.createTrackerTableUrl(testRunProjectId, null, query, null,
							null));
			builder.appendText(" " + result.getName());
			if (iter.hasNext()) {
				builder.appendText(", ");
			}
		}
		builder.appendText(")");
	}

	private void renderAddedRecordSummary(@NotNull ITestRecord testRecord) {
		// The JS form supplies the result and defect values that JSRendererFactory renders with
		// their own styling.
		JSTestRecord jsTestRecord = transformRecord(testRecord);

		builder.appendText(Localization
				.getString("activity.testrun.testRecordExecuted"));
		builder.appendText(" ");
		renderTestCaseWithLink(testRecord);

		// The gray span wraps only the connecting words; the result itself is rendered after the
		// span closes.
		builder.appendElementStart("span", null,
				"color:gray; font-weight: normal;", null);
		builder.appendText(" ");
		builder.appendText(Localization
				.getString("activity.testrun.testRecordWithResult"));
		builder.appendText(" ");
		builder.appendElementEnd("span");
		JSRendererFactory.getInstance().render(builder, jsTestRecord.result,
				true, true, 4);

		// add defect link if defined
		if (jsTestRecord.defect != null) {
			builder.appendElementStart("span", null,
					"color:gray; font-weight: normal;", null);
			builder.appendText(" (");

			// The label is the opposite name of the configured defect-to-test-case role, or a
			// localized fallback when no role is configured.
			ILinkRoleOpt role = testingService
					.getConfiguredDefectToTestCaseLinkRole(testRecord
							.getTestRun().getProject().getId());
			builder.appendText(role != null ? role.getOppositeName()
					: Localization.getString("activity.testrun.testRecordDefect"));
			builder.appendText(" ");

			builder.appendElementEnd("span");
			JSRendererFactory.getInstance().render(builder, jsTestRecord.defect,
					true, true, 4);

			builder.appendElementStart("span", null,
					"color:gray; font-weight: normal;", null);
			builder.appendText(")");

			builder.appendElementEnd("span");
		}
	}

	@Override
	public void renderPlannedRecordsSummary(
			@NotNull Collection<ITestRecord> plannedRecords) {
		// One planned record names its test case instead of showing a count.
		if (plannedRecords.size() == 1) {
			// only one record planned - need to show more user friendly text
			// with a link to the test case
			renderPlannedRecordSummary(plannedRecords.iterator().next());
			return;
		}

		// Only the total link is shown here; per-result counts are not rendered for planned
		// records.
		TestRecordsData recordsData = new TestRecordsData(plannedRecords);
		String projectId = recordsData.getCommonTestCaseProjectId();

		builder.appendText(Localization
				.getString("activity.testrun.testRecordsPlanned"));
		builder.appendText(" ");
		renderTestRecordsLink(plannedRecords.size(), PortalService.getPortal()
				.createTrackerTableUrl(projectId, null,
						recordsData.getTestCasesQuery(), null, null));
		builder.appendText(Localization.getString("activity.testrun.testCases"));
	}

	private void renderPlannedRecordSummary(@NotNull ITestRecord testRecord) {
		builder.appendText(Localization
				.getString("activity.testrun.testRecordsPlanned"));
		builder.appendText(" ");
		renderTestCaseWithLink(testRecord);
	}

	@Override
	public void renderRemovedRecordsSummary(
			@NotNull Collection<ITestRecord> removedRecords) {
		// One removed record names its test case instead of showing a count.
		if (removedRecords.size() == 1) {
			// only one record removed - need to show more user friendly text
			// with a link to the test case
			renderRemovedRecordSummary(removedRecords.iterator().next());
			return;
		}

		// The link covers all removed records' test cases, in their common project or with a null
		// project when they differ.
		TestRecordsData recordsData = new TestRecordsData(removedRecords);
		String projectId = recordsData.getCommonTestCaseProjectId();

		builder.appendText(Localization
				.getString("activity.testrun.testRecordsRemoved"));
		builder.appendText(" ");
		renderTestRecordsLink(removedRecords.size(), PortalService.getPortal()
				.createTrackerTableUrl(projectId, null,
						recordsData.getTestCasesQuery(), null, null));
		builder.appendText(Localization.getString("activity.testrun.testCases"));
		builder.appendText(" "
				+ Localization.getString("activity.testrun.testRecordFromPlan"));
	}

	private void renderRemovedRecordSummary(@NotNull ITestRecord testRecord) {
		builder.appendText(Localization
				.getString("activity.testrun.testRecordsRemoved"));
		builder.appendText(" ");
		renderTestCaseWithLink(testRecord);
		builder.appendText(" "
				+ Localization.getString("activity.testrun.testRecordFromPlan"));
	}

	/**
	 * A null count prints as 0, and a null link gives plain text; count 3 with a link becomes an
	 * anchor around "3" that opens in a new window.
	 */
	private void renderTestRecordsLink(Integer recordsCount, EasyURL link) {
		if (link != null) {
			builder.appendHyperlinkStart(link, "_blank", null, null, null);
		}
		builder.appendText(String.valueOf(recordsCount != null ? recordsCount
				.intValue() : 0));
		if (link != null) {
			builder.appendElementEnd("a");
		}
	}

	@Override
	public void renderFieldDifference(@NotNull final IFieldDiff fieldDiff,
			@NotNull final IPObject objectBefore,
			@NotNull final JSUIObject jsObjectBefore) {
		// The home page content difference gets a dedicated rendering; all other fields go to the
		// generic object renderer.
		if ("homePageContent".equals(fieldDiff.getFieldName())) {
			HistoryRenderer.appendTestRunHomePageDiff(this.builder);
			return;
		}

		objectRenderer.renderFieldDifference(fieldDiff, objectBefore,
				jsObjectBefore);
	}

	/**
	 * Appends text and returns true only for exactly one paused record; null, empty, several
	 * records or one unpaused record return false and append nothing.
	 */
	public boolean renderIfOnlyOnePausedRecord(
			@Nullable Collection<ITestRecord> records) {
		if (records != null && records.size() == 1) {
			ITestRecord testRecord = records.iterator().next();
			if (testRecord.isPaused()) {
				builder.appendText(Localization
						.getString("activity.testrun.testRecordsPaused"));
				builder.appendText(" ");
				renderTestCaseWithLink(testRecord);
				return true;
			}
		}
		return false;
	}

	private void renderTestCaseWithLink(@NotNull ITestRecord testRecord) {
		// Converts the old-API record into the newer TestRecord so its test case field can be
		// rendered as HTML with links in the notification format.
		TestRecord newTestRecord = new ReadOnlyTransactionImpl().testRuns()
				.getTestRecordByOldApi(testRecord);
		builder.appendHTML(newTestRecord.fields()
				.testCase().render().withLinks().htmlFor().notifications());
	}
}

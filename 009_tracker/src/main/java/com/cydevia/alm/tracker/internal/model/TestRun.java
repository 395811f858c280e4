/*
 * Models a test run as a persisted workflow object whose fields are read and written by string key
 * through getValue and setValue. Every write passes through the overridden setValue, which
 * validates test parameters and, for status, may also set or clear the finish date. The records
 * list holds one entry per test case execution; entries with a non-null result count as executed.
 * The selectTestCasesBy option and the template flag together choose the Lucene or SQL query that
 * lists selected, waiting and executed test cases. The class also creates the linked summary
 * defect, fills record parameters from earlier revisions, and manages attachments, comments and
 * signatures.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.TestRunsConfiguration;
import com.cydevia.alm.tracker.TestsConfiguration;
import com.cydevia.alm.tracker.internal.model.parameters.ParametersAndDefinitions;
import com.cydevia.alm.tracker.internal.model.parameters.TestRunParametersAndDefinitionsManager;
import com.cydevia.alm.tracker.internal.model.signatures.WorkflowSignaturesManager;
import com.cydevia.alm.tracker.internal.model.testing.TestRecordsSecurityReferee;
import com.cydevia.alm.tracker.internal.model.testing.TestRunCommentsManager;
import com.cydevia.alm.tracker.internal.testing.ITestManagementInternalService;
import com.cydevia.alm.tracker.internal.testing.TestsManager;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.ISelectTestCasesByOpt;
import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.ITestRunAttachment;
import com.cydevia.alm.tracker.model.ITestRunComment;
import com.cydevia.alm.tracker.model.ITestRunCommentsManager;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.model.IWorkflowObjectPermissions;
import com.cydevia.alm.tracker.model.parameters.IParameterStruct;
import com.cydevia.alm.tracker.model.parameters.IParametersAndDefinitionsManager;
import com.cydevia.alm.tracker.model.parameters.IParametersAndDefinitionsStruct;
import com.cydevia.alm.tracker.model.parameters.IParametersManager;
import com.cydevia.alm.tracker.model.signatures.ITestRunWorkflowSignature;
import com.cydevia.alm.tracker.model.signatures.IWorkflowSignaturesManager;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.StringUtils;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.IQueryHelper;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.spi.ISecurityReferee;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;

import java.io.InputStream;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestRun extends WorkflowObject implements ITestRunInternal {

	public static final String TESTRUN_PARAMETERS_IN_HISTORY = "testRunParametersInHistory";

	/**
	 * Set through setTestCaseService during the member injection that every constructor performs,
	 * so it is available once construction returns.
	 */
	private ITestManagementInternalService testService;

	/**
	 * Compares the record's result id with resultId, and two nulls count as a match. Callers here
	 * only pass executed records, so a null resultId matches nothing. For example,
	 * getRecordsCount(null) returns 0.
	 */
	private static boolean matchesFilter(ITestRecord record, String resultId) {
		IEnumOption res = record.getResult();
		String rid = res != null ? res.getId() : null;
		return ObjectUtils.equalsWithNull(resultId, rid);
	}

	@NotNull
	private static List<ITestRecord> getRecordsForTestCaseImpl(@NotNull List<ITestRecord> records, @NotNull String projectId, @NotNull String testCaseId) {
		List<ITestRecord> result = new ArrayList<ITestRecord>(records.size());
		for (ITestRecord record : records) {
			IWorkItem testCase = record.getTestCase();
			if (testCase != null && testCase.getId().equals(testCaseId)
					&& testCase.getProjectId().equals(projectId)) {
				result.add(record);
			}
		}
		return result;
	}

	/**
	 * Created once per instance and returned by can().
	 */
	private final TestRunPermissions testRunPermissions = new TestRunPermissions(this);
	/**
	 * Created lazily on the first call to getCommentsManager.
	 */
	private ITestRunCommentsManager commentsManager;

	/**
	 * Each constructor runs the global injector on this instance so setTestCaseService is called
	 * before any method needs testService.
	 */
	public TestRun(SubterraURI uri, ITrackerService trackerService) {
		super(uri, trackerService);
		GuicePlatform.getGlobalInjector().injectMembers(this);
	}

	/**
	 * Used for a new run built from a prototype. The author is set to the current user, and the
	 * write runs as the system user so it is not blocked by the current user's field rights.
	 */
	public TestRun(IPrototype prototype, ITrackerService trackerService) {
		super(prototype, trackerService);
		GuicePlatform.getGlobalInjector().injectMembers(this);
		final IUser currentUser = trackerService.getProjectsService().getCurrentUser();
		trackerService.getDataService().getSecurityService().doAsSystemUser(new PrivilegedAction() {
			@Override
			public Object run() {
				TestRun.this.setValue("author", currentUser);
				return null;
			}
		});
	}

	public TestRun(SubterraURI uri, IDataObject dao, ITrackerService trackerService) {
		super(uri, dao, trackerService);
		GuicePlatform.getGlobalInjector().injectMembers(this);
	}

	public TestRun(IDataObject dao, ITrackerService trackerService) {
		super(dao, trackerService);
		GuicePlatform.getGlobalInjector().injectMembers(this);
	}

	@Inject
	public void setTestCaseService(ITestManagementService testService) {
		// The cast requires the bound implementation to also implement the internal interface;
		// otherwise injection fails with a ClassCastException.
		this.testService = (ITestManagementInternalService) testService;
	}

	@Override
	public ITestManagementService getTestManagementService() {
		return testService;
	}

	@Override
	public void setValue(String key, Object value) {
		validateKeyValue(key, value);
		if ("status".equals(key)) {
			setStatusValue((IStatusOpt) value);
		} else {
			super.setValue(key, value);
		}
	}

	/**
	 * Only the testParameters key is checked. A null value is accepted, and a non-null one must be
	 * the concrete ParametersAndDefinitions type. A non-null problem text becomes an
	 * IllegalArgumentException that names the key.
	 */
	private void validateKeyValue(@NotNull String key, @Nullable Object value) {
		String problem = null;
		switch (key) {
		case "testParameters":
			IParametersAndDefinitionsStruct testParameters = (IParametersAndDefinitionsStruct) value;
			if (testParameters != null) {
				problem = ((ParametersAndDefinitions) testParameters).validate();
			}
			break;
		}
		if (problem != null) {
			throw new IllegalArgumentException("Invalid value for field " + key + ": " + problem);
		}
	}

	/**
	 * When the project's workflow is disabled, finishedOn follows the status. A terminal status
	 * stamps the current time, and a non-terminal or null status clears it. With workflow enabled,
	 * finishedOn is left unchanged here.
	 */
	private void setStatusValue(@Nullable IStatusOpt status) {
		super.setValue("status", status);
		if (!testService.getWorkflowConfigurator(getProject()).isWorkflowEnabled()) {
			setFinishedOn(status != null && status.isTerminal() ? new Date() : null);
		}
	}

	@Override
	public Date getCreated() {
		return (Date) getValue("created");
	}

	@Override
	@Nullable
	public Date getUpdated() {
		return (Date) getValue("updated");
	}

	@Override
	public String getGroupId() {
		return (String) getValue("groupId");
	}

	@Override
	public void setGroupId(String groupId) {
		setValue("groupId", groupId);
	}

	@Override
	public ITypeOpt getType() {
		return (ITypeOpt) getValue("type");
	}

	@Override
	public void setType(IEnumOption type) {
		setValue("type", type);
	}

	@Override
	public void setType(@Nullable ITypeOpt type) {
		setValue("type", type);
	}

	@Override
	public boolean isTemplate() {
		// A missing value is read as false. keepInHistory and useReportFromTemplate are read the
		// same way.
		Boolean value = (Boolean) getValue("isTemplate");
		return value != null ? value.booleanValue() : false;
	}

	@Override
	public void setIsTemplate(boolean isTemplate) {
		setValue("isTemplate", isTemplate);
	}

	@Override
	public ITestRun getTemplate() {
		return (ITestRun) getValue("template");
	}

	@Override
	@Nullable
	public String getQuery() {
		return (String) getValue("query");
	}

	@Override
	public void setQuery(String query) {
		setValue("query", query);
	}

	@Override
	public IStatusOpt getStatus() {
		return (IStatusOpt) getValue("status");
	}

	@Override
	public void setStatus(@Nullable IStatusOpt status) {
		setValue("status", status);
	}

	@Override
	public void setIdPrefix(@Nullable String idPrefix) {
		setValue("idPrefix", idPrefix);
	}

	@Override
	public String getIdPrefix() {
		return (String) getValue("idPrefix");
	}

	@Override
	public Date getFinishedOn() {
		return (Date) getValue("finishedOn");
	}

	@Override
	public void setFinishedOn(Date finishedOn) {
		setValue("finishedOn", finishedOn);
	}

	@Override
	public List<ITestRecord> getRecords() {
		List<ITestRecord> records = getAllRecords();
		List<ITestRecord> executed = new ArrayList<ITestRecord>(records.size());
		for (ITestRecord record : records) {
			if (record.getResult() != null) {
				executed.add(record);
			}
		}
		return executed;
	}

	@Override
	public List<ITestRecord> getAllRecords() {
		// addRecord and removeRecordsForTestCase change the list returned here directly, so the
		// code treats it as the stored list itself.
		return (List<ITestRecord>) getValue("records");
	}

	@Override
	public ITestRecord addRecord() {
		// Creates an element for the records list structure and appends it, so the new record is
		// last and becomes the highest iteration index for its test case.
		ITestRecord record = (ITestRecord) createStructureForKey("records.LIST");
		getAllRecords().add(record);
		return record;
	}

	@Override
	@NotNull
	public TestRecordBuilder fillRecord() {
		// Returns a new builder on each call, bound to this run and the internal test service.
		return new TestRecordBuilder(this, getInternalService());
	}

	@Override
	public void fillTestRecordParameters(@NotNull ITestRecord record, int iteration, @Nullable String testRunRevision, @Nullable List<IParameterStruct> parameters) {
		if (!isPersisted() && testRunRevision != null) {
			throw new IllegalArgumentException("Non-persistent Test Run - cannot get Test Run from revision: " + testRunRevision);
		}
		IWorkItem workItem = record.getTestCaseWithRevision();
		// Without a revision, this run itself serves as the source of run-level parameters.
		ITestRun originalTestRun = (isPersisted() && testRunRevision != null) ? (ITestRun) getDataSvc().getVersionedInstance(getUri(), testRunRevision) : this;

		ITestRecord originalTestRecord = null;
		if (testRunRevision != null) {
			// A negative iteration, or one past the revision's record count, leaves no original
			// record, so only run-level parameters can fill gaps.
			if (iteration >= 0) {
				List<ITestRecord> originalRecords = originalTestRun.getAllRecordsForTestCase(workItem);
				if (iteration < originalRecords.size()) {
					originalTestRecord = originalRecords.get(iteration);
				}
			}
			// When a revision is given, the record's existing parameters are dropped first, so the
			// record-level fallback finds nothing and the values come from the revision instead.
			record.getTestParameters().clear();
		}

		IParametersManager recordParameters = record.getTestParametersManager();
		IParametersManager originalRecordParameters = (originalTestRecord != null) ? originalTestRecord.getTestParametersManager() : null;
		IParametersAndDefinitionsManager originalTestRunParameters = originalTestRun.getTestParametersManager();

		for (String parameterName : workItem.getTestCase().getTestParameterNames()) {
			boolean found = false;
			if (parameters != null) {
				// If the list names the same parameter twice, each match is written in turn and
				// the last one wins.
				for (IParameterStruct newParameter : parameters) {
					if (newParameter.getName().equals(parameterName)) {
						recordParameters.setParameter(newParameter.getName(), newParameter.getValue());
						found = true;
					}
				}
			}
			IParameterStruct parameter = recordParameters.getParameter(parameterName);
			// Explicitly supplied values skip the fallbacks but are still checked below, so an
			// empty supplied value causes the exception.
			if (!found) {
				if (parameter == null || parameter.isEmpty()) {
					if (originalRecordParameters != null) {
						IParameterStruct originalParameter = originalRecordParameters.getParameter(parameterName);
						if (originalParameter != null && !originalParameter.isEmpty()) {
							recordParameters.setParameter(parameterName, originalParameter.getValue());
						}
					}
				}
				parameter = recordParameters.getParameter(parameterName);
				if (parameter == null || parameter.isEmpty()) {
					IParameterStruct testRunParameter = originalTestRunParameters.getParameter(parameterName);
					if (testRunParameter != null && !testRunParameter.isEmpty()) {
						recordParameters.setParameter(parameterName, testRunParameter.getValue());
					}
				}
				parameter = recordParameters.getParameter(parameterName);
			}
			if (parameter == null || parameter.isEmpty()) {
				// For example, run "run1", test case "case7" and iteration 2 give "run1/case7/2".
				// A negative iteration drops the suffix.
				String testLabel = getId() + "/" + workItem.getId() + (iteration >= 0 ? "/" + iteration : "");
				throw new IllegalStateException("Cannot execute test " + testLabel + " because of missing parameter: " + parameterName);
			}
		}
	}

	@Override
	public void removeRecordsForTestCase(String testCaseId) {
		removeRecordsForTestCase(testCaseId, null);
	}

	@Override
	public void removeRecordsForTestCase(@NotNull IWorkItem testCase) {
		removeRecordsForTestCase(testCase.getId(), testCase.getProjectId());
	}

	/**
	 * A null projectId means this run's project, so the id-only overload removes records only for
	 * test cases in the run's own project. Records are removed through the iterator of the stored
	 * list.
	 */
	private void removeRecordsForTestCase(@NotNull String testCaseId, @Nullable String projectId) {
		if (projectId == null) {
			projectId = getProjectId();
		}
		Iterator<ITestRecord> i = getAllRecords().iterator();
		while (i.hasNext()) {
			IWorkItem test = i.next().getTestCase();
			if (test != null && test.getId().equals(testCaseId) && test.getProjectId().equals(projectId)) {
				i.remove();
			}
		}
	}

	@Override
	@Nullable
	public ITestRecord getTestRecord(@NotNull String testCaseId, int iteration) {
		int idx = 0;
		for (ITestRecord testRecord : getAllRecordsForTestCase(testCaseId)) {
			if (idx == iteration) {
				return testRecord;
			}
			idx++;
		}
		return null;
	}

	@Override
	@Nullable
	public ITestRecord getTestRecord(@NotNull IWorkItem testCase, int iteration) {
		int idx = 0;
		for (ITestRecord testRecord : getAllRecordsForTestCase(testCase)) {
			if (idx == iteration) {
				return testRecord;
			}
			idx++;
		}
		return null;
	}

	@NotNull
	private ITestManagementInternalService getInternalService() {
		return testService;
	}

	@Override
	public IWorkItem getSummaryDefect() {
		return (IWorkItem) getValue("summaryDefect");
	}

	@Override
	public IWorkItem updateSummaryDefect(String source, int totalFailures, int totalErrors, int totalTests, IWorkItem defectTemplate) {
		IWorkItem summaryDefect = createSummaryDefect(defectTemplate);

		Text description = summaryDefect.getDescription();
		description = Text.html(description.getContent() + "<br/>"
				+ Localization.getString("core.testing.summaryDefect.descriptionNote", new String[] { "" + totalFailures, "" + totalErrors, "" + totalTests, source }));
		summaryDefect.setDescription(description);

		summaryDefect.save();
		return summaryDefect;
	}

	@Override
	public String getLabel() {
		String result = getId();
		if (isUnresolvable()) {
			return result;
		}
		String title = getTitle();
		if (title != null) {
			result += (" - " + title);
		}
		return result;
	}

	@Override
	public IWorkItem createSummaryDefect(IWorkItem defectTemplate) {
		if (getSummaryDefect() != null) {
			return getSummaryDefect();
		}
		IProject project = getProject();
		IWorkItem defect = getTrackerService().createWorkItem(project);
		String projectId = project.getId();
		TestsConfiguration configuration = testService.getConfiguration(projectId);
		defect.setEnumerationValue("type", configuration.getDefectWorkItemType());

		defectTemplate = getInternalService().getDefectTemplateFromConfiguration(this, defectTemplate);
		getInternalService().copyFromTemplate(defectTemplate, defect);

		TestsManager.copyFields(this, defect, configuration.getFieldsToCopyFromTestRunToNewDefect());

		String summaryDefectSeverity = configuration.getSummaryDefectSeverity();
		if (!ObjectUtils.emptyString(summaryDefectSeverity)) {
			defect.setEnumerationValue("severity", summaryDefectSeverity);
		}

		defect.setTitle(Localization.getString("core.testing.summaryDefect.title", new String[] { getId() }));
		// The label includes the user-entered title and is placed inside HTML, so it is escaped
		// first.
		defect.setDescription(/* TODO: do not use html here. */Text.html("<b>" + Localization.getString("core.testing.label.testRun")
		        + Localization.getString("definition.colon") + "</b> "
		+ "<a href=\"" + "/cydevia/#/project/" + getProject().getId() + "/testrun?id=" + getId() + "\">" + escapeHtml(getLabel())
			        + "</a>"));
		// The defect is saved before the run links to it, and the run is then saved to keep the
		// link.
		defect.save();

		setValue("summaryDefect", defect);
		save();

		return defect;
	}

	/**
	 * Replaces the five HTML-special characters, for example "a<b & 'c'" becomes "a&lt;b &amp;
	 * &#39;c&#39;". Null is returned as null.
	 */
	@Nullable
	private static String escapeHtml(@Nullable String text) {
		if (text == null) {
			return null;
		}
		// The builder starts at the input length, and the escapes make the output longer only when
		// special characters appear.
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	@NotNull
	public List<ITestRecord> getRecordsForTestCase(@NotNull String testCaseId) {
		// Overloads without "All" search only executed records. The "All" variants search every
		// record. Id-only overloads assume the run's own project.
		return getRecordsForTestCaseImpl(getRecords(), getProjectId(), testCaseId);
	}

	@Override
	@NotNull
	public List<ITestRecord> getRecordsForTestCase(@NotNull IWorkItem testCase) {
		return getRecordsForTestCaseImpl(getRecords(), testCase.getProjectId(), testCase.getId());
	}

	@Override
	@NotNull
	public List<ITestRecord> getAllRecordsForTestCase(@NotNull String testCaseId) {
		return getRecordsForTestCaseImpl(getAllRecords(), getProjectId(), testCaseId);
	}

	@Override
	@NotNull
	public List<ITestRecord> getAllRecordsForTestCase(@NotNull IWorkItem testCase) {
		return getRecordsForTestCaseImpl(getAllRecords(), testCase.getProjectId(), testCase.getId());
	}

	@Override
	public Map<String, List<ITestRecord>> getAllRecordsMap() {
		Map<String, List<ITestRecord>> map = new HashMap<String, List<ITestRecord>>();
		for (ITestRecord record : getAllRecords()) {
			IWorkItem testCase = record.getTestCase();
			if (testCase != null) {
				String id = getTestCaseIdWithProject(testCase);
				List<ITestRecord> records = map.get(id);
				if (records == null) {
					records = new ArrayList<ITestRecord>();
					map.put(id, records);
				}
				records.add(record);
			}
		}
		return map;
	}

	public ILocation getLocation() {
		return (ILocation) getValue("location");
	}

	@Override
	public String getId() {
		// Once persisted, the id is the object name of the local id; before that, the inherited id
		// is used.
		return isPersisted() ? getLocalId().getObjectName() : super.getId();
	}

	@Override
	public void delete() {
		ILocation loc = getLocation();
		getDataSvc().delete(this);
		IRepositoryService repoService = (IRepositoryService) PlatformContext.getPlatform().lookupService(IRepositoryService.class);
		repoService.getConnection(loc).delete(loc.getParentLocation());
	}

	@Override
	public int getRecordsCount() {
		// Counts executed records only; records without a result are not included.
		return getRecords().size();
	}

	@Override
	public int getRecordsCount(String resultId) {
		return getRecordsForResult(resultId).size();
	}

	@Override
	public List<ITestRecord> getRecordsForResult(String resultId) {
		Collection<ITestRecord> records = getRecords();
		List<ITestRecord> result = new ArrayList<ITestRecord>(records.size());
		for (ITestRecord record : records) {
			if (matchesFilter(record, resultId)) {
				result.add(record);
			}
		}
		return result;
	}

	@Override
	public IUser getAuthor() {
		return (IUser) getValue("author");
	}

	@Override
	public void save() {
		if (!isPersisted()) {
			setValue("created", new Date());
			fillDefaultValueOfEnumField("status");
			fillDefaultValueOfEnumField("selectTestCasesBy");
		}
		WorkflowSignaturesSaver signaturesSaver = new WorkflowSignaturesSaver(this);
		super.save();
		signaturesSaver.save();
	}

	@Override
	public boolean isRichPageTestRun() {
		ISecurityService securityService = (ISecurityService) PlatformContext.getPlatform().lookupService(ISecurityService.class);
		return (Boolean) securityService.doAsSystemUser(new PrivilegedAction<Boolean>() {
			@Override
			public Boolean run() {
				if (isUseReportFromTemplate()) {
					return true;
				}
				Text homepageContent = getHomePageContent();
				if (homepageContent == null) {
					return false;
				}
				return !homepageContent.getContent().trim().isEmpty();
			}
		});
	}

	/**
	 * Only fills an empty field. It uses the enumeration's default for the current type, or the
	 * first available option if there is no default, or null if there are no options. Because
	 * getType() picks the option set, the type should be set before the first save.
	 */
	private void fillDefaultValueOfEnumField(@NotNull String key) {
		if (getValue(key) == null) {
			IEnumeration enumeration = getDataSvc().getEnumerationForKey("TestRun", key, getContextId());
			IEnumOption defaultOption = enumeration.getDefaultOption(getType());
			if (defaultOption == null) {
				List<IEnumOption> allOptions = enumeration.getAvailableOptions(getType());
				if (!allOptions.isEmpty()) {
					defaultOption = allOptions.get(0);
				}
			}
			setValue(key, defaultOption);
		}
	}

	@Override
	public int getWaitingTestsCount(@Nullable String filter) {
		if (waitingTestsHaveTestRecords()) {
			if (isSelectTestCasesBy("staticLiveDoc")) {
				checkTestRunDocument(getDocument(), true);
			}
			return getDataSvc().sqlSearch(getWaitingSqlQuery(filter)).size();
		} else {
			String query = createQueryForNotExecutedTestCases();
			if (filter != null) {
				query += " AND (" + filter + ")";
			}
			return getDataSvc().getInstancesCount("WorkItem", query);
		}
	}

	@Override
	public boolean waitingTestsHaveTestRecords() {
		if (isSelectTestCasesBy("manualSelection")) {
			return true;
		}
		if (!isTemplate() && (isSelectTestCasesBy("staticLiveDoc") || isSelectTestCasesBy("staticQueryResult"))) {
			/*
			 * For static scopes test records are already present.
			 */
			return true;
		}
		return false;
	}

	@NotNull
	private String getWaitingSqlQuery(@Nullable String filter) {
		IQueryHelper helper = getDataSvc().getQueryHelper();
		if (filter == null) {
			return String.format("SELECT TR.FK_URI_TESTCASE"
					+ " FROM STRUCT_TESTRUN_RECORDS TR"
					+ " WHERE TR.C_RESULT IS NULL"
					+ " AND TR.FK_URI_P_TESTRUN=(SELECT C_URI FROM TESTRUN WHERE C_ID='%s' AND FK_URI_PROJECT = (SELECT C_URI FROM PROJECT WHERE C_ID='%s'))",
					helper.escapeQueryForSQL(getId()), helper.escapeQueryForSQL(getProjectId()));
		} else {
			return String.format("SELECT TR.FK_URI_TESTCASE"
					+ " FROM STRUCT_TESTRUN_RECORDS TR, LUCENE_QUERY('WorkItem', '%s', 'id') TESTCASE"
					+ " WHERE TR.C_RESULT IS NULL AND TR.FK_URI_TESTCASE = TESTCASE.C_PK"
					+ " AND TR.FK_URI_P_TESTRUN=(SELECT C_URI FROM TESTRUN WHERE C_ID='%s' AND FK_URI_PROJECT = (SELECT C_URI FROM PROJECT WHERE C_ID='%s'))",
					helper.escapeQueryForSQL(filter), helper.escapeQueryForSQL(getId()), helper.escapeQueryForSQL(getProjectId()));
		}
	}

	/**
	 * Starts query with appropriate TEST_RECORDS Lucene extender
	 */
	private String getTestRecordsExtenderPrefix() {
		// For project "p" and run "run1", this returns TEST_RECORDS:("p/run1", and callers add a
		// selector and the closing parenthesis, such as @any) or "x").
		return new StringBuilder().append("TEST_RECORDS:(\"").append(getProject().getId()).append("/").append(getId()).append("\",").toString();
	}

	@Override
	public String createQueryForAllExecutedTestCases() {
		return getTestRecordsExtenderPrefix() + "@any)";
	}

	@Override
	public String createQueryForExecutedTestCases(String resultId) {
		return getTestRecordsExtenderPrefix() + "\"" + resultId + "\")";
	}

	@Override
	public String createQueryForNotExecutedTestCases() {
		return createQueryForTestCaseExecution().getQuery();
	}

	@Override
	public String createFilterForNotExecutedTestCases() {
		return createQueryForTestCaseExecution().getFilter();
	}

	@Override
	public String createQueryForAllTestCases() {
		if (!isSelectTestCasesBy("dynamicQueryResult") && (!isTemplate() || !isSelectTestCasesBy("staticQueryResult"))) {
			if (!isSelectTestCasesBy("dynamicLiveDoc") && (!isTemplate() || !isSelectTestCasesBy("staticLiveDoc"))) {
				return getTestRecordsExtenderPrefix() + "*)";
			} else {
				return getModuleQuery().getQuery();
			}
		} else {
			return getWorkItemQuery().getQuery();
		}
	}

	@Override
	public boolean hasManualTestCaseSelection() {
		String selectTestCasesById = getSelectTestCasesById();
		if (selectTestCasesById == null) {
			return false;
		}
		switch (selectTestCasesById) {
			case "staticLiveDoc":
			case "staticQueryResult":
				return !isTemplate();
			case "manualSelection":
				return true;
			default:
				return false;
		}
	}

	@Override
	public String manualSelectionDisabledReason() {
		if (!hasManualTestCaseSelection()) {
			return Localization.getString("core.testing.selectTestCases.message.disabledBecauseNotManual");
		}
		if (getFinishedOn() != null) {
			return Localization.getString("core.testing.selectTestCases.message.disabledBecauseFinished");
		}
		return null;
	}

	@Override
	@Nullable
	public IWorkItemsQuery createQueryForTestCaseSelection() {
		if (isSelectTestCasesBy("manualSelection")) {
			List<String> projectIds = getProjectIdsFromSpan();
			if (projectIds.size() == 1) {
				String projectId = projectIds.get(0);
				return queryFactory().projectQuery(getTestCasePlanningQuery(projectId, false), projectId);
			} else {
				StringBuilder builder = new StringBuilder();
				for (String projectId : projectIds) {
					if (builder.length() > 0) {
						builder.append(" OR ");
					}
					builder.append("(" + getTestCasePlanningQuery(projectId, true) + ")");
				}
				return queryFactory().globalQuery(builder.toString());
			}
		} else if (!isTemplate() && isSelectTestCasesBy("staticQueryResult")) {
			return getWorkItemQuery();
		} else if (!isTemplate() && isSelectTestCasesBy("staticLiveDoc")) {
			return getModuleQuery();
		}
		return null;
	}

	@Override
	@NotNull
	public IWorkItemsQuery createQueryForTestCaseExecution() {
		IQueryHelper helper = getDataSvc().getQueryHelper();
		String query = "";
		boolean standaloneFilter = false;

		if (!usesStaticStrategy() && !usesDynamicStrategy() || !isTemplate()) {
			if (usesDynamicStrategy()) {
				query = helper.negateQuery(getTestRecordsExtenderPrefix() + "@any)");
			} else {
				query = getTestRecordsExtenderPrefix() + "@null)";
				standaloneFilter = true;
			}
		}

		if (usesDynamicStrategy() || (isTemplate() && usesStaticStrategy())) {
			query = helper.andQuery(getQuery(), query);
		}

		// Document scopes drop heading items, and their query is bound to the document instead of
		// to a project.
		boolean isForDocument = isSelectTestCasesBy("staticLiveDoc") || isSelectTestCasesBy("dynamicLiveDoc");
		if (isForDocument) {
			query = helper.andQuery("NOT type:heading", query);
		}

		List<String> projectIds = getProjectIdsFromSpan();
		if (isForDocument) {
			return queryFactory().documentQuery(query, getDocument());
		} else if (projectIds.size() == 1) {
			return queryFactory().projectQuery(query, projectIds.get(0), standaloneFilter);
		} else {
			return queryFactory().globalQuery(helper.andQuery(createProjectSpanQuery(), query));
		}
	}

	private boolean usesDynamicStrategy() {
		if (!isSelectTestCasesBy("dynamicQueryResult") && !isSelectTestCasesBy("dynamicLiveDoc")) {
			return false;
		}
		return true;
	}

	private boolean usesStaticStrategy() {
		if (!isSelectTestCasesBy("staticQueryResult") && !isSelectTestCasesBy("staticLiveDoc")) {
			return false;
		}
		return true;
	}

	@Override
	@NotNull
	public List<String> getProjectIdsFromSpan() {
		List<String> projectIds = new ArrayList<String>();
		List<IProject> projectSpan = getProjectSpan();
		if (!projectSpan.isEmpty()) {
			for (IProject project : projectSpan) {
				projectIds.add(project.getId());
			}
		} else {
			projectIds.add(getProjectId());
		}
		return Collections.unmodifiableList(projectIds);
	}

	@NotNull
	private String createProjectSpanQuery() {
		// For projects "a" and "b", this gives "project.id:(a b)".
		return "project.id:(" + CollectionsUtil.toString(getProjectIdsFromSpan(), " ") + ")";
	}

	@NotNull
	private String getTestCasePlanningQuery(@NotNull String projectId, boolean includeProjectId) {
		TestsConfiguration configuration = getTestManagementService().getConfiguration(projectId);
		String planningQuery = configuration.getTestCasePlanningQuery();
		String projectPart = includeProjectId ? "project.id:" + projectId : null;
		String planningPart = !ObjectUtils.emptyString(planningQuery) ? planningQuery : null;
		return getDataSvc().getQueryHelper().andQuery(projectPart, planningPart);
	}

	@NotNull
	private IWorkItemsQuery getModuleQuery() {
		IModule document = getDocument();
		checkTestRunDocument(document, /* required */true);
		StringBuilder queryBuilder = new StringBuilder();
		String query = getQuery();
		if (!ObjectUtils.emptyString(query)) {
			andQuery(queryBuilder, "(" + query + ")");
		}
		andQuery(queryBuilder, "NOT type:heading");
		return queryFactory().documentQuery(queryBuilder.toString(), document);
	}

	/**
	 * Throws when required is true and there is no document, or when any given document is
	 * unresolvable. The message shows the document name alone in the "_default" space, or
	 * "space/document" in any other space.
	 */
	static void checkTestRunDocument(@Nullable IModule document, boolean required) {
		boolean throwException = false;
		String space = null;
		String doc = null;
		if (required && document == null) {
			throwException = true;
		}
		if (document != null && document.isUnresolvable()) {
			space = document.getLocalId().getContainerId().getObjectName();
			doc = document.getLocalId().getObjectName();
			throwException = true;
		}
		if (throwException) {
			String documentName = ("_default".equals(space)) ? doc : (space + "/" + doc);
			throw new UserFriendlyRuntimeException(Localization.getString("form.documentsAndWiki.message.documentNotAccessible", new String[] { documentName }));
		}
	}

	@NotNull
	private IWorkItemsQuery getWorkItemQuery() {
		String query = StringUtils.getEmptyIfNull(getQuery());
		List<String> projectIds = getProjectIdsFromSpan();
		if (projectIds.size() == 1) {
			return queryFactory().projectQuery(query, projectIds.get(0));
		} else {
			String result = createProjectSpanQuery();
			if (!ObjectUtils.emptyString(query)) {
				result += " AND (" + query + ")";
			}
			return queryFactory().globalQuery(result);
		}
	}

	/**
	 * Empty parts are skipped. A leading part that starts with "NOT " is given "*:*" first,
	 * because a purely negative Lucene query matches nothing.
	 */
	private static void andQuery(StringBuilder query, String queryPart) {
		if (ObjectUtils.emptyString(queryPart)) {
			return;
		}
		if (query.length() == 0 && queryPart.startsWith("NOT ")) {
			query.append("*:*");
		}
		if (query.length() > 0) {
			query.append(" AND ");
		}
		query.append(queryPart);
	}

	@Override
	public ISecurityReferee getSecurityReferee(String key) {
		if ("records".equals(key)) {
			return new TestRecordsSecurityReferee(this);
		}
		return super.getSecurityReferee(key);
	}

	@Override
	public boolean isKeepInHistory() {
		Boolean value = (Boolean) getValue("keepInHistory");
		return value != null ? value.booleanValue() : false;
	}

	@Override
	public void setKeepInHistory(boolean keepInHistory) {
		setValue("keepInHistory", keepInHistory);
	}

	@Override
	public IModule getDocument() {
		return (IModule) getValue("document");
	}

	@Override
	public void setDocument(IModule document) {
		setValue("document", document);
	}

	@Override
	public ISelectTestCasesByOpt getSelectTestCasesBy() {
		return (ISelectTestCasesByOpt) getValue("selectTestCasesBy");
	}

	private boolean isSelectTestCasesBy(@Nullable String selectTestCasesById) {
		return ObjectUtils.equalsWithNull(selectTestCasesById, getSelectTestCasesById());
	}

	@Nullable
	private String getSelectTestCasesById() {
		ISelectTestCasesByOpt selectTestCasesBy = getSelectTestCasesBy();
		return (selectTestCasesBy != null) ? selectTestCasesBy.getId() : null;
	}

	@Override
	public void setSelectTestCasesBy(ISelectTestCasesByOpt scopeType) {
		setValue("selectTestCasesBy", scopeType);
	}

	@Override
	public void setSelectTestCasesBy(String selectTestCasesById) {
		setSelectTestCasesBy((ISelectTestCasesByOpt)
				getEnumerationOptionForField("selectTestCasesBy", selectTestCasesById)
		);
	}

	@Override
	public Object getValue(String key) {
		Object value = super.getValue(key);
		if ("selectTestCasesBy".equals(key) && value == null) {
			if (ObjectUtils.emptyString(getQuery())) {
				return getEnumerationOptionForField(key, "manualSelection");
			} else {
				return getEnumerationOptionForField(key, "dynamicQueryResult");
			}
		}
		return value;
	}

	@Override
	@NotNull
	public IPObjectList getAttachments() {
		return (IPObjectList) getValue("attachments");
	}

	@Override
	@Nullable
	public ITestRunAttachment getAttachment(@Nullable String fileName) {
		if (fileName == null) {
			return null;
		}
		IPObjectList attachments = getAttachments();
		for (Iterator i = attachments.iterator(); i.hasNext();) {
			ITestRunAttachment attachment = (ITestRunAttachment) i.next();
			String attachmentId = attachment.getObjectId().getLocalId().getObjectName();
			if (fileName.equals(attachmentId)) {
				return attachment;
			}
		}
		return null;
	}

	@Override
	@NotNull
	public ITestRunAttachment createAttachment(@NotNull String fileName, @Nullable String title, @NotNull InputStream data) {
		ITestRunAttachment attachment = (ITestRunAttachment) getDataSvc().createInstance("TestRunAttachment");
		attachment.setValue("project", getProject());
		attachment.setValue("author", getTrackerService().getProjectsService().getCurrentUser());
		attachment.setValue("content", data);
		attachment.setValue("fileName", fileName);
		attachment.setValue("title", title);
		attachment.setValue("testRun", this);
		attachment.setValue("id", fileName);
		return attachment;
	}

	@Override
	public void deleteAttachment(@NotNull ITestRunAttachment attachment) {
		getAttachments().remove(attachment);
		getDataSvc().delete(attachment);
	}

	@Override
	public Text getWikiContent() {
		return testService.getWikiContentForTestRun(this);
	}

	@Override
	public void setWikiContent(Text content) {
		testService.updateWikiContentForTestRun(this, content);
	}

	@Override
	@Nullable
	public IParametersAndDefinitionsStruct getTestParameters() {
		return (IParametersAndDefinitionsStruct) getValue("testParameters");
	}

	@Override
	public Text getHomePageContent() {
		return (Text) getValue("homePageContent");
	}

	@Override
	public void setHomePageContent(@Nullable Text value) {
		setValue("homePageContent", value);
	}

	@Override
	public boolean isUseReportFromTemplate() {
		Boolean value = (Boolean) getValue("useReportFromTemplate");
		return value != null ? value.booleanValue() : false;
	}

	@Override
	public void setUseReportFromTemplate(boolean value) {
		setValue("useReportFromTemplate", value);
	}

	@Override
	@NotNull
	public IParametersAndDefinitionsManager getTestParametersManager() {
		// Returns a new manager on each call, backed by this run's fields.
		return new TestRunParametersAndDefinitionsManager(this);
	}

	@Override
	@NotNull
	public IWorkflowObjectPermissions can() {
		return testRunPermissions;
	}

	@Override
	@NotNull
	public IPObjectList<ITestRunComment> getComments() {
		return (IPObjectList<ITestRunComment>) getValue("comments");
	}

	@Override
	@NotNull
	public ITestRunCommentsManager getCommentsManager() {
		if (commentsManager == null) {
			commentsManager = new TestRunCommentsManager(this);
		}
		return commentsManager;
	}

	@Override
	@NotNull
	public IWorkflowSignaturesManager<ITestRunWorkflowSignature> getWorkflowSignaturesManager() {
		// Returns a new manager on each call, tied to the "TestRunWorkflowSignature" prototype.
		return new WorkflowSignaturesManager<ITestRunWorkflowSignature>(this, "TestRunWorkflowSignature");
	}

	@Override
	@NotNull
	public List<ITestRunWorkflowSignature> getWorkflowSignatures() {
		return super.getWorkflowSignatures();
	}

	@Override
	@NotNull
	public IInternalWorkflowObject.SignaturesMode getSignaturesMode() {
		return IInternalWorkflowObject.SignaturesMode.AUTO;
	}

	@Override
	@Nullable
	public String getTitle() {
		return (String) getValue("title");
	}

	@Override
	public void setTitle(@Nullable String value) {
		setValue("title", value);
	}

	@Override
	public boolean requiresSignatureForTestCaseExecution() {
		ITypeOpt type = getType();
		if (type != null && Boolean.parseBoolean(type.getProperty("requiresSignatureForTestCaseExecution"))) {
			return true;
		}
		return false;
	}

	@Override
	@NotNull
	public TestRunsConfiguration getConfiguration() {
		ITypeOpt type = getType();
		return testService.getTestRunsConfiguration(getProjectId(), type != null ? type.getId() : null);
	}

	@Override
	@NotNull
	public List<IProject> getProjectSpan() {
		return (List<IProject>) getValue("projectSpan");
	}

	@Override
	@NotNull
	public String getTestCaseIdWithProject(@NotNull IWorkItem testCase) {
		if (testCase.getProjectId().equals(getProjectId())) {
			return testCase.getId();
		}
		return testCase.getProjectId() + "$" + testCase.getId();
	}

	@Override
	public boolean canExecute() {
		if (isUnresolvable() || getFinishedOn() != null) {
			return false;
		}
		IModule document = getDocument();
		if (document != null && !document.can().read()) {
			return false;
		}
		return getTestManagementService().getPolicy().canExecuteTestRun(this);
	}

	@NotNull
	private WorkItemsQueryFactory queryFactory() {
		return new WorkItemsQueryFactory(getDataSvc().getQueryHelper());
	}
}

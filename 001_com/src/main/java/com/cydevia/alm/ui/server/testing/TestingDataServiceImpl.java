/*
 * Serves the client's test-management RPC calls: it creates, deletes and plans test runs, renders
 * their records page by page, saves and loads the per-project testing configuration, and starts
 * and watches import and migration jobs. Most calls resolve a project id or URI to tracker
 * objects, hand the work to the injected test management service, and turn the results into
 * transfer objects for the client. Writes and multi-step reads run inside a TransactionalExecuter.
 * Configuration screens are fed by oracles built from the work item types, fields and enumerations
 * of a context. The planning panel adjusts a SaveRequest's URI sets and iteration changes in place
 * before returning them.
 */
package com.cydevia.alm.ui.server.testing;

import com.cydevia.alm.administration.web.server.security.IAdministrationPolicy;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.server.api.model.tr.TestRecordsTableRendererImpl;
import com.cydevia.alm.server.api.transaction.ReadOnlyTransactionImpl;
import com.cydevia.alm.shared.api.model.fields.DurationValue;
import com.cydevia.alm.shared.api.model.tr.TestRun;
import com.cydevia.alm.shared.api.model.tr.TestRunReference;
import com.cydevia.alm.shared.api.model.tr.record.TestRecord;
import com.cydevia.alm.shared.api.model.tr.record.TestRecordFieldsEnum;
import com.cydevia.alm.shared.api.model.tr.record.TestRecordsField;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.tracker.sidebar.testrun.planning.ResultOption;
import com.cydevia.alm.shared.tracker.sidebar.testrun.planning.SaveRequest;
import com.cydevia.alm.shared.tracker.sidebar.testrun.planning.TestRunPlanningDetails;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.ITestResultsImportJobUnit;
import com.cydevia.alm.tracker.ITestsFileProcessor;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.TestsConfiguration;
import com.cydevia.alm.tracker.internal.IMigrationTestStepsJob;
import com.cydevia.alm.tracker.internal.model.ITestRunInternal;
import com.cydevia.alm.tracker.internal.testing.ITestManagementInternalService;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.ITestRunAttachment;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkRoleOpt;
import com.cydevia.alm.tracker.web.internal.shared.JSTypeOption;
import com.cydevia.alm.tracker.web.internal.shared.RolesAllowedValues;
import com.cydevia.alm.tracker.web.js.internal.forms.ExcelTestsImportData;
import com.cydevia.alm.tracker.web.server.transformer.WorkItemLinkRolesTransformer;
import com.cydevia.alm.ui.client.forms.extensions.PerformanceTestsExtensionData;
import com.cydevia.alm.ui.client.forms.extensions.TestRecordsExtensionData;
import com.cydevia.alm.ui.client.testing.TestingDataService;
import com.cydevia.alm.ui.client.widgets.tables.LazyLoadedTableData;
import com.cydevia.alm.ui.server.forms.extensions.impl.FormExtensionsRegistry;
import com.cydevia.alm.ui.server.forms.extensions.impl.PerformanceTestingFormExtension;
import com.cydevia.alm.ui.server.forms.extensions.impl.TestRecordsExtension;
import com.cydevia.alm.ui.server.rpc.RPCServlet;
import com.cydevia.alm.ui.shared.tracker.RichPageTemplateReader;
import com.cydevia.alm.ui.shared.tracker.TestRunCreateData;
import com.cydevia.alm.ui.shared.tracker.TestRunData;
import com.cydevia.alm.ui.shared.wiki.WikiResultData;
import com.cydevia.alm.ui.shared.wiki.testing.TestingConfigurationDefectOracle;
import com.cydevia.alm.ui.shared.wiki.testing.TestingConfigurationDefectOracleImpl;
import com.cydevia.alm.ui.shared.wiki.testing.TestingConfigurationModel;
import com.cydevia.alm.ui.shared.wiki.testing.TestingConfigurationOracle;
import com.cydevia.alm.ui.shared.wiki.testing.TestingConfigurationOracleImpl;
import com.cydevia.alm.ui.shared.wiki.testing.WikiTestingConfigurationMacroData;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.platform.context.IContext;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.persistence.ICustomFieldsService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.IPersistencePolicy;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.security.IPermission;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.portal.internal.server.fileupload.FileUploadServlet;
import com.cydevia.portal.server.HTMLBuilder;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.portal.shared.Duration;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IPrimitiveType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * RPC servlet behind TestingDataService; services are looked up once from the platform context,
 * and the test management service is set by member injection in the constructor.
 */
public class TestingDataServiceImpl extends RPCServlet implements TestingDataService {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Static lookups run once when the class loads and are shared by every servlet instance, so
	 * the platform context must already be available at that point.
	 */
	private static IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
	private static IContextService contextService = (IContextService) PlatformContext.getPlatform().lookupService(IContextService.class);
	
	private static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
	private static ICustomFieldsService customFieldsService = (ICustomFieldsService) PlatformContext.getPlatform().lookupService(ICustomFieldsService.class);
	
	/**
	 * Resolves each URI string to a work item through the data service; the LinkedHashSet keeps
	 * input order and collapses duplicate instances. A malformed URI throws URISyntaxException,
	 * and a URI of a different type fails the cast.
	 */
	private static Set<IWorkItem> resolveTestCases(Collection<String> uris) throws URISyntaxException {
		Set<IWorkItem> result = new LinkedHashSet<IWorkItem>(uris.size());
		for (String uri : uris) {
			result.add((IWorkItem) dataService.getInstance(SubterraURI.getSubterraURI(uri)));
		}
		return result;
	}
	
	/**
	 * Looked up per instance at construction, unlike the static services above; used only to
	 * report whether the configuration macro may be edited.
	 */
	private IAdministrationPolicy administrationPolicy = (IAdministrationPolicy) PlatformContext.getPlatform().lookupService(IAdministrationPolicy.class);
	/**
	 * Null until the constructor's injection calls setTService; every method that delegates to the
	 * test service relies on that having happened.
	 */
	private ITestManagementService testService;
	
	public TestingDataServiceImpl() {
		GuicePlatform.getGlobalInjector().injectMembers(this);
	}
	
	@Inject
	public void setTService(ITestManagementService service) {
		this.testService = service;
	}

	/**
	 * The id, template and template flag go straight to the test service; the steps that follow
	 * only refine the new run before its single save.
	 */
	@Override
	public String createTestRun(final String id, final String title, final String templateId, final boolean asTemplate, final boolean createRichPageTestRun, final IScope scope) {
		return new TransactionalExecuter<String>() {
			@Override
			public String executeImpl() {
				ITestRun createTestRun = TestingDataServiceImpl.this.testService.createTestRun(scope.getProjectId(), id, templateId, asTemplate);
				// An empty title is stored as null rather than as an empty string.
				createTestRun.setTitle(JSSharedUtil.isEmptyString(title) ? null : title);
				ITestRun template = null;
				// The template is looked up separately because the options below depend on whether
				// it exists; a templateId that resolves to null is treated as no template.
				if (templateId != null) {
					template = TestingDataServiceImpl.this.testService.getTestRun(scope.getProjectId(), templateId);
				}
				// A new template created without a source template is set to use the report from a
				// template.
				if (asTemplate && template == null) {
					createTestRun.setUseReportFromTemplate(true);
				}
				// Rich-page home content is read from the default test run page template only when
				// no source template is given.
				if (createRichPageTestRun && template == null) {
					String homePageContent = StringUtils.toPersistableHtml(RichPageTemplateReader.forTestRuns().read());
					createTestRun.setHomePageContent(homePageContent == null ? null : Text.html(homePageContent));
				}
				// The run is saved before attachments are copied; each copied attachment is then
				// saved on its own.
				createTestRun.save();
				if (template != null && template.isRichPageTestRun()) {
					copyAttachments(template, createTestRun);
				}
				// The client receives the new run's URI as a string.
				return createTestRun.getUri().toString();
			}	
		}.execute();
	}
	
	/**
	 * Copies each attachment's file name, title and data stream into a new attachment on the
	 * target run and saves it immediately, one by one.
	 */
	private void copyAttachments(@NotNull ITestRun from, @NotNull ITestRun to) {
		IPObjectList<ITestRunAttachment> attachments = from.getAttachments();
		for (ITestRunAttachment attachment : attachments) {
			ITestRunAttachment newAttachment = to.createAttachment(attachment.getFileName(), attachment.getTitle(), attachment.getDataStream());
			newAttachment.save();
		}
	}
	
	/**
	 * Gathers what the create-run dialog needs: every existing run id in the project, the
	 * templates matching the query, and two project switches.
	 */
	@Override
	public TestRunCreateData getTestRunCreateData(IScope scope, final String query) {
		final TestRunCreateData result = new TestRunCreateData();
		final String projectId = scope.getProjectId();
		final ITrackerProject project = PObjectDataProvider.scopeToTrackerProject(scope);
		// Searches all TestRun instances of the project with no sort and a limit of -1, keeping
		// only their ids.
		IPObjectList all = dataService.searchInstances("TestRun", new StringBuilder("project.id:\"").append(projectId).append("\"").toString(), null, -1);
		Iterator<ITestRun> iterator = all.iterator();
		while (iterator.hasNext()) {
			ITestRun testRun = iterator.next();
			result.ids.add(testRun.getId());
		}

		IPObjectList testRunTemplates = getTestRunTemplates(projectId, query);
		
		Iterator<ITestRun> templateIterator = testRunTemplates.iterator();
		while (templateIterator.hasNext()) {
			ITestRun testRun = templateIterator.next();
			// The last flag tells the client whether the template has a type set.
			result.templateData.add(new TestRunData(testRun.getId(), testRun.getTitle(), testRun.getIdPrefix(), testRun.getType() != null));
		}
		
		result.generatedIdEnabled = this.testService.getConfiguration(projectId).isTestRunsGeneratedIdEnabled();
		// The cast requires the injected test service to also implement the internal interface;
		// otherwise this throws ClassCastException.
		final ITestManagementInternalService testServiceInternal = (ITestManagementInternalService) this.testService;
		result.isWorkflowEnabled = testServiceInternal.getWorkflowConfigurator(project).isWorkflowEnabled();
		return result;
	}
	
	/**
	 * Overload with no extra query, used when the configuration oracle lists every template id of
	 * a project.
	 */
	private ArrayList<String> getTestRunTemplateIds(String projectId) { 
		return getTestRunTemplateIds(projectId, null);
	}
	
	/**
	 * Collects the ids of the templates returned by getTestRunTemplates, in the search's order.
	 */
	private ArrayList<String> getTestRunTemplateIds(String projectId, String query) { 
		ArrayList<String> testRunTemplatesIds = new ArrayList<String>();
		IPObjectList templates = getTestRunTemplates(projectId, query);
		Iterator<ITestRun> iterator = templates.iterator();
		while (iterator.hasNext()) {
			ITestRun testRun = iterator.next();
			testRunTemplatesIds.add(testRun.getId());
		}
		return testRunTemplatesIds; 
	}
	
	private IPObjectList getTestRunTemplates(@NotNull String projectId, @NotNull String query) {
		// Builds a query restricting to templates of the project and, when query is not empty,
		// adds it in parentheses. For project P1 and query title:x the result is project.id:"P1"
		// AND isTemplate:true AND (title:x).
		String templateQuery = new StringBuilder("project.id:\"").append(projectId).append("\" AND isTemplate:true").append(ObjectUtils.emptyString(query) ? "" : new StringBuilder(" AND (").append(query).append(")").toString()).toString();
		// Only the id and title fields are requested, and -1 sets no result limit.
		return dataService.searchInstances("TestRun", templateQuery, "id title", -1);
	}

	/**
	 * The model pushes its values through the Persistor callbacks into a fresh configuration,
	 * which is then saved for the project in a transaction. Any setting the model does not push
	 * keeps what a new TestsConfiguration holds.
	 */
	@Override
	public WikiResultData saveTestingConfiguration(final String projectId, final TestingConfigurationModel model) {
		final TestsConfiguration configuration = new TestsConfiguration();
		model.persist(new TestingConfigurationModel.Persistor() {

			@Override
			public void setTestCaseWorkItemType(String testCaseWorkItemType) {
				configuration.setTestCaseWorkItemType(testCaseWorkItemType);
			}

			@Override
			public void setTestCaseIdCustomField(String testCaseIdCustomField) {
				configuration.setTestCaseIdCustomField(testCaseIdCustomField);
			}

			@Override
			public void setSummaryDefectSeverity(String summaryDefectSeverity) {
				configuration.setSummaryDefectSeverity(summaryDefectSeverity);
			}

			@Override
			public void setRetestAllowed(boolean retestAllowed) {
				configuration.setRetestAllowed(retestAllowed);
			}

			@Override
			public void setResultPassedEnumId(String resultPassedEnumId) {
				configuration.setResultPassedEnumId(resultPassedEnumId);
			}

			@Override
			public void setResultFailedEnumId(String resultFailedEnumId) {
				configuration.setResultFailedEnumId(resultFailedEnumId);
			}

			@Override
			public void setResultErrorEnumId(String resultErrorEnumId) {
				configuration.setResultErrorEnumId(resultErrorEnumId);
			}

			@Override
			public void setStatusErrorEnumId(String statusErrorEnumId) {
				configuration.setStatusErrorEnumId(statusErrorEnumId);
			}

			@Override
			public void setStatusFailedEnumId(String statusFailedEnumId) {
				configuration.setStatusFailedEnumId(statusFailedEnumId);
			}

			// Passed status maps to the configuration's "Ok" status id; the Loader below reads it
			// back from the same property.
			@Override
			public void setStatusPassedEnumId(String statusPassedEnumId) {
				configuration.setStatusOkEnumId(statusPassedEnumId);
			}

			@Override
			public void setMaxCreatedDefectsPercent(Integer maxCreatedDefectsPercent) {
				configuration.setMaxCreatedDefectsPercent(maxCreatedDefectsPercent);
			}

			@Override
			public void setMaxCreatedDefects(Integer maxCreatedDefects) {
				configuration.setMaxCreatedDefects(maxCreatedDefects);
			}

			@Override
			public void setFieldsToCopyFromTestRunToNewDefect(LinkedHashMap<String, String> fieldsToCopyFromTestRunToNewDefect) {
				configuration.setFieldsToCopyFromTestRunToNewDefect(fieldsToCopyFromTestRunToNewDefect);
			}

			@Override
			public void setFieldsToCopyFromTestRunToLinkedDefect(LinkedHashMap<String, String> fieldsToCopyFromTestRunToLinkedDefect) {
				configuration.setFieldsToCopyFromTestRunToLinkedDefect(fieldsToCopyFromTestRunToLinkedDefect);
			}

			@Override
			public void setFieldsToCopyFromTestCaseToDefect(LinkedHashMap<String, String> fieldsToCopyFromTestCaseToDefect) {
				configuration.setFieldsToCopyFromTestCaseToDefect(fieldsToCopyFromTestCaseToDefect);
			}

			@Override
			public void setDefectsProject(String defectsProject) {
				configuration.setDefectsProject(defectsProject);
			}

			@Override
			public void setDefectWorkItemType(String defectWorkItemType) {
				configuration.setDefectWorkItemType(defectWorkItemType);
			}

			@Override
			public void setDefectToTestCaseLinkRoleId(String defectToTestCaseLinkRoleId) {
				configuration.setDefectToTestCaseLinkRoleId(defectToTestCaseLinkRoleId);
			}

			@Override
			public void setDefectTemplate(String defectTemplate) {
				configuration.setDefectTemplate(defectTemplate);
			}

			@Override
			public void setDefectAutoAssignementEnabled(boolean defectAutoAssignementEnabled) {
				configuration.setDefectAutoAssignementEnabled(defectAutoAssignementEnabled);
			}

			@Override
			public void setTestCaseTemplate(String template) {
				configuration.setTestCaseTemplate(template);
			}

			@Override
			public void setTestRunTemplate(String template) {
				configuration.setTestRunTemplate(template);
			}

			// Result and comment field ids are stored under the configuration's "TestCaseTest"
			// property names.
			@Override
			public void setTestCaseResultFieldId(String testCaseResultFieldId) {
				configuration.setTestCaseTestResultFieldId(testCaseResultFieldId);
			}

			@Override
			public void setTestCaseCommentFieldId(String testCaseCommentFieldId) {
				configuration.setTestCaseTestCommentFieldId(testCaseCommentFieldId);
			}

			// Maps each client reuse type to the server enum constant of the same name; there is
			// no default branch, so an unmatched value leaves the reuse type unchanged.
			@Override
			public void setDefectReuseType(TestingConfigurationModel.JSDefectReuseType defectReuseType) {
				switch(defectReuseType) {
					case never:
						configuration.setDefectReuseType(TestsConfiguration.DefectReuseType.never);
						break;
					case always:
						configuration.setDefectReuseType(TestsConfiguration.DefectReuseType.always);
						break;
					case failedInGroup:
						configuration.setDefectReuseType(TestsConfiguration.DefectReuseType.failedInGroup);
						break;
					case failedInPrevious:
						configuration.setDefectReuseType(TestsConfiguration.DefectReuseType.failedInPrevious);
						break;
				
				}
			}

			@Override
			public void setTestCasePlanningQuery(String testCasePlanningQuery) {
				configuration.setTestCasePlanningQuery(testCasePlanningQuery);
			}

			@Override
			public void setTestRunsDeleteQuery(String testRunsDeleteQuery) {
				configuration.setTestRunsDeleteQuery(testRunsDeleteQuery);
			}

			@Override
			public void setTestRunsDeleteEnabled(boolean testRunsDeleteEnabled) {
				configuration.setTestRunsDeleteEnabled(testRunsDeleteEnabled);
			}

			@Override
			public void setTestRunsGeneratedIdEnabled(boolean testRunsGeneratedIdEnabled) {
				configuration.setTestRunsGeneratedIdEnabled(testRunsGeneratedIdEnabled);
			}

		});
		// Only the save runs inside the transaction; the configuration is built beforehand from
		// plain values.
		return TransactionalExecuter.execute(new RunnableWEx<WikiResultData>() {
			@Override
			public WikiResultData runWEx() throws Exception {
				TestingDataServiceImpl.this.testService.saveConfiguration(projectId, configuration);
				return new WikiResultData();
			}
		});
	}
	
	/**
	 * A null projectId gives the defect oracle for the global default context.
	 */
	@Override
	public TestingConfigurationDefectOracle getDefectOracle(String projectId) {
		IContextId contextId = getContextId(projectId);
		return createDefectOracle(contextId);
	}
	
	/**
	 * Null projectId maps to the global context named "default"; otherwise the tracker project's
	 * own context is used.
	 */
	private IContextId getContextId(String projectId) {
		IContextId contextId;
		if (projectId == null) {
			contextId = ContextId.getGlobalContextId("default");
		} else {
			ITrackerProject project = trackerService.getTrackerProject(projectId);
			contextId = project.getContextId();
		}
		return contextId;
	}
	
	/**
	 * Builds the data for the testing configuration macro from a context: its configuration, the
	 * oracles for the form, whether a configuration exists, and the edit permission.
	 */
	public WikiMacro.Data getWikiTestingConfigurationMacroData(IContextId contextId) {
		WikiTestingConfigurationMacroData data = new WikiTestingConfigurationMacroData();
		IProject project = trackerService.getProjectsService().getProjectForContextId(contextId);
		// A context without a project gives a null projectId, which is passed on to every
		// configuration call below.
		String projectId = project != null ? project.getId() : null;
		final TestsConfiguration config = testService.getConfiguration(projectId);
		final JSProject jsProject;
		final IContextId defectsContextId;
		// When defects go to another project, the defect oracle and project info come from that
		// project's context; otherwise the macro's own context is used and no project is passed to
		// the model.
		if (config.getDefectsProject() != null) {
			ITrackerProject defectsTrackerProject = trackerService.getTrackerProject(config.getDefectsProject());
			defectsContextId = defectsTrackerProject.getContextId();
			jsProject = (JSProject) PObjectDataProvider.transformInstanceForRendering(defectsTrackerProject);
		} else {
			defectsContextId = contextId;
			jsProject = null;
		}
		// Two oracles are built: one over the macro's context for test case and run settings, one
		// over the defects context for defect settings.
		final TestingConfigurationOracle oracle = createOracle(contextId, projectId);
		final TestingConfigurationDefectOracle defectOracle = createDefectOracle(defectsContextId);
		data.model = new TestingConfigurationModel(oracle, projectId, jsProject, defectOracle);
		// Loading defaults comes last, after the model exists on data, because
		// fillDefaultValuesFromConfiguration loads into data.model.
		data.existsConfiguration = testService.isConfigurationDefined(projectId);
		data.hasModifyPermission = administrationPolicy.canModify(contextId);
		fillDefaultValuesFromConfiguration(config, data);
		return data;
	}

	/**
	 * Mirror of the Persistor in saveTestingConfiguration: the Loader exposes each configuration
	 * property to the model, using the same renamed properties.
	 */
	private void fillDefaultValuesFromConfiguration(final TestsConfiguration config, WikiTestingConfigurationMacroData data) {
		data.model.load(new TestingConfigurationModel.Loader() {
			@Override public String getDefectTemplate() { return config.getDefectTemplate(); }
			@Override public String getDefectToTestCaseLinkRoleId() { return config.getDefectToTestCaseLinkRoleId(); }
			@Override public String getDefectWorkItemType() { return config.getDefectWorkItemType(); }
			@Override public LinkedHashMap<String, String> getFieldsToCopyFromTestCaseToDefect() { return config.getFieldsToCopyFromTestCaseToDefect(); }
			@Override public LinkedHashMap<String, String> getFieldsToCopyFromTestRunToLinkedDefect() { return config.getFieldsToCopyFromTestRunToLinkedDefect(); }
			@Override public LinkedHashMap<String, String> getFieldsToCopyFromTestRunToNewDefect() { return config.getFieldsToCopyFromTestRunToNewDefect(); }
			@Override public Integer getMaxCreatedDefects() { return config.getMaxCreatedDefects(); }
			@Override public Integer getMaxCreatedDefectsPercent() { return config.getMaxCreatedDefectsPercent(); }
			@Override public String getResultErrorEnumId() { return config.getResultErrorEnumId(); }
			@Override public String getResultFailedEnumId() { return config.getResultFailedEnumId(); }
			@Override public String getResultPassedEnumId() { return config.getResultPassedEnumId(); }
			@Override public String getStatusErrorEnumId() { return config.getStatusErrorEnumId(); }
			@Override public String getStatusFailedEnumId() { return config.getStatusFailedEnumId(); }
			@Override public String getStatusPassedEnumId() { return config.getStatusOkEnumId(); }
			@Override public String getSummaryDefectSeverity() { return config.getSummaryDefectSeverity(); }
			@Override public String getTestCaseIdCustomField() { return config.getTestCaseIdCustomField(); }
			@Override public String getTestCaseWorkItemType() { return config.getTestCaseWorkItemType(); }
			@Override public boolean isDefectAutoAssignementEnabled() { return config.isDefectAutoAssignementEnabled(); }
			@Override public boolean isRetestAllowed() { return config.isRetestAllowed(); }
			@Override public String getTestCaseTemplate() { return config.getTestCaseTemplate(); }
			@Override public String getTestRunTemplate() { return config.getTestRunTemplate(); }
			@Override public String getTestCaseResultFieldId() { return config.getTestCaseTestResultFieldId(); }
			@Override public String getTestCommentFieldId() { return config.getTestCaseTestCommentFieldId(); }

			// Maps the server reuse type to the client constant of the same name.
			@Override
			public TestingConfigurationModel.JSDefectReuseType getDefectReuseType() {
				
				switch (config.getDefectReuseType()) {
					case never:
						return TestingConfigurationModel.JSDefectReuseType.never;
					case always:
						return TestingConfigurationModel.JSDefectReuseType.always;
					case failedInGroup:
						return TestingConfigurationModel.JSDefectReuseType.failedInGroup;
					case failedInPrevious:
						return TestingConfigurationModel.JSDefectReuseType.failedInPrevious;
				}
				
				// Reached only if no case matched; falls back to failedInPrevious.
				return TestingConfigurationModel.JSDefectReuseType.failedInPrevious;
			}

			@Override
			public String getTestCasePlanningQuery() {
				return config.getTestCasePlanningQuery();
			}

			@Override
			public String getTestRunsDeleteQuery() {
				return config.getTestRunsDeleteQuery();
			}

			@Override
			public boolean isTestRunsDeleteEnabled() {
				return config.isTestRunsDeleteEnabled();
			}

			@Override
			public boolean isTestRunsGeneratedIdEnabled() {
				return config.isTestRunsGeneratedIdEnabled();
			}
		});
	}
	
	/**
	 * For each work item type in the context, records the type and its allowed defect fields,
	 * severities and link roles, all keyed by type id.
	 */
	private TestingConfigurationDefectOracle createDefectOracle(IContextId contextId) {
		TestingConfigurationDefectOracleImpl defectOracle = new TestingConfigurationDefectOracleImpl();
		List<ITypeOpt> types = dataService.getEnumerationForKey("WorkItem", "type", contextId).getAllOptions();
		for (ITypeOpt type : types) {
			String typeId = type.getId();
			JSTypeOption jsType = (JSTypeOption)AbstractTransformer.transformEnumValueToJS(type);
			defectOracle.addAllowedType(jsType);

			LinkedHashMap<String, String> fieldLabels = new LinkedHashMap<String, String>();
			// Standard work item fields come first, then custom fields; a null selector means only
			// the labels are gathered and the returned map is ignored.
			addDefaultFields("WorkItem", fieldLabels, WI_EXCLUDED_FIELDS);
			addWorkItemCustomFields(contextId, type, fieldLabels, null);
			// The labels are re-ordered alphabetically before being stored for the type.
			fieldLabels = sortAllowedFields(fieldLabels);
			
			defectOracle.setAllowedFields(typeId, fieldLabels);
			
			// Severity options are those the severity enumeration makes available for this type.
			ArrayList<JSEnumOption> allowedSeverities = addAllowedEnumOptions(contextId, "WorkItem", "severity", type);
			defectOracle.setAllowedSeverities(typeId, allowedSeverities);
			
			ArrayList<JSLinkRoleOpt> allowedLinkRoles = addAllowedLinkRoles(contextId, type);
			defectOracle.setAllowedLinkRoles(typeId, allowedLinkRoles);
		}
		return defectOracle;
	}

	/**
	 * Builds the oracle for test case and run settings: per work item type, the allowed fields and
	 * the custom fields usable for id, result and comment, then test run fields, result and status
	 * enumerations, and template ids.
	 */
	private TestingConfigurationOracle createOracle(IContextId contextId, String projectId) {
		TestingConfigurationOracleImpl oracle = new TestingConfigurationOracleImpl();
		List<ITypeOpt> types = dataService.getEnumerationForKey("WorkItem", "type", contextId).getAllOptions();
		for (ITypeOpt type : types) {
			String typeId = type.getId();
			JSTypeOption jsType = (JSTypeOption)AbstractTransformer.transformEnumValueToJS(type);
			oracle.addAllowedType(jsType);

			LinkedHashMap<String, String> fieldLabels = new LinkedHashMap<String, String>();
			addDefaultFields("WorkItem", fieldLabels, WI_EXCLUDED_FIELDS);

			// The selector picks custom fields whose type is the primitive java.lang.String, while
			// every custom field is also added to fieldLabels.
			LinkedHashMap<String, String> stringCustomFields = addWorkItemCustomFields(contextId, type, fieldLabels, new ITypeSelector() {
				@Override
				public boolean isSelectedType(IType type) {
					if (type instanceof IPrimitiveType) {
						IPrimitiveType primitiveType = (IPrimitiveType)type;
						String typeName = primitiveType.getTypeName();
						if (String.class.getName().equals(typeName)) {
							return true;
						}
					}
					return false;
				}
			});
			
			oracle.setWorkItemStringCustomFields(typeId, stringCustomFields);
			oracle.setWorkItemAllowedFields(typeId, sortAllowedFields(fieldLabels));
			
			// Custom fields typed by the testing/test-result enumeration are the candidates for
			// the test case result field.
			LinkedHashMap<String, String> testResultEnumCustomFields = getWorkItemTestResultEnumCustomFields(contextId, type);
			oracle.setWorkItemTestResultEnumCustomFields(typeId, testResultEnumCustomFields);
			
			// Custom fields of Text or String type are the candidates for the comment field.
			LinkedHashMap<String, String> testCommentCustomFields = getTestCommentCustomFields(contextId, type);
			oracle.setWorkItemTestCommentCustomFields(typeId, testCommentCustomFields);
			
		}
		
		// Test run fields are gathered once for the context, not per work item type.
		LinkedHashMap<String, String> testRunFields = new LinkedHashMap<String, String>();
		addDefaultFields("TestRun", testRunFields, TR_EXCLUDED_FIELDS);
		addTestRunCustomFields(contextId, testRunFields);
		oracle.setTestRunAllowedFields(sortAllowedFields(testRunFields));
		oracle.setTestResultEnumerationValues(getEnumeration(contextId, "testing/test-result"));
		oracle.setTestStatusEnumerationValues(getEnumeration(contextId, "testing/testrun-status"));
		// Without a project there are no templates to list, so an empty list is set.
		if (!JSSharedUtil.isEmptyString(projectId)) {
			oracle.setTestRunTemplateIds(getTestRunTemplateIds(projectId));
		} else {
			oracle.setTestRunTemplateIds(new ArrayList<String>());
		}

		
		return oracle;
	}
	
	/**
	 * Loads every option of the enumeration with the given id in the context and converts them for
	 * the client.
	 */
	public ArrayList<JSEnumOption> getEnumeration(IContextId contextId, String enumId) {
		IEnumeration enumeration = dataService.getEnumerationForEnumId(TypeFactory.getInstance().getEnumType(enumId), contextId);
		ArrayList<JSEnumOption> list = AbstractTransformer.transformEnumCollectionToJS(enumeration.getAllOptions());
		return list;
	}
	/**
	 * Work item fields never offered in the configuration lists, in addition to read-only fields
	 * that addDefaultFields drops.
	 */
	private static final List<String> WI_EXCLUDED_FIELDS = Arrays.asList("type", "previousStatus", "autoSuspect", "module", "approvals", "attachments", "comments", "hyperlinks", "linkedWorkItems", "linkedRevisions", "planningConstraints", "resolvedOn", "workRecords", "externallyLinkedWorkItems", "linkedRevisionsDerived");
	/**
	 * Test run fields never offered in the configuration lists, in addition to read-only fields.
	 */
	private static final List<String> TR_EXCLUDED_FIELDS = Arrays.asList("isTemplate", "records", "summaryDefect");
	
	/**
	 * Returns a new map ordered by label with String.compareTo, so the order is case-sensitive and
	 * uppercase letters sort before lowercase. Collections.sort is stable, so equal labels keep
	 * their input order.
	 */
	private LinkedHashMap<String, String> sortAllowedFields(LinkedHashMap<String, String> allowedFields) {
		List<Map.Entry<String, String>> list = new ArrayList<Map.Entry<String,String>>(allowedFields.entrySet());
		Collections.sort(list, new Comparator<Map.Entry<String, String>>() {

			@Override
			public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
				return o1.getValue().compareTo(o2.getValue());
			}
		});
		LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String> entry : list) {
			result.put(entry.getKey(), entry.getValue());
		}
		return result;
	}

	/**
	 * Walks the global and type-specific custom fields of the type; every field's label goes into
	 * fieldLabels when given, and the returned map holds only fields the selector accepts. Both
	 * fieldLabels and typeSelector may be null.
	 */
	private LinkedHashMap<String, String> addWorkItemCustomFields(IContextId contextId, ITypeOpt wiType, LinkedHashMap<String, String> fieldLabels, ITypeSelector typeSelector) {
		List<ICustomField> customFields = getAllCustomFields(contextId, wiType);
		LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
		
		for (ICustomField customField : customFields) {
			String fieldId = customField.getId();
			// Type-specific fields come after global ones, so a repeated id takes the later name
			// while keeping its first position in the LinkedHashMap.
			if (fieldLabels != null) {
				fieldLabels.put(fieldId, customField.getName());
			}
			IType type = customField.getType();
			if (typeSelector != null && typeSelector.isSelectedType(type)) {
				result.put(fieldId, customField.getName());
			}
		}
		return result;
	}

	/**
	 * Concatenates fields defined for all work item types (null type) with those defined for the
	 * given type; an id present in both appears twice in the list.
	 */
	private List<ICustomField> getAllCustomFields(IContextId contextId, ITypeOpt wiType) {
		List<ICustomField> customFields = new ArrayList<ICustomField>();
		customFields.addAll(customFieldsService.getDefinedCustomFields("WorkItem", contextId, null));
		customFields.addAll(customFieldsService.getDefinedCustomFields("WorkItem", contextId, wiType));
		return customFields;
	}

	/**
	 * Returns only custom fields whose enum type uses the testing/test-result enumeration; no
	 * labels are collected.
	 */
	private LinkedHashMap<String, String> getWorkItemTestResultEnumCustomFields(IContextId contextId, ITypeOpt wiType) {
		LinkedHashMap<String, String> allCustomFields = addWorkItemCustomFields(contextId, wiType, null, new ITypeSelector() {
			@Override
			public boolean isSelectedType(IType type) {
				if (type instanceof IEnumType && ((IEnumType)type).getEnumerationId().equals("testing/test-result")) {
					return true;
				} else {
					return false;
				}
			}});
		return allCustomFields;
	}

	/**
	 * Accepts primitive fields whose type name is either the Text class or java.lang.String.
	 */
	private LinkedHashMap<String, String> getTestCommentCustomFields(IContextId contextId, ITypeOpt wiType) {
		LinkedHashMap<String, String> allCustomFields = addWorkItemCustomFields(contextId, wiType, null, new ITypeSelector() {
			@Override
			public boolean isSelectedType(IType type) {
				if (type instanceof IPrimitiveType) {
					IPrimitiveType primitiveType = (IPrimitiveType)type;
					String typeName = primitiveType.getTypeName();
					if (Text.class.getName().equals(typeName) || String.class.getName().equals(typeName)) {
						return true;
					}
				}
				return false;
			}});
		return allCustomFields;
	}

	/**
	 * Adds the label of every TestRun custom field defined in the context to fieldLabels.
	 */
	private void addTestRunCustomFields(IContextId contextId, LinkedHashMap<String, String> fieldLabels) {
		List<ICustomField> customFields = new ArrayList<ICustomField>();
		customFields.addAll(customFieldsService.getDefinedCustomFields("TestRun", contextId, null));
		for (ICustomField customField : customFields) {
			String fieldId = customField.getId();
			fieldLabels.put(fieldId, customField.getName());
		}
	}

	/**
	 * Adds each non-read-only field of the prototype not in excludedFields, with its client label.
	 * The map's order follows the prototype's key names until it is sorted later.
	 */
	private void addDefaultFields(String proto, LinkedHashMap<String, String> fieldLabels, List<String> excludedFields) {
		IPrototype prototype = dataService.getPrototype(proto);
		for (Object fieldIdObject : prototype.getKeyNames()) {
			String fieldId = (String)fieldIdObject;
			if (!prototype.isKeyReadOnly(fieldId) && !excludedFields.contains(fieldId)) {
				String label = JSSharedUtil.getFieldLabel(proto, fieldId);
				fieldLabels.put(fieldId, label);
			}
		}
	}
	
	/**
	 * The field's prototype type is cast to IEnumType, so the field must be an enumeration field;
	 * only the options available for the given work item type are returned.
	 */
	private ArrayList<JSEnumOption> addAllowedEnumOptions(IContextId contextId, String proto, String fieldId, ITypeOpt wiType) {
		IPrototype prototype = dataService.getPrototype(proto);
		IType type = prototype.getKeyType(fieldId);
		IEnumeration enumeration = dataService.getEnumerationForEnumId((IEnumType)type, contextId);
		Collection allowedValues = enumeration.getAvailableOptions(wiType);
		return AbstractTransformer.transformEnumCollectionToJS(allowedValues);
	}
	
	/**
	 * Takes every link role option in the context and lets the transformer filter them for the
	 * work item type's id.
	 */
	private ArrayList<JSLinkRoleOpt> addAllowedLinkRoles(IContextId contextId, ITypeOpt wiType) {
		Collection allowedValues = dataService.getEnumerationForKey("WorkItem", "linkedWorkItems.LIST.role", contextId).getAllOptions();
		RolesAllowedValues roles = WorkItemLinkRolesTransformer.transformAvailableRolesToJS(allowedValues, wiType.getId(), null, contextId.getContextName());
		return roles.getFilteredRoles();
	}

	/**
	 * Renders one page of a test run's records as HTML rows into a lazily loaded table, creating
	 * the table data on the first call when data is null.
	 */
	@Override
	public LazyLoadedTableData renderTestRunRecords(String uri, String revision, String testResultEnumId, LazyLoadedTableData data, LazyLoadedTableData.Interval interval) {
		ReadOnlyTransactionImpl transaction = new ReadOnlyTransactionImpl();
		// The run is fetched at the given revision, then wrapped into the read-only transaction's
		// API object used for rendering.
		ITestRun oldTestRun = getTestRun(uri, revision);
		TestRun testRun = (TestRun) transaction.testRuns().getBy().oldApiObject(oldTestRun);
		// With a null result id every record that has a result is included; otherwise only records
		// with that result.
		List<TestRecord> testRecords = getFilteredRecords(testRun, testResultEnumId);
		TestRecordsTableRendererImpl renderer = (TestRecordsTableRendererImpl) transaction.testRuns().renderTestRecords();
		// The renderer shows these six record columns in this order.
		final List<String> fields = Arrays.asList(TestRecordFieldsEnum.result.name(), TestRecordFieldsEnum.testCase.name(), TestRecordFieldsEnum.defect.name(), TestRecordFieldsEnum.duration.name(), TestRecordFieldsEnum.executedBy.name(), TestRecordFieldsEnum.executed.name());
		renderer.withFields(fields);
				
		// The total record count and table tags are fixed on the first call; later calls pass the
		// same data back and only add rows.
		if (data == null) {
			data = createData(testRecords.size(), renderer, transaction);
		}
				
		// The end is clamped to the record count. With 25 records, offset 20 and count 10, toIndex
		// is 25 and rows 20 to 24 are rendered; an offset above the record count makes subList
		// throw.
		final int toIndex = Math.min(interval.offset + interval.count, testRecords.size());
		testRecords = testRecords.subList(interval.offset, toIndex);
		
		final List<String> rows = new ArrayList<String>();
		for (TestRecord current : testRecords) {
			// Each record gets its own fragment builder, so every row is one independent HTML
			// string.
			final HtmlFragmentBuilder builder = transaction.context().createHtmlFragmentBuilderFor().rpeView();
			renderer.addRows(builder, current);
			rows.add(builder.toString());
		}
		// Rows are stored starting at the interval's offset so the client can place them in the
		// table.
		data.setRenderedRows(interval.offset, rows);
				
		return data;
	}

	@Override
	public String renderTestRunRecords(TestRecordsExtensionData data) {
		TestRecordsExtension extension = (TestRecordsExtension) FormExtensionsRegistry.getInstance().getExtension("test-records");
		return  extension.renderRecords(data);
	}

	@Override
	public String renderPerformanceTests(PerformanceTestsExtensionData data) {
		PerformanceTestingFormExtension extension = (PerformanceTestingFormExtension) FormExtensionsRegistry.getInstance().getExtension(PerformanceTestingFormExtension.ID);
		return  extension.renderContent(data);
	}
	
	/**
	 * Loads a test run by URI at a revision; an empty revision becomes null before the lookup, and
	 * a malformed URI is rethrown unchecked.
	 */
	private ITestRun getTestRun(String uri, String revision) {
		try {
			final SubterraURI subterraURI = SubterraURI.getSubterraURI(uri);
			revision = ObjectUtils.emptyString(revision) ? null : revision;
			final ITestRun testRun = (ITestRun) dataService.getVersionedInstance(subterraURI, revision);
			return testRun;
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Builds the table shell: the start tag opens the table and contains the header, and the end
	 * tag closes it. With zero records both stay null.
	 */
	protected LazyLoadedTableData createData(int testRecordsCount, @NotNull TestRecordsTableRendererImpl renderer, @NotNull ReadOnlyTransactionImpl transaction) {
		String startTag = null;
		String endTag = null;
		if (testRecordsCount > 0) {
			HTMLBuilder htmlBuilder = new HTMLBuilder();
			htmlBuilder.appendTable("0", "0", "cydevia-TestRecordsTable", "border-collapse:collapse;width:100%;");
			
			HtmlFragmentBuilder headerBuilder = transaction.context().createHtmlFragmentBuilderFor().rpeView();
			renderer.addHeader(headerBuilder);
			htmlBuilder.appendHTML(headerBuilder.toString());
						
			startTag = htmlBuilder.toString();
			
			// The same builder is cleared and reused for the closing tag, so the end tag holds
			// only the table end.
			htmlBuilder.clear();
			htmlBuilder.appendElementEnd("table");
			endTag = htmlBuilder.toString();
		}
		LazyLoadedTableData data = new LazyLoadedTableData(testRecordsCount, startTag, endTag).configureLoadingRow(3, null, "height:23px; padding:3px;", null);
		return data;
	}
	
	/**
	 * Returns records filtered by result: a given id uses the field's byResultId, while null keeps
	 * only records whose result can be read and is not null.
	 */
	@NotNull
	protected List<TestRecord> getFilteredRecords(@NotNull TestRun testRun, @Nullable String testResultEnumId) {
		final TestRecordsField recordsField = testRun.fields().records();
		if (testResultEnumId != null) {
			return recordsField.byResultId(testResultEnumId).toArrayList();
		} else {
			List<TestRecord> result = new ArrayList<TestRecord>();
			for (TestRecord testRecord : recordsField) {
				if (testRecord.fields().result().getIfCan() != null) {
					result.add(testRecord);
				}
			}
			return result;
		}
	}

	/**
	 * Resolves each URI at head revision and hands the whole set to the test service in one call.
	 */
	@Override
	public void deleteTestRuns(Set<String> uris) {
		Set<ITestRun> testRuns = new HashSet<ITestRun>();
		for (String uri : uris) {
			ITestRun testRun = getTestRun(uri, null);
			testRuns.add(testRun);
		}
		this.testService.deleteTestRuns(testRuns);
	}

	/**
	 * True only when every run passes the persistence policy's delete check; the loop checks all
	 * runs even after a failure, and an empty set gives true.
	 */
	@Override
	public boolean canDeleteTestRuns(final Set<String> uris) {
		return new TransactionalExecuter<Boolean>() {
			
			@Override
			public Boolean executeImpl() {
				boolean result = true;
				IPersistencePolicy persistencePolicy = trackerService.getDataService().getPersistencePolicy();
				for (String uri : uris) {
					ITestRun testRun = getTestRun(uri, null);
					boolean canDeleteInstance = persistencePolicy.canDeleteInstance(testRun);
					if (!canDeleteInstance) {
						result = false;
					}
				}
				return result;
			}
		}.execute();
	}

	/**
	 * Checks creation rights for TestRun in the project's context, or the global default context
	 * when projectId is null.
	 */
	@Override
	public boolean canCreateTestRuns(String projectId) {
		IPersistencePolicy persistencePolicy = trackerService.getDataService().getPersistencePolicy();
		return persistencePolicy.canCreateInstances("TestRun", getContextId(projectId));
	}

	/**
	 * Prepares the import dialog with the project's retest setting and whether the target run
	 * requires a signature.
	 */
	@Override
	public ExcelTestsImportData initializeImportTestsDialog(String projectId, String testRunId) {
		ExcelTestsImportData data = new ExcelTestsImportData();
		data.isRetestAllowed = testService.getConfiguration(projectId).isRetestAllowed();
		data.isSignatureRequired = checkRequiresSignature(projectId, testRunId);
		return data;
	}
	
	/**
	 * The cast requires the test service to return the internal test run type.
	 */
	private boolean checkRequiresSignature(@NotNull String projectId, @NotNull String testRunId) {
		ITestRunInternal testRun = (ITestRunInternal) testService.getTestRun(projectId, testRunId);
		return testRun.requiresSignatureForTestCaseExecution();
	}

	/**
	 * Loads all options of the project's test run status enumeration inside a transaction and
	 * converts them for the client.
	 */
	@Override
	public ArrayList<JSEnumOption> getTestRunStatusEnums(final String projectId) {
		return new TransactionalExecuter<ArrayList<JSEnumOption>>() {
			
			@Override
			public ArrayList<JSEnumOption> executeImpl() {
				IEnumeration enumeration = testService.getTestRunStatusEnum(projectId);
				return AbstractTransformer.transformEnumCollectionToJS(enumeration.getAllOptions());
				
			}
		}.execute();
	}

	/**
	 * Builds a results-import job unit for the run from an uploaded file and schedules it. Job
	 * errors are rethrown unchecked.
	 */
	@Override
	public void startImport(String filePath, String fileName, String testRunId, IScope scope, String templateDefectId, String templateTestCaseId, String maxCreatedDefects, String maxCreatedDefectsPercent) {
		String projectId = scope.getProjectId();
		try {
			ITestRun testRun = testService.getTestRun(projectId, testRunId);
			ITestResultsImportJobUnit jobUnit = testService.createTestResultsImportJobUnit();
			jobUnit.setName(Localization.getString("macro.import-automated-test-results.jobName", new String[]{testRun.getLabel()}));
			
			jobUnit.setProject(projectId);
			jobUnit.setTemplateDefectId(templateDefectId);
			jobUnit.setTemplateTestCaseId(templateTestCaseId);
			jobUnit.setTestRun(testRun);
			IContext context = contextService.getContextforId(PObjectDataProvider.scopeToContextId(scope));
			jobUnit.setScope(context);
			// The path is checked after the job unit is configured but before any file is opened;
			// a path escaping the upload folder throws IllegalArgumentException and no job is
			// spawned.
			if (!isWithinFolder(filePath)) {
				throw new IllegalArgumentException("Invalid file path: " + filePath);
			}
			// The relative path is resolved under the upload folder, and the client's file name is
			// passed along with the file.
			File file = new File(FileUploadServlet.getUploadFolder(), filePath);
			List<ITestsFileProcessor.ReaderSource> input = new ArrayList<ITestsFileProcessor.ReaderSource>();
			input.add(new ITestsFileProcessor.FileReaderSource(file, fileName));
			jobUnit.setInput(input);
			// Null limits keep the job unit's defaults; a non-numeric value makes Integer.parseInt
			// throw NumberFormatException.
			if (maxCreatedDefects != null) {
				jobUnit.setMaxCreatedDefects(Integer.parseInt(maxCreatedDefects));
			}
			if (maxCreatedDefectsPercent != null) {
				jobUnit.setMaxCreatedDefectsPercent(Integer.parseInt(maxCreatedDefectsPercent));
			}
			IJobService jobsService = (IJobService) PlatformContext.getPlatform().lookupService(IJobService.class);
			IJob job = jobsService.getJobManager().spawnJob(jobUnit, null);
			job.schedule();
			
		} catch (GenericJobException e) {
			throw new RuntimeException(e);
		}
		
	}

	/**
	 * Drops any root, normalizes the path and rejects it when its first element is "..". For
	 * example, a/../../x normalizes to ../x and is rejected, while /tmp/x becomes tmp/x and is
	 * accepted.
	 */
	private static boolean isWithinFolder(String relativePath) {
		Path path = Paths.get(relativePath);
		if (path.getRoot() != null) {
			path = path.getRoot().relativize(path);
		}
		return !path.normalize().startsWith("..");
	}

	/**
	 * A running import exists when the test service returns a running import job unit for the run.
	 */
	@Override
	public boolean isTestResultsImportRunning(String testRunId, String projectId) {
		ITestRun testRun = testService.getTestRun(projectId, testRunId);
		if (testService.getRunningTestResultsImportJobUnit(testRun) != null) {
			return true;
		}
		return false;
	}

	@Override
	public String getTestRunLabel(String projectId, String id) {
		return testService.getTestRun(projectId, id).getLabel();
	}
	
	/**
	 * Builds the planning panel for a test run. It starts read-only and empty, and is filled only
	 * when the run exists, resolves and is readable. The sets in saveData and selectedUris are
	 * changed in place.
	 */
	@Override
	public TestRunPlanningDetails getPlanTestRunPanel(@Nullable final String currentProjectId, @Nullable final TestRunReference testRunReference, final SaveRequest saveData, final Set<String> selectedUris) {

		return TransactionalExecuter.execute(new RunnableWEx<TestRunPlanningDetails>() {
			@Override
			public TestRunPlanningDetails runWEx() throws Exception {
				TestRunPlanningDetails result = new TestRunPlanningDetails();
				result.setReadOnly(true);
				final ITestRunInternal testRun = (testRunReference != null) ? (ITestRunInternal) testService.getTestRun(testRunReference.projectId(), testRunReference.id()) : null;
				// A missing, unresolvable or unreadable run returns the empty read-only result
				// without touching saveData.
				if (testRun != null && !testRun.isUnresolvable() && dataService.getPersistencePolicy().canReadInstance(testRun)) {
					result.setTestRunReference(testRunReference);
					// Headings and unresolvable items are removed from both the selection and the
					// added URIs before they are stored in the result.
					removeHeadingsFromSelection(saveData.addedUris, selectedUris);

					result.setTestRunLabel(testRun.getLabel());
					result.setWaitingQuery(testRun.createQueryForNotExecutedTestCases());
					result.setExecutedQuery(testRun.createQueryForAllExecutedTestCases());
					result.setAddedUris(saveData.addedUris);
					result.setRemovedUris(saveData.removedUris);
					result.instancesSelected(selectedUris);
					final String scopeTypeId = testRun.getSelectTestCasesBy() != null ? testRun.getSelectTestCasesBy().getId() : null;
					// Without manual test case selection the waiting-tests count is reported.
					boolean readOnly = !testRun.hasManualTestCaseSelection();
					boolean cannotBePlanned = testRun.manualSelectionDisabledReason() != null;
					if (readOnly)  {
						final ITestRunInternal internalTestRun = testRun;
						result.setWaitingTestsCount(internalTestRun.getWaitingTestsCount(null));
					} 
					// The panel is editable only when manual selection is not disabled and the
					// user may modify the run.
					result.setReadOnly(cannotBePlanned || !dataService.getPersistencePolicy().canModifyInstance(testRun));
					// For runs whose test cases come from a static document, added URIs whose
					// items are not in that document are moved out of the added set.
					if ("staticLiveDoc".equals(scopeTypeId)) {
						fillUrisOutsideTestRunDocument(result, testRun, saveData.addedUris);
						
					}
					
					TestRunPlanningDetails.Statistics statistics = createStatistics(testRun);
					result.setStatistics(statistics);
					ITestRun template = testRun.getTemplate();
					result.setTestRunTemplateLabel(template != null ? template.getLabel() : null);
					// The project name is sent only when the run belongs to another project than
					// the one the user is viewing.
					if (!testRun.getProjectId().equals(currentProjectId)) {
						result.setTestRunProjectName(testRun.getProject().getName());
					}
					
					// Added URIs add their estimates and removed URIs subtract them; this runs
					// after fillUrisOutsideTestRunDocument, so moved-out URIs get no change.
					createArtificialIterationChange(saveData, testRun, saveData.addedUris, false);
					createArtificialIterationChange(saveData, testRun, saveData.removedUris, true);
					
					result.setModifiedIterations(saveData.iterationChangesMap);
					// Records from byResultId(null) are summed by their test case's initial
					// estimate; records without a readable test case or estimate add nothing.
					final TestRun oldTestRun = (TestRun) new ReadOnlyTransactionImpl().testRuns().getBy().oldApiObject(testRun);
					final IterableWithSize<TestRecord> notExecutedTestRecords = oldTestRun.fields().records().byResultId(null);
					DurationValue duration = new Duration();
					for (final TestRecord testRecord : notExecutedTestRecords) {
						WorkItem testCase = testRecord.fields().testCase().getIfCan();
						if (null != testCase) {
							DurationValue initialEstimate = testCase.fields().initialEstimate().getIfCan();
							if (null != initialEstimate) {
								duration = duration.add(initialEstimate);
							}
						}
					}
					result.setRequiredTime((Duration) duration.normalize());
				}
				
				return result;
			}
		});
	}

	/**
	 * Adds an iteration change for each URI not already in iterationChangesMap, for resolvable,
	 * readable test cases that have an initial estimate. Existing entries are never overwritten.
	 */
	private void createArtificialIterationChange(@NotNull SaveRequest saveData, @NotNull ITestRun testRun, @NotNull Set<String> uris, boolean negate) throws URISyntaxException {
		Set<String> newUris = new HashSet<>(uris);
		newUris.removeAll(saveData.iterationChangesMap.keySet());
		Set<IWorkItem> testCases = resolveTestCases(newUris);
		for(IWorkItem testCase : testCases) {
			if (!(testCase.isUnresolvable()) && dataService.getPersistencePolicy().canReadInstance(testCase)) {
				DurationTime initialEstimate = testCase.getInitialEstimate();
				if (initialEstimate != null) {
					SaveRequest.IterationChanges iterationChanges = new SaveRequest.IterationChanges();
					// The estimate is copied through its string form into a client Duration.
					Duration duration = new Duration(testCase.getInitialEstimate().toString(), true);
					// For a removal the estimate is counted once per record of the test case in
					// the run. An estimate of 2h with 3 records gives 6h, stored as -6h with
					// removed set to true.
					if(negate) {
						List<ITestRecord> allRecordsForTestCase = testRun.getAllRecordsForTestCase(testCase);
						Duration durationValue = new Duration();
						for(int i = 0, length = allRecordsForTestCase.size(); i < length; i++) {
							durationValue = durationValue.add(duration);
						}
						duration = durationValue;
					}
					iterationChanges.removed = negate;
					iterationChanges.testCaseInitialEstimate = negate ? duration.negate() : duration;
					saveData.iterationChangesMap.put(testCase.getUri().toString(), iterationChanges);
				}
			}
		}
	}
	
	/**
	 * Only acts when the run has a resolvable document. Matching items stay in addedUris, and the
	 * rest are removed from it and reported separately in insertion order.
	 */
	protected void fillUrisOutsideTestRunDocument(TestRunPlanningDetails result, ITestRun testRun, Set<String> addedUris) throws Exception {
		final IModule document = testRun.getDocument();
		if (document != null && !document.isUnresolvable()) {
			final Set<IWorkItem> addedWis = resolveTestCases(addedUris);
			Set<String>  urisOutsideTestRunDocument = new LinkedHashSet<String>();
			for (IWorkItem addedWi : addedWis) {
				if (!isWorkItemReferencedToDocument(addedWi, document)) {
					final String uri = addedWi.getUri().toString();
					addedUris.remove(uri);
					urisOutsideTestRunDocument.add(uri);
				}
			}
			result.setUrisOutsideTestRunDocument(urisOutsideTestRunDocument);
		}
	}
	
	/**
	 * An item belongs to the document if it lives in it or if the document is among the modules
	 * that externally link it. Unresolvable items never belong.
	 */
	private boolean isWorkItemReferencedToDocument(IWorkItem workItem, IModule document) {
		if (workItem.isUnresolvable()) {
			return false;
		}
		IModule wiDocument = workItem.getModule();
		if (document.equals(wiDocument)) {
			return true;
		}
		IPObjectList externalLinkingDocuments = workItem.getExternalLinkingModules();
		for (Object pObject : externalLinkingDocuments) {
			wiDocument = (IModule)pObject;
			if ((wiDocument != null) && !wiDocument.isUnresolvable() && wiDocument.equals(document)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The selected items are resolved into a separate set, so removing their URIs from
	 * selectedUris during the loop is allowed.
	 */
	protected void removeHeadingsFromSelection(Set<String> addedUris, Set<String> selectedUris) throws Exception {
		final Set<IWorkItem> selectedWis = resolveTestCases(selectedUris);
		for (IWorkItem selectedWi : selectedWis) {
			if (selectedWi.isUnresolvable() || "heading".equals(selectedWi.getType().getId())) {
				final String uri = selectedWi.getUri().toString();
				selectedUris.remove(uri);
				addedUris.remove(uri);
			}
		}
	}

	/**
	 * Creates one ResultOption per available result, then adds each record's test case URI under
	 * the option of that record's result.
	 */
	@NotNull
	private TestRunPlanningDetails.Statistics createStatistics(@NotNull ITestRun testRun) {
		TestRunPlanningDetails.Statistics statistics = new TestRunPlanningDetails.Statistics();
		final Map<IEnumOption, ResultOption> resultOptions = new HashMap<IEnumOption, ResultOption>();
		final IEnumeration resultEnum = testService.getTestRecordResultEnum(testRun.getProjectId());
		List<IEnumOption> options = resultEnum.getAvailableOptions(null);
		for (IEnumOption option : options) {
			ResultOption resultOption = createResultOption(option, testRun);
			resultOptions.put(option, resultOption);
			statistics.addResult(resultOption);
		}
		for (ITestRecord record : testRun.getAllRecords()) {
			final IWorkItem testCase = record.getTestCase();
			if (testCase != null) {
				// A result outside the available options, or a null result, finds no entry in the
				// map, so null is passed for that URI.
				statistics.addUri(testCase.getUri().toString(), resultOptions.get(record.getResult()));
			}
		}
		return statistics;
	}
	
	private ResultOption createResultOption(IEnumOption result, ITestRun testRun) {
		final String query = testRun.createQueryForExecutedTestCases(result.getId());
		// Defect creation is enabled only when the option's createDefect property is exactly the
		// string "true".
		return ResultOption.create(result.getId(), result.getName(), result.getProperty("color"), "true".equals(result.getProperty("createDefect")), result.getSequenceNumber(), query);
	}

	/**
	 * Delegates to the internal test service and rethrows job errors unchecked; the cast requires
	 * the injected service to implement the internal interface.
	 */
	@Override
	public void startMigrationTestStepsJob(String projectId, String wiType) {
		try {
			((ITestManagementInternalService) testService).startMigrationTestStepsJob(projectId, wiType);
		} catch (GenericJobException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Scans root jobs from last to first for one with a null status whose creator is named
	 * migration.testSteps and whose project and type ids both match.
	 */
	@Override
	public boolean isMigrationTestStepsJobRunning(String projectId, String typeId) {
		IJobService jobsService = (IJobService) PlatformContext.getPlatform().lookupService(IJobService.class);
		List<IJob> rootJobs = jobsService.getJobManager().getRootJobs();
		for (int idx = rootJobs.size() - 1; idx >= 0; --idx) {
			IJob rootJob = rootJobs.get(idx);
			if (rootJob.getStatus() == null) {
				IJobUnit jobUnit = rootJob.getJobUnit();
				String creatorName = jobUnit.getCreator().getName();
				if ("migration.testSteps".equals(creatorName)) {
					IMigrationTestStepsJob migrationJobUnit = (IMigrationTestStepsJob) jobUnit;
					if (projectId.equals(migrationJobUnit.getProjectId()) && typeId.equals(migrationJobUnit.getWiType())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Keys count as configured when the project's test steps key list is not empty.
	 */
	@Override
	public boolean areTestStepsKeysConfigured(String projectId) {
		return !testService.getTestStepsKeys(projectId).isEmpty();
	}

	/**
	 * Marks each modifiable run to be kept in history, saving only runs not already marked.
	 * Returns null when all runs were modifiable, or a localized message carrying the number of
	 * skipped runs.
	 */
	@Override
	public @NotNull String keepInHistory(@NotNull final Set<String> uris) {
		return new TransactionalExecuter<String>() {
			
			@Override
			public String executeImpl() {
				int skippedTestRuns = 0;
				IPersistencePolicy persistencePolicy = trackerService.getDataService().getPersistencePolicy();
				for (String uri : uris) {
					ITestRun testRun = getTestRun(uri, null);
					boolean canModify = persistencePolicy.canModifyInstance(testRun);
					if (canModify) {
						if (!testRun.isKeepInHistory()) {
							testRun.setKeepInHistory(true);
							testRun.save();
						}
					} else {
						skippedTestRuns ++;
					}
				}
				if (skippedTestRuns > 0) {
					return Localization.getString("form.testrun.message.noPermissionModify", new String[] {skippedTestRuns + ""});
				}
				return null;
			}
		}.execute();
	}

	/**
	 * canDelete starts true and is cleared by any run that cannot be deleted; canModify is set as
	 * soon as any run can be modified. An empty set leaves canDelete true.
	 */
	@Override
	public TestingDataService.TestRunPermissions getTestRunPermissionsForForm(@NotNull final Set<String> uris) {
		return new TransactionalExecuter<TestingDataService.TestRunPermissions>() {
			
			@Override
			public TestRunPermissions executeImpl() {
				TestRunPermissions result = new TestingDataService.TestRunPermissions();
				result.canDelete = true;
				for (String uri : uris) {
					ITestRun testRun = getTestRun(uri, null);
					boolean canDeleteInstance = testRun.can().delete();
					if (!canDeleteInstance) {
						result.canDelete = false;
					}
					boolean canModifyInstance = testRun.can().modify();
					if (canModifyInstance) {
						result.canModify = true;
					}
				}
				return result;
			}
		}.execute();
	}
	
	/**
	 * Filter used by addWorkItemCustomFields to choose which custom field types go into its
	 * returned map.
	 */
	private interface ITypeSelector {
		boolean isSelectedType(IType type);
	}

	/**
	 * Both the policy switch for test parameters in steps and the addParameterToLibrary permission
	 * in the project's context are required; a null projectId checks the global default context.
	 */
	@Override
	public boolean canAddTestParametersToLibrary(@Nullable final String projectId) {
		ISecurityService sec = trackerService.getDataService().getSecurityService();
		IPermission addParameterPerm = sec.constructPermission("com.cydevia.testing.TestRun.addParameterToLibrary");
		if (testService.getPolicy().canUseTestParametersInTestSteps() && sec.hasPermission(addParameterPerm, getContextId(projectId))) {
			return true;
		}
		return false;		
	}
}

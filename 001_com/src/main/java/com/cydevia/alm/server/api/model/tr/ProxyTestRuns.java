/*
 * Adapts the tracker's test-run services to the shared model API within one read-only transaction.
 * The constructor stores the transaction and has the global Guice injector call the @Inject
 * setters, so both service fields are filled before any other method can run. Lookup, creation,
 * existence and scope checks return anonymous selector or builder objects whose reference() or
 * selected() callbacks call the services and wrap the results in proxies bound to a transaction.
 * Permission checks turn a project id into a context id, and a null project id means the global
 * context.
 */
package com.cydevia.alm.server.api.model.tr;

import com.google.gwt.core.shared.GwtIncompatible;
import com.google.inject.Inject;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.server.api.model.ProxyModelObjectsBase;
import com.cydevia.alm.server.api.model.ProxyModelObjectsSearchWithTemplates;
import com.cydevia.alm.server.api.model.ProxyTypesAccessor;
import com.cydevia.alm.server.api.model.tr.parameter.ProxyTestParametersLibrary;
import com.cydevia.alm.server.api.model.tr.record.ProxyTestRecord;
import com.cydevia.alm.shared.api.ScopeSelector;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.alm.shared.api.model.ModelObjectsSearchWithTemplates;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.TypesAccessor;
import com.cydevia.alm.shared.api.model.internal.ScopeSelectorImpl;
import com.cydevia.alm.shared.api.model.parameter.ParametersLibrary;
import com.cydevia.alm.shared.api.model.tr.TestRecordsRenderer;
import com.cydevia.alm.shared.api.model.tr.TestRun;
import com.cydevia.alm.shared.api.model.tr.TestRunBuilder;
import com.cydevia.alm.shared.api.model.tr.TestRunReference;
import com.cydevia.alm.shared.api.model.tr.TestRunSelector;
import com.cydevia.alm.shared.api.model.tr.UpdatableTestRun;
import com.cydevia.alm.shared.api.model.tr.internal.InternalTestRuns;
import com.cydevia.alm.shared.api.model.tr.record.TestRecord;
import com.cydevia.alm.shared.api.transaction.WriteTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.item.SharedEnumOptionImpl;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.exporter.IExportManager;
import com.cydevia.alm.tracker.exporter.IExporterDescriptor;
import com.cydevia.alm.tracker.internal.testing.ITestManagementInternalService;
import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.security.AdministrationPermission;
import com.cydevia.platform.security.IPermission;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.spi.security.IAuthenticationSource;
import com.cydevia.portal.internal.shared.navigation.InternalScopeFactory;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyTestRuns extends ProxyModelObjectsBase<TestRun, TestRunReference> implements InternalTestRuns {

    /**
     * Null until the constructor's injector call runs setTestManagementService and
     * setTrackerService.
     */
    private ITestManagementService testManagementService;
    private ITrackerService trackerService;
    private final @NotNull InternalReadOnlyTransaction transaction;

    public ProxyTestRuns(@NotNull final InternalReadOnlyTransaction transaction) {
        this.transaction = transaction;
        // Runs the @Inject setters on this instance; without it every method below would
        // dereference null services.
        GuicePlatform.getGlobalInjector().injectMembers(this);
    }

    @Inject
    public void setTestManagementService(final ITestManagementService testManagementService) {
        this.testManagementService = testManagementService;
    }

    @Inject
    public void setTrackerService(final ITrackerService trackerService) {
        this.trackerService = trackerService;
    }

    @Override
    public @NotNull PrototypeEnum prototype() {
        return PrototypeEnum.TestRun;
    }

    @Override
    public @NotNull String getOldApiPrototype() {
        return "TestRun";
    }

    @Override
    public @NotNull TestRunSelector<TestRun> getBy() {
        return new TestRunSelectorImpl<TestRun>() {

            @Override
            public @NotNull TestRun reference(final @NotNull TestRunReference reference) {
                // The head test run is loaded first, then replaced by the instance at the
                // reference's requested revision from the same data service, so the proxy shows
                // that revision and not head.
                ITestRun testRun = testManagementService.getTestRun(reference.projectId(), reference.id());
                testRun = (ITestRun) testRun.getDataSvc().getVersionedInstance(testRun.getObjectId(), reference.requestedRevision());
                return new ProxyTestRun(testRun, transaction);
            }
        };
    }

    @Override
    public @NotNull TestRunBuilder<UpdatableTestRun> create(final @NotNull WriteTransaction transaction) {
        return new TestRunBuilderImpl<UpdatableTestRun>() {

            @Override
            public @NotNull UpdatableTestRun reference(final @NotNull TestRunReference reference) {
                // templateId and asTemplate are builder state inherited from TestRunBuilderImpl,
                // set by earlier builder calls before reference() is reached.
                ITestRun testRun = testManagementService.createTestRun(
                        ObjectUtils.notNull(reference.projectId()),
                        reference.id(),
                        templateId, asTemplate);
                // The write transaction is cast to the internal read-only type; a transaction not
                // of that type makes this throw ClassCastException.
                return new ProxyTestRun(testRun, (InternalReadOnlyTransaction) transaction);
            }
        };
    }

    @Override
    public @NotNull ModelObjectsSearchWithTemplates<TestRun> search() {
        // The finished check runs before the search object is built, so a closed transaction fails
        // here rather than during the search.
        transaction.checkNotFinished();
        return new ProxyModelObjectsSearchWithTemplates<>(this, "~created ~id");
    }

    @Override
    public @NotNull TypesAccessor types() {
        // Types come from the enumeration id "testing/testrun-type" within this transaction.
        return new ProxyTypesAccessor("testing/testrun-type", transaction);
    }

    @Override
    public @NotNull TestRecordsRenderer renderTestRecords() {
        return new TestRecordsTableRendererImpl(transaction.context());
    }

    @Override
    public ScopeSelector<ParametersLibrary> testParametersLibrary() {
        return new ScopeSelectorImpl<ParametersLibrary>() {

            @Override
            protected @NotNull ParametersLibrary selected(final @NotNull ScopeImpl scope) {
                // The library is bound to the project the caller picks through the scope selector.
                return new ProxyTestParametersLibrary(testManagementService.testParametersLibrary().forProject(scope.projectId()));
            }
        };
    }

    //check if in projectId scope user can add parameters
    @Override
    public boolean canAddParameters(final @Nullable String projectId) {
        final ISecurityService securityService = trackerService.getDataService().getSecurityService();
        // The permission is built from its string id and checked in the context from getContextId,
        // so a null project id checks the global "default" context.
        final IPermission addParameterPerm = securityService.constructPermission("com.cydevia.testing.TestRun.defineParameters");
        return securityService.hasPermission(addParameterPerm, getContextId(projectId));
    }

    @Override
    public boolean canCreate(final @Nullable String projectId) {
        // For example, a transaction viewing a baseline revision gets false here even when the
        // policy would allow creation.
        final String revision = transaction.context().baselineRevision();
        // creation is only possible when no baseline revision is set
        IContextId contextId;
        if (projectId == null) {
            // The no-argument global context id is used here, while getContextId passes "default".
            contextId = ContextId.getGlobalContextId();
        } else {
            contextId = trackerService.getProjectsService().getProject(projectId).getContextId();
        }
        boolean canCreate;
        if (revision == null) {
            // The persistence policy decides for the "TestRun" prototype in the chosen context.
            canCreate = trackerService.getDataService().getPersistencePolicy().canCreateInstances("TestRun", contextId);
        } else {
            canCreate = false;
        }
        return canCreate;
    }

    /**
     * Get context id related to given project id. If project id is not specified
     * then context id for global context is returned.
     *
     * @param projectId project id
     * @return context id.
     */
    private IContextId getContextId(final String projectId) {
        IContextId contextId;
        if (projectId == null) {
            contextId = ContextId.getGlobalContextId("default");
        } else {
            final ITrackerProject project = trackerService.getTrackerProject(projectId);
            contextId = project.getContextId();
        }
        return contextId;
    }

    @Override
    public @NotNull ScopeSelector<Boolean> canManageTestParametersLibrary() {
        return new ScopeSelectorImpl<Boolean>() {

            @Override
            protected @NotNull Boolean selected(final @NotNull ScopeImpl scope) {
                final String projectId = scope.projectId();
                // All three must hold: administration "modify" permission in the scope's context,
                // the policy allowing parameters in test steps, and write access to the library
                // file; && stops early, so the file check runs only when the first two pass.
                return trackerService.getDataService().getSecurityService().hasPermission(AdministrationPermission.forAction("modify"),
                        getContextId(projectId)) && testManagementService.getPolicy().canUseTestParametersInTestSteps() && canUseTestParameterConfigurationFile(projectId);

            }
        };
    }

    private boolean canUseTestParameterConfigurationFile(final @Nullable String projectId) {
        final IAuthenticationSource authsource = (IAuthenticationSource) PlatformContext.getPlatform().lookupService(IAuthenticationSource.class);
        // Without a project the path starts at the repository root "/", so the global library file
        // lives under the root.
        ILocation path = projectId != null ? trackerService.getTrackerProject(projectId).getLocation() : Location.getLocation("/");
        // For a null project id this gives
        // "/.cydevia/testing/configuration/test-parameters-library.xml".
        path = path.append(".cydevia").append("testing").append("configuration").append("test-parameters-library.xml");
        // Only write access for the transaction's current user counts; read access alone gives
        // false.
        return authsource.getAuthSrcPermission(path.getLocationPath(), transaction.context().currentUserId()).canWrite();
    }

    @Override
    public @NotNull TestRunSelector<Boolean> exists() {
        return new TestRunSelectorImpl<Boolean>() {

            @Override
            public @NotNull Boolean reference(final @NotNull TestRunReference selected) {
                // The run is looked up at the reference's requested revision, and it exists
                // exactly when the result is resolvable.
                final ITestRun testRun = testManagementService.getTestRun(ObjectUtils.notNull(selected.projectId()), selected.id(), selected.requestedRevision());
                return !testRun.isUnresolvable();
            }
        };
    }

    @Override
    public void setupWorkflow(@Nullable final String projectId) {
        // A null project is passed on, so the workflow configurator sets up the global workflow;
        // the service is cast to its internal interface for this call.
        IProject project = (projectId != null) ? trackerService.getTrackerProject(projectId) : null;
        ((ITestManagementInternalService) testManagementService).getWorkflowConfigurator(project).setupWorkflow();
    }

    @Override
    public boolean exportTemplateExists(@NotNull final String projectId, @Nullable final String documentPath, @NotNull final String template) {
        // The optional document path narrows the scope before it is turned into a context id for
        // the template lookup.
        final IScope scope = InternalScopeFactory.byProjectIdAndDocumentPath(projectId, documentPath);
        final IContextId contextId = PObjectDataProvider.scopeToContextId(scope);
        final IExportManager exportManager = trackerService.getExportManager();
        final IExporterDescriptor exp = exportManager.getExporterDescriptor("xlsxTests");
        // True only when the "xlsxTests" exporter has a template of this name in that context.
        return (exportManager.getTemplate(exp, template, contextId) != null);
    }

    @Override
    @GwtIncompatible
    public TestRecord getTestRecordByOldApi(@NotNull final ITestRecord testRecord) {
        // Wraps the old-API record in a proxy bound to this transaction.
        return new ProxyTestRecord(testRecord, transaction);
    }

    @Override
    @GwtIncompatible
    public @NotNull List<com.cydevia.alm.shared.widget.item.SharedEnumOptionImpl> getVerdictOptions(@NotNull String projectId) {
        // Copies every option of the project's test record result enumeration, in getAllOptions
        // order, with id, name and its "iconURL" and "color" properties; an empty enumeration
        // gives an empty list.
        ArrayList<SharedEnumOptionImpl> options = new ArrayList<>();
        IEnumeration<?> verdictOptions = testManagementService.getTestRecordResultEnum(projectId);
        for (IEnumOption option : verdictOptions.getAllOptions()) {
            SharedEnumOptionImpl sharedOption = new SharedEnumOptionImpl(option.getId(), option.getName());
            sharedOption.setIcon(option.getProperty("iconURL"));
            sharedOption.setColor(option.getProperty("color"));
            options.add(sharedOption);
        }
        return options;
    }
}

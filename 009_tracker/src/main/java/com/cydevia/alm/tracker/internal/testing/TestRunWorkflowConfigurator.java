/*
 * Decides, for one project context or for the global "default" context when no project is given,
 * whether the test-run workflow is on and whether the workflow or the standalone status options
 * may be configured, and can trigger a default workflow setup. Every check asks the repository
 * config service about two config ids: the test-run workflow config and the config behind the
 * test-run status enumeration. Checks named "OrInherits" read the read configuration and prefixed
 * variants, while the others use only configurations for update. Both setters must be called
 * before any query or setup, since the checks dereference both services.
 */
package com.cydevia.alm.tracker.internal.testing;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.workflow.WorkflowManager;
import com.cydevia.platform.persistence.IConfigurableEnumeration;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.repository.config.IConfig;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.Collection;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestRunWorkflowConfigurator implements ITestRunWorkflowConfigurator {
    @NotNull
    private IContextId contextId;

    private ITrackerService trackerService;
    private IRepositoryConfigService configService;

    public TestRunWorkflowConfigurator(@Nullable IProject project) {
        // With no project, the configurator works on the global context named "default".
        this.contextId = project != null ? project.getContextId() : ContextId.getGlobalContextId("default");
    }

    public void setTrackerService(@NotNull ITrackerService trackerService) {
        this.trackerService = trackerService;
    }

    public void setConfigService(@NotNull IRepositoryConfigService configService) {
        this.configService = configService;
    }

    @Override
    public boolean isWorkflowEnabled() {
        return hasOrInheritsWorkflowConfiguration();
    }

    @Override
    public void setupWorkflow() {
        TestRunWorkflowSetUpExecutor executor = new TestRunWorkflowSetUpExecutor(this.contextId);
        executor.setTrackerService(this.trackerService);
        executor.setConfigService(this.configService);
        executor.execute();
    }

    @Override
    public boolean allowStandaloneTestRunStatusesConfiguration() {
        // True in two cases: nothing readable for the workflow but a readable status config, or no
        // updatable workflow here but an updatable status config here; for example, a readable
        // inherited workflow plus a status config updatable in this context still yields true
        // through the second clause.
        if ((!hasOrInheritsWorkflowConfiguration()) && hasOrInheritsGenericStatusConfiguration() || (!hasWorkflowConfiguration()) && hasGenericStatusConfiguration()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean allowWorkflowConfiguration() {
        // Refused only when no workflow is readable but a generic status config is, which is the
        // first clause of allowStandaloneTestRunStatusesConfiguration.
        if (!hasOrInheritsWorkflowConfiguration() && hasOrInheritsGenericStatusConfiguration()) {
            return false;
        }
        return true;
    }

    private boolean hasOrInheritsWorkflowConfiguration() {
        String configId = getWorkflowConfigId();
        IConfig config = configService.getReadConfiguration(configId, contextId);
        // Non-null data in the read configuration counts as a workflow; otherwise any existing
        // prefix for the workflow config id counts too.
        if (config.getData() != null) {
            return true;
        } else {
            IConfig existingPrefixesConfig = this.configService.getExistingPrefixes(configId, this.contextId);
            // The prefixes config carries its data as a raw collection of prefix strings.
            Collection<String> existingPrefixes = (Collection) existingPrefixesConfig.getData();
            return !existingPrefixes.isEmpty();
        }
    }

    private boolean hasWorkflowConfiguration() {
        String configId = getWorkflowConfigId();
        if (this.configService.getConfigurationForUpdate(configId, this.contextId) != null) {
            return true;
        } else {
            IConfig existingPrefixesConfig = this.configService.getExistingPrefixes(configId, this.contextId);
            Collection<String> existingPrefixes = (Collection) existingPrefixesConfig.getData();
            Iterator prefixIterator = existingPrefixes.iterator();

            String prefix;
            // Returns false once the prefixes run out and true at the first prefix with an
            // updatable configuration; with prefixes a and b where only b has one, it answers true
            // after two lookups.
            do {
                if (!prefixIterator.hasNext()) {
                    return false;
                }

                prefix = (String) prefixIterator.next();
            } while (this.configService.getConfigurationForUpdate(configId, prefix, this.contextId) == null);

            return true;
        }
    }

    @NotNull
    protected String getWorkflowConfigId() {
        // The id is derived by WorkflowManager from the "TestRun" prototype, the same prototype
        // the setup executor builds.
        return WorkflowManager.getConfigId("TestRun");
    }

    private boolean hasOrInheritsGenericStatusConfiguration() {
        String configId = getStatusConfigId();
        if (this.configService.getReadConfiguration(configId, this.contextId).getData() != null) {
            return true;
        } else {
            return false;
        }
    }

    private boolean hasGenericStatusConfiguration() {
        String configId = getStatusConfigId();
        if (this.configService.getConfigurationForUpdate(configId, this.contextId) != null) {
            return true;
        } else {
            return false;
        }
    }

    @NotNull
    protected String getStatusConfigId() {
        IDataService dataService = this.trackerService.getDataService();
        // Needs the tracker service, because the status config id comes from the "TestRun"
        // "status" enumeration in this context.
        IConfigurableEnumeration statusEnum = (IConfigurableEnumeration) dataService.getEnumerationForKey("TestRun", "status", this.contextId);
        return statusEnum.getConfigurationId();
    }
}

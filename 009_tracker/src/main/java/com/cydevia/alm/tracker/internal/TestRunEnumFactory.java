/*
 * Offers the test runs of a project as an enumeration whose options are test runs. The constructor
 * asks the global Guice injector to fill the @Inject members, while the project service arrives
 * only through its plain setter. Each enumeration resolves the project from its context id on
 * every call, then lists runs with a search query or looks up a single run by id. Options carry
 * the run's label and its status icon.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.internal.spi.InternalObjectEnumeration;
import com.cydevia.platform.persistence.spi.AbstractObjectEnumFactory;
import com.cydevia.platform.persistence.spi.EnumOption;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestRunEnumFactory extends AbstractObjectEnumFactory {
    private ITestManagementService testManagementService;

    private IProjectService projectService;

    public TestRunEnumFactory() {
        // Injection runs inside the constructor, so the test management service is already set
        // once construction returns; setProjectService has no @Inject annotation and is filled
        // only by an explicit call.
        GuicePlatform.getGlobalInjector().injectMembers(this);
    }

    @Inject
    public void setTestManagementService(ITestManagementService testManagementService) {
        this.testManagementService = testManagementService;
    }

    public void setProjectService(IProjectService projectService) {
        this.projectService = projectService;
    }

    @Override
    public String getName() {
        return Localization.getString("core.testing.label.testRun");
    }

    @Override
    public String getOptionalFieldName() {
        return Localization.getString("definition.query");
    }

    @Override
    public IEnumeration getEnumeration(final String enumId, final IContextId contextId) {
        // enumId and contextId are final so that the anonymous subclass can capture them; argument
        // and limit are inherited fields.
        return new InternalObjectEnumeration<ITestRun>(enumId, contextId, ITestRun.class) {
            @NotNull
            @Override
            protected List<ITestRun> getObjects() {
                IProject project = projectService.getProjectForContextId(contextId);
                if (project == null) {
                    // An unknown context yields an empty list rather than null, which keeps the
                    // @NotNull contract of getObjects.
                    return Collections.emptyList();
                }
                // For project id P1 and argument status:passed the query becomes "project.id:P1
                // AND (status:passed)"; with a null argument it is just "project.id:P1". The
                // parentheses keep an OR inside the argument from escaping the project filter.
                return testManagementService.searchTestRuns("project.id:" + project.getId() + (argument == null ? "" : " AND (" + argument + ")"), "~created", limit);
            }

            @Override
            @NotNull
            protected String getObjectId(@NotNull ITestRun object) {
                return object.getId();
            }

            @NotNull
            @Override
            protected IEnumOption convert(@NotNull ITestRun testRun) {
                IStatusOpt status = testRun.getStatus();
                // The option id is the same run id that getObject later takes back; the status
                // icon URL is null when the run has no status.
                return new EnumOption(enumId, getObjectId(testRun), testRun.getLabel(), 0, false,
                    TestRunEnumFactory.getExtendedProperties(
                        testRun,
                        status != null ? status.getProperty("iconURL") : null,
                        null
                    )
                );
            }

            @Nullable
            @Override
            protected ITestRun getObject(@NotNull String optionId) {
                // Returns null for an unknown context, so an option id cannot be resolved to a run
                // outside a real project.
                IProject project = projectService.getProjectForContextId(contextId);
                if (project == null) {
                    return null;
                }
                return testManagementService.getTestRun(project.getId(), optionId);
            }
        };
    }

}

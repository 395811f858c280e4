// Stand-in for the host's job that refreshes the stored data of enumerations (job "cydevia.jobs.refresh.enumeration"): the
// factory of its job units, each of which refreshes the objects of its scope (a project's, or all where the scope is global)
// that show enumeration options (work items, documents, test runs, plans), so they show the options as configured now.
package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.spi.AbstractJobUnit;
import com.cydevia.platform.jobs.spi.BasicJobDescriptor;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObjectList;

import java.util.Arrays;
import java.util.List;

public final class EnumerationRefreshJob implements IJobUnitFactory {

    public static final String JOB_LABEL = "Refresh enumerations";

    /** The prototypes whose objects show enumeration options. */
    private static final List<String> PROTOTYPES = Arrays.asList("WorkItem", "Module", "TestRun", "Plan");

    @Override
    public IJobUnit createJobUnit(String name) {
        return new AbstractJobUnit(name, this) {
            @Override
            protected IJobStatus runInternal(IProgressMonitor progress) {
                IDataService dataService = PlatformContext.getPlatform().lookupService(IDataService.class);
                String projectId = getScope() != null ? getScope().getId().getContextName() : null;
                progress.beginTask(getName(), PROTOTYPES.size());
                try {
                    int count = 0;
                    for (String prototype : PROTOTYPES) {
                        if (progress.isCanceled()) {
                            return getStatusCancelled(null);
                        }
                        IPObjectList objects = dataService.searchInstances(prototype, projectId != null ? "project.id:" + projectId : null, null);
                        dataService.clearCaches(objects.getUrisList());
                        dataService.objectsChanged(objects.getUrisList());
                        getLogger().info("Refreshed " + objects.size() + " objects of " + prototype);
                        count += objects.size();
                        progress.worked(1);
                    }
                    return getStatusOK("Refreshed " + count + " objects");
                } finally {
                    progress.done();
                }
            }
        };
    }

    @Override
    public IJobDescriptor getJobDescriptor(IJobUnit jobUnit) {
        return new BasicJobDescriptor(JOB_LABEL, jobUnit);
    }

    @Override
    public String getName() {
        return "cydevia.jobs.refresh.enumeration";
    }
}

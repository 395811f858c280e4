// Stand-in for the host's job that recalculates calculated fields (job CalculatedFieldsService.RECALCULATION_JOB): each work
// item of the scope's project (of all projects where the scope is global) gets the values of the calculated fields that the
// configuration "calculatedFields" names for its type (the context's calculated-fields.xml where its type has none), computed
// from the numbers of its own fields and of its children's (the work items linked to it with the role "parent"); children
// first, so that a parent reads its children's values as calculated.
package com.cydevia.platform.persistence.internal;

import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.spi.AbstractJobUnit;
import com.cydevia.platform.jobs.spi.BasicJobDescriptor;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.calcfields.CalculatedFieldsConfig;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.repository.config.IRepositoryConfigService;

import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class CalculatedFieldsRecalculationJob implements IJobUnitFactory {

    @Override
    public IJobUnit createJobUnit(String name) {
        return new Unit(name, this);
    }

    /** A recalculation of the work items of its scope. */
    public static final class Unit extends AbstractJobUnit {

        private final IDataService dataService = PlatformContext.getPlatform().lookupService(IDataService.class);
        private final IRepositoryConfigService configService = PlatformContext.getPlatform().lookupService(IRepositoryConfigService.class);

        Unit(String name, IJobUnitFactory creator) {
            super(name, creator);
        }

        /** The cluster node to run on (CalculatedFieldsService passes it where given): this server is the only node. */
        public void setNodeId(String nodeId) {
        }

        @Override
        protected IJobStatus runInternal(IProgressMonitor progress) {
            final String projectId = getScope() != null ? getScope().getId().getContextName() : null;
            return dataService.getSecurityService().doAsSystemUser(new PrivilegedAction<IJobStatus>() {
                @Override
                public IJobStatus run() {
                    ITransactionService txService = PlatformContext.getPlatform().lookupService(ITransactionService.class);
                    List<IPObject> items = dataService.searchInstances("WorkItem", projectId != null ? "project.id:" + projectId : null, null);
                    Set<Object> done = new HashSet<Object>();
                    int changed = 0;
                    boolean failed = true;
                    txService.beginTx();
                    try {
                        for (IPObject item : items) {
                            changed += recalculate(item, done);
                        }
                        failed = false;
                    } finally {
                        txService.endTx(failed);
                    }
                    getLogger().info("Recalculated " + items.size() + " work items, " + changed + " changed");
                    return getStatusOK("Recalculated " + items.size() + " work items, " + changed + " changed");
                }
            });
        }

        /** Recalculates the item after its children; the number of items changed. */
        private int recalculate(IPObject item, Set<Object> done) {
            if (!done.add(item.getUri())) {
                return 0;
            }
            int changed = 0;
            List<IPObject> children = dataService.searchInstances("WorkItem",
                    "linkedWorkItems:parent=" + item.getContextId().getContextName() + "/" + item.getValue("id"), null);
            for (IPObject child : children) {
                changed += recalculate(child, done);
            }
            Object type = item.getValue("type");
            CalculatedFieldsConfig config = (CalculatedFieldsConfig) configService.getReadConfiguration("calculatedFields",
                    type instanceof IEnumOption ? ((IEnumOption) type).getId() : null, item.getContextId()).getData();
            if (config == null) {
                return changed;
            }
            boolean itemChanged = false;
            for (CalculatedFieldsConfig.CalculatedFieldConfig field : config.getCalculatedFields()) {
                List<Double> values = new ArrayList<Double>();
                for (String source : field.getEvaluator().getFields()) {
                    addNumber(values, item.getValue(source));
                }
                for (String source : field.getEvaluator().getChildFields()) {
                    for (IPObject child : children) {
                        addNumber(values, child.getValue(source));
                    }
                }
                Double result = field.getEvaluator().evaluate(values);
                Object old = item.getValue(field.getId());
                Object value = result != null && old instanceof DurationTime ? DurationTime.fromHours(result.floatValue()) : result;
                if (!Objects.equals(old, value)) {
                    item.setValue(field.getId(), value);
                    itemChanged = true;
                }
            }
            if (itemChanged) {
                item.save();
                changed++;
            }
            return changed;
        }

        private static void addNumber(List<Double> values, Object value) {
            if (value instanceof Number) {
                values.add(((Number) value).doubleValue());
            } else if (value instanceof DurationTime) {
                values.add((double) ((DurationTime) value).getHours());
            }
        }
    }

    @Override
    public IJobDescriptor getJobDescriptor(IJobUnit jobUnit) {
        return new BasicJobDescriptor("Recalculate calculated fields", jobUnit);
    }

    @Override
    public String getName() {
        return CalculatedFieldsService.RECALCULATION_JOB;
    }
}

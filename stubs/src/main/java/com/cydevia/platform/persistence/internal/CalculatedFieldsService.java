// Stand-in for the host's calculated fields service: recalculation runs the job registered under RECALCULATION_JOB; a work
// item's calculated fields are those the configuration "calculatedFields" names for its type.
package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.scheduler.IJobSchedulerService;
import com.cydevia.platform.jobs.scheduler.JobExecutionRequest;
import com.cydevia.platform.persistence.ICalculatedFieldsService;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.HashMap;
import java.util.Map;

public class CalculatedFieldsService implements ICalculatedFieldsService {

    /** The name of the job that recalculates the calculated fields of a context. */
    public static final String RECALCULATION_JOB = "cydevia.jobs.calculatedfields.recalculate";

    @Override
    public void recalculate(IContextId contextId) throws GenericJobException {
        recalculate(contextId, null);
    }

    /** Runs the recalculation job with the parameters "scope" (the context) and "nodeId" (the cluster node, where given). */
    @Override
    public void recalculate(IContextId contextId, String nodeId) throws GenericJobException {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("scope", contextId);
        if (nodeId != null) {
            parameters.put("nodeId", nodeId);
        }
        PlatformContext.getPlatform().lookupService(IJobSchedulerService.class).scheduleImmediately(
                new JobExecutionRequest(RECALCULATION_JOB, "Recalculate calculated fields", parameters));
    }

    /** The fields the configuration "calculatedFields" (where registered) names for the work item's type; none of other objects. */
    @Override
    public java.util.Set<String> getCalculatedFieldIds(com.cydevia.platform.persistence.model.IPObject object) {
        com.cydevia.platform.repository.config.IRepositoryConfigService configService = PlatformContext.getPlatform().lookupService(
                com.cydevia.platform.repository.config.IRepositoryConfigService.class);
        if (!"WorkItem".equals(object.getPrototype().getName()) || object.getContextId() == null || configService == null
                || !configService.isConfigurationDefined("calculatedFields")) {
            return java.util.Collections.emptySet();
        }
        Object type = object.getValue("type");
        com.cydevia.platform.persistence.calcfields.CalculatedFieldsConfig config = (com.cydevia.platform.persistence.calcfields.CalculatedFieldsConfig) configService
                .getReadConfiguration("calculatedFields", type instanceof com.cydevia.platform.persistence.IEnumOption
                        ? ((com.cydevia.platform.persistence.IEnumOption) type).getId() : null, object.getContextId()).getData();
        return config == null ? java.util.Collections.<String>emptySet() : config.getCalculatedFieldsMap().keySet();
    }
}

// Stand-in for the host's calculated fields service: recalculation runs the job registered under RECALCULATION_JOB; no field is configured as calculated.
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

    /** Runs the recalculation job with the parameters "scope" (the context) and "nodeId" (null: all items). */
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
}

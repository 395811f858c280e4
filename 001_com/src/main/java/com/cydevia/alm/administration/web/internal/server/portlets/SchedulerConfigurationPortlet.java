/*
 * Shows whether the job scheduler is running and starts or stops it on request. doView sets
 * schedulerOn only while the scheduler runs, so the template treats a missing key as stopped.
 * processAction handles the start parameter before the stop parameter, so a request carrying both
 * issues the stop last.
 */
package com.cydevia.alm.administration.web.internal.server.portlets;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.scheduler.IJobSchedulerService;

import java.io.IOException;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.apache.velocity.context.Context;

public class SchedulerConfigurationPortlet extends FileConfigurationPortlet {

    @Override
    public void doView(RenderRequest request, RenderResponse response) throws PortletException, IOException {

        Context context = getContext(request);
        IJobSchedulerService jobSchedulerService = getJobSchedulerService();
        boolean schedulerOn = jobSchedulerService.isSchedulerRunning();
        if (schedulerOn) {
            context.put("schedulerOn", Boolean.TRUE);
        }
        super.doView(request, response);
    }

    /**
     * Looks the service up on every call instead of caching it.
     */
    private static IJobSchedulerService getJobSchedulerService() {
        return (IJobSchedulerService) PlatformContext.getPlatform().lookupService(IJobSchedulerService.class);
    }

    @Override
    public void processAction(ActionRequest request, ActionResponse actionResponse) throws PortletException, IOException {

        String doStartScheduler = request.getParameter("doStartScheduler");
        if (doStartScheduler != null) {
            doStartScheduler(request, actionResponse);
        }

        String doStopScheduler = request.getParameter("doStopScheduler");
        if (doStopScheduler != null) {
            doStopScheduler(request, actionResponse);
        }

        super.processAction(request, actionResponse);
    }

    /**
     * GenericJobException is wrapped in an unchecked exception, so a failure leaves processAction
     * before it reaches super.processAction; doStartScheduler behaves the same way.
     */
    public void doStopScheduler(ActionRequest request, ActionResponse actionResponse) {
        try {
            getJobSchedulerService().stopScheduler();
        } catch (GenericJobException e) {
            throw new RuntimeException(e);
        }
    }

    public void doStartScheduler(ActionRequest request, ActionResponse actionResponse) {
        try {
            getJobSchedulerService().startScheduler();
        } catch (GenericJobException e) {
            throw new RuntimeException(e);
        }
    }

}

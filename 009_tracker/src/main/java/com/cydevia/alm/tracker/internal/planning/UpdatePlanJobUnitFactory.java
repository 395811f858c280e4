/*
 * Builds the job that recomputes the live plan and publishes it. Each unit runs the default
 * planning engine on a fresh Plan while a ProblemCatcher collects the problems it reports. It then
 * writes the plan as XML to the reports repository, schedules the index-refresh job on all nodes
 * and waits for it. Non-overlap problems fail the job, while overlapping assignments alone still
 * finish OK with a report. The builder and scheduler services arrive through setters and must be
 * set before a unit runs.
 */
package com.cydevia.alm.tracker.internal.planning;

import com.cydevia.alm.builder.IBuilderService;
import com.cydevia.alm.builder.IReportsRepository;
import com.cydevia.core.util.MeasureTime;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.platform.jobs.IJobResource;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.internal.cluster.ClusterJobResource;
import com.cydevia.platform.jobs.scheduler.IJobSchedulerService;
import com.cydevia.platform.jobs.scheduler.JobExecutionRequest;
import com.cydevia.platform.jobs.scheduler.NodeSelector;
import com.cydevia.platform.jobs.spi.AbstractJobUnit;
import com.cydevia.platform.jobs.spi.BasicJobDescriptor;
import com.cydevia.subterra.base.location.ILocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;

public class UpdatePlanJobUnitFactory implements IJobUnitFactory {

    public static final String JOB_LABEL = Localization.getString("cydevia.jobs.update.plan");
    
    private IBuilderService builderService;
    private IJobSchedulerService schedulerService;
    
    @Override
    public IJobUnit createJobUnit(String name) throws GenericJobException {
        return new UpdatePlanJobUnit(name, this);
    }

    public IJobDescriptor getJobDescriptor(IJobUnit jobUnit) {
        return new BasicJobDescriptor(JOB_LABEL, jobUnit);
    }

    @Override
    public String getName() {
        return "update.plan";
    }

    public void setBuilderService(IBuilderService builderService) {
        this.builderService = builderService;
    }
    
    public void setSchedulerService(IJobSchedulerService schedulerService) {
        this.schedulerService = schedulerService;
    }

    /**
     * Reads through builderService on every call, so setBuilderService must have run first.
     */
    IReportsRepository getReportsRepository() {
        return builderService.getReportsRepository();
    }
    
    /**
     * Created in the field initializer and named after getName(), so it is 'update.plan'; every
     * unit from this factory gets this same instance through getJobResource().
     */
    private IJobResource jobResource = new ClusterJobResource(getName());
    
    IJobResource getJobResource() {
        return jobResource;
    }

    private final class UpdatePlanJobUnit extends AbstractJobUnit implements IUpdatePlanJobUnit {

        public UpdatePlanJobUnit(String name, IJobUnitFactory creator) {
            super(name, creator);
        }
        
        @Override
        public void activate() throws GenericJobException {
            super.activate();
            // Each job that activates a unit of this factory gets the factory's single shared
            // resource added, after the base activation has run.
            getJob().addResource(getJobResource());
        }

        /**
         * The three units match the three progress.worked(1) calls made after planning,
         * serializing and refreshing the index.
         */
        public int getWorkLength() {
            return 3;
        }

        protected IJobStatus runInternal(IProgressMonitor progress) {
            progress.beginTask(getName(), 0);
            MeasureTime measureTime = new MeasureTime();
            try {
                // Cancellation is checked before the first step and after each step, so a cancel
                // during a step only takes effect once that step returns.
                if (progress.isCanceled()) {
                    return getStatusCancelled(null);
                }
                progress.subTask("planning");
                IPlanningEngine engine = new DefaultPlanningEngine();
                IPlan plan = doPlanning(engine);
                StringBuffer message = new StringBuffer();
                // Problems can only be read after doPlanning, which installs the catcher they come
                // from; fail is true only when some problem other than code 3 was reported.
                boolean fail = analyzePlanningProblems(engine, message);
                progress.worked(1);
                if (progress.isCanceled()) {
                    return getStatusCancelled(null);
                }
            
                progress.subTask("serializing");            
                // The plan is written before the index refresh because the refresh job reads work
                // item URIs back from the same live-plan.xml location.
                serialize(plan);
                progress.worked(1);
                if (progress.isCanceled()) {
                    return getStatusCancelled(null);
                }
                
                progress.subTask("refreshing index");            
                IJobStatus status = refreshIndex();
                // A null status or any type other than OK fails this job, passing along the
                // refresh job's error when a status exists.
                if (status == null || status.getType() != IJobStatus.JobStatusType.STATUS_TYPE_OK) {
                    return getStatusFailed(Localization.getString("core.job.updatePlan.failed.refreshIndex"),
                                           status != null ? status.getError() : null);
                }
                progress.worked(1);
                if (progress.isCanceled()) {
                    return getStatusCancelled(null);
                }
                progress.subTask(null);
                
                // Example: one dependency cycle plus one overlap gives a failed status carrying
                // both texts; overlaps alone give OK carrying the overlap report; no problems give
                // OK with a null message.
                if (message.length() > 0 && fail) {
                    return getStatusFailed(message.toString(), null);
                } else {
                    return getStatusOK(message.length() > 0 ? message.toString() : null);
                }
            } catch (Exception e) {
                // Any exception from planning, serializing or scheduling becomes a failed status
                // that carries the exception; the finally block still logs elapsed time and closes
                // the monitor.
                return getStatusFailed(Localization.getString("core.job.updatePlan.failed.unexpectedPlanningError", new String[] {e.getLocalizedMessage()}), e);
            } finally {
                getLogger().info("Live plan update finished " + measureTime);
                progress.done();
            }
        }

        /**
         * A new ProblemCatcher is set before each run so only this run's problems are collected;
         * analyzePlanningProblems casts the engine's catcher back to ProblemCatcher and depends on
         * this step.
         */
        private IPlan doPlanning(IPlanningEngine engine) throws PlanningException {
            MeasureTime measureTime = new MeasureTime();
            getLogger().info(" -- planning started");
            IPlan plan = new Plan();
            engine.setProblemCatcher(new ProblemCatcher());
            engine.doPlanning(plan);
            getLogger().info(" -- planning finished " + measureTime);
            return plan;
        }

        /**
         * The DOM built by PlanSerializer is buffered in memory and handed to the repository as a
         * byte stream at the live-plan.xml location.
         */
        private void serialize(IPlan plan) throws Exception {
            // serialize live-plan.xml to RR
            getLogger().info(" -- serializing live-plan.xml to RR ");
            Document document = DOMHelper.createDocument();
            new PlanSerializer().serializePlan(plan, document);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DOMHelper.writeDocument(document, out);
            ILocation livePlanXMLLocation = PlanFieldsProvider.getLivePlanXmlLocation(builderService.getReportsRepository());
            getReportsRepository().writeFile(livePlanXMLLocation, new ByteArrayInputStream(out.toByteArray()));
        }

        private IJobStatus refreshIndex() throws Exception {
            getLogger().info(" -- going to start index refresh job");
            HashMap<String, Object> parameters = new HashMap<String, Object>();
            // The scope id, or null when the unit has no scope, goes under the key 'scope'.
            parameters.put("scope", getScope() != null ? getScope().getId() : null);
            String jobName = Localization.getString("core.liveplan.indexRefresh.jobName", new String[] { getName() });
            // The refresh job is requested by its registered JOB_NAME, with NodeSelector.ALL_NODES
            // as the node choice.
            JobExecutionRequest request = new JobExecutionRequest(UpdatePlanRefreshIndexJobUnitFactory.JOB_NAME, jobName, parameters, NodeSelector.ALL_NODES);
            IJob refreshJob = schedulerService.scheduleImmediately(request);
            // join blocks this unit until the refresh job ends, so the status read next is its
            // final one.
            refreshJob.join();
            IJobStatus status = refreshJob.getStatus();
            getLogger().info(" -- index refresh job finished with status: " + status.getType());
            return status;
        }
        
        /**
         * Splits problems by code: code 3 is kept for one combined overlap report, and any other
         * code appends its own message line and sets fail. Example: codes [1, 3] give the code 1
         * message and '\n', then the overlap header, then one line 'assignee: <owner name>, work
         * items: P: A, P: B', and return true.
         */
        private boolean analyzePlanningProblems(IPlanningEngine engine, StringBuffer message) {
            boolean fail = false;
            Collection<IPlanningProblem> overlappingProblems = new ArrayList<IPlanningProblem>();
            List<IPlanningProblem> planningProblems = ((ProblemCatcher) engine.getProblemCatcher()).getProblems();
            getLogger().info(" -- " + planningProblems.size() + " planning problems found");
            if (!planningProblems.isEmpty()) {
                // overlapping activities are collected and reported together, any other problem fails the job
                for (IPlanningProblem problem : planningProblems) {
                    if ((problem.getProblemCode() == 3)) {
                        overlappingProblems.add(problem);
                    } else {
                        message.append(problem.getMessage());
                        message.append('\n');
                        fail = true;
                    }
                }
                if (!overlappingProblems.isEmpty()) {
                    message.append("Planning constraints caused that some work items assigned to one user were planned to overlapping periods:");
                    for (Iterator iterator = overlappingProblems.iterator(); iterator.hasNext();) {
                        IPlanningProblem problem = (IPlanningProblem) iterator.next();
                        message.append("\n");
                        // Each overlap target is read as a non-empty collection whose first
                        // activity has an owner; the report uses the owner's name, while the
                        // problem's own message uses the owner's id.
                        Collection activities = (Collection) problem.getTarget();
                        IActivity first=(IActivity) activities.iterator().next();
                        IResource owner = first.getOwner();
                        message.append("assignee: ");
                        message.append(owner.getName());
                        message.append(", work items: ");
                        message.append(activitiesToString(activities));
                    }
                }
                if (message.length() > 0) {
                    getLogger().info(message);
                }
            }
            return fail;
        }

        /**
         * Unlike the helper in PlanningProblem, this one keeps repeated labels.
         */
        private String activitiesToString(Collection activities) {
            StringBuffer buff = new StringBuffer();
            Iterator iter = activities.iterator();
            while (iter.hasNext()) {
                IActivity activity = (IActivity)iter.next();
                if (buff.length() > 0) {
                    buff.append(", ");
                }
                buff.append(activityToString(activity));
            }
            return buff.toString();
        }
        
        private String activityToString(IActivity activity) {
            String project = activity.getProject() != null ? activity.getProject().getName() : null;
            return project + ": " + activity.getId();
        }

        /**
         * Logs each problem as an error on its own logger and as a warning on the unit's logger,
         * then keeps it; getProblems returns the live list itself.
         */
        private class ProblemCatcher implements IProblemCatcher {
        
            final List<IPlanningProblem> problems = new ArrayList<IPlanningProblem>();
            
            @Override
            public void catchProblem(IPlanningProblem problem)
                    throws PlanningException {
                Logger.getLogger(this).error("Planning engine reported problem: " + problem.getMessage());
                getLogger().warn("Planning engine reported problem: " + problem.getMessage());
                problems.add(problem);
            }
            
            public java.util.List<IPlanningProblem> getProblems() {
                return problems;
            }
            
        }
    }
}

/*
 * Lists, opens, deletes and starts work reports for a project or project group context. Report
 * locations come from the injected IReportsLocationHandler, and file access goes through its
 * reports repository, which is cached when the handler is set. setLocationHandler must therefore
 * run before the other methods, and setJobService before startWorkReport. startWorkReport builds a
 * WorkReportJobUnit through the registered factory and schedules it as a job.
 */
package com.cydevia.alm.tracker.internal.workreport;

import com.cydevia.alm.builder.IReportsRepository;
import com.cydevia.alm.tracker.internal.workreport.grouping.GroupingFactory;
import com.cydevia.alm.tracker.internal.workreport.timeline.TimeScaleFactory;
import com.cydevia.alm.tracker.workreport.IReport;
import com.cydevia.alm.tracker.workreport.IWorkReportConfiguration;
import com.cydevia.alm.tracker.workreport.IWorkReportManager;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.persistence.WrapperException;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class WorkReportManager implements IWorkReportManager {

    private static final String JOB_NAME = "Work Report";

    private IReportsLocationHandler locHandler;
    private IReportsRepository rr;

    private IJobService jobService;

    /**
     * Captures the file name and last-modification time when constructed; the content is read from
     * the repository only when getContent is called.
     */
    private static class Report implements IReport {

        private String fileName;
        private Date created;
        private ILocation location;
        private IReportsRepository rr;

        public Report(ILocation location, IReportsRepository rr) {
            this.location = location;
            this.rr = rr;
            this.fileName = location.getLastComponent();
            this.created = new Date(rr.getLastModificationTime(location));
        }

        @Override
        public Date getCreated() {
            return this.created;
        }

        @Override
        public String getFileName() {
            return this.fileName;
        }

        @Override
        public InputStream getContent() throws IOException {
            return this.rr.readFile(this.location);
        }
    }

    public void setJobService(IJobService jobService) {
        this.jobService = jobService;
    }

    public void setLocationHandler(IReportsLocationHandler locHandler) {
        this.locHandler = locHandler;
        this.rr = locHandler.getReportsRepository();
    }

    @Override
    public Collection getGroupingOptions() {
        return GroupingFactory.getInstance().getGroupingOptions();
    }

    @Override
    public Collection getTimeScaleOptions() {
        return TimeScaleFactory.getInstance().getTimeScaleOptions();
    }

    /**
     * Returns one Report for each file entry listed in the context's work report folder, skipping
     * entries that are not files. When the location is not a folder, it returns the immutable
     * empty list.
     */
    @Override
    public Collection getWorkReports(IContextId contextId) throws IOException {
        ILocation location = this.locHandler.getReportsLocation(contextId);
        if (this.rr.isFolder(location)) {
            List sublocations = this.rr.listFolder(location, false);
            List reports = new ArrayList(sublocations.size());
            Iterator iter = sublocations.iterator();
            while (iter.hasNext()) {
                ILocation sublocation = (ILocation) iter.next();
                if (this.rr.isFile(sublocation)) {
                    reports.add(new Report(sublocation, this.rr));
                }
            }
            return reports;
        }
        return Collections.EMPTY_LIST;
    }

    @Override
    public IReport getWorkReport(IContextId contextId, String fileName) {
        ILocation location = this.locHandler.getReportLocation(contextId, fileName);
        if (this.rr.isFile(location)) {
            return new Report(location, this.rr);
        }
        return null;
    }

    @Override
    public void removeWorkReport(IContextId contextId, String fileName) throws IOException {
        ILocation location = this.locHandler.getReportLocation(contextId, fileName);
        this.rr.removeLocation(location);
    }

    /**
     * The name is passed as a literal file name, so no {...} date pattern is applied. Because a
     * configuration is supplied, the unit's own parameters are not used. GenericJobException from
     * unit creation or spawning is rethrown wrapped in WrapperException, which this method does
     * not declare.
     */
    @Override
    public IJob startWorkReport(String fileName, boolean overwrite, IWorkReportConfiguration config) {
        if (fileName == null) {
            throw new IllegalArgumentException("fileName is null");
        }
        if (config == null) {
            throw new IllegalArgumentException("config is null");
        }

        try {
            IJobUnitFactory factory = this.jobService.getJobUnitRepository().getJobUnitFactory(WorkReportJobUnitFactory.FACTORY_NAME);
            WorkReportJobUnitFactory.WorkReportJobUnit jobUnit = (WorkReportJobUnitFactory.WorkReportJobUnit) factory.createJobUnit(JOB_NAME);
            jobUnit.setFileNameNoPattern(fileName);
            jobUnit.setOverwrite(overwrite);
            jobUnit.setWorkReportConfiguration(config);
            IJob job = this.jobService.getJobManager().spawnJob(jobUnit, null);
            job.schedule();
            return job;
        } catch (GenericJobException e) {
            throw new WrapperException(e);
        }
    }
}

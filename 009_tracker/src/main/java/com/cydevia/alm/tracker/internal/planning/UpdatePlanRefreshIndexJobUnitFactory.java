/*
 * Builds the job that tells the data service which work items changed after a live plan update.
 * Each run collects the URIs of work items that have a planned start and adds those listed in
 * live-plan.xml from the reports repository. The union is passed to the data service as changed
 * objects. UpdatePlanJobUnitFactory schedules this job by JOB_NAME and waits for its status; the
 * data, builder and resolver services must be set through setters first.
 */
package com.cydevia.alm.tracker.internal.planning;

import com.cydevia.alm.builder.IBuilderService;
import com.cydevia.alm.builder.IReportsRepository;
import com.cydevia.core.util.MeasureTime;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.spi.AbstractJobUnit;
import com.cydevia.platform.jobs.spi.BasicJobDescriptor;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.location.ILocation;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;

public class UpdatePlanRefreshIndexJobUnitFactory implements IJobUnitFactory {

    private static final String JOB_LABEL = Localization.getString("cydevia.jobs.update.plan.refresh.index");
    /**
     * Public so the plan-update job can request this job by name; getName() returns the same
     * value.
     */
    public static final String JOB_NAME = "update.plan.refresh.index";
    /**
     * Query for work items whose plannedStart field has a value.
     */
    private static final String PLANNED_ITEMS_QUERY = "HAS_VALUE:plannedStart";
    
    private IDataService dataService;
    private IBuilderService builderService;
    private IObjectResolver objectResolver;
    
    @Override
    public String getName() {
        return JOB_NAME;
    }

    public IJobDescriptor getJobDescriptor(IJobUnit jobUnit) {
        return new BasicJobDescriptor(JOB_LABEL, jobUnit);
    }
    
    public void setObjectResolver(IObjectResolver objectResolver) {
        this.objectResolver = objectResolver;
    }
    
    public void setDataService(IDataService dataService) {
        this.dataService = dataService;
    }

    public void setBuilderService(IBuilderService builderService) {
        this.builderService = builderService;
    }
        
    @Override
    public IJobUnit createJobUnit(String name) throws GenericJobException {
        return new AbstractJobUnit(name, this) {
            protected IJobStatus runInternal(IProgressMonitor progress) {
                // A set, so a work item found both by the query and in the plan file is passed on
                // once.
                Set<SubterraURI> uris = new HashSet<SubterraURI>();
                try {
                    MeasureTime measureTime = new MeasureTime();
                    getLogger().info(" -- index refreshing started");

                    // get all planned work items
                    IPObjectList plannedItems = dataService.searchInstances(dataService.getPrototype("WorkItem"), PLANNED_ITEMS_QUERY, null);
                    uris.addAll(plannedItems.getUrisList());

                    // get all work items from live-plan.xml, this is for correctly
                    // refreshing index after live planning
                    IReportsRepository rr = builderService.getReportsRepository();
                    ILocation livePlanXMLLocation = PlanFieldsProvider.getLivePlanXmlLocation(rr);
                    // Reads the file the plan-update job wrote; if reading or parsing throws, the
                    // run ends with a failed status before objectsChanged is called.
                    InputStream inputStream = rr.readFile(livePlanXMLLocation);
                    Document document = DOMHelper.parseDocument(inputStream, "UTF-8");
                    uris.addAll(new PlanDeserializer(objectResolver, document).getWorkItemURIs());
                    
                    // do refresh index
                    getLogger().info(" -- refreshing " + uris.size() + " work items in index");
                    dataService.objectsChanged(uris);
                    getLogger().info(" -- index refreshing finished " + measureTime);
                } catch (Exception e) {
                    // The failed status carries the exception's message, and the plan-update job
                    // turns it into its own refresh-index failure.
                    return getStatusFailed(e.getLocalizedMessage(), e); 
                }
                return getStatusOK(null);
            }
        };
    }

}

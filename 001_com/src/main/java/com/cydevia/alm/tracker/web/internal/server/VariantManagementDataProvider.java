/*
 * Backs variant document generation. startSpecificationsGenerationJob schedules a background job
 * that builds a document for a variant from a source document, and getAlreadyGenerated finds the
 * documents already generated for a variant. getAlreadyGeneratedSpecificationsInfo matches those
 * documents, through the document each was branched from, against the documents a user selected.
 * For each match it reports the source's update time and the date of the revision it was branched
 * at. Platform services are looked up once at class load and shared by all methods.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.variantmanagement.VariantManagementJob;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.ReuseModuleDetails;
import com.cydevia.alm.tracker.web.js.internal.forms.GenerateDocumentsDetails;
import com.cydevia.alm.ui.server.tracker.ModulesDataServiceImpl;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.internal.QueryHelper;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.service.repository.IRevisionMetaData;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VariantManagementDataProvider {

    @NotNull
    private final static Logger logger = Logger.getLogger(VariantManagementDataProvider.class);
    @NotNull
    private final static IJobService jobService = (IJobService) PlatformContext.getPlatform().lookupService(IJobService.class);
    @NotNull
    private final static IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
    @NotNull
    private static IRepositoryService repoService = (IRepositoryService) PlatformContext.getPlatform().lookupService(IRepositoryService.class);
    @NotNull
    private static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);

    /**
     * Creates a job unit from the variant management factory and fills in the source, variant,
     * target space and name. It then spawns and schedules the job without waiting for it. A
     * scheduling failure is logged and rethrown as a RuntimeException.
     */
    public static void startSpecificationsGenerationJob(@NotNull IWorkItem variant, @NotNull IModule source, @NotNull String space, @NotNull String name) {
        try {
            IJobUnitFactory jobUnitFactory = jobService.getJobUnitRepository().getJobUnitFactory("cydevia.jobs.variant_management");
            VariantManagementJob.VariantManagementJobUnit jobUnit = (VariantManagementJob.VariantManagementJobUnit) jobUnitFactory
                    .createJobUnit(VariantManagementJob.JOB_LABEL);
            jobUnit.setSourceDocument(source);
            jobUnit.setVariant(variant);
            ILocation spaceLocation = Location.getLocation(space);
            jobUnit.setTargetLocation(spaceLocation);
            jobUnit.setTargetName(name);
            IJob job = jobService.getJobManager().spawnJob(jobUnit, null);
            job.schedule();
        } catch (GenericJobException e1) {
            logger.error("An error occured while scheduling Variant Management Document Generation job", e1);
            throw new RuntimeException(e1);
        }
    }

    @Nullable
    public static List<IModule> getAlreadyGenerated(@NotNull IWorkItem variant) {
        QueryHelper queryHelper = new QueryHelper();
        String projectPart = new StringBuilder("project.id:").append(variant.getProjectId()).toString();
        String variantPart = new StringBuilder("variant.id: ").append(variant.getId()).toString();
        String query = queryHelper.andQuery(projectPart, variantPart);
        return dataService.searchInstances("Module", query, null);
    }

    @NotNull
    public static List<GenerateDocumentsDetails> getAlreadyGeneratedSpecificationsInfo(@NotNull String projectId, @NotNull String variantId,
                                                                                       @NotNull List<ReuseModuleDetails> selectedDocuments) {
        IWorkItem variant = trackerService.findWorkItem(projectId, variantId);
        List<IModule> generatedModules = getAlreadyGenerated(variant);
        List<GenerateDocumentsDetails> result = new ArrayList<>();
        if (generatedModules != null) {
            for (ReuseModuleDetails details : selectedDocuments) {
                for (IModule module : generatedModules) {
                    IModule branchedFrom = module.getBranchedFrom();
                    if (branchedFrom != null) {
                        if (branchedFrom.getProjectId().equals(details.projectId) && branchedFrom.getTitleOrName().equals(details.moduleTitleOrName) &&
                                branchedFrom.getModuleFolder().equals(details.moduleSpace)) {
                            IDataService ds = branchedFrom.getDataSvc();
                            // Loads the branched-from document again by object id with a null
                            // revision; the update time of this instance, not of the branched-from
                            // reference itself, goes into the details.
                            IModule currentBranchedFrom = (IModule) ds.getVersionedInstance(branchedFrom.getObjectId(), null);
                            GenerateDocumentsDetails generationDetails =
                                    new GenerateDocumentsDetails(details.moduleSpace, details.moduleTitleOrName, currentBranchedFrom.getUpdated(),
                                            module.getModuleFolder(), module.getTitleOrName());
                            // The generated date is set only when the branched-from reference has
                            // a revision and is resolvable. It is read from the repository
                            // metadata of that revision at the root location; otherwise it stays
                            // as the constructor left it.
                            if (branchedFrom.getRevision() != null && !branchedFrom.isUnresolvable()) {
                                ILocation location = Location.getLocation("/").setRevision(branchedFrom.getRevision());
                                IRevisionMetaData revisionMetaData = repoService.getReadOnlyConnection(location).getRevisionMetaData(location, false);
                                generationDetails.setGeneratedDate(revisionMetaData.getDate());
                            }
                            result.add(generationDetails);
                        }
                    } else {
                        Logger.getLogger(ModulesDataServiceImpl.class).info("The module " + module.getTitleWithSpace() +
                                "has variant key set, but no branched from module");
                    }
                }
            }
            return result;
        } else {
            return result;
        }
    }
}

/*
 * Background job that recalculates the stored states of document workflow signatures and saves
 * whatever changed. The job framework uses the factory to create a unit; activating the unit
 * cancels matching duplicate refresh jobs and counts the documents to check. Running it walks the
 * matching documents from one shared iterator in batches, each batch inside its own transaction. A
 * shared Statistics object passes counts out of each batch.
 */
package com.cydevia.alm.tracker.internal.model.signatures;

import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.signatures.IWorkflowSignature;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.platform.TransactionExecuter;
import com.cydevia.platform.context.IContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.spi.AbstractJobUnit;
import com.cydevia.platform.jobs.spi.BasicJobDescriptor;
import com.cydevia.platform.jobs.spi.JobParameterPrimitiveType;
import com.cydevia.platform.jobs.spi.SimpleJobParameter;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IQueryHelper;
import com.cydevia.platform.persistence.model.IPObjectList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Job for refresh signature statuses.
 * 
 */
public class SignatureStatesRefreshJob implements IJobUnitFactory {

    /**
     * Also compared with each root job's creator name in activate to find other refresh jobs.
     */
    @NotNull
    static final String NAME = "cydevia.jobs.refresh.signatureStates";
    
    /**
     * Name of the optional query parameter; its value is ANDed with the project scope in
     * getFullQuery.
     */
    @NotNull
    static final String PARAM_QUERY = "query";
    
    private IDataService dataService;
    
    @NotNull
    static String getJobLabel() {
        return Localization.getString("core.workflow.refreshSignatureStates.job.label");
    }
    
    @Override
    public String getName() {
        return NAME;
    }
    
    public void setDataService(@NotNull IDataService dataService) {
        this.dataService = dataService;
    }

    /**
     * Declares only the string "Query" parameter; the scope is not a descriptor parameter here.
     */
    public IJobDescriptor getJobDescriptor(IJobUnit jobUnit) {
        BasicJobDescriptor desc = new BasicJobDescriptor(getJobLabel(), jobUnit);
        JobParameterPrimitiveType stringType = new JobParameterPrimitiveType("String", String.class);
        desc.addParameter(new SimpleJobParameter(desc.getRootParameterGroup(), PARAM_QUERY, "Query", stringType));
        return desc;
    }
    
    @Override
    public IJobUnit createJobUnit(String name) throws GenericJobException {
        RefreshSignatureStatesJobUnit jobUnit = new RefreshSignatureStatesJobUnit(name, this);
        jobUnit.setDataService(dataService);
        return jobUnit;
    }

    static class RefreshSignatureStatesJobUnit extends AbstractJobUnit {
        /**
         * Caps the number of modified documents per transaction, not checked ones. A batch can
         * therefore read many more than 100 documents if few of them change.
         */
        private static final int GROUP_SIZE = 100;
        
        private IDataService dataService;
        private String query = null;
        /**
         * Number of matching documents, computed during activate.
         */
        private int workLength;

        public RefreshSignatureStatesJobUnit(@NotNull String name, @NotNull IJobUnitFactory creator) {
            super(name, creator);
        }
    
        public void setDataService(@NotNull IDataService dataService) {
            this.dataService = dataService;
        }

        /**
         * Null means no filter beyond the project scope.
         */
        public void setQuery(@Nullable String query) {
            this.query = query;
        }
        
        @Nullable
        public String getQuery() {
            return query;
        }
        
        /**
         * Cancels every other root job with no status whose unit comes from this factory and
         * matches this job. A query set here must equal the other job's query, and a project scope
         * set here must equal the other job's project. A job with neither cancels all such jobs,
         * while a job scoped to project "A" with query "type:X" leaves alone a job for project "B"
         * or with a different query.
         */
        @Override
        public void activate() throws GenericJobException {
            List<IJob> rootJobs = getJob().getJobManager().getRootJobs();
            String projectId = getScopeAsProjectId(this);
            for (IJob rootJob : rootJobs) {
                if (rootJob.getStatus() != null) {
                    continue;
                }
                if (!rootJob.getId().equals(getJob().getId())) {
                    IJobUnit jobUnit = rootJob.getJobUnit();
                    String creatorName = jobUnit.getCreator().getName();
                    if (NAME.equals(creatorName)) {
                        RefreshSignatureStatesJobUnit refreshJob = (RefreshSignatureStatesJobUnit)jobUnit;
                        // compare project and query
                        String otherProjectId = getScopeAsProjectId(refreshJob);
                        String otherQuery = refreshJob.getQuery();
                        if ((query != null) && !query.equals(otherQuery)) {
                            continue;
                        }
                        if ((projectId != null) && !projectId.equals(otherProjectId)) {
                            continue;
                        }
                        
                        getLogger().info("Cancelling job: " + rootJob.getId());
                        rootJob.cancel();
                    }
                }
            }
            
            // The count uses the combined scope-and-query filter, so it matches the set of
            // documents runInternal searches.
            String query = getFullQuery();
            workLength = dataService.getInstancesCount("Module", query);
        }

        public int getWorkLength() {
            return workLength;
        }

        /**
         * Returns the scope's context name, or null when the unit has no scope, which is treated
         * as global.
         */
        @Nullable
        private String getScopeAsProjectId(@NotNull IJobUnit jobUnit) {
            IContext scope = jobUnit.getScope();
            return (scope != null) ? (scope.getId().getContextName()) : null;
        }

        /**
         * Cancellation is checked before the search, before each batch, inside each batch and
         * after the loop, and each check returns a cancelled status. A RuntimeException while
         * searching or saving does not end the method. It marks the "Module" index as failed and
         * gives a failed status, and progress.done runs in every case.
         */
        protected IJobStatus runInternal(IProgressMonitor progress) {
            final Statistics stats = new Statistics();
            
            try {
                List<String> failedIndexes = new ArrayList<>();               
                String fullQuery = getFullQuery();
                getLogger().info("Query: " + fullQuery);
               
                if (progress.isCanceled()) {
                    return getStatusCancelled(null);
                }
                
                try {
                    IPObjectList<IModule> documents = dataService.searchInstances("Module", fullQuery, "~updated");
                    getLogger().info("Found " + documents.size() + " documents");

                    progress.beginTask(getName(), 0);
                    
                    Iterator<IModule> iterator = documents.iterator();
                    while (iterator.hasNext()) {
                        if (progress.isCanceled()) {
                            return getStatusCancelled(null);
                        }
                        
                        // Each call consumes documents from the same iterator, so the next batch
                        // continues where the previous one stopped.
                        processDocumentsGroup(progress, stats, iterator);
                        
                        // A batch with no modified documents is not counted as a commit.
                        if (stats.modifiedInGroup > 0) {
                            // saved current transaction
                            stats.modified += stats.modifiedInGroup;
                            stats.commits++;
                        }
                    }
                    
                    if (progress.isCanceled()) {
                        return getStatusCancelled(null);
                    }
                    
                    getLogger().info(String.format("Summary: %d documents checked, %d modified in %d transactions", 
                            documents.size(), stats.modified, stats.commits));
                } catch (java.lang.RuntimeException e) {
                    failedIndexes.add("Module");
                    getLogger().error("Refresh failed for index: Module", e);
                }
                
                if (!failedIndexes.isEmpty()) {
                    return getStatusFailed(Localization.getString("core.job.signatureStatesRefresh.failed.refreshIndexes", new String[]{String.join(", ", failedIndexes)}), null);
                } else {
                    return getStatusOK(null);
                }
            } finally {
                progress.done();
            }
        }

        /**
         * Runs one batch in a single transaction. The batch ends when the documents run out, when
         * 100 have been modified or when the job is cancelled. Changed signatures are saved before
         * their document, and only documents with at least one changed signature count. For
         * example, with 250 documents of which 120 change, the first batch ends at the 100th
         * modified document and the second handles the rest.
         */
        private void processDocumentsGroup(@NotNull final IProgressMonitor progress,
                                              @NotNull final Statistics stats,
                                              @NotNull final Iterator<IModule> iterator) {
            TransactionExecuter.execute(new RunnableWEx<Void>() {
                @Override
                public Void runWEx() throws Exception {

                    // Reset per batch because runInternal reads it after each call to total up
                    // modified documents and commits.
                    stats.modifiedInGroup = 0;
                    while (iterator.hasNext() && stats.modifiedInGroup < GROUP_SIZE && !progress.isCanceled()) {
                        IModule document = iterator.next();
                        if (document.isUnresolvable()) {
                            getLogger().info("Skipping unresolvable document " + document.getObjectId());
                            // Skipped documents are not reported as worked to the progress
                            // monitor.
                            continue;
                        }

                        getLogger().info("Checking document " + document.getObjectId());

                        IPObjectList<IWorkflowSignature> modifiedSignatures =
                            ((WorkflowSignaturesManager)document.getWorkflowSignaturesManager()).recalculateSignatureStates();
                        if (!modifiedSignatures.isEmpty()) {
                            for (IWorkflowSignature workflowSignature : modifiedSignatures) {
                                // save internal structure with open transaction
                                ((IInternalWorkflowSignature)workflowSignature).save(false);
                            }
                            getLogger().info("  -- modified");
                            // save document and operation context with open transaction
                            document.save();
                            stats.modifiedInGroup++;
                        }
                        progress.worked(1);
                    }

                    if (stats.modifiedInGroup > 0) {
                        getLogger().info("Committing " + stats.modifiedInGroup + " documents...");
                    }

                    return null;
                }
            });
        }

        /**
         * Combines the project filter with the query parameter. For project "P1" and query
         * "type:Req", the two parts passed to andQuery are "project.id:P1" and "type:Req"; either
         * part may be null.
         */
        @NotNull
        private String getFullQuery() {
            String projectId = getScopeAsProjectId(this);
            String scopeQuery = createScopeQuery(projectId);

            IQueryHelper queryHelper = dataService.getQueryHelper();
            String fullQuery = queryHelper.andQuery(scopeQuery, query);
            return fullQuery;
        }

        @Nullable
        private String createScopeQuery(@Nullable String projectId) {
            String scopeQuery = null;
            if (projectId != null) {
                scopeQuery = "project.id:" + projectId;
            }
            return scopeQuery;
        }
    }

    /**
     * Mutable counters shared between runInternal and the batch runnable: modified is the running
     * total, modifiedInGroup covers the current batch, and commits counts batches that changed
     * something.
     */
    static class Statistics {
        public int modified;
        public int modifiedInGroup;
        public int commits;
        
        private Statistics() {
        }
    }    
}

/*
 * Applies the field values of one JSWorkItem to many work items as a job. It splits the URI list
 * into batches and saves each batch through its own TransactionExecuter call. Callers set the URIs
 * and data before activate, which validates them and turns a negative batch size into one batch
 * holding the whole list. runInternal then walks the batches. A batch that throws is logged and
 * turned into a query that selects its items. That query is added to a summary query, which goes
 * to the optional callbacks once every batch has run. Progress counts one unit per saved item plus
 * one per completed batch, matching getWorkLength.
 */
package com.cydevia.portal.internal.server;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.platform.TransactionExecuter;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.spi.AbstractJobUnit;
import com.cydevia.platform.persistence.internal.QueryHelper;
import com.cydevia.portal.server.IJSObjectTransformer;
import com.cydevia.portal.server.TransformerContext;
import com.cydevia.subterra.base.SubterraURI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ModifyWorkItemFieldsJobUnitImpl extends AbstractJobUnit implements ModifyWorkItemFieldsJobUnit {

    /**
     * Private copy made by setWorkItemUris; stays null until that setter runs, and checkParameters
     * rejects null.
     */
    private List<String> workItemUrisData;
    private JSWorkItem data;
    /**
     * Comes from the constructor or setWorkItemBatchSize. Zero is rejected; a negative value means
     * one batch of all items and is resolved in activate.
     */
    private int workItemBatchSize;
    /**
     * Running count of items saved across all batches, used only for logging.
     */
    private int processed = 0;
    /**
     * Optional; receives the combined query for every failed batch once, at the end, and only when
     * some batch failed.
     */
    private @Nullable ICallback<String> summaryFailCallback;
    /**
     * Optional; receives each failed batch's query as soon as that batch fails.
     */
    private @Nullable ICallback<String> failBatchCallback;

    ModifyWorkItemFieldsJobUnitImpl(@NotNull String name, @NotNull IJobUnitFactory creator, int workItemBatchSize) {
        super(name, creator);
        this.workItemBatchSize = workItemBatchSize;
    }

    @Override
    public void activate() throws GenericJobException {
        // Must run before the size lookup below, since a null URI list would otherwise throw
        // there.
        checkParameters();
        // For example, 250 URIs with a batch size of -1 give a batch size of 250, so everything
        // runs in a single transaction.
        if (workItemBatchSize < 0) {
            workItemBatchSize = workItemUrisData.size();
        }
        // Fields are always modified in bulk edit mode, even when only one WI is modified
        data.restrictedBulkEditMode = true;
    }

    @Override
    public int getWorkLength() {
        int size = workItemUrisData.size();
        // Ceiling division: 250 items in batches of 100 give 2 + 1 = 3 transactions, so the work
        // length is 250 + 3 = 253.
        int numOfExpectedTransactions = size / workItemBatchSize + (size % workItemBatchSize > 0 ? 1 : 0);
        return size + numOfExpectedTransactions;
    }

    @SuppressWarnings("restriction")
    @Override
    protected IJobStatus runInternal(IProgressMonitor progress) {
        getLogger().info(String.format("Batch size is %d.", workItemBatchSize));
        progress.beginTask(getName(), getWorkLength());
        int dataSize = workItemUrisData.size();
        if (dataSize == 0) {
            getLogger().info("No Work Items to process.");
            return getStatusOK(null);
        }
        getLogger().info(String.format("Job will process %d Work Items", dataSize));

        // This query includes all work items which were not processed
        String summaryFailedQuery = "";
        QueryHelper queryHelper = new QueryHelper();
        boolean batchJobFailed = false;
        ITrackerService trackerService = PlatformContext.getPlatform().lookupService(ITrackerService.class);
        try {
            TransformerContext.initLocalInstance();
            // Each sublist holds at most workItemBatchSize URIs; only the last one may be shorter.
            List<List<String>> batches = CollectionsUtil.splitList(workItemUrisData, workItemBatchSize);
            for (List<String> batch : batches) {
                try {
                    processWorkItems(batch, trackerService, progress);
                    // On cancel the inner loop returns normally without an error, and this check
                    // stops the job before the next batch starts.
                    if (progress.isCanceled()) {
                        return getStatusCancelled(null);
                    }
                } catch (Exception e) {// run in transaction, so just collect all results
                    batchJobFailed = true;
                    getLogger().error("Error occurred during processing of Work Items.", e);
                    // query includes only the batch which finished with the error
                    String resultQuery = "";
                    // Each URI yields an id clause ANDed with a project.id clause, and these
                    // clauses are ORed together, so the query selects exactly the items of this
                    // batch.
                    for (String wiUri : batch) {
                        String wiId = JSWorkItem.getIDFromSubteraURI(wiUri);
                        String projectId = JSWorkItem.getProjectIdFromSubteraURI(wiUri);
                        String query = queryHelper.andQuery(String.format("id:%s", wiId),
                                String.format("project.id:%s", projectId));
                        resultQuery = queryHelper.orQuery(resultQuery, query);
                    }
                    logFailedBatchQuery(resultQuery);
                    summaryFailedQuery = queryHelper.orQuery(summaryFailedQuery, resultQuery);
                }
            }
        } finally {
            // Runs on success, cancel or unexpected exception: it clears the thread-local
            // transformer context, reports the failed items and ends progress.
            TransformerContext.removeLocalInstance();
            logQueryForAllNotProcessedWIs(summaryFailedQuery);
            progress.done();
        }
        // The job counts as failed if even one batch failed, though the other batches may have
        // been saved.
        return batchJobFailed
                ? getStatusFailed(Localization
                        .getString("core.job.modifyWorkItemFields.failed.someItemsWereNotProcessed"), null)
                : getStatusOK(null);
    }

    /**
     * Called once, from runInternal's finally block; does nothing when no batch failed.
     */
    private void logQueryForAllNotProcessedWIs(@NotNull String summaryFailedQuery) {
        if (!summaryFailedQuery.isEmpty()) {
            if (summaryFailCallback != null) {
                summaryFailCallback.callback(summaryFailedQuery);
            }
            getLogger().info(String.format("Query for selection all unprocessed Work Items: %s", summaryFailedQuery));
        }
    }

    private void logFailedBatchQuery(@NotNull String resultQuery) {
        if (!resultQuery.isEmpty()) {
            if (failBatchCallback != null) {
                failBatchCallback.callback(resultQuery);
            }
            getLogger().info(String.format("Query for failed batch: %s", resultQuery));
        }
    }

    /**
     * Any exception thrown inside the transaction propagates to runInternal, which marks the whole
     * batch as failed.
     */
    private void processWorkItems(@NotNull final List<String> workItemUris, @NotNull final ITrackerService trackerService, @NotNull final IProgressMonitor progress) {

        TransactionExecuter.execute(new RunnableWEx<Void>() {

            @Override
            @SuppressWarnings("finally")
            public Void runWEx() throws Exception {
                int size = workItemUris.size();
                getLogger().info(String.format("%d items to be processed", size));
                for (String workItemUri : workItemUris) {
                    // A cancel is checked before each item, so a batch can stop partway through.
                    if (progress.isCanceled()) {
                        return null;
                    }
                    IWorkItem workItem = getWorkItemByUri(trackerService, workItemUri);

                    // Each work item gets a fresh clone of the shared data rather than the shared
                    // instance itself.
                    IJSObjectTransformer transformer = (IJSObjectTransformer) workItem.adapt(IJSObjectTransformer.class);
                    transformer.updateFromJS((JSWorkItem) data.myClone());

                    workItem.save();
                    workItem.forget();
                    processed = processed + 1;
                    progress.worked(1);
                }

                getLogger().info(String.format("%d items were processed", size));
                getLogger().info(String.format("%d items processed from total %d", processed, workItemUrisData.size()));

                return null;
            }

            @NotNull
            private IWorkItem getWorkItemByUri(@NotNull final ITrackerService trackerService, @NotNull String workItemUri) {
                SubterraURI uri;
                try {
                    uri = SubterraURI.fromString(workItemUri);
                } catch (RuntimeException e) {
                    throw new RuntimeException(String.format("Invalid Work Item URI: %s", workItemUri), e);
                }
                IWorkItem workItem = trackerService.getWorkItem(uri);
                if (workItem.isUnresolvable()) {
                    throw new RuntimeException(String.format("Work Item with URI '%s' is unresolvable.", workItemUri));
                }
                return workItem;
            }
        });
        // The extra unit per batch matches the transaction count that getWorkLength adds; it is
        // skipped if the transaction throws.
        progress.worked(1);
    }

    /**
     * Has effect only if called before activate, where a negative size is resolved.
     */
    public void setWorkItemBatchSize(int size) {
        workItemBatchSize = size;
    }

    @Override
    public void setWorkItemUris(@NotNull Collection<String> workItems) {
        // Copies into a new list, so later changes to the caller's collection do not affect the
        // job.
        workItemUrisData = new ArrayList<String>(workItems);
    }

    @Override
    public void setData(@NotNull JSWorkItem data) {
        this.data = data;
    }

    private void checkParameters() throws GenericJobException {
        if (workItemUrisData == null) {
            throw new GenericJobException("Work Item URIs were not set");
        }
        if (data == null) {
            throw new GenericJobException("No Work Item data for update was set.");
        }
        if (workItemBatchSize == 0) {
            // The message names the configuration property that supplies the batch size.
            throw new GenericJobException(String.format("Incorrect value of property '%s' = 0", "com.cydevia.ui.bulkEditBatchSize"));
        }
    }

    public void setSummaryFailCallback(@NotNull ICallback<String> summaryFailCallback) {
        this.summaryFailCallback = summaryFailCallback;
    }

    public void setFailBatchCallback(@NotNull ICallback<String> failBatchCallback) {
        this.failBatchCallback = failBatchCallback;
    }

}

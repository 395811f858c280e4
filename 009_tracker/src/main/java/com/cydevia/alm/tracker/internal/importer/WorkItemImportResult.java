package com.cydevia.alm.tracker.internal.importer;

import com.cydevia.alm.tracker.importer.IImportCommand;
import com.cydevia.alm.tracker.importer.IWorkItemImportResult;
import com.cydevia.alm.tracker.model.IWorkItem;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Common result for work items import command.
 */
public class WorkItemImportResult extends ImportResult implements IWorkItemImportResult {

    /**
     * The queries stay null and the counts zero until the matching set method is called.
     */
    private String allQuery;
    private int allCount;
    private String updatedQuery;
    private int updatedCount;
    private String createdQuery;
    private int createdCount;

    /**
     * Never null; setCreatedWorkItems appends into this list instead of replacing it.
     */
    @NotNull
    private List<IWorkItem> workItems = new ArrayList<IWorkItem>();

    /**
     * Constructor.
     *
     * @param status
     *            {@link IImportCommand.IImportResult.Status} of result.
     * @param message
     *            Human readable message.
     */
    public WorkItemImportResult(IImportCommand.IImportResult.Status status, String message) {
        super(status, message);
    }

    /**
     * Set the count and query of the updated work items info.
     *
     * @param count
     *            The count of the updated work items.
     * @param query
     *            The query of the updated work items.
     */
    public void setUpdatedInfo(int count, String query) {
        updatedCount = count;
        updatedQuery = query;
    }

    /**
     * Query to find the work item we update. Also useful for logging.
     *
     * @return The query string. Null if no work items updated.
     */
    @Override
    public String getUpdatedQuery() {
        return updatedQuery;
    }

    /**
     * Count of all updated work items.
     *
     * @return The count of work items updated.
     */
    @Override
    public int getUpdatedCount() {
        return updatedCount;
    }

    /**
     * Set the count and query of the created work items info.
     *
     * @param count
     *            The count of the created work items.
     * @param query
     *            The query of the created work items.
     */
    public void setCreatedInfo(int count, String query) {
        createdCount = count;
        createdQuery = query;
    }

    /**
     * Query to find the work item we create. Also useful for logging.
     *
     * @return The query string. Null if no work items created.
     */
    @Override
    public String getCreatedQuery() {
        return createdQuery;
    }

    /**
     * Count of all created work items.
     *
     * @return The count of work items created.
     */
    @Override
    public int getCreatedCount() {
        return createdCount;
    }

    /**
     * Set the count and query for the all work items.
     *
     * @param count
     *            The count of the work items.
     * @param query
     *            The query of the work items.
     */
    public void setAllInfo(int count, String query) {
        allCount = count;
        allQuery = query;
    }

    /**
     * Query to find the all work item. Also useful for logging.
     *
     * @return The query string. Null if no work items.
     */
    @Override
    public String getAllQuery() {
        return allQuery;
    }

    /**
     * Count of all work items.
     *
     * @return The count of work items.
     */
    @Override
    public int getAllCount() {
        return allCount;
    }

    /**
     * Return list of created work items.
     *
     * @return list of work items.
     */
    @NotNull
    public List<IWorkItem> getCreatedWorkItems() {
        // Returns the live list, so callers' changes show up in this result.
        return workItems;
    }

    /**
     * Set work items for result.
     *
     * @param workItems
     *            List of created work items result.
     */
    public void setCreatedWorkItems(@NotNull List<IWorkItem> workItems) {
        // Appends rather than replaces, so repeated calls build up the items; a null argument
        // would throw.
        this.workItems.addAll(workItems);
    }
}

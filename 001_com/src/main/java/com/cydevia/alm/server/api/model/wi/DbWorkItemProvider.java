package com.cydevia.alm.server.api.model.wi;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.shared.api.model.document.Document;
import com.cydevia.alm.shared.api.model.wi.WorkItemFieldsEnum;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.model.wi.WorkItemSelector;
import com.cydevia.alm.shared.api.model.wi.internal.InternalWorkItem;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.tracker.internal.model.TrackerUser;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.StringUtils;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.spi.PObjectList;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.index.IDb;

import java.sql.Array;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Data provider returning one or many {@link IDbDataObject}s from the database, according to given Document.
 * <p>
 * Use a factory which returns a new instance of {@code DbWorkItemProvider} with parameters.
 * </p>
 * <p>
 * You can specify required fields by {@link #fields(WorkItemFieldsEnum...)}.
 * </p>
 */
public class DbWorkItemProvider {

    /**
     * Common worker abstraction.
     * @see DocWorkItemWorker
     * @see WorkItemWorker
     */
    private static abstract class BaseWorkItemWorker implements IDb.DbWorkerEx<List<IDbDataObject>> {

        @NotNull
        protected final IDb db;
        @NotNull
        protected final IDataService dataService;
        @NotNull
        protected final String projectId;
        @NotNull
        protected final String requestedRevision;

        /**
         * Constructor.
         * 
         * @param db
         * @param dataService
         * @param projectId
         * @param requestedRevision
         */
        public BaseWorkItemWorker(@NotNull IDb db, @NotNull IDataService dataService, @NotNull String projectId, long requestedRevision) {
            this.db = db;
            this.dataService = dataService;
            this.projectId = projectId;
            this.requestedRevision = Long.toString(requestedRevision);
        }

        @NotNull
        @Override
        public List<IDbDataObject> run(@NotNull ResultSet resultSet) throws Exception {

            List<IDbDataObject> result = new LinkedList<IDbDataObject>();

            ResultSetMetaData metadata = resultSet.getMetaData();

            while (resultSet.next()) {

                // Columns are read by position: 1 id, 2 revision, 3 author, 4 assignees, and from
                // 5 on the optional fields added by expandQueryForFields.
                DbDataObject dataObject = DbPersistenceObjectFactory.createDataObject("WorkItem");

                // The URI is built with the requested revision, not the row revision, so map keys
                // match URIs built for the same revision.
                dataObject.setId(extractUri(resultSet, 1));

                dataObject.setRevision(resultSet.getLong(2));

                dataObject.setValue("id", resultSet.getString(1));

                dataObject.setValue("author", extractAuthor(resultSet, 3));
                dataObject.setValue("assignee", extractAssignees(resultSet, 4));

                for (int i = 5; i <= metadata.getColumnCount(); i++) {

                    // Column names are lower-cased and the c_ prefix stripped, e.g. C_TITLE
                    // becomes key "title".
                    String key = metadata.getColumnName(i).toLowerCase();
                    if (key.startsWith("c_")) {
                        key = key.substring(2);
                    }

                    Object value = resultSet.getObject(i);

                    dataObject.setValue(key, value);

                }

                result.add(dataObject);

            }

            return result;

        }

        @NotNull
        private SubterraURI extractUri(@NotNull ResultSet resultSet, int columnIndex) throws Exception {
            String workItemId = resultSet.getString(columnIndex);
            String workItemUri = JSWorkItem.getSubteraURI(projectId, workItemId, requestedRevision);
            return SubterraURI.fromString(workItemUri);
        }

        @NotNull
        private IUser extractAuthor(@NotNull ResultSet resultSet, int columnIndex) throws Exception {
            SubterraURI authorUri;
            // The author column holds either a URI string or a numeric key, depending on how the
            // database stores primary keys.
            if (db.useStringPKs()) {
                authorUri = stringToUri(resultSet.getString(columnIndex));
            } else {
                authorUri = idToUri(resultSet.getLong(columnIndex));
            }
            return new TrackerUser(dataService, authorUri);
        }

        @Nullable
        private IPObjectList extractAssignees(@NotNull ResultSet resultSet, int columnIndex) throws Exception {

            Array users = resultSet.getArray(columnIndex);
            // A null array means no assignees; the H2 queries always select null here.
            if (users == null) {
                return null;
            }

            List<SubterraURI> userUris = new LinkedList<SubterraURI>();
            if (db.useStringPKs()) {
                // The array element type must match the primary key mode, otherwise the cast
                // fails.
                userUris = stringToUriList((String[]) users.getArray());
            } else {
                userUris = idToUriList((Long[]) users.getArray());
            }

            List<TrackerUser> assignees = new LinkedList<TrackerUser>();
            for (SubterraURI userUri : userUris) {
                assignees.add(new TrackerUser(dataService, userUri));
            }
            
            return (IPObjectList) new PObjectList(dataService, assignees);
            
        }

        @NotNull
        private SubterraURI stringToUri(@NotNull String uriString) {
            return SubterraURI.fromString(uriString);
        }

        @NotNull
        private SubterraURI idToUri(long uriId) {
            return ObjectUtils.notNull(db.valueToUri(uriId));
        }

        @NotNull
        protected String uriToString(@NotNull SubterraURI uri) {
            String uriString = uri.toString();
            // Everything from the last '%' is dropped so the lookup uses the URI without its
            // revision suffix.
            int revisionIndex = uriString.lastIndexOf('%');
            return (revisionIndex < 0) ? uriString : uriString.substring(0, revisionIndex);
        }

        protected long uriToId(@NotNull SubterraURI uri) {
            // Throws if the database has no value for the URI, so the parameter is never left
            // unset.
            return (Long) ObjectUtils.notNull(db.uriToValue(uri, true));
        }

        @NotNull
        private List<SubterraURI> stringToUriList(@NotNull String[] uriStrings) {
            List<SubterraURI> uris = new LinkedList<SubterraURI>();
            for (String uriString : uriStrings) {
                uris.add(stringToUri(uriString));
            }
            return uris;
        }

        @NotNull
        private List<SubterraURI> idToUriList(@NotNull Long[] uriIds) {
            List<SubterraURI> uris = new LinkedList<SubterraURI>();
            for (Long uriId : uriIds) {
                uris.add(idToUri(uriId));
            }
            return uris;
        }

    }

    /**
     * Worker for all work items on document.
     */
    private static class DocWorkItemWorker extends BaseWorkItemWorker {

        @NotNull
        private final Document document;

        /**
         * Constructor.
         * 
         * @param db
         * @param dataService
         * @param document
         * @param requestedRevision
         */
        public DocWorkItemWorker(@NotNull IDb db, @NotNull IDataService dataService, @NotNull Document document, long requestedRevision) {
            super(db, dataService, document.getOldApi().getProjectId(), requestedRevision);
            this.document = document;
        }

        public void setParams(@NotNull PreparedStatement preparedStatement) throws Exception {
            SubterraURI documentUri = document.getOldApi().getUri();
            if (db.useStringPKs()) {
                // Exactly one parameter is bound, matching the single placeholder in the document
                // query.
                preparedStatement.setString(1, uriToString(documentUri));
            } else {
                preparedStatement.setLong(1, uriToId(documentUri));
            }
        }

    }

    /**
     * Worker for work item specified by URI.
     */
    private static class WorkItemWorker extends BaseWorkItemWorker {

        @NotNull
        private WorkItemReference workItemRef;

        /**
         * Constructor.
         * 
         * @param db
         * @param dataService
         * @param workItemRef
         * @param requestedRevision
         */
        public WorkItemWorker(@NotNull IDb db, @NotNull IDataService dataService, @NotNull WorkItemReference workItemRef, long requestedRevision) {
            super(db, dataService, workItemRef.projectId(), requestedRevision);
            this.workItemRef = workItemRef;
        }

        public void setParams(@NotNull PreparedStatement preparedStatement) throws Exception {
            SubterraURI workItemUri = SubterraURI.fromString(JSWorkItem.getSubteraURI(workItemRef));
            if (db.useStringPKs()) {
                preparedStatement.setString(1, uriToString(workItemUri));
            } else {
                preparedStatement.setLong(1, uriToId(workItemUri));
            }
        }

    }

    /**
     * Decided once at class load; a configuration change needs a restart to switch query sets.
     */
    private static final boolean H2_DATABASE = IsH2();

    @NotNull
    private static final String DOC_WORKITEM_QUERY_TEMPLATE = "SELECT w.c_id, w.c_rev, w.fk_uri_author, "
            + "(SELECT array_agg(a.fk_uri_user) FROM rel_workitem_user_assignee a WHERE a.fk_workitem = w.c_pk)%s "
            + "FROM workitem w WHERE w.fk_uri_module = ? AND w.c_deleted is false";

    @NotNull
    private static final String WORKITEM_QUERY_TEMPLATE = "SELECT w.c_id, w.c_rev, w.fk_uri_author, "
            + "(SELECT array_agg(a.fk_uri_user) FROM rel_workitem_user_assignee a WHERE a.fk_workitem = w.c_pk)%s "
            + "FROM workitem w WHERE w.c_uri = ? AND w.c_deleted is false";

    /**
     * H2 returns null in the assignee column in place of array_agg, keeping column positions
     * identical to the other query.
     */
    @NotNull
    private static final String H2_DOC_WORKITEM_QUERY_TEMPLATE = "SELECT w.c_id, w.c_rev, w.fk_uri_author, null%s "
            + "FROM workitem w WHERE w.fk_uri_module = ? AND w.c_deleted is false";

    @NotNull
    private static final String H2_WORKITEM_QUERY_TEMPLATE = "SELECT w.c_id, w.c_rev, w.fk_uri_author, null%s "
            + "FROM workitem w WHERE w.c_uri = ? AND w.c_deleted is false";

    @NotNull
    private final IDb db;
    @NotNull
    private final IDataService dataService;
    @NotNull
    private final Document document;
    @NotNull
    private final InternalReadOnlyTransaction transaction;
    
    private long requestedRevision;

    @Nullable
    private WorkItemFieldsEnum[] fields;
    
    private Map<String, IDbDataObject> workItemMap;

    /**
     * Constructor
     * 
     * @param db
     * @param dataService
     * @param document
     * @param transaction
     */
    public DbWorkItemProvider(@NotNull IDb db, @NotNull IDataService dataService, @NotNull Document document, @NotNull InternalReadOnlyTransaction transaction) {
        this.db = db;
        this.dataService = dataService;
        this.document = document;
        this.transaction = transaction;

        // Throws NumberFormatException if the document reference carries no numeric actual
        // revision.
        this.requestedRevision = Long.parseLong(document.getReference().actualRevision());
    }

    /**
     * Get requested revision of document.
     * 
     * @return requested revision.
     */
    public long getRequestedRevision() {
        return this.requestedRevision;
    }

    /**
     * Specify, which fields should be fetched from DB.
     * <p>
     * If you don't want any field, specify empty array.
     * </p>
     * 
     * @param fields specify which fields you want to load from DB.
     * @return this instance of data provider.
     */
    @NotNull
    public DbWorkItemProvider fields(@NotNull WorkItemFieldsEnum... fields) {
        // Must be called before the first getWorkItem, since the document query runs once and its
        // columns are then fixed.
        this.fields = fields;
        return this;
    }

    /**
     * Load work item from DB.
     * 
     * @param workItemRef of work item which should be loaded from DB.
     * @return loaded work item
     */
    @Nullable
    public IDbDataObject getWorkItem(@NotNull WorkItemReference workItemRef) {
        
        String workItemUri = JSWorkItem.getSubteraURI(workItemRef);

        // The document's items are loaded lazily on first request and cached for the life of this
        // provider.
        if (this.workItemMap == null) {
            this.workItemMap = loadDocWorkItems(this.document);
        }

        // A cached null entry counts as present, so items found too new are not reloaded and
        // return null.
        if (!this.workItemMap.containsKey(workItemUri)) {

            // It is a work item out of the document.
            
            IDbDataObject dataObject = loadWorkItem(workItemRef);
            // Null results are cached too, so a failed lookup is not repeated.
            this.workItemMap.put(workItemUri, dataObject);
            
        }

        return this.workItemMap.get(workItemUri);
        
    }

    /**
     * Load data of the existing work items on the given document.
     * <p>
     * There is special query for DB which returns the same columns, for both H2DB and PostgreDB.
     * </p>
     * <p>
     * Returned data objects will contain special 'revision' field which holds the revision of the data object.
     * </p>
     * 
     * @param document for which it should load work items.
     * @return map of work item URIs and loaded data objects
     */
    @NotNull
    private Map<String, IDbDataObject> loadDocWorkItems(@NotNull Document document) {

        // When the database has reached the requested revision, the head rows are only kept if
        // their revision does not exceed it.
        if (db.getHeadRevision() >= this.requestedRevision) {
            return loadDocWorkItemsFromHead(document);
        } else {
            return loadDocWorkItemsFromHeadAndCheckLast(document);
        }

    }

    /**
     * Currently, it is not used.
     * 
     * Load data of the existing work items on the given document.
     * <p>
     * There is special query for DB which returns the same columns, for both H2DB and PostgreDB.
     * </p>
     * <p>
     * Returned data objects will contain special 'revision' field which holds the revision of the data object.
     * </p>
     * 
     * @param document for which it should load work items.
     * @return map of work item URIs and loaded data objects
     */
    @NotNull
    @SuppressWarnings("unused")
    private Map<String, IDbDataObject> loadDocWorkItemsFromHistory(@NotNull Document document) {

        Map<String, IDbDataObject> workItemMap = new HashMap<String, IDbDataObject>();

        BaseWorkItemWorker worker = new DocWorkItemWorker(this.db, this.dataService, document, this.requestedRevision);
        List<IDbDataObject> workItemList = (List<IDbDataObject>) db.executeQuery(getDocWorkItemQuery(), worker, this.requestedRevision, false);

        if ((workItemList == null) || workItemList.isEmpty()) {
            return workItemMap;
        }

        for (IDbDataObject workItem : workItemList) {
            String uri = workItem.getId().toString();
            workItemMap.put(uri, workItem);
        }

        return workItemMap;

    }

    /**
     * Load data of the existing work items on the given document.
     * 
     * @param document
     * @return map of work item URIs and loaded data objects
     */
    @NotNull
    private Map<String, IDbDataObject> loadDocWorkItemsFromHead(@NotNull Document document) {

        Map<String, IDbDataObject> workItemMap = new HashMap<String, IDbDataObject>();

        DocWorkItemWorker worker = new DocWorkItemWorker(this.db, this.dataService, document, this.requestedRevision);
        List<IDbDataObject> workItemList = (List<IDbDataObject>) db.executeQuery(getDocWorkItemQuery(), worker, null, false);

        if ((workItemList == null) || workItemList.isEmpty()) {
            return workItemMap;
        }

        for (IDbDataObject workItem : workItemList) {

            String uri = workItem.getId().toString();
            Long revision = workItem.getRevision();

            // Rows changed after the requested revision are kept as null entries so getWorkItem
            // does not query them again.
            if ((revision == null) || (revision > this.requestedRevision)) {
                workItemMap.put(uri, null);
            } else {
                workItemMap.put(uri, workItem);
            }

        }

        return workItemMap;

    }

    /**
     * Load data of the existing work items on the given document and check if they have been modified since the document revision.
     * 
     * @param document
     * @return map of work item URIs and loaded data objects
     */
    @NotNull
    private Map<String, IDbDataObject> loadDocWorkItemsFromHeadAndCheckLast(@NotNull Document document) {

        Map<String, IDbDataObject> workItemMap = new HashMap<String, IDbDataObject>();

        // Called only if the requestedRevision is newer than the DB head revision.

        long dbHeadRevision = this.db.getHeadRevision();

        String projectId = document.getOldApi().getProjectId();

        DocWorkItemWorker worker = new DocWorkItemWorker(this.db, dataService, document, this.requestedRevision);
        List<IDbDataObject> workItemList = (List<IDbDataObject>) db.executeQuery(getDocWorkItemQuery(), worker, null, false);

        if ((workItemList == null) || workItemList.isEmpty()) {
            return workItemMap;
        }

        for (IDbDataObject workItem : workItemList) {

            String uri = workItem.getId().toString();
            Long revision = workItem.getRevision();

            boolean valid = false;
            if ((revision != null) && (revision <= this.requestedRevision)) {

                String id = (String) workItem.getValue("id");
                // This goes through the transaction per item, so it costs one lookup for every row
                // on the document.
                Long lastRevision = getWorkItemLastRevision(projectId, id);

                // The row is only usable if the item's last repository revision is already
                // synchronized into the database; otherwise the head row may be stale.
                if ((lastRevision != null) && (dbHeadRevision >= lastRevision)) {
                    // The work item has not been modified since the requestedRevision.
                    valid = true;
                }

            }

            if (valid) {
                workItemMap.put(uri, workItem);
            } else {
                workItemMap.put(uri, null);
            }

        }

        return workItemMap;

    }

    /**
     * Load the work item from DB.
     * 
     * @param workItemRef
     * @return
     */
    @Nullable
    private IDbDataObject loadWorkItem(@NotNull WorkItemReference workItemRef) {

        // The head comparison here mirrors loadDocWorkItems for items outside the document.
        if (db.getHeadRevision() >= this.requestedRevision) {

            // The database is newer than the requested revision or has the same revision.
            // We can check last work item revision on the head in given context.

            return loadWorkItemFromHead(workItemRef);

        } else {

            // We have the requestedRevision and it is newer than actually synchronized revision in the
            // database.
            // We should get the given work items last update revision from the project and check if we already
            // have it synchronized.

            Long lastRevision = getWorkItemLastRevision(workItemRef.projectId(), workItemRef.id());

            if ((lastRevision != null) && (db.getHeadRevision() >= lastRevision)) {

                // It means we have the database ready for this work item.
                // The database is newer to the last work item revision but it can be already updated with some other change
                // revision.
                // The work item has not been modified since the requestedRevision.
                
                return loadWorkItemFromHead(workItemRef);
                
            }

            // The item changed in a revision the database has not yet synchronized, so no row can
            // be trusted.
            return null;

        }
        
    }

    /**
     * Currently, it is not used.
     * 
     * @param workItemRef
     * @return
     */
    @Nullable
    @SuppressWarnings("unused")
    private IDbDataObject loadWorkItemFromHistory(@NotNull WorkItemReference workItemRef) {

        WorkItemWorker worker = new WorkItemWorker(this.db, this.dataService, workItemRef, this.requestedRevision);
        List<IDbDataObject> workItemList = (List<IDbDataObject>) db.executeQuery(getWorkItemQuery(), worker, this.requestedRevision, false);

        if ((workItemList == null) || !workItemList.iterator().hasNext()) {
            return null;
        }

        IDbDataObject workItem = workItemList.iterator().next();
        return workItem;

    }

    /**
     * Load the work item from head.
     * 
     * @param workItemRef
     * @return
     */
    @Nullable
    private IDbDataObject loadWorkItemFromHead(@NotNull WorkItemReference workItemRef) {

        WorkItemWorker worker = new WorkItemWorker(this.db, this.dataService, workItemRef, this.requestedRevision);
        List<IDbDataObject> workItemList = (List<IDbDataObject>) db.executeQuery(getWorkItemQuery(), worker, null, false);

        if ((workItemList == null) || !workItemList.iterator().hasNext()) {
            return null;
        }

        IDbDataObject workItem = workItemList.iterator().next();
        Long revision = workItem.getRevision();

        // A head row newer than the requested revision cannot represent that revision, so nothing
        // is returned.
        if ((revision == null) || (revision > this.requestedRevision)) {
            return null;
        }

        return workItem;

    }

    /**
     * Expand query for specific fields.
     * <p>
     * If {@code fields} are {@code null} then the query is returned without additional fields.
     * </p>
     * 
     * @param queryTemplate to expand for fields.
     * @return expanded query template
     */
    @NotNull
    private String expandQueryForFields(@NotNull String queryTemplate) {

        StringBuilder sb = new StringBuilder();

        if (this.fields != null) {
            for (WorkItemFieldsEnum field : this.fields) {
                // Each enum value is appended as a column, e.g. fields TITLE and STATUS give ",
                // w.c_TITLE, w.c_STATUS", which the worker maps back to "title" and "status".
                sb.append(", w.c_").append(field);
            }
        }

        // With no fields set the placeholder becomes empty and only the four fixed columns are
        // selected.
        return String.format(queryTemplate, sb.toString());

    }
    
    /**
     * Get information about the given work item last revision.
     * 
     * @param projectId
     * @param workItemId
     * @return
     */
    @Nullable
    private Long getWorkItemLastRevision(@NotNull String projectId, @NotNull String workItemId) {

        // A null revision selects the head version of the item.
        InternalWorkItem workItem = (InternalWorkItem) ((WorkItemSelector) this.transaction.workItems().getBy().revision(null))
                .ids(projectId, workItemId);

        String lastRevisionString = workItem.getOldApi().getLastRevision();

        if (lastRevisionString == null) {
            return null;
        }

        return Long.parseLong(lastRevisionString);
        
    }

    /**
     * Build the appropriate query to select work items related to the specified document.
     * 
     * @return SQL query
     */
    private String getDocWorkItemQuery() {

        String queryTemplate;

        if (H2_DATABASE) {
            queryTemplate = H2_DOC_WORKITEM_QUERY_TEMPLATE;
        } else {
            queryTemplate = DOC_WORKITEM_QUERY_TEMPLATE;
        }

        return expandQueryForFields(queryTemplate);

    }

    /**
     * Build the appropriate query to select a single work item.
     * 
     * @return SQL query
     */
    private String getWorkItemQuery() {

        String queryTemplate;

        if (H2_DATABASE) {
            queryTemplate = H2_WORKITEM_QUERY_TEMPLATE;
        } else {
            queryTemplate = WORKITEM_QUERY_TEMPLATE;
        }

        return expandQueryForFields(queryTemplate);

    }

    /**
     * @return {@code true} if we are running on H2DB database otherwise {@code false}
     */
    private static boolean IsH2() {
        // An empty or blank internal PostgreSQL setting is taken to mean H2 is in use.
        return (StringUtils.getNullIfEmptyTrimmed(Configuration.getInstance().database().internalPG()) == null);
    }

}

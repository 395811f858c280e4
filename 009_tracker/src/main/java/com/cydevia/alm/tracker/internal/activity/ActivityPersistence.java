/*
 * Stores activities as documents in a search index and reads them back, with paged search, lookup
 * by global id, in-place replacement and age- or count-based deletion. createDocument flattens an
 * Activity into indexed fields plus "_stored" copies, and convertToActivity rebuilds an Activity
 * from those stored copies. Queries pass through addContextToQuery and parseQuery, so user text is
 * limited to the projects or locations visible in the calling context. Every index call goes
 * through the ActivityPersistenceWrapper built in the constructor, and its IOExceptions are
 * rethrown unchecked. The field names written in createDocument must match those read in
 * convertToActivity and those used in query strings.
 */
package com.cydevia.alm.tracker.internal.activity;

import com.cydevia.alm.tracker.activity.Activity;
import com.cydevia.alm.tracker.activity.ActivityComment;
import com.cydevia.alm.tracker.activity.ActivityCustomValue;
import com.cydevia.alm.tracker.activity.IActivitySource;
import com.cydevia.alm.tracker.activity.IActivityStreamService;
import com.cydevia.alm.tracker.activity.UserAndProjectResolver;
import com.cydevia.alm.tracker.internal.persistence.LocationIndexFunction;
import com.cydevia.cluster.ClusterService;
import com.cydevia.core.util.MeasureTime;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.ThreadSafeDateFormatWrapper;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.subterra.index.IIndexDocument;
import com.cydevia.subterra.index.IIndexQuery;
import com.cydevia.subterra.index.IIndexSort;
import com.cydevia.subterra.index.IIndexTerm;
import com.cydevia.subterra.index.ISparseList;
import com.cydevia.subterra.index.impl.LuceneWrapper;
import com.cydevia.subterra.index.impl.query.processing.QueryPreprocessor;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Both write paths, persist and update, build documents with createDocument, so a field added
 * there is written in both cases.
 */
public class ActivityPersistence {
    private static final Logger log = Logger.getLogger(ActivityPersistence.class);
    private static final String INDEX_NAME = "Activities";

    /**
     * Public field-name constant that no method here reads or writes.
     */
    @NotNull
    public static final String CHANGED_FIELDS = "changed-fields";
    /**
     * May be null; then project, location and user-name lookups are skipped, names fall back to
     * ids, and queries get no context restriction.
     */
    private final UserAndProjectResolver resolver;
    /**
     * Used only to look up an activity source's prefix when reading. If it is null, activities are
     * read back without custom values.
     */
    private IActivityStreamService activityStreamService;
    private QueryPreprocessor queryPreprocessor;
    private ActivityPersistenceWrapper indexWrapper;

    /**
     * The persistence folder and the optional cluster service go only to the index wrapper.
     */
    public ActivityPersistence(File persistenceFolder, UserAndProjectResolver resolver, IActivityStreamService activityStreamService, @Nullable ClusterService clusterService) {
        this.resolver = resolver;
        this.activityStreamService= activityStreamService;
        this.queryPreprocessor = new ActivityQueryPreprocessor();
        this.indexWrapper = new ActivityPersistenceWrapper(persistenceFolder, clusterService);
    }

    /**
     * Builds every document before it writes any, so a failure in createDocument, such as a null
     * prefix, leaves the whole batch unwritten.
     */
    public void persist(List<Activity> activities) {
        try {
            List<IIndexDocument> documents = createDocuments(activities);
            indexWrapper.addToIndex(documents);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    protected List<IIndexDocument> createDocuments(List<Activity> activities) {
        List<IIndexDocument> documents = new ArrayList<>();
        for (Activity activity : activities) {
            documents.add(createDocument(activity));
        }
        return documents;
    }

    /**
     * Reverses createDocument using only stored fields: sourceId, activityId, contextId, type,
     * info_stored, timestamp_stored, user_stored, resourceLocations_stored and the prefixed
     * custom-value fields.
     */
    private Activity convertToActivity(IIndexDocument doc) {
        String sourceId = doc.getFieldValue("sourceId");
        String id = doc.getFieldValue("activityId");
        String prefix = null;
        // The prefix comes from the live activity source, not from the document. A missing service
        // or source gives a null prefix and an empty custom-value map.
        if (activityStreamService != null) {
            IActivitySource activitySource = this.activityStreamService.getActivitySource(sourceId);
            prefix = activitySource !=null ? activitySource.getPrefix() : null;
        }
        String contextString = doc.getFieldValue("contextId");
        // addDocumentField skips an absent context, so an empty or missing contextId field means a
        // null context.
        IContextId contextId = ObjectUtils.emptyString(contextString) ? null : ContextId.getContextIdFromString(contextString);
        String type = doc.getFieldValue("type");
        String info = doc.getFieldValue("info_stored");
        Date timestamp;
        try {
            // timestamp_stored is always written with the same millisecond-precision format, so
            // the parse restores the full timestamp. A document without it fails here with an
            // unchecked exception.
            timestamp = TIMESTAMP_STORE_FORMAT.parse(doc.getFieldValue("timestamp_stored"));
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        String user = doc.getFieldValue("user_stored");
        // A LinkedHashSet keeps the deserialized locations in the order they were serialized.
        Set<ILocation> resourceLocs= new LinkedHashSet<>(Location.deserializeLocations(doc.getFieldValue("resourceLocations_stored")));
        Map<String,ActivityCustomValue> values = readCustomValues(doc, prefix);
        return new Activity(sourceId, id, prefix, contextId, type, Text.html(info), timestamp, user ,resourceLocs, values);
    }

    /**
     * The last argument of addField is true only for these names. Every other field, including
     * ids, timestamps and HAS_VALUE, is passed false and matched on its whole value.
     */
    protected static List<String> TOKENIZED_FIELDS = Arrays.asList("info", "user", "FULL__TEXT");

    /**
     * Each filled field name is collected into filledFields and turned into a HAS_VALUE entry at
     * the end. Searchable text from context, type, info, user and comments is gathered into
     * allText for the default FULL__TEXT field.
     */
    private IIndexDocument createDocument(Activity activity) {
        IIndexDocument doc = LuceneWrapper.createDocument();
        Set<String> filledFields = new HashSet<>();
        StringBuilder allText = new StringBuilder();
        // documentId is the key that getActivity, update and cleanUpByCount look up. It is indexed
        // but not stored, so convertToActivity cannot read it back.
        addDocumentField("documentId", activity.getGlobalId(), false, filledFields, doc);
        addDocumentField("sourceId", activity.getSourceId(), true, filledFields, doc);
        addDocumentField("activityId", activity.getId(), true, filledFields, doc);
        addContextFields(activity, doc, allText, filledFields);
        //type
        addDocumentField("type", activity.getType(), true, filledFields, doc);
        appendFullText(allText, activity.getType());
        //info
        String plainInfo = convertToPlain(activity.getInfo());
        addDocumentField("info", plainInfo, false, filledFields, doc);
        addDocumentField("info_stored", convertToHtml(activity.getInfo()), true, filledFields, doc);
        appendFullText(allText, plainInfo);
        //timestamp
        addTimestampFields(activity, doc, filledFields);
        //user
        String userId = activity.getUserId();
        String userName = getUserName(userId);
        // Indexing "name id" in one tokenized field lets a user: query match either the display
        // name or the id.
        addDocumentField("user", userName + " " + userId, false, filledFields, doc);
        addDocumentField("user_stored", userId, true, filledFields, doc);
        appendFullText(allText, userId);
        appendFullText(allText, userName);
        addResourceLocationsFields(activity, filledFields, doc);
        //comments
        //all text
        fillCommentText(activity, allText);
        //custom values
        addCustomValues(doc, activity, filledFields);

        // A null filledFields keeps FULL__TEXT and HAS_VALUE themselves out of the HAS_VALUE list.
        addDocumentField("FULL__TEXT", allText.toString(), false, null, doc);
        //lets queries search by field presence, e.g. for custom values that don't exist
        for (String filledField : filledFields) {
            addDocumentField("HAS_VALUE", filledField, false, null, doc);
        }
        return doc;
    }

    /**
     * Writes four timestamp forms: "timestamp" with the day only, "timestamp_cleaning" with the
     * day of the latest activity or comment time, "timestamp_sorting" with the full-precision
     * latest time, and "timestamp_stored" with the activity's own full-precision time.
     */
    protected void addTimestampFields(Activity activity, IIndexDocument doc, Set<String> filledFields) {
        addDocumentField("timestamp", getTimestampString(activity.getTimestamp()), false, filledFields, doc);
        addDocumentField("timestamp_cleaning", getTimestampCleaningString(activity), false, filledFields, doc);
        addDocumentField("timestamp_sorting", getTimestampSortingString(activity), false, filledFields, doc);
        addDocumentField("timestamp_stored", getTimestampStoreString(activity.getTimestamp()), true, filledFields, doc);
    }

    /**
     * Null or empty values are dropped entirely, so they get no field and no HAS_VALUE entry. This
     * lets queries like NOT HAS_VALUE:project find activities without that field.
     */
    protected void addDocumentField(String id, String value, boolean stored, Set<String> filledFields, IIndexDocument document) {
        if (!ObjectUtils.emptyString(value)) {
            if (filledFields != null) {
                filledFields.add(id);
            }
            document.addField(id, value, stored, TOKENIZED_FIELDS.contains(id));
        }
    }

    /**
     * With no context, the location still defaults to "/" and is indexed. The resolver is still
     * called with a null context.
     */
    protected void addContextFields(Activity activity, IIndexDocument doc, StringBuilder allText, Set<String> filledFields) {
        IContextId contextId = activity.getContextId();
        if (contextId != null) {
            String contextString = contextId.toNormalizedString();
            addDocumentField("contextId", contextString, true, filledFields, doc);
        }
        ILocation location = resolver != null ? resolver.getLocationForContextId(contextId) : null;
        String locationString = location != null ? location.getLocationPath() : "/";
        addDocumentField("location", locationString, false, filledFields, doc);
        // These tree entries are what getContextQuery matches with location.tree:"path" for
        // non-project contexts.
        String[] locationData = LocationIndexFunction.getIndexingData(location, true);
        for (String element : locationData) {
            addDocumentField("location.tree", element, false, filledFields, doc);
        }
        String project = getProjectId(activity);
        addDocumentField("project", project, false, filledFields, doc);
        appendFullText(allText, project);
        // Adds the project's display name as well as its id to the full text, so both can be
        // searched without a field prefix.
        appendFullText(allText, resolver != null ? resolver.getProjectName(project) : null);
    }

    /**
     * locations in which the resources were
     */
    private void addResourceLocationsFields(Activity activity, Set<String> filledFields, IIndexDocument doc) {
        // The stored serialization rebuilds the set on read. The tree entries are indexed only,
        // for location-based queries.
        Set<ILocation> resourceLocs = activity.getResourceLocations();
        addDocumentField("resourceLocations_stored", Location.serialize(resourceLocs), true, filledFields, doc);
        for (ILocation loc : resourceLocs) {
            for (String strLocElem : LocationIndexFunction.getIndexingData(loc, true)) {
                addDocumentField("resourceLocations.tree", strLocElem, false, filledFields, doc);
            }
        }
    }

    private String getProjectId(Activity activity) {
        return resolver != null ? resolver.getProjectIdForContextId(activity.getContextId()) : null;
    }

    /**
     * Throws for a null prefix even when the activity has no custom values, so persist or update
     * fails for the whole batch.
     */
    private void addCustomValues(IIndexDocument doc, Activity activity, Set<String> filledFields) {
        if (activity.getPrefix() == null) {
            throw new RuntimeException("Activity prefix cannot be null: " + activity.getId());
        }
        Map<String, ActivityCustomValue> values = activity.getCustomValues();
        if (values != null) {
            for (Map.Entry<String, ActivityCustomValue> entry : values.entrySet()) {
                ActivityCustomValue activityValue = entry.getValue();
                List<String> list = activityValue.getValues();
                for (String value : list) {
                    // Each value of a multi-valued custom field becomes its own "prefix.key"
                    // field. For example, prefix "wi", key "status" and values [open, new] give
                    // two "wi.status" fields, which readCustomValues merges back into one list.
                    addDocumentField(activity.getPrefix() + "." + entry.getKey(), value, true, filledFields, doc);
                }
            }
        }
    }

    /**
     * Comments are searchable only through FULL__TEXT. They are not stored, so activities read
     * back from the index carry no comments.
     */
    protected void fillCommentText(Activity activity, StringBuilder allText) {
        for (ActivityComment comment : activity.getComments()) {
            appendFullText(allText, convertToPlain(comment.getText()));
            String commentUserId = comment.getUserId();
            appendFullText(allText, commentUserId);
            appendFullText(allText, getUserName(commentUserId));
        }
    }

    private String convertToPlain(Text text) {
        return text != null ? text.convertToPlainText().getContent() : "";
    }

    private String convertToHtml(Text text) {
        return text != null ? text.convertToHTML().getContent() : "";
    }

    /**
     * The trailing space keeps adjacent pieces from running together into a single token.
     */
    protected void appendFullText(StringBuilder allText, String str) {
        if (str != null) {
            allText.append(str).append(" ");
        }
    }

    /**
     * A fixed-width pattern, year down to four-digit milliseconds, so string order matches time
     * order. This is what lets timestamp_sorting be sorted as a string.
     */
    private static final DateFormat TIMESTAMP_STORE_FORMAT = new ThreadSafeDateFormatWrapper(new SimpleDateFormat("yyyyMMddHHmmssSSSS"));

    private String getTimestampStoreString(Date timestamp) {
        return TIMESTAMP_STORE_FORMAT.format(timestamp);
    }

    private String getTimestampCleaningString(Activity activity) {
        Date latest = getLatestDate(activity);
        return TIMESTAMP_FORMAT.format(latest);
    }

    /**
     * Returns the activity time unless a comment is later. Comments without a timestamp are
     * ignored. Cleanup and sorting use this value, so a new comment keeps an old activity alive
     * and moves it up in the listing.
     */
    protected Date getLatestDate(Activity activity) {
        Date latest = activity.getTimestamp();
        List<ActivityComment> comments = activity.getComments();
        for (ActivityComment comment : comments) {
            Date commentTimestamp = comment.getTimestamp();
            if (commentTimestamp != null) {
                if (commentTimestamp.compareTo(latest) > 0) {
                    latest = commentTimestamp;
                }
            }
        }
        return latest;
    }

    private String getTimestampSortingString(Activity activity) {
        Date latest = getLatestDate(activity);
        return TIMESTAMP_STORE_FORMAT.format(latest);
    }

    /**
     * Day-only pattern, e.g. "20240131", used for the coarse timestamp field and for day-based
     * cleanup ranges.
     */
    private static final DateFormat TIMESTAMP_FORMAT = new ThreadSafeDateFormatWrapper(new SimpleDateFormat("yyyyMMdd"));

    private String getTimestampString(Date timestamp) {
        return TIMESTAMP_FORMAT.format(timestamp);
    }

    /**
     * @return userName if found else userId
     */
    private String getUserName(String userId) {
        // A null resolver or an unknown user gives back the id, so the user fields are never
        // filled with "null".
        String result = resolver != null ? resolver.getUserName(userId) : null;
        if (result == null) {
            return userId;
        } else {
            return result;
        }
    }

    /**
     * The context restriction is added before parsing. offset and count are passed to the index
     * for paging, and results come back sorted by createSort.
     */
    public List<Activity> listActivities(IContextId contextId, String queryString, int offset, int count) {
        // A null resolver leaves the query unrestricted.
        queryString = addContextToQuery(contextId, queryString);
        List<Activity> result = new ArrayList<>();
        IIndexQuery query = parseQuery(queryString);
        IIndexSort sort = createSort();
        try {
            ISparseList<IIndexDocument> list = indexWrapper.searchIndex(query, sort, offset, count);
            List<IIndexDocument> dataList = list.getDataList();
            for (IIndexDocument doc : dataList) {
                result.add(convertToActivity(doc));
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    /**
     * The parentheses keep an OR inside either part from escaping the AND. For example, "type:x"
     * and context query C become "(type:x) AND (C)", and an empty query becomes just C.
     */
    protected String addContextToQuery(IContextId contextId, String queryString) {
        if (resolver != null) {
            String contextQuery = getContextQuery(contextId);
            if (ObjectUtils.emptyString(queryString)) {
                queryString = contextQuery;
            } else {
                queryString = "(" + queryString + ") AND (" + contextQuery + ")";
            }
        }
        return queryString;
    }

    /**
     * Builds a query string over the project, location.tree and HAS_VALUE fields. The branch
     * depends on whether the context itself belongs to a project.
     */
    protected String getContextQuery(IContextId contextId) {
        List<String> projects = resolver.getVisibleProjectsForCurrentUserInContext(contextId);
        String projectId = resolver.getProjectIdForContextId(contextId);
        String contextQuery;
        if (projectId != null) {
            if (projects.isEmpty()) {
                // Matches nothing: inside a project context with no visible projects, every
                // activity is hidden.
                contextQuery = "*:* AND NOT *:*";
            } else {
                // Matches the context's own project or activities that have no project field at
                // all.
                contextQuery = "project:\"" + projectId + "\" OR (*:* AND NOT " + "HAS_VALUE" + ":" + "project" + ")";
            }
        } else {
            // Outside a project this uses the resolver's location for the context. Activities
            // without a project under that location match, as do activities in any visible
            // project, listed as quoted ORs, e.g. project:("a" OR "b").
            ILocation location = resolver.getLocationForContextId(contextId);
            String locationString = location.getLocationPath();
            contextQuery = "(location.tree:\"" + locationString + "\" AND NOT " + "HAS_VALUE" + ":" + "project" + ")";
            if (!projects.isEmpty()) {
                contextQuery += " OR " + "project" + ":(";
                boolean first = true;
                for (String project : projects) {
                    if (first) {
                        first = false;
                    } else {
                        contextQuery += " OR ";
                    }
                    contextQuery += "\"" + project + "\"";
                }
                contextQuery += ")";
            }
            // This final clause adds every activity with no project field to the match.
            contextQuery += " OR (*:* AND NOT " + "HAS_VALUE" + ":" + "project" + ")";
        }
        return contextQuery;
    }

    /**
     * A null or blank string becomes a match-all query. Otherwise unqualified terms search
     * FULL__TEXT with the analyzer of the "Activities" index, after ActivityQueryPreprocessor
     * rewrites the query.
     */
    protected IIndexQuery parseQuery(String queryString) {
        IIndexQuery query;
        if (queryString != null && !queryString.trim().isEmpty()) {
            LuceneWrapper.IQueryParser parser = LuceneWrapper.createQueryParser("FULL__TEXT", indexWrapper.getWrapper().getAnalyzer(INDEX_NAME));
            try {
                query = this.queryPreprocessor.preprocess(INDEX_NAME, queryString, parser);
            } catch (LuceneWrapper.ParseException e) {
                // Parse errors reach the user with a localized message that includes the query
                // text.
                throw new UserFriendlyRuntimeException(Localization.getString("core.tracker.message.failedToParseQuery") + Localization.getString("definition.colon") + " " + queryString, e);
            }
        } else {
            query = LuceneWrapper.createAllDocumentsQuery();
        }
        return query;
    }

    /**
     * Returns all custom values, that belongs to given prefix, mapped in returned
     * map with their short names.
     */
    private Map<String, ActivityCustomValue> readCustomValues(IIndexDocument doc, String prefix) {
        // Field names are stripped of "prefix." by skipping prefix length plus one. For example,
        // prefix "wi" turns "wi.status" into "status". Repeated names collect their values in
        // field order, and a LinkedHashMap keeps the order in which names first appear.
        Map<String, ActivityCustomValue> result = new LinkedHashMap<>();
        List<IIndexDocument.IIndexField> fields = doc.getFields();
        for (com.cydevia.subterra.index.IIndexDocument.IIndexField field : fields) {
            String name = field.getName();
            if (prefix != null && name.startsWith(prefix)) {
                name = name.substring(prefix.length() + ".".length());
                if (!result.containsKey(name)) {
                    result.put(name, new ActivityCustomValue(field.getValue()));
                } else {
                    ActivityCustomValue value = result.get(name);
                    List<String> values = new ArrayList<>(value.getValues());
                    values.add(field.getValue());
                    result.put(name, new ActivityCustomValue(values));
                }
            }
        }
        return result;
    }

    /**
     * Returns null when nothing matches.
     */
    public Activity getActivity(String globalId) {
        IIndexQuery query = LuceneWrapper.createTermQuery(createDocumentIdTerm(globalId));
        try {
            // Asks for two hits only so that a duplicate documentId can be detected and logged.
            // The first hit is returned either way.
            ISparseList<IIndexDocument> sparseList = indexWrapper.searchIndex(query, null, 0, 2);
            List<IIndexDocument> list = sparseList.getDataList();
            if (list.isEmpty()) {
                return null;
            } else {
                if (list.size() > 1) {
                    log.warn("More than one activity found in persistence for globalId: " + globalId);
                }
                return convertToActivity(list.get(0));
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each activity's new document replaces the one whose documentId term equals its global id, so
     * the term and the new document share the same key.
     */
    public void update(List<Activity> activities) {
        Collection<LuceneWrapper.RefreshPair> pairs = new ArrayList<>();
        for (Activity activity : activities) {
            pairs.add(new LuceneWrapper.RefreshPair(createDocumentIdTerm(activity), new LuceneWrapper.RefreshPair.DocumentAccessor(createDocument(activity))));
        }
        try {
            indexWrapper.refreshInIndex(pairs);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    protected IIndexTerm createDocumentIdTerm(Activity activity) {
        return LuceneWrapper.createTerm("documentId", activity.getGlobalId());
    }

    protected IIndexTerm createDocumentIdTerm(String globalId) {
        return LuceneWrapper.createTerm("documentId", globalId);
    }

    /**
     * @param daysLimit
     *            older than
     */
    public void cleanUp(String sourceId, String type, Integer daysLimit, Integer countLimit) {
        // With both limits null nothing is deleted. Otherwise the base query is
        // "sourceId:<sourceId>", optionally ANDed with "type:<type>", with the values inserted
        // unquoted. Day-based deletion runs before count-based deletion.
        if (daysLimit == null && countLimit == null) {
            return;
        } else {
            String query = "sourceId" + ":" + sourceId;
            if (type != null) {
                query += " AND " + "type" + ":" + type;
            }
            if (daysLimit != null) {
                cleanUpByDays(query, daysLimit);
            }
            if (countLimit != null) {
                cleanUpByCount(query, countLimit);
            }
        }
    }

    /**
     * Day string for the epoch, the lower bound of every cleanup range. It must stay below
     * TIMESTAMP_FORMAT, because static fields are initialized in textual order.
     */
    private static final String MIN_TIMESTAMP = TIMESTAMP_FORMAT.format(new Date(0));

    private void cleanUpByDays(String queryString, Integer daysLimit) {
        MeasureTime time = new MeasureTime();
        // One extra day is subtracted. For example, daysLimit 30 on the 31st of a month gives a
        // limit day about 31 days back. The [MIN TO limit] range includes both ends, so activities
        // whose latest day is that day or earlier are removed.
        long limitMillis = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysLimit.intValue() + 1);
        String limit = TIMESTAMP_FORMAT.format(new Date(limitMillis));
        queryString += " AND " + "timestamp_cleaning" + ":[" + MIN_TIMESTAMP + " TO " + limit + "]";
        IIndexQuery query = parseQuery(queryString);
        try {
            indexWrapper.removeFromIndex(query);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        } finally {
            log.info(String.format("Cleanup activities older than %d days with query: %s, took: %ss.", daysLimit, queryString, time.getSecondsString()));
        }
    }

    /**
     * offset is the number of activities to keep. Hits are sorted by createSort, every hit past
     * that position is read 500 at a time and deleted by documentId, and the same offset is
     * queried again until it returns nothing.
     */
    private void cleanUpByCount(String queryString, int offset) {
        MeasureTime time = new MeasureTime();
        IIndexQuery query = parseQuery(queryString);
        IIndexSort sort = createSort();
        try {
            List<IIndexDocument> list;
            while ((list = search(query, sort, offset, 500)).size() != 0) {
                List<IIndexTerm> termsToDelete = list.stream().map(doc -> {
                    // documentId is not stored, so the key is rebuilt from the stored sourceId and
                    // activityId. It only matches when Activity.getGlobalId produced the same
                    // "sourceId/id" string.
                    String sourceId = ObjectUtils.notNull(doc.getFieldValue("sourceId"));
                    String id = ObjectUtils.notNull(doc.getFieldValue("activityId"));
                    String globalId = createGlobalId(sourceId, id);
                    IIndexTerm term = createDocumentIdTerm(globalId);
                    return term;
                }).collect(Collectors.toList());
                this.indexWrapper.removeFromIndex(termsToDelete);
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        } finally {
            log.info(String.format("Cleanup activities by max count of %d items with query: %s, took: %ss.", offset, queryString, time.getSecondsString()));
        }
    }

    /**
     * Joins with a slash, e.g. "jira" and "42" give "jira/42". cleanUpByCount depends on this
     * shape to find documents.
     */
    @NotNull
    public static String createGlobalId(@NotNull String sourceId, @NotNull String id) {
        return sourceId + "/" + id;
    }

    @NotNull
    private List<IIndexDocument> search(@NotNull IIndexQuery query, @NotNull IIndexSort sort, int offset, int limit) throws IOException {
        return indexWrapper.searchIndex(query, sort, offset, limit).getDataList();
    }

    /**
     * Sorts on timestamp_sorting, the full-precision latest time of an activity and its comments,
     * with the flag set to true. Listing and count-based cleanup share this order.
     */
    protected IIndexSort createSort() {
        IIndexSort sort = LuceneWrapper.createSort();
        sort.addStringField("timestamp_sorting", true);
        return sort;
    }

}

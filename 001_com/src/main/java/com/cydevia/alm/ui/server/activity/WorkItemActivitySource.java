/*
 * Turns work item creation, update and deletion into published activity-stream entries, and lets
 * users read and add comments tied to the activity of one revision. processCreate, processUpdate
 * and processDelete render an HTML summary through the renderFor methods. They then hand it to
 * process, which builds and publishes an Activity through the service supplied by registered;
 * nothing is published while that service is unset. Comments on an activity are ordinary root
 * comments of the work item whose title is a fixed localized prefix plus the revision name.
 * addComment reuses or creates that root, and getComments collects it with all its descendants. On
 * update, added comments under such titles only refresh the activity of their revision, and a new
 * update activity is published only for other changes.
 */
package com.cydevia.alm.ui.server.activity;

import com.cydevia.alm.server.api.transaction.ReadOnlyTransactionImpl;
import com.cydevia.alm.server.services.approvals.ReadOnlyFieldsProvider;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.tracker.activity.Activity;
import com.cydevia.alm.tracker.activity.ActivityComment;
import com.cydevia.alm.tracker.activity.ActivityCustomValue;
import com.cydevia.alm.tracker.activity.IActivityStreamService;
import com.cydevia.alm.tracker.importer.docanalysis.rules.InvalidArgumentException;
import com.cydevia.alm.tracker.internal.FeatureSelectionUtils;
import com.cydevia.alm.tracker.internal.activity.ActivityHelper;
import com.cydevia.alm.tracker.model.IComment;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSFieldDiff;
import com.cydevia.alm.ui.server.tracker.WithUiRoleContext;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IPersistencePolicy;
import com.cydevia.platform.persistence.diff.IChange;
import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.service.repository.IRevisionMetaData;
import com.cydevia.portal.server.IJSObjectTransformer;
import com.cydevia.portal.server.NotificationHTMLBuilder;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.renderers.FeatureSelectionHistoryRenderer;
import com.cydevia.portal.server.renderers.HistoryRenderer;
import com.cydevia.portal.shared.Styles;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;
import com.cydevia.subterra.base.location.ILocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkItemActivitySource extends AbstractActivitySource implements IActivitySourceInternal {

    /**
     * Result of comparing the removed and added versions of one comment in a field diff;
     * getCommentStatusById returns null when the resolved flag did not flip either way.
     */
    private enum CommentStatus {
        RESOLVED,
        REOPEN
    }

    /**
     * Each constant pairs the id stored as the activity type, which getTypes and getTypeLabels
     * also expose, with a localized label shown in bold at the head of the rendered HTML. The
     * labels are resolved once, when the enum is initialized.
     */
    private enum Type {
        CREATE("created", Localization.getString("activity.workitem.type.created")), UPDATE("updated", Localization.getString("activity.workitem.type.updated")), DELETE("deleted", Localization.getString("activity.workitem.type.deleted"));

        private String id;
        private String label;

        Type(String id, String label) {
            this.id = id;
            this.label = label;
        }

        public String getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * A root comment is bound to an activity only by its title being this prefix followed by the
     * revision name. createCommentTitle builds such titles, and detectOtherChanges strips the
     * prefix to recover the revision, so both sides depend on this one value.
     */
    private static final String COMMENT_TITLE_PREFIX = Localization.getString("activity.workitem.commentForRevision") + ": ";

    /**
     * Key of the custom value holding the work item's data revision; getRevision reads it back
     * without checking whether the entry exists.
     */
    public static final String REVISION = "revision";

    public static final String PREFIX = "workitem";

    /**
     * Set only by registered. process returns early while it is null, and getWorkItem hands it to
     * ActivityHelper to resolve the work item of an activity.
     */
    private IActivityStreamService activityService;

    /**
     * Built once from Type.values() in declaration order (created, updated, deleted) and wrapped
     * unmodifiable, so the shared list returned by getTypes cannot be changed by callers.
     */
    private static final List<String> TYPES;
    static {
        List<String> typeIds = new ArrayList<>();
        for (Type type : Type.values()) {
            typeIds.add(type.getId());
        }
        TYPES = Collections.unmodifiableList(typeIds);
    }

    /**
     * Must be called before activities can be published or work items resolved from activities,
     * because both paths use the stored service.
     */
    public void registered(IActivityStreamService service) {
        this.activityService = service;
    }

    @Override
    public String getId() {
        return "workitems";
    }

    public String getPrefix() {
        return PREFIX;
    }

    /**
     * Global id is the source id plus the local id; for example revision "1234", project "P" and
     * work item "WI-7" give "workitems/1234/P/WI-7". processUpdate passes it to updateActivity.
     */
    protected String createActivityGlobalId(IWorkItem workItem, String revision) {
        return getId() + "/" + createActivityId(workItem, revision);
    }

    /**
     * Revision comes first, then project id, then work item id, for example "1234/P/WI-7"; process
     * passes the same format to the Activity it publishes.
     */
    protected String createActivityId(IWorkItem workItem, String revision) {
        String projectId = workItem.getProject().getId();
        String workItemId = workItem.getId();
        return revision + "/" + projectId + "/" + workItemId;
    }

    /**
     * Read access is decided for the work item as it was at the activity's revision: the versioned
     * instance is loaded from the data service and passed to the persistence policy instead of the
     * current object.
     */
    public boolean canCurrentUserReadActivity(Activity activity) {
        IWorkItem workItem = getWorkItem(activity);
        String revision = getRevision(activity);
        IDataService dataService = workItem.getDataSvc();
        workItem = (IWorkItem) dataService.getVersionedInstance(workItem.getObjectId(), revision);
        IPersistencePolicy policy = dataService.getPersistencePolicy();
        return (policy.canReadInstance(workItem));
    }

    /**
     * Returns false if any one check fails: the activity records a deletion, the work item cannot
     * be resolved, the user may not create Comment objects or modify the comments key in the
     * item's context, or the comments field is read-only for the current UI role.
     */
    public boolean canCurrentUserAddComment(Activity activity) {
        IWorkItem workItem = getWorkItem(activity);
        IPersistencePolicy policy = workItem.getDataSvc().getPersistencePolicy();
        String uiRole = WithUiRoleContext.getUiRole();
        ReadOnlyFieldsProvider provider = new ReadOnlyFieldsProvider(uiRole);
        if (Type.DELETE.getId().equals(activity.getType()) ||
                workItem.isUnresolvable() ||
                !policy.canCreateInstances("Comment", workItem.getContextId()) ||
                !policy.canModifyKey("WorkItem", "comments", workItem.getContextId()) ||
                provider.isReadOnly(workItem, "comments")) {
            return false;
        }
        return true;
    }

    /**
     * Comments on one activity share a single root comment titled with its revision; the first
     * comment creates that root and later ones become its children. The comment is saved first and
     * the work item after it.
     */
    public void addComment(Activity activity, Text commentText) {
        IWorkItem workItem = getWorkItem(activity);
        String title = createCommentTitle(getRevision(activity));
        IComment existingComment = findExistingComment(workItem.getRootComments(), title);
        if (existingComment != null) {
            IComment childComment = existingComment.createChildComment(commentText);
            childComment.save();
        } else {
            IComment persitentComment = workItem.createComment(commentText, title, null);
            persitentComment.save();
        }
        workItem.save();
    }

    /**
     * Returns the first root comment whose title equals the given title exactly, or null if none
     * matches.
     */
    private IComment findExistingComment(IPObjectList comments, String title) {
        for (Object object : comments) {
            IComment comment = (IComment) object;
            if (title.equals(comment.getTitle())) {
                return comment;
            }
        }
        return null;
    }

    /**
     * An unresolvable work item yields an empty list instead of an exception.
     */
    public List<ActivityComment> getComments(Activity activity) {
        List<ActivityComment> result = new ArrayList<>();
        IWorkItem wi = getWorkItem(activity);
        if (!wi.isUnresolvable()) {
            String revision = getRevision(activity);
            addCommentsWithCorrectTitle(wi, revision, result);
        }
        return result;
    }

    /**
     * Only root comments are matched by title; their children are collected by the recursion below
     * whatever their own titles are.
     */
    protected void addCommentsWithCorrectTitle(IWorkItem wi, String revision, List<ActivityComment> result) {
        IPObjectList comments = wi.getRootComments();
        Iterator<IComment> iterator = comments.iterator();
        while (iterator.hasNext()) {
            IComment comment = iterator.next();
            String title = comment.getTitle();
            if (isCommentTitleForActivity(title, revision)) {
                addConvertedCommentAndChildren(result, comment);
            }
        }
    }

    /**
     * Depth-first pre-order: each comment is added before its children, and the children follow in
     * the order getChildComments returns them, so a thread comes out as one flat list.
     */
    protected void addConvertedCommentAndChildren(List<ActivityComment> result, IComment comment) {
        result.add(convert(comment));
        for (Object object : comment.getChildComments()) {
            addConvertedCommentAndChildren(result, (IComment) object);
        }
    }

    /**
     * Keeps only text, author id and creation time; the author is dereferenced directly.
     */
    private ActivityComment convert(IComment comment){
        return new ActivityComment(comment.getText(), comment.getAuthor().getId(), comment.getCreated());
    }

    /**
     * Untitled comments never belong to an activity.
     */
    private boolean isCommentTitleForActivity(String title, String revision) {
        if (title != null) {
            return title.equals(createCommentTitle(revision));
        } else {
            return false;
        }
    }

    protected String createCommentTitle(String revision) {
        return COMMENT_TITLE_PREFIX + revision;
    }

    /**
     * Reads the value createCustomValues stored under REVISION when the activity was published.
     */
    protected String getRevision(Activity activity) {
        return activity.getCustomValues().get(REVISION).getValue();
    }

    /**
     * A new helper is built on every call, each backed by the service given to registered.
     */
    protected IWorkItem getWorkItem(Activity activity) {
        ActivityHelper helper = new ActivityHelper(activityService);
        return helper.getWorkItem(activity);
    }

    /**
     * Create activities pass no changed-field list, so process adds no "changed-fields" value for
     * them.
     */
    public void processCreate(IWorkItem workItem, IRevisionMetaData revMeta) {
        Text info = renderForCreate(workItem);
        process(workItem, null, Type.CREATE, revMeta, info);
    }

    /**
     * Revisions found in added comment titles are collected first and their existing activities
     * refreshed through updateActivity. A new UPDATE activity is published only when
     * detectOtherChanges reports something beyond plain additions to activity comment threads.
     */
    public void processUpdate(IWorkItem workItemBefore, IWorkItem workItemAfter, IChange diff, IRevisionMetaData revMeta) {
        List<String> addedCommentsForRevisions = new ArrayList<>();
        boolean otherChanges = detectOtherChanges(diff, addedCommentsForRevisions);
        for (String revision : addedCommentsForRevisions) {
            activityService.updateActivity(
                    createActivityGlobalId(workItemAfter, revision));
        }
        if (otherChanges) {
            List<String> changedFields;
            if (diff == null) {
                changedFields = new ArrayList<>();
            } else {
                changedFields = (List<String>) diff.getChangedFields();
            }
            Text info = diff == null ? null : renderForUpdate(workItemBefore, workItemAfter, diff);
            process(workItemAfter, changedFields, Type.UPDATE, revMeta, info);
        }
    }

    /**
     * Returns true when any field other than comments changed, when an added comment's root title
     * lacks the prefix, or when a prefixed comment was resolved or reopened. For example, a diff
     * touching only comments with a new reply under the root titled prefix plus "1234" records
     * "1234" and returns false.
     */
    private boolean detectOtherChanges(IChange diff, List<String> addedCommentsForRevisions) {
        if (diff == null || diff.getDiffs() == null) {
            return false;
        }
        boolean result = false;
        for (IFieldDiff fieldDiff : diff.getDiffs()) {
            if ("comments".equals(fieldDiff.getFieldName())) {
                Collection<?> addedComments = fieldDiff.getAdded();
                for (Object added : addedComments) {
                    if (added instanceof IComment) {
                        IComment comment = (IComment) added;
                        String title = comment.getRootComment().getTitle();
                        if (title != null && title.startsWith(COMMENT_TITLE_PREFIX)) {
                            // The revision is whatever follows the prefix, trimmed. Several added
                            // comments under one root add the same revision more than once, and
                            // processUpdate then calls updateActivity once per entry.
                            addedCommentsForRevisions.add(title.substring(COMMENT_TITLE_PREFIX.length()).trim());
                            CommentStatus status = getCommentStatusById(fieldDiff, comment);
                            // a resolved or reopened activity comment counts as another change
                            if (status != null) {
                                result = true;
                            }
                        } else {
                            result = true;
                        }
                    }
                }
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Deletions, like creations, carry no changed-field list.
     */
    public void processDelete(IWorkItem workItem, IRevisionMetaData revMeta) {
        Text info = renderForDelete(workItem);
        process(workItem, null, Type.DELETE, revMeta, info);
    }

    /**
     * When no HTML was rendered, a plain-text message is built instead. With changed fields, the
     * list [status, priority] is shown as "(status, priority)" inside the localized message;
     * without them, a shorter message naming only the work item and revision is used.
     */
    private void process(IWorkItem workItem, List<String> changedFields, Type type, IRevisionMetaData revMeta, Text info) {
        if (activityService == null) {
            return;
        }
        String revision = revMeta.getName();
        String workItemId = workItem.getId();
        String activityId = createActivityId(workItem, revision);
        if (info == null) {
            if (changedFields != null) {
                String changedFieldsString = changedFields.toString();
                changedFieldsString = changedFieldsString.replace('[', '(');
                changedFieldsString = changedFieldsString.replace(']', ')');
                info = Text.plain(Localization.getString("activity.workitem.workItemRevisionChanged", new String[] { workItemId, revision, changedFieldsString }));
            } else {
                info = Text.plain(Localization.getString("activity.workitem.workItemRevision", new String[] { workItemId, revision }));
            }
        }

        // Time and author come from the revision metadata, while the local id uses the revision
        // name from the same metadata.
        Date timestamp = revMeta.getDate();
        String author = revMeta.getAuthor();
        // The stored revision comes from the work item's own data revision; process adds the
        // changed fields after the standard entries.
        Map<String, ActivityCustomValue> values = createCustomValues(workItem);
        if (changedFields != null) {
            values.put("changed-fields", new ActivityCustomValue(changedFields));
        }

        // Locations are determined for the revision and keyed by context; only the set for this
        // work item's context is attached to the activity.
        Set<ILocation> wiLocs = RevisionActivitySource.determineLocations(activityService, workItem.getContextId(), revMeta).get(workItem.getContextId());
        Activity activity = new Activity(getId(), activityId, getPrefix(), workItem.getContextId(), type.getId(), info, timestamp, author, wiLocs, values);
        activityService.publishActivity(activity);
    }

    /**
     * Writes the header row with label, type icon and linked title, then the description's
     * notification HTML in the open body cell, then closes the cell, row and table.
     */
    protected Text renderForCreate(IWorkItem oldWorkItem) {
        IHTMLBuilder builder = new NotificationHTMLBuilder();
        ReadOnlyTransaction transaction = new ReadOnlyTransactionImpl();
        WorkItem workItem = transaction.workItems().getBy().oldApiObject(oldWorkItem);
        renderFullContentStart(workItem, Type.CREATE, builder, transaction);
        builder.appendHTML(workItem.fields().description().render().htmlFor().notifications());
        workItem.fields().description().render().htmlFor().notifications();
        renderContentEnd(builder);

        return Text.html(builder.toString());
    }

    /**
     * A deletion shows only the header; renderContentStart leaves the title without a hyperlink
     * for this type.
     */
    protected Text renderForDelete(IWorkItem oldWorkItem) {
        IHTMLBuilder builder = new NotificationHTMLBuilder();
        ReadOnlyTransaction transaction = new ReadOnlyTransactionImpl();
        WorkItem workItem = transaction.workItems().getBy().oldApiObject(oldWorkItem);
        renderFullContentStart(workItem, Type.DELETE, builder, transaction);
        renderContentEnd(builder);
        return Text.html(builder.toString());
    }

    @NotNull
    protected Text renderForUpdate(@NotNull IWorkItem oldWorkItemBefore, @NotNull IWorkItem oldWorkItem, @NotNull IChange diff) {
        IHTMLBuilder builder = new NotificationHTMLBuilder();
        ReadOnlyTransaction transaction = new ReadOnlyTransactionImpl();
        WorkItem workItem = transaction.workItems().getBy().oldApiObject(oldWorkItem);
        WorkItem workItemBefore = transaction.workItems().getBy().oldApiObject(oldWorkItemBefore);
        IFieldDiff[] diffs = diff.getDiffs();
        if (containsFeatureSelectionField(diffs, workItem)) {
            renderContentStart(workItem, Type.UPDATE, builder, transaction);
        } else {
            renderFullContentStart(workItem, Type.UPDATE, builder, transaction);
        }
        // The transformers adapted from the before and after items convert stored field values
        // into the values compared and rendered below.
        IJSObjectTransformer transformerBefore = (IJSObjectTransformer) workItemBefore.getOldApi().adapt(IJSObjectTransformer.class);
        IJSObjectTransformer transformerAfter = (IJSObjectTransformer) workItem.getOldApi().adapt(IJSObjectTransformer.class);
        IFieldDiff descriptionDiff = getFieldDiff(diff, "description");
        if (descriptionDiff != null) {
            builder.appendElementStart("div", null, null, getIdParameter("description"));
            HistoryRenderer.appendTextDiffCellContent(builder, getJSFieldsDiff(transformerBefore, transformerAfter, descriptionDiff), false);
            builder.appendElementEnd("div");
        }
        for (IFieldDiff fieldDiff : diffs) {
            try {
                String field = fieldDiff.getFieldName();
                // Comments are rendered later by renderComment, and the description has already
                // been rendered above the loop.
                if ("comments".equals(field) || "description".equals(field)) {
                    continue;
                }
                // An InvalidArgumentException thrown while handling a field is logged and the loop
                // moves to the next field; HTML already appended for that field is kept.
                String fieldLabel = workItem.fields().get(field).label();
                JSFieldDiff jsDiff = getJSFieldsDiff(transformerBefore, transformerAfter, fieldDiff);
                if (isFeatureSelectionField(field, workItem.getOldApi()) && jsDiff != null) {
                    renderFeatureSelectionChanges(builder, jsDiff, field, fieldLabel);
                    continue;
                }
                Object before = jsDiff != null ? jsDiff.getBefore() : null;
                Object after = jsDiff != null ? jsDiff.getAfter() : null;
                builder.appendElementStart("div", null, null, getIdParameter(field));

                builder.appendElementStart("span", null, "color:gray;", null);
                builder.appendText(fieldLabel);
                builder.appendText(": ");
                builder.appendElementEnd("span");
                // One of five forms is chosen: a text diff when HistoryRenderer allows it; for
                // collections, removed items struck through in red and added items in green; a new
                // value only when the old one was empty; old value, arrow and new value when both
                // are set (only yes or no for booleans); otherwise the old value struck through.
                if (HistoryRenderer.canUseTextDiff(jsDiff)) {
                    HistoryRenderer.appendTextDiffCellContent(builder, jsDiff, false);
                } else if (jsDiff != null && jsDiff.isCollection()) {
                    Collection<?> removedItems = jsDiff.getRemoved();
                    Collection<?> addedItems = jsDiff.getAdded();
                    boolean wasEmpty = isNullOrEmpty(before);
                    boolean someRemoved = removedItems != null && !removedItems.isEmpty();
                    if (someRemoved) {
                        builder.appendElementStart("span", null, "background-color:#FDC6C6;text-decoration:line-through;", null);
                        JSRendererFactory.getInstance().render(builder, removedItems, true, true, 4);
                        builder.appendElementEnd("span");
                    }
                    if (addedItems != null && !addedItems.isEmpty()) {
                        // The green background is dropped when the collection was empty before,
                        // and the left margin is added only after a removed span. For example,
                        // before [] and after [A] render A in an unstyled span.
                        builder.appendElementStart("span", null, (wasEmpty ? "" : "background-color:#CCFFCC;") + (someRemoved ? "margin-left:5px;" : ""), null);
                        JSRendererFactory.getInstance().render(builder, addedItems, true, true, 4);
                        builder.appendElementEnd("span");
                    }
                } else if (isNullOrEmpty(before) && !isNullOrEmpty(after)) {
                    JSRendererFactory.getInstance().render(builder, after, true, true, 4);
                } else if (!isNullOrEmpty(before) && !isNullOrEmpty(after)) {
                    if (after instanceof Boolean) {
                        builder.appendText(((Boolean) after).booleanValue() ? com.cydevia.platform.i18n.Localization.getString("definition.yes") : com.cydevia.platform.i18n.Localization.getString("definition.no"));
                    } else {
                        JSRendererFactory.getInstance().render(builder, before, true, true, 4);
                        builder.appendImage("/cydevia/ria/images/changedTo.png", null, "vertical-align:middle;margin-left:3px;margin-right:3px;", null);
                        JSRendererFactory.getInstance().render(builder, after, true, true, 4);
                    }
                } else {
                    builder.appendElementStart("span", null, "text-decoration:line-through;", null);
                    JSRendererFactory.getInstance().render(builder, before, true, true, 4);
                    builder.appendElementEnd("span");
                }
                builder.appendElementEnd("div");
            } catch (InvalidArgumentException e) {
                Logger.getLogger(this).error("Error when rendering activity: ", e);
            }
        }
        renderComment(builder, diff);
        renderContentEnd(builder);

        return Text.html(builder.toString());
    }

    /**
     * Null and empty collections count as empty; any other object, such as an empty string, counts
     * as set.
     */
    private boolean isNullOrEmpty(@Nullable Object object) {
        if (object instanceof Collection) {
            return ((Collection<?>) object).isEmpty();
        }
        return object == null;
    }

    @Nullable
    private IFieldDiff getFieldDiff(@NotNull IChange change, @NotNull String field) {
        for (IFieldDiff diff : change.getDiffs()) {
            if (field.equals(diff.getFieldName())) {
                return diff;
            }
        }
        return null;
    }

    /**
     * True as soon as one changed field equals the feature selection key for the item's context
     * and type.
     */
    private boolean containsFeatureSelectionField(@NotNull IFieldDiff[] diffs, @NotNull WorkItem workItem) {
        for (IFieldDiff fieldDiff : diffs) {
            if (isFeatureSelectionField(fieldDiff.getFieldName(), workItem.getOldApi())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing when HistoryRenderer provides no feature selection renderer. Otherwise it
     * writes the label in one cell, closes it, and opens a data cell that stays open for the
     * history output.
     */
    private void renderFeatureSelectionChanges(@NotNull IHTMLBuilder builder, @NotNull JSFieldDiff jsDiff, @NotNull String field, @NotNull String fieldLabel) {
        FeatureSelectionHistoryRenderer fsRenderer = HistoryRenderer.getFeatureSelectionRenderer(jsDiff);
        if (fsRenderer != null) {
            builder.appendCellStart("1", null, null, "top", null, "padding-left:20px; white-space:nowrap;");
            builder.appendElementStart("div", null, null, getIdParameter(field));
            builder.appendElementStart("span", null, "color:gray;", null);
            builder.appendText(fieldLabel);
            builder.appendText(": ");
            builder.appendElementEnd("span");
            builder.appendElementEnd("div");
            builder.appendElementEnd("td");
            builder.appendCellStart(null, null, null, null, null, Styles.FIELD_DATA_STYLE);
            fsRenderer.renderFeatureSelectionHistory(builder);
        }
    }

    /**
     * The feature selection key depends on the work item's context and type and must equal the
     * field name exactly.
     */
    private boolean isFeatureSelectionField(@NotNull String field, @NotNull IWorkItem workItem) {
        String fsField = FeatureSelectionUtils.getFeatureSelectionKey(workItem.getContextId(), workItem.getType());
        return field.equals(fsField);
    }

    @Nullable
    private JSFieldDiff getJSFieldsDiff(@NotNull IJSObjectTransformer transformerBefore, @NotNull IJSObjectTransformer transformerAfter, @NotNull IFieldDiff fieldDiff) {
        return PObjectDataProvider.transformDiffToJS(fieldDiff, transformerBefore, transformerAfter);
    }

    @NotNull
    private String getIdParameter(@NotNull String field) {
        // For example "status" gives id="status"; the name is inserted as given.
        return "id=\"" + field + "\"";
    }

    /**
     * Closes the body cell, the row and the table opened by the content-start methods, so every
     * rendered activity must have opened them first.
     */
    private void renderContentEnd(IHTMLBuilder builder) {
        builder.appendHTML("</td>");
        builder.appendHTML("</tr>");
        builder.appendHTML("</table>");
    }

    /**
     * Opens the table and writes a complete first row: bold type label, the type icon resolved
     * against the UI context's base URL, and the title. Except for deletions, the title links to
     * the current version of the work item in a new window with the tooltip "id - title". The
     * table stays open for renderContentEnd.
     */
    private void renderContentStart(WorkItem workItem, Type type, IHTMLBuilder builder, @NotNull ReadOnlyTransaction transaction) {
        builder.appendTable("0", "0", null, null);
        builder.appendElementStart("tr", null, null, null);
        builder.appendCellStart("2", null, null, "middle", null, null);
        builder.appendElementStart("span", null, "font-weight:bold;white-space:nowrap;", null);
        builder.appendText(type.getLabel());
        builder.appendHTML("</span>");

        EnumOption typeOption = workItem.fields().type().get();
        if (typeOption != null) {
            HtmlLink iconLink = typeOption.fields().iconURL().link();
            if (iconLink != null) {
                String baseUrl = ((UiContext) transaction.context()).baseUrl();
                builder.appendImage(iconLink.toEncodedAbsoluteUrl(baseUrl), null, "vertical-align:-20%;border:0px;margin-right:3px;margin-left:3px;", null);
            }
        }
        builder.appendElementStart("span", null, "font-weight:bold;color:#2a6ea9;", null);
        if (type != Type.DELETE) {
            final String url = workItem.getReference().getCurrent().createLink(transaction.context()).toEncodedAbsoluteUrlWithRedirect();
            final String tooltip = workItem.fields().id().get() + " - " + workItem.fields().title().get();
            builder.appendHyperlinkStart(url, "_blank", null, null, "title=\"" + builder.escapeForAttribute(tooltip) + "\"");
        }
        builder.appendText(workItem.fields().title().get());
        if (type != Type.DELETE) {
            builder.appendElementEnd("a");
        }
        builder.appendHTML("</span>");
        builder.appendHTML("</td></tr>");
    }

    /**
     * Adds a body cell spanning three columns and top-aligned, left open so the content that
     * follows lands inside it until renderContentEnd.
     */
    private void renderFullContentStart(@NotNull WorkItem workItem, @NotNull Type type, @NotNull IHTMLBuilder builder, @NotNull ReadOnlyTransaction transaction) {
        renderContentStart(workItem, type, builder, transaction);
        builder.appendCellStart("3", null, null, "top", null, "padding-left:20px;");
    }

    /**
     * Each comments diff is handed to ActivityCommentRenderer, which writes it into the open cell.
     */
    private void renderComment(IHTMLBuilder html, IChange diff) {
        IFieldDiff[] diffs = diff.getDiffs();
        for (IFieldDiff fieldDiff : diffs) {
            if ("comments".equals(fieldDiff.getFieldName())) {
                new ActivityCommentRenderer().renderComment(html, fieldDiff);
            }
        }
    }

    /**
     * Matches the comment by id in the removed collection (its state before) and the added
     * collection (its state after). For example, unresolved before and resolved after gives
     * RESOLVED; a comment present only in the added collection gives null.
     */
    private CommentStatus getCommentStatusById(IFieldDiff fieldDiff, IComment comment) {
        String id = comment.getId();
        IComment commentBefore = getCommentById(fieldDiff.getRemoved(), id);
        IComment commentAfter = getCommentById(fieldDiff.getAdded(), id);
        if (commentBefore != null && commentAfter != null) {
            if (!commentBefore.isResolvedComment() && commentAfter.isResolvedComment()) {
                return CommentStatus.RESOLVED;
            }
            if (commentBefore.isResolvedComment() && !commentAfter.isResolvedComment()) {
                return CommentStatus.REOPEN;
            }
        }
        return null;
    }

    /**
     * Returns null for a null collection or a null id; every element is cast to IComment.
     */
    private IComment getCommentById(Collection<?> comments, String id) {
        if (comments != null) {
            for (Object obj : comments) {
                IComment comment = (IComment) obj;
                if (id != null && id.equals(comment.getId())) {
                    return comment;
                }
            }
        }
        return null;
    }

    /**
     * Insertion order is revision, id, type; the type entry holds null when the work item has no
     * type.
     */
    private Map<String, ActivityCustomValue> createCustomValues(IWorkItem workItem) {
        Map<String, ActivityCustomValue> values = new LinkedHashMap<String, ActivityCustomValue>();
        values.put(REVISION, new ActivityCustomValue(workItem.getDataRevision()));
        values.put("id", new ActivityCustomValue(workItem.getId()));
        values.put("type", new ActivityCustomValue(getOptionId(workItem.getType())));
        return values;
    }

    private String getOptionId(IEnumOption option) {
        return option != null ? option.getId() : null;
    }

    /**
     * Returns the shared unmodifiable list built in the static initializer.
     */
    @Override
    public List<String> getTypes() {
        return TYPES;
    }

    /**
     * Returns true for every activity; the per-activity and per-user checks are in
     * canCurrentUserAddComment.
     */
    public boolean canComment() {
        return true;
    }

    @Override
    @NotNull
    public String getLabel() {
        return Localization.getString("activity.workitem.label");
    }

    /**
     * A new map is built on each call, ordered like the Type constants and keyed by type id.
     */
    @Override
    @NotNull
    public Map<String, String> getTypeLabels() {
        Map<String, String> result = new LinkedHashMap<>();
        for (Type type : Type.values()) {
            result.put(type.getId(), type.getLabel());
        }
        return result;
    }
}

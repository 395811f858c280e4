/*
 * Serves the portal's baseline pages. It lists, creates, renames and removes a project's
 * baselines, schedules and fetches comparison reports between two revisions, and renders revision
 * differences as HTML. Each public entry point resolves the project from the portal scope, takes
 * that project's baselines manager, and turns model objects into JS transfer objects for the
 * client. The difference renderers follow one path: modified objects are loaded at both revisions,
 * and each field delta is converted and handed to a DiffVisitor that appends rows to a shared
 * IHTMLBuilder. Creating, updating and removing a baseline return null on success and a message
 * string on failure.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.alm.tracker.IBaselinesManager;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IBaseline;
import com.cydevia.alm.tracker.model.IBaselineDiff;
import com.cydevia.alm.tracker.model.IComparisonReport;
import com.cydevia.alm.tracker.model.IModificationDiff;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITrackerUser;
import com.cydevia.alm.tracker.model.ITypeInfo;
import com.cydevia.alm.tracker.web.internal.shared.BaselinesData;
import com.cydevia.alm.tracker.web.internal.shared.JSBaseline;
import com.cydevia.alm.tracker.web.internal.shared.JSComparisonReport;
import com.cydevia.alm.tracker.web.internal.shared.JSFieldDiff;
import com.cydevia.alm.tracker.web.internal.shared.JSPlan;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IPersistencePolicy;
import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.portal.internal.server.rpc.UICustomizationDataProvider;
import com.cydevia.portal.server.IJSObjectTransformer;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.renderers.HistoryRenderer;
import com.cydevia.portal.server.transformer.UserTransformer;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.portal.shared.Styles;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.JSText;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stateless: every member is static, and the only shared state is the service fields looked up at
 * class initialization.
 */
public class BaselinesDataProvider {

    private static final Logger logger = Logger.getLogger(BaselinesDataProvider.class);

    /**
     * Decides which side of a created/deleted comparison shows the object. Created puts the "did
     * not exist" text in the first revision cell and the object in the second, and Deleted does
     * the reverse. Each constant also picks its own object list and status heading from the
     * ITypeInfo.
     */
    private enum Action {
        Created {
            @Override protected void renderFirstRevision(@NotNull IJSUIObject transformInstance, @NotNull IHTMLBuilder builder) {
                renderInstanceDidntExist(builder);
            }

            @Override protected void renderSecondRevision(@NotNull IJSUIObject transformInstance, @NotNull IHTMLBuilder builder) {
                renderInstance(builder, transformInstance);
            }

            @Override protected void renderModificationStatus(@NotNull IHTMLBuilder builder) {
                BaselinesDataProvider.renderModificationStatus(builder, Localization.getString("form.documentsAndWiki.label.added")); //$NON-NLS-1$
            }

            @Override @NotNull protected IPObjectList getObjects(@NotNull ITypeInfo typeInfo) {
                return typeInfo.getCreatedObjects();
            }
        },
        Deleted {
            @Override protected void renderFirstRevision(@NotNull IJSUIObject transformInstance, @NotNull IHTMLBuilder builder) {
                renderInstance(builder, transformInstance);
            }

            @Override protected void renderSecondRevision(@NotNull IJSUIObject transformInstance, @NotNull IHTMLBuilder builder) {
                renderInstanceDidntExist(builder);
            }

            @Override protected void renderModificationStatus(@NotNull IHTMLBuilder builder) {
                BaselinesDataProvider.renderModificationStatus(builder, Localization.getString("form.documentsAndWiki.label.removed")); //$NON-NLS-1$
            }

            @Override @NotNull protected IPObjectList getObjects(@NotNull ITypeInfo typeInfo) {
                return typeInfo.getDeletedObjects();
            }
        };

        protected abstract void renderFirstRevision(@NotNull IJSUIObject transformInstance, @NotNull IHTMLBuilder builder);

        protected abstract void renderSecondRevision(@NotNull IJSUIObject transformInstance, @NotNull IHTMLBuilder builder);

        protected abstract void renderModificationStatus(@NotNull IHTMLBuilder builder);

        @NotNull protected abstract IPObjectList getObjects(@NotNull ITypeInfo typeInfo);

        /**
         * Shared by both constants for the revision cell in which the object is absent.
         */
        private static void renderInstanceDidntExist(@NotNull IHTMLBuilder builder) {
            builder.appendText(Localization.getString("form.documentsAndWiki.label.instanceDidntExist"));
        }
    }

    /**
     * Callback run once for each field delta that converted to a JSFieldDiff. Each caller supplies
     * a visitor that decides which fields to skip and how to lay out the row.
     */
    private interface DiffVisitor {

        void visit(@NotNull IPObject diffObject, @NotNull IFieldDiff field, @NotNull JSFieldDiff jsDiff);
    }

    /**
     * Appends a section heading, such as the "added" label followed by the localized colon, in
     * bold inside a padded div. The work-item renderers emit it before their tables, and only when
     * the section has objects.
     */
    private static void renderModificationStatus(@NotNull IHTMLBuilder builder, @NotNull String status) {
        builder.appendElementStart("div", null, "padding: 10px 0 2px 2px;", null); //$NON-NLS-1$
        builder.appendElementStart("strong", null, null, null);
        builder.appendText(status);
        builder.appendText(Localization.getString("definition.colon"));//$NON-NLS-1$
        builder.appendElementEnd("strong");
        builder.appendElementEnd("div");
    }

    /**
     * Platform services are looked up once, when the class initializes, and are shared by every
     * static method without being refreshed afterwards.
     */
    private static IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
    private static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
    private static IRepositoryService repositoryService = (IRepositoryService) PlatformContext.getPlatform().lookupService(IRepositoryService.class);
    private static ISecurityService securityService = (ISecurityService) PlatformContext.getPlatform().lookupService(ISecurityService.class);

    /**
     * Uses the full transform, so the report carries its rendered comparison HTML. Returns null
     * when the manager has no report under this id.
     */
    public static JSComparisonReport getReportData(PortalSiteContext context, String id) {
        IBaselinesManager manager = getManager(context);
        IComparisonReport existingReport = manager.getExistingReport(id);
        if (existingReport != null) {
            return transformReport(existingReport, true);
        }
        return null;
    }

    /**
     * Always returns null, whatever the manager did.
     */
    public static String removeReport(PortalSiteContext context, String id) {
        IBaselinesManager manager = getManager(context);
        manager.deleteExistingReport(id);
        return null;
    }

    /**
     * Sets the name and description of the baseline whose base revision equals rev. Returns null
     * both on success and when no baseline matches, so the two cases look the same to the caller;
     * otherwise it returns a message to show.
     */
    public static Object updateBaseline(PortalSiteContext context, String name, String description, String rev) {
        try {
            IBaselinesManager manager = getManager(context);
            IPObjectList baselines = manager.getBaselines();
            // Only the first matching baseline is changed and saved, because the loop stops there.
            for (Iterator it = baselines.iterator(); it.hasNext();) {
                IBaseline baseline = (IBaseline) it.next();
                if (rev.equals(baseline.getBaseRevision())) {
                    baseline.setValue("name", name);
                    baseline.setValue("description", description);
                    baseline.save();
                    break;
                }
            }
        } catch (UserFriendlyRuntimeException e) {
            return e.getMessage();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return Localization.getString("core.baselines.message.updateFailed"); //$NON-NLS-1$
        }
        return null;
    }

    /**
     * Deletes, through the manager, the first baseline whose base revision equals rev. The return
     * convention matches updateBaseline: null for success or no match, a message otherwise.
     */
    public static String removeBaseline(PortalSiteContext context, String rev) {
        try {
            IBaselinesManager manager = getManager(context);
            IPObjectList baselines = manager.getBaselines();
            for (Iterator it = baselines.iterator(); it.hasNext();) {
                IBaseline baseline = (IBaseline) it.next();
                if (rev.equals(baseline.getBaseRevision())) {
                    manager.deleteBaseline(baseline);
                    break;
                }
            }
        } catch (UserFriendlyRuntimeException e) {
            return e.getMessage();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return Localization.getString("core.baselines.message.removeFailed"); //$NON-NLS-1$
        }
        return null;
    }

    /**
     * Queues a comparison job for two revisions on behalf of the current tracker user. Returns
     * null, scheduling nothing, when there is no current user or that user has no tracker user.
     * Returns an empty string once the job is scheduled.
     */
    public static String scheduleReport(PortalSiteContext context, String rev1, String rev2) {
        IBaselinesManager manager = getManager(context);
        String currentUser = securityService.getCurrentUser();
        if (currentUser == null) {
            return null;
        }

        ITrackerUser trackerUser = trackerService.getTrackerUser(currentUser);
        if (trackerUser == null) {
            return null;
        }

        // The literal "current" stands for the newest revision of the project repository's root.
        // For example, rev1="current" and rev2="120" compares the latest revision with 120. Each
        // side is resolved on its own, so both may be "current".
        if ("current".equals(rev1)) {
            IRepositoryReadOnlyConnection r = repositoryService.getReadOnlyConnection(getProject(context).getLocation().getRepositoryName());
            rev1 = r.getLastRevision(r.getRepositoryInfo().getRootLocation());
        }

        if ("current".equals(rev2)) {
            IRepositoryReadOnlyConnection r = repositoryService.getReadOnlyConnection(getProject(context).getLocation().getRepositoryName());
            rev2 = r.getLastRevision(r.getRepositoryInfo().getRootLocation());
        }

        manager.scheduleComparisonJob(rev1, rev2, trackerUser);
        return "";
    }

    /**
     * Creates and saves a baseline at the given revision, authored by the current tracker user.
     * Returns null on success, or a localized message for a duplicate or a failure. A missing
     * current user is thrown rather than returned, because that check sits outside the try.
     */
    public static String createBaseline(PortalSiteContext context, String name, String description, String revision) {
        IBaselinesManager manager = getManager(context);
        String currentUser = securityService.getCurrentUser();
        if (currentUser == null) {
            throw new RuntimeException("Failed to determine current user");
        }

        try {
            ITrackerUser trackerUser = trackerService.getTrackerUser(currentUser);
            // A null or "HEAD" revision is pinned to the repository root's last revision before
            // the duplicate check, so the baseline is stored against a concrete revision.
            if (revision == null || "HEAD".equals(revision)) {
                ILocation projectLocation = getProject(context).getLocation();
                IRepositoryReadOnlyConnection r = repositoryService.getReadOnlyConnection(projectLocation);
                revision = r.getLastRevision(r.getRepositoryInfo().getRootLocation());
            }

            // At most one baseline per revision: an existing one makes this return a message and
            // create nothing.
            if (manager.getRevisionBaseline(revision) != null) {
                return Localization.getString("dialog.createNewBaseline.message.baselineAlreadyExists");
            }
            IBaseline baseline = manager.createBaseline(name, description, revision, trackerUser);
            // Creation and save both sit inside the try, so a failing save is reported with the
            // same create-failure message.
            baseline.save();
        } catch (UserFriendlyRuntimeException e) {
            return e.getMessage();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return Localization.getString("core.baselines.message.createFailed"); //$NON-NLS-1$
        }

        return null;
    }

    /**
     * Builds the page model from four things: all baselines with per-item permissions, light
     * versions of the existing reports, whether a job is running, and the current job status.
     */
    public static BaselinesData loadData(PortalSiteContext context) {
        IBaselinesManager manager = getManager(context);
        // One permission check governs creating baselines, comparing revisions and removing
        // reports.
        boolean canManageBaselines = canCreateBaselines(context);
        BaselinesData result = new BaselinesData(transformBaselines(manager.getBaselines()), transformReports(manager.listExistingReports(), canManageBaselines),
                manager.isJobRunning(), manager.getCurrentJobStatus());
        result.setCanCreate(canManageBaselines);

        // comparing is allowed to those who may create baselines
        result.setCanCompare(canManageBaselines);
        return result;
    }

    /**
     * True when the persistence policy allows creating "Baseline" instances in the context id
     * derived from the portal scope.
     */
    protected static boolean canCreateBaselines(PortalSiteContext context) {
        IPersistencePolicy persistencePolicy = trackerService.getDataService().getPersistencePolicy();
        IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());
        boolean canManageBaselines = persistencePolicy.canCreateInstances("Baseline", contextId);
        return canManageBaselines;
    }

    /**
     * Reports are transformed without their comparison HTML, which only getReportData builds.
     * Every report gets the same remove flag.
     */
    private static List transformReports(IComparisonReport[] reports, boolean canManageBaselines) {
        List result = new ArrayList();
        for (IComparisonReport report : reports) {
            JSComparisonReport jsReport = transformReport(report, false);
            jsReport.setCanRemove(canManageBaselines);
            result.add(jsReport);
        }
        return result;
    }

    /**
     * Copies the author, id, date, message and both revisions, with their dates and optional
     * baselines, into a JSComparisonReport. With fullTransform it also renders four sections in
     * baseline layout: work items, time points, plans and categories. A report with no diff leaves
     * those sections unset.
     */
    private static JSComparisonReport transformReport(IComparisonReport report, boolean fullTransform) {
        UserTransformer tr = new UserTransformer(report.getReportAuthor());
        JSUser jsUser = (JSUser) tr.transformToJS(null, true, null, null, true, true, null);

        // Either revision may have no baseline, in which case transformBaseline yields null.
        JSBaseline jsBaseline1 = transformBaseline(report.getRevision1Baseline());
        JSBaseline jsBaseline2 = transformBaseline(report.getRevision2Baseline());

        String reportId = report.getReportId();
        Date reportDate = report.getReportDate();
        String reportMessage = report.getReportMessage();
        String revision1 = report.getRevision1();
        Date revision1Date = report.getRevision1Date();
        String revision2 = report.getRevision2();
        Date revision2Date = report.getRevision2Date();

        JSComparisonReport jsReport = new JSComparisonReport(jsUser, reportId, reportDate, reportMessage, revision1, revision1Date, jsBaseline1, revision2,
                revision2Date, jsBaseline2);

        if (fullTransform) {
            IBaselineDiff theDiff = report.getTheDiff();
            if (theDiff != null) {
                // The true flag selects the baseline layout in getCompareHTML.
                jsReport.setWorkitemsCompareHTML(getCompareHTML(theDiff.getWorkItemDiff(), revision1, revision2, true));
                jsReport.setTimepointsCompareHTML(getCompareHTML(theDiff.getTimePointDiff(), revision1, revision2, true));
                jsReport.setPlansCompareHTML(getCompareHTML(theDiff.getPlanDiff(), revision1, revision2, true));
                jsReport.setCategoriesCompareHTML(getCompareHTML(theDiff.getCategoryDiff(), revision1, revision2, true));
            }
        }

        return jsReport;
    }

    /**
     * Renders one object's field changes as a three-column table: a 10% unlabelled column, then
     * the two labelled value columns at 45% each. With no deltas, no table is appended and the
     * builder output is returned with nothing added.
     */
    @NotNull public static String getFieldsCompareHTML(@NotNull IModificationDiff fieldsDiff, @Nullable final String revisionBefore,
            @Nullable final String revisionAfter, @NotNull final String leftColumnLabel, @NotNull final String rightColumnLabel) {
        final IHTMLBuilder builder = (IHTMLBuilder) ServerUiContext.getInstance().createHtmlBuilderFor().gwt();
        if (fieldsDiff.getDeltas().length > 0) {
            builder.appendTable("0", "1", null, "width: 100%; border-collapse:collapse;");

            builder.appendElementStart("tr", null, null, null);
            renderTableHeaderCell("", 10, builder);
            renderTableHeaderCell(leftColumnLabel, 45, builder);
            renderTableHeaderCell(rightColumnLabel, 45, builder);
            builder.appendElementEnd("tr");
            final IPObject diffObject = fieldsDiff.getObject();
            // The visitor skips the comments field; every other converted delta becomes one row.
            transformDiffsAndVisit(fieldsDiff, diffObject, revisionBefore, revisionAfter, new DiffVisitor() {

                @Override public void visit(@NotNull IPObject diffObject, @NotNull IFieldDiff field, @NotNull JSFieldDiff jsDiff) {
                    String fieldName = jsDiff.getId();
                    if (!"comments".equals(field.getFieldName())) {
                        builder.appendElementStart("tr", null, null, null);
                        renderFieldDiffWithCells(diffObject, builder, jsDiff, fieldName);
                        builder.appendElementEnd("tr");
                    }
                }
            });
            // Called only after every delta has been visited, because the visitor still reads
            // diffObject.
            diffObject.forget();
            builder.appendElementEnd("table");
        }
        return builder.toString();
    }

    /**
     * compareBaseline picks the layout. True emits bare three-cell rows for created, deleted, then
     * modified objects, with no table element and no headings. False emits a separate headed table
     * for each non-empty section in the work-item layout.
     */
    public static String getCompareHTML(final ITypeInfo typeInfo, final String revisionBefore, final String revisionAfter, boolean compareBaseline) {
        final IHTMLBuilder builder = (IHTMLBuilder) ServerUiContext.getInstance().createHtmlBuilderFor().gwt();

        if (compareBaseline) {
            renderCreatedOrDeleted(Action.Created, typeInfo, builder);
            renderCreatedOrDeleted(Action.Deleted, typeInfo, builder);
            renderModified(typeInfo, revisionBefore, revisionAfter, builder);

        } else {
            renderWICreatedOrDeleted(Action.Created, typeInfo, builder);
            renderWICreatedOrDeleted(Action.Deleted, typeInfo, builder);
            renderWIModified(typeInfo, revisionBefore, revisionAfter, builder);
        }

        return builder.toString();
    }

    /**
     * For each modified object, writes a title row spanning all three columns, then one row per
     * changed field from getCompareHTMLModified3.
     */
    private static void renderModified(ITypeInfo typeInfo, final String revisionBefore, final String revisionAfter, final IHTMLBuilder builder) {
        Set modifiedDiffs = typeInfo.getModifiedDiffs();
        for (Iterator iter = modifiedDiffs.iterator(); iter.hasNext();) {
            IModificationDiff diff = (IModificationDiff) iter.next();
            final IPObject diffObject = diff.getObject();
            IJSUIObject transformInstance = PObjectDataProvider.transformInstance(diffObject, null, true, null, null, true, false, null);
            builder.appendElementStart("tr", null, null, null);
            builder.appendCellStart("3", null, null, null, null, Styles.TITLE_DATA_STYLE);
            renderInstance(builder, transformInstance);
            builder.appendElementEnd("td");
            builder.appendElementEnd("tr");
            transformDiffsAndVisit(diff, diffObject, revisionBefore, revisionAfter, new DiffVisitor() {

                @Override public void visit(@NotNull IPObject diffObject, @NotNull IFieldDiff field, @NotNull JSFieldDiff jsDiff) {
                    getCompareHTMLModified3(diffObject, builder, field, jsDiff);
                }
            });
            // Called once the object's rows are written, at the end of each iteration.
            diffObject.forget();
        }
    }

    /**
     * Loads the object at both revisions through its URI and adapts each version to a JS
     * transformer. Every field delta is then converted with that pair of transformers. Deltas that
     * convert to null are skipped and never reach the visitor.
     */
    private static void transformDiffsAndVisit(IModificationDiff diff, final IPObject diffObject, final String revisionBefore, final String revisionAfter,
            @NotNull DiffVisitor visitor) {
        SubterraURI uri = diffObject.getUri();
        IPObject objectBefore = dataService.getVersionedInstance(uri, revisionBefore);
        IPObject objectAfter = dataService.getVersionedInstance(uri, revisionAfter);
        IJSObjectTransformer transformerBefore = (IJSObjectTransformer) objectBefore.adapt(IJSObjectTransformer.class);
        IJSObjectTransformer transformerAfter = (IJSObjectTransformer) objectAfter.adapt(IJSObjectTransformer.class);

        IFieldDiff[] diffs = diff.getDeltas();
        for (IFieldDiff field : diffs) {
            JSFieldDiff jsDiff = PObjectDataProvider.transformDiffToJS(field, transformerBefore, transformerAfter);
            if (jsDiff != null) {
                visitor.visit(diffObject, field, jsDiff);
            }
        }
    }

    /**
     * Builds a baseline-layout field row. It shows a bold label (the delta's label, or else one
     * derived from the field id), then either one text diff spanning both value cells or two
     * separate value cells. Approvals and comments are left out entirely.
     */
    private static void getCompareHTMLModified3(IPObject diffObject, IHTMLBuilder builder, IFieldDiff field, JSFieldDiff jsDiff) {
        String fieldName = jsDiff.getId();
        if (!"approvals".equals(field.getFieldName()) && !"comments".equals(field.getFieldName())) {
            builder.appendElementStart("tr", null, null, null);
            builder.appendElementStart("td", null, "vertical-align:top;padding-top:3px;" + Styles.FIELD_NAME_STYLE, null);
            builder.appendHTML("<span style='font-weight:bold'>"
                    + (jsDiff.getLabel() != null ? jsDiff.getLabel() : JSSharedUtil.getFieldLabel(fieldName)) + "</span>");
            builder.appendElementEnd("td");
            if (HistoryRenderer.canUseTextDiff(jsDiff)) {
                builder.appendCellStart("2", null, null, null, null, Styles.TABLE_CELL_STYLE);
                // High contrast is always off in this layout, unlike in renderFieldDiffWithCells.
                HistoryRenderer.appendTextDiffCellContent(builder, jsDiff, false);
                builder.appendElementEnd("td");
            } else {
                appendNormalDiffCells(builder, diffObject, jsDiff, Styles.TABLE_CELL_STYLE);
            }
            builder.appendElementEnd("tr");
        }
    }

    /**
     * Renders the same delta twice, with the flag true for the left cell and false for the right,
     * so the cells follow the left/right column order of the callers' headers.
     */
    private static void appendNormalDiffCells(IHTMLBuilder builder, IPObject diffObject, JSFieldDiff jsDiff, String tableCellStyle) {
        builder.appendElementStart("td", null, tableCellStyle, null);
        HistoryRenderer.renderFieldDiff(builder, jsDiff, true, diffObject);
        builder.appendElementEnd("td");
        builder.appendElementStart("td", null, tableCellStyle, null);
        HistoryRenderer.renderFieldDiff(builder, jsDiff, false, diffObject);
        builder.appendElementEnd("td");
    }

    /**
     * Writes baseline-layout rows for one Action: an empty name cell, then the first and second
     * revision cells from the action. For example, a created object gives an empty cell, "did not
     * exist", then the object itself. No heading is written, and an empty list writes nothing.
     */
    private static void renderCreatedOrDeleted(@NotNull final Action action, @NotNull ITypeInfo typeInfo, @NotNull final IHTMLBuilder builder) {
        IPObjectList objectList = action.getObjects(typeInfo);
        for (Iterator iter = objectList.iterator(); iter.hasNext();) {
            IPObject object = (IPObject) iter.next();
            IJSUIObject transformInstance = PObjectDataProvider.transformInstance(object, null, true, null, null, true, false, null);
            builder.appendElementStart("tr", null, null, null);
            builder.appendElementStart("td", null, Styles.FIELD_NAME_STYLE, null);
            builder.appendElementEnd("td");

            builder.appendElementStart("td", null, Styles.TABLE_CELL_STYLE, null);
            action.renderFirstRevision(transformInstance, builder);
            builder.appendElementEnd("td");

            builder.appendElementStart("td", null, Styles.TABLE_CELL_STYLE, null);
            action.renderSecondRevision(transformInstance, builder);
            builder.appendElementEnd("td");
            builder.appendElementEnd("tr");
        }
    }

    /**
     * Renders modified objects in the work-item layout. Nothing is written when there are none.
     * Otherwise it writes a "changed" heading and a four-column table whose value headers are the
     * localized revision label, colon, a space and the revision, such as the label plus "100" for
     * revisionBefore 100.
     */
    private static void renderWIModified(@NotNull ITypeInfo typeInfo, @Nullable final String revisionBefore, @Nullable final String revisionAfter,
            @NotNull final IHTMLBuilder builder) {
        Set modifiedDiffs = typeInfo.getModifiedDiffs();
        if (!modifiedDiffs.isEmpty()) {

            renderModificationStatus(builder, Localization.getString("form.documentsAndWiki.label.changed")); //$NON-NLS-1$ 
            builder.appendTable("0", "1", null, "width: 100%; border-collapse:collapse;");
            builder.appendElementStart("tr", null, null, null);
            renderTableHeaderCell(Localization.getString("form.documentsAndWiki.label.workitem"), 10, builder); //$NON-NLS-1$
            renderTableHeaderCell(Localization.getString("form.documentsAndWiki.label.field"), 10, builder); //$NON-NLS-1$
            renderTableHeaderCell(Localization.getString("definition.revision") + Localization.getString("definition.colon") + " " + revisionBefore, 40, builder); //$NON-NLS-1$
            renderTableHeaderCell(Localization.getString("definition.revision") + Localization.getString("definition.colon") + " " + revisionAfter, 45, builder); //$NON-NLS-1$
            builder.appendElementEnd("tr");

            for (Iterator iter = modifiedDiffs.iterator(); iter.hasNext();) {
                IModificationDiff diff = (IModificationDiff) iter.next();
                final IPObject diffObject = diff.getObject();
                IJSUIObject transformInstance = PObjectDataProvider.transformInstance(diffObject, null, true, null, null, true, false, null);
                builder.appendElementStart("tr", null, null, null);
                // The title row spans all four columns. The field rows below fill them as: empty
                // cell, field label, left value, right value.
                builder.appendCellStart("4", null, null, null, null, Styles.TITLE_DATA_STYLE);
                renderInstance(builder, transformInstance);
                builder.appendElementEnd("td");
                builder.appendElementEnd("tr");
                transformDiffsAndVisit(diff, diffObject, revisionBefore, revisionAfter, new DiffVisitor() {

                    @Override public void visit(@NotNull IPObject diffObject, @NotNull IFieldDiff field, @NotNull JSFieldDiff jsDiff) {
                        getCompareHTMLModifiedWICompare3(diffObject, builder, field, jsDiff);
                    }
                });
                diffObject.forget();
            }
            builder.appendElementEnd("table");
        }
    }

    /**
     * Work items use the id/title/icon renderer with a link and no wrapping. Plans and any other
     * object use their own render with both flags true.
     */
    private static void renderInstance(@NotNull IHTMLBuilder builder, @NotNull IJSUIObject transformInstance) {
        if (transformInstance instanceof JSWorkItem) {
            JSWorkItem wi = (JSWorkItem) transformInstance;
            wi.idTitleIconRenderer(builder).withLink(true).noWrap(true).render();
        } else if (transformInstance instanceof JSPlan) {
            JSPlan plan = (JSPlan) transformInstance;
            plan.render(builder, true, true);
        } else {
            transformInstance.render(builder, true, true);
        }
    }

    /**
     * Builds a work-item field row. It skips comments, but approvals stay, unlike in
     * getCompareHTMLModified3. The row starts with an empty cell under the work-item column.
     */
    private static void getCompareHTMLModifiedWICompare3(IPObject diffObject, IHTMLBuilder builder, IFieldDiff field, JSFieldDiff jsDiff) {
        String fieldName = jsDiff.getId();
        if (!"comments".equals(field.getFieldName())) {
            builder.appendElementStart("tr", null, null, null);
            builder.appendElementStart("td", null, null, null);
            builder.appendElementEnd("td");

            renderFieldDiffWithCells(diffObject, builder, jsDiff, fieldName);
            builder.appendElementEnd("tr");
        }
    }

    /**
     * Writes the label cell, then the value cells, trying three forms in order: a signature diff,
     * a text diff, or two plain cells. Signature is tested first, so a delta that qualifies for
     * both gets the signature view. Both spanning forms cover the two value columns.
     */
    private static void renderFieldDiffWithCells(IPObject diffObject, IHTMLBuilder builder, JSFieldDiff jsDiff, String fieldName) {
        builder.appendElementStart("td", null, "vertical-align:top;padding-top:3px;" + Styles.FIELD_NAME_STYLE, null);
        builder.appendHTML("<span style='font-weight:bold'>"
                + (jsDiff.getLabel() != null ? jsDiff.getLabel() : JSSharedUtil.getFieldLabel(fieldName)) + "</span>");
        builder.appendElementEnd("td");
        if (HistoryRenderer.canUseSignatureDiff(jsDiff)) {
            builder.appendCellStart("2", null, null, null, null, Styles.TABLE_CELL_WRAP_STYLE);
            HistoryRenderer.appendSignatureDiffCellContent(builder, jsDiff);
            builder.appendElementEnd("td");
        } else if (HistoryRenderer.canUseTextDiff(jsDiff)) {
            builder.appendCellStart("2", null, null, null, null, Styles.TABLE_CELL_WRAP_STYLE);
            // Text diffs follow the user's "high_contrast" setting, and only the exact value "yes"
            // turns it on.
            HistoryRenderer.appendTextDiffCellContent(builder, jsDiff, "yes".equals(UICustomizationDataProvider.getUserDataValue("high_contrast")));
            builder.appendElementEnd("td");
        } else {
            appendNormalDiffCells(builder, diffObject, jsDiff, Styles.TABLE_CELL_WRAP_STYLE);
        }
    }

    /**
     * Renders created or deleted objects in the work-item layout. Nothing is written when the list
     * is empty. Otherwise it writes the action's heading and a table with ID, title and
     * description columns.
     */
    private static void renderWICreatedOrDeleted(@NotNull Action action, @NotNull ITypeInfo typeInfo, @NotNull IHTMLBuilder builder) {
        IPObjectList objectList = action.getObjects(typeInfo);
        if (!objectList.isEmpty()) {
            action.renderModificationStatus(builder);
            builder.appendTable("0", "1", null, "width: 100%; border-collapse:collapse;");
            builder.appendElementStart("tr", null, null, null);
            // A width of 0 means the ID column gets no width style at all.
            renderTableHeaderCell(Localization.getString("definition.id"), 0, builder);
            renderTableHeaderCell(Localization.getString("definition.title"), 20, builder);
            renderTableHeaderCell(Localization.getString("definition.description"), 70, builder);
            builder.appendElementEnd("tr");

            // A throwaway JSWorkItem only supplies the default field-id list. Adding "description"
            // makes the transformed items carry the text shown in the third column.
            JSWorkItem jsWorkItem = new JSWorkItem();
            List fieldIdsForRendering = jsWorkItem.getFieldIdsForRendering();
            fieldIdsForRendering.add("description");

            for (Iterator iter = objectList.iterator(); iter.hasNext();) {
                IPObject object = (IPObject) iter.next();
                // Transformed with this explicit field list, whereas the baseline-layout renderers
                // pass null.
                IJSUIObject transformInstance = PObjectDataProvider.transformInstance(object, fieldIdsForRendering, false, null, null, true, false, null);

                builder.appendElementStart("tr", null, null, null);
                builder.appendElementStart("td", null, Styles.TABLE_CELL_STYLE, null);
                // An object that is not a work item is rendered generically in the ID cell, and
                // its title and description cells stay empty.
                if (transformInstance instanceof JSWorkItem) {
                    JSWorkItem wi = (JSWorkItem) transformInstance;
                    wi.renderIconAndGlobalId(builder, true, true, true);
                } else {
                    transformInstance.render(builder, true, true);
                }
                builder.appendElementEnd("td");
                builder.appendElementStart("td", null, Styles.TABLE_CELL_WRAP_STYLE, null);
                if (transformInstance instanceof JSWorkItem) {
                    JSWorkItem wi = (JSWorkItem) transformInstance;
                    builder.appendText(wi.getTitle());
                }
                builder.appendElementEnd("td");
                builder.appendElementStart("td", null, Styles.TABLE_CELL_WRAP_STYLE, null);
                if (transformInstance instanceof JSWorkItem) {
                    JSWorkItem wi = (JSWorkItem) transformInstance;
                    JSText desc = (JSText) wi.getValue("description");
                    // A work item without a description leaves the cell empty.
                    if (desc != null) {
                        desc.render(builder, false, false);
                    }
                }
                builder.appendElementEnd("td");

                builder.appendElementEnd("tr");
            }
            builder.appendElementEnd("table");
        }
    }

    /**
     * Writes a header cell with centred text. A nonzero width adds "width: N%;", so width 45 gives
     * "width: 45%;", while 0 adds nothing.
     */
    private static void renderTableHeaderCell(String text, int width, IHTMLBuilder builder) {

        String widthStyle = new StringBuilder().append("width: ").append(width).append("%;").toString();
        builder.appendElementStart("th", null,
                new StringBuilder().append(Styles.TABLE_HEADER_STYLE).append(width == 0 ? "" : widthStyle).append("text-align:center;").toString(), null);
        builder.appendText(text);
        builder.appendElementEnd("th");
    }

    private static IBaselinesManager getManager(PortalSiteContext context) {
        IBaselinesManager manager = getProject(context).getBaselinesManager();
        return manager;
    }

    /**
     * Returns null when the scope carries no project id; otherwise returns the tracker project
     * with that id.
     */
    private static ITrackerProject getProject(PortalSiteContext context) {
        String projectId = context.getScope().getProjectId();
        if (projectId == null) {
            return null;
        }

        return trackerService.getTrackerProject(projectId);
    }

    /**
     * Each baseline gets its own remove and modify permissions from the data service's persistence
     * policy.
     */
    private static List<JSBaseline> transformBaselines(IPObjectList baselines) {
        List<JSBaseline> result = new ArrayList<JSBaseline>();
        for (Iterator iter = baselines.iterator(); iter.hasNext();) {
            IBaseline baseline = (IBaseline) iter.next();
            JSBaseline jsBaseline = transformBaseline(baseline);

            IPersistencePolicy pp = dataService.getPersistencePolicy();
            jsBaseline.setCanRemove(pp.canDeleteInstance(baseline));
            jsBaseline.setCanModify(pp.canModifyInstance(baseline));

            result.add(jsBaseline);
        }
        return result;
    }

    /**
     * A null baseline yields null, which lets a report with no baseline on one side pass through.
     */
    private static JSBaseline transformBaseline(IBaseline baseline) {
        if (baseline == null) {
            return null;
        }

        UserTransformer tr = new UserTransformer(baseline.getAuthor());
        // The author is transformed using JSUser's default rendering field ids.
        JSUser jsUser = (JSUser) tr.transformToJS((new JSUser()).getFieldIdsForRendering(), false, null, null, true, true, null);
        JSBaseline b = new JSBaseline(jsUser, baseline.getBaseRevision(), baseline.getDescription(), baseline.getName());
        b.setDate(getBaselineDate(baseline));
        return b;
    }

    /**
     * The date is the creation time of the baseline's base revision, looked up in the baseline's
     * own context.
     */
    private static Date getBaselineDate(IBaseline baseline) {
        return baseline.getDataSvc().getRevision(baseline.getContextId(), baseline.getBaseRevision()).getCreated();
    }

    /**
     * Looks up one baseline by project id and revision for display, doing the work through
     * doOutsideBaseline. Returns null when no baseline exists at that revision or it is
     * unresolvable. Unlike transformBaseline, it sets no permission flags and transforms the
     * author through transformInstanceForRendering.
     */
    public static JSBaseline loadBaseline(final String projectId, final String baselineRevision) {
        return (JSBaseline) dataService.doOutsideBaseline(new RunnableWEx<JSBaseline>() {

            @Override public JSBaseline runWEx() throws Exception {
                IBaselinesManager manager = trackerService.getTrackerProject(projectId).getBaselinesManager();
                final IBaseline baseline = manager.getRevisionBaseline(baselineRevision);
                if (baseline != null && !baseline.isUnresolvable()) {
                    JSUser author = (JSUser) PObjectDataProvider.transformInstanceForRendering(baseline.getAuthor());
                    JSBaseline jsBaseline = new JSBaseline(author, baselineRevision, baseline.getDescription(), baseline.getName());
                    jsBaseline.setDate(getBaselineDate(baseline));
                    return jsBaseline;
                }
                return null;
            }
        });
    }
}

/*
 * Turns work item create, update and delete events into HTML notification bodies with subject
 * lines, and also renders a work item as a printable page or a preview page. createAnnouncement
 * works out the event kind from the before and after objects, turns the work item into a
 * JSWorkItem with transformWI, and passes it to updated, created or deleted. Each of those renders
 * either through a layout config that splitLayout cuts into a top row and the rest, or through a
 * fixed template built from header boxes. All page variants share renderPageStart, renderTitle,
 * renderInfo, renderFooter and renderPageEnd, so the table, row and cell tags opened in one method
 * are closed in another. Comments are filtered by hat visibility for the target user before
 * anything is rendered.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.alm.builder.web.internal.shared.JSBuild;
import com.cydevia.alm.portal.web.shared.layouts.FieldIdHelper;
import com.cydevia.alm.portal.web.shared.layouts.ICustomFieldAccesor;
import com.cydevia.alm.portal.web.shared.layouts.ILayoutSection;
import com.cydevia.alm.portal.web.shared.layouts.LayoutFilterFactory;
import com.cydevia.alm.portal.web.shared.layouts.sections.SourceFiltering;
import com.cydevia.alm.portal.web.shared.layouts.sections.VerticalSection;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.projects.web.server.HatService;
import com.cydevia.alm.projects.web.shared.JSHat;
import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.html.impl.InternalHtmlBuilderTarget;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.server.layout.IServerLayoutClient;
import com.cydevia.alm.tracker.web.internal.server.layout.NotificationLayoutConfigResolver;
import com.cydevia.alm.tracker.web.internal.server.layout.PanelSectionLayouter;
import com.cydevia.alm.tracker.web.internal.server.layout.ServerLayouterFactory;
import com.cydevia.alm.tracker.web.internal.shared.JSComment;
import com.cydevia.alm.tracker.web.internal.shared.JSFieldDiff;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkedWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.js.internal.forms.WorkItemLayouterModel;
import com.cydevia.alm.tracker.web.js.internal.forms.layout.filter.CompiledFiltering;
import com.cydevia.alm.tracker.web.server.transformer.WorkitemTransformer;
import com.cydevia.alm.ui.server.forms.extensions.impl.PerformanceTestingChartGenerator;
import com.cydevia.core.boot.BootPlugin;
import com.cydevia.core.config.Configuration;
import com.cydevia.platform.announce.Announcement;
import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.portal.internal.server.navigation.InitDataProvider;
import com.cydevia.portal.server.HTMLBuilder;
import com.cydevia.portal.server.IJSObjectTransformer;
import com.cydevia.portal.server.NotificationHTMLBuilder;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.renderers.PreviewBox;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.JSUIObject;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.psvn.core.notifications.INotificationData;
import com.cydevia.psvn.core.notifications.INotificationEvent;
import com.cydevia.psvn.core.notifications.INotificationRenderer;
import com.cydevia.psvn.core.notifications.IPObjectNotificationData;
import com.cydevia.reina.web.js.util.JSDate;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class NotificationRenderer implements INotificationRenderer {
    /**
     * Chooses how a page is built. PRINT and PREVIEW are print-style: they get a frame HTML
     * builder, an XHTML doctype and no calculated-field markers, and they skip the base href.
     */
    public static enum RenderMode {
        NOTIFICATION(false),
        PRINT(true),
        PREVIEW(true);

        public final boolean isPrintStyle;
        RenderMode(boolean isPrintStyle) {
            this.isPrintStyle = isPrintStyle;
        }
    };

    private static final Logger log = Logger.getLogger(NotificationRenderer.class);
    /**
     * Read once at class load from a JVM system property. When true, print-style pages leave out
     * the height:100% on the outer table and middle cell, and PRINT pages also leave it off HTML
     * and BODY, so the footer follows the content instead of stretching to the page bottom.
     */
    private static final boolean disableStretchedFooter = Boolean.getBoolean("com.cydevia.print.disableStretchedFooter");
    /**
     * Lazily created by getInstance and reused after that.
     */
    private static NotificationRenderer instance;
    
    /**
     * Used to look up the acting user and to reload revision-pinned work items in transformWI.
     */
    private final IProjectService ps;

    public NotificationRenderer(IProjectService ps) {
        this.ps = ps;
        if (log.isDebugEnabled()) {
            log.debug("Renderer created");
        }
    }

    /**
     * Creates the shared instance on the first call and returns the same object on every later
     * call.
     */
    public static NotificationRenderer getInstance() {
        if(instance == null) {
            instance = new NotificationRenderer(null);
        }
        return instance;
    }
    
    /**
     * Uses the acting user of the event as the target, so comment visibility is checked for that
     * user.
     */
    public Announcement createAnnouncement(INotificationEvent notifEvent) throws Exception {
        return createAnnouncement(notifEvent, notifEvent.getUserId());
    }

    /**
     * Treats the event as create when only the after object exists, update when both exist and
     * delete when only the before object exists. When both are null, or the data is not
     * object-change data, it throws. It returns null when the chosen renderer produced no content,
     * meaning there was nothing visible to report to targetUserId.
     */
    public Announcement createAnnouncement(INotificationEvent notifEvent, String targetUserId) throws Exception{
        if (log.isDebugEnabled()) {
            log.debug("Processing event: " + notifEvent);
        }
        INotificationData nData = notifEvent.getNotificationData();
        if (nData instanceof IPObjectNotificationData) {
            IPObjectNotificationData data = (IPObjectNotificationData)nData;
            IPObject before = data.getBefore();
            IPObject after = data.getAfter();
            boolean isCreate = before == null && after != null;
            boolean isUpdate = before != null && after != null;
            boolean isDelete = before != null && after == null;

            JSUser userJS = createUserJS(notifEvent);
            String content = null;
            JSWorkItem wi = null;
            boolean statusChange = false;
            boolean isAdded = false;
            IWorkItem iWorkItem = null;
            
            if (isUpdate) {
                // Diffs for watches or votes are rewritten in this array before the JS diffs and
                // the status flag are computed from it. Later steps therefore see the rewritten
                // entry.
                IFieldDiff[] diffs = data.getChange().getDiffs();
                
                for (int i=0; i < diffs.length; i++) {
                    IFieldDiff diff = diffs[i];
                    // Only the first watches or votes diff is handled, because of the break below.
                    // Example: a watches diff with added=[X] sets isAdded and iWorkItem=X. If the
                    // same diff also has removed=[Y], iWorkItem becomes Y while isAdded stays
                    // true.
                    if ("watches".equals(diff.getFieldName()) || "votes".equals(diff.getFieldName())) {
                        if (diff.getAdded()!=null && diff.getAdded().size() > 0) {
                            isAdded = true;
                            iWorkItem = (IWorkItem) diff.getAdded().iterator().next();
                        }
                        if (diff.getRemoved()!=null && diff.getRemoved().size() > 0) {
                            iWorkItem = (IWorkItem)diff.getRemoved().iterator().next();
                        }
                                                                                
                        // The replacement diff lists the changed object itself, not the watcher or
                        // voter. When isAdded is true, it has added=[after] and removed=[];
                        // otherwise it has removed=[after] and added=[].
                        Collection values = new ArrayList();
                        values.add(data.getAfter());            
                        IFieldDiff replacement = new FieldDiff("watches".equals(diff.getFieldName()) ? "watches" : "votes", isAdded ? new ArrayList() : values, isAdded ? values : new ArrayList());
                        diffs[i] =  replacement;

                        break;
                    }
                }
                
                // In the update branch after is never null, so this always picks the after object.
                IPObject changed = data.getAfter() != null ? data.getAfter() : data.getBefore();
                List<JSFieldDiff> jsFieldsDiff =  NotificationRendererHelper.getJSFieldsDiff(data, diffs);
                JSFieldDiff[] diffJS = jsFieldsDiff.toArray(new JSFieldDiff[jsFieldsDiff.size()]);
                // Any diff on the status field makes the subject start with the new status name
                // instead of the event name.
                for (IFieldDiff diff: diffs) {
                    if("status".equals(diff.getFieldName())){
                        statusChange = true;
                    }
                }                               

                
                // The item taken from a watches or votes diff, when one was found, is rendered in
                // place of the changed object. The same choice is passed to updated for the
                // comment and hat lookups.
                if(iWorkItem == null) {
                    wi = transformWI((IWorkItem)changed,false);                                                                                                                  
                } else {
                    wi = transformWI(iWorkItem,false);                                                             
                }                                                                                   

                content = updated(userJS, wi, diffJS, targetUserId, (IWorkItem)(iWorkItem == null ? changed : iWorkItem), notifEvent);
            } else if (isCreate) {
                wi = transformWI((IWorkItem)after,false);
                content = created((IWorkItem)after, wi, RenderMode.NOTIFICATION, targetUserId, notifEvent, false);

            } else if (isDelete) {
                // keepRevision is true here, so the deleted item is rendered from the before
                // object as given and is not reloaded by URI.
                wi = transformWI((IWorkItem)before,true);
                content = deleted(wi, notifEvent);
            } else {
                throw new Exception("Invalid notification event, ignoring: " + notifEvent);
            }

            // A null body means the event produces no announcement at all, so the caller receives
            // null.
            if (content == null) {
                return null;
            }
            
            return createAnnouncement2(notifEvent, data, after, userJS, content, wi, iWorkItem, statusChange);
        } else {
            throw new Exception("Invalid notification event, ignoring: " + notifEvent);
        }
    }

    /**
     * Builds the HTML announcement and its subject, in the form "<event or status>: <id>: <title>
     * [<assignees>] [<by> <updater>]". The colon, bracket and comma strings come from
     * localization.
     */
    private Announcement createAnnouncement2(INotificationEvent notifEvent,
            IPObjectNotificationData data, IPObject after, JSUser userJS, String content,
            JSWorkItem wi, IWorkItem iWorkItem, boolean statusChange) {
        
        Announcement announcement = new Announcement();
        announcement.setContentType("text/html; charset=utf-8");
        announcement.setContent(content);
        
        String eventSub = notifEvent.getName();
        if(statusChange) {
            // statusChange is only set in the update branch, where after is non-null, so this cast
            // reads the new status.
            eventSub = ((IWorkItem)after).getStatus().getName();
        }       
        // The title is taken from the wi passed in, before the reassignment below, and a null
        // title becomes an empty string.
        String titleSub = wi.getOutlineNumberAndTitle();
        if(titleSub == null) {
            titleSub ="";
        }
        
        IPObjectList assignees = null;
        // When an item came from a watches or votes diff, its assignees and id are used. Otherwise
        // the after object is used, or the before object for deletes.
        if(iWorkItem != null) {
            assignees = iWorkItem.getAssignees();
            wi = transformWI(iWorkItem, false);
        }
        else {
            IWorkItem workItem = data.getAfter() != null ? 
                    (IWorkItem)data.getAfter() : (IWorkItem)data.getBefore();
            assignees = workItem.getAssignees();
        }
        
        String assigneeSub = createAssigneeSubjectPart(assignees);
        
        String subject = eventSub + Localization.getString("definition.colon") +" " + wi.getId() + Localization.getString("definition.colon") + " " + titleSub + assigneeSub +" " + Localization.getString("definition.openSquareBracket") + Localization.getString("notifications.by") + " "
                + userJS.getLabel() + Localization.getString("definition.closeSquareBracket");
            
        announcement.setSubject(subject);
        return announcement;
    }
    
    /**
     * Builds the bracketed assignee part of the subject. A null or empty list gives the localized
     * "none" text. Otherwise the user labels are joined with the localized comma-space, for
     * example " [Assignee: A, B]" for two assignees.
     */
    private String createAssigneeSubjectPart(IPObjectList assignees) {
        String assigneeSub;
        if(assignees == null || assignees.isEmpty()) {
            assigneeSub = " " + Localization.getString("definition.openSquareBracket") + Localization.getString("notifications.assigneeNone") 
                    + Localization.getString("definition.closeSquareBracket");
        }
        else {
            StringBuffer sb = new StringBuffer();
            sb.append(" " + Localization.getString("definition.openSquareBracket") + Localization.getString("notifications.assignee") 
                    + Localization.getString("definition.colon") + " ");
            for (Iterator iter = assignees.iterator(); iter.hasNext();) {
                IUser assignee = (IUser) iter.next();
                JSUser assigneeJS = (JSUser) PObjectDataProvider.transformInstance(assignee, null, true, null, null, true, true, null);
                sb.append(assigneeJS.getLabel());
                // The separator is added only when another assignee follows, so there is no
                // trailing comma.
                if(iter.hasNext()){
                    sb.append(Localization.getString("definition.commaSpace"));
                }
            }
            sb.append(Localization.getString("definition.closeSquareBracket"));
            assigneeSub=sb.toString();
         
        }
        return assigneeSub;
    }

    /**
     * Converts the acting user into a JSUser for labels. With no user id, it builds a placeholder
     * whose name is the localized "no user" text, without a lookup.
     */
    private JSUser createUserJS(INotificationEvent notifEvent) {
        String userId = notifEvent.getUserId();
        JSUser userJS = null;
        if(userId != null){
            IUser user = ps.getUser(userId);
            userJS = (JSUser) PObjectDataProvider.transformInstance(user, null, true, null, null, true, false, null);
        } else {
            userJS = new JSUser();
            userJS.setName(Localization
                    .getString("definition.noUser"));
        }
        return userJS;
    }

    /**
     * When keepRevision is false and the item is pinned to a revision, it re-fetches the object by
     * URI with a null revision argument before transforming it.
     */
    private JSWorkItem transformWI(IWorkItem wi, boolean keepRevision) {
        if ((!keepRevision) && (wi.getRevision() != null)) {
            wi = (IWorkItem) ps.getDataService().getVersionedInstance(
                    wi.getUri(), null);
        }
        // addBackLinks returning true makes the transformed item include back links. renderTitle
        // puts these in its second link row.
        IJSObjectTransformer transformer = new WorkitemTransformer(wi) {
            @Override
            protected boolean addBackLinks() {
                return true;
            }
        };
        JSWorkItem result = (JSWorkItem) PObjectDataProvider
                .transformInstance(transformer, wi, null, false, null, null,
                        true, true, null, true);
        return result;
    }

    /**
     * Returns the HTML for an update, or null when there is nothing the target user can see. The
     * comments diff provides the new comments and is not counted as a shown field change. Example:
     * the diffs are [comments, status] and the user cannot see the new comment; comments becomes
     * empty and diffsToShow is 1, so a page is still rendered.
     */
    public String updated(JSUser updater, JSWorkItem workItem, JSFieldDiff[] changedFields, String userId, IWorkItem originalWorkItem, INotificationEvent notifEvent) {
        List comments = null;
        int diffsToShow = changedFields.length;
        for(JSFieldDiff field : changedFields) {
            // Null entries are skipped here but still count in diffsToShow. If several comments
            // diffs are present, each lowers the count and the last one supplies the list.
            if(field != null && "comments".equals(field.getId())) {
                comments = new ArrayList(field.getAdded());
                diffsToShow--;
            }
        }

        // With a null userId the list is returned unfiltered.
        comments = getValidComments(userId, comments,originalWorkItem);
        
        if(((comments == null || comments.isEmpty()) && diffsToShow == 0)) {
            return null; 
        }

        // The hats available to the target user in the item's context are passed to comment
        // rendering as the defined hats.
        ArrayList<JSHat> userHats = HatService.getHatsAvailableToUser(originalWorkItem.getContextId(), userId);
        // A layout resolved from the event takes priority. Without one, the fixed header template
        // in updated2 is used.
        ILayoutSection layoutConfig = NotificationLayoutConfigResolver.getLayoutConfig(notifEvent);
        if(layoutConfig != null){
            layoutConfig = compileLayout(layoutConfig, workItem);
            return updatedWithLayout(updater, workItem, changedFields, comments, diffsToShow, layoutConfig, userHats);        
        }
        return updated2(updater, workItem, changedFields, comments, diffsToShow, userHats);        
    }

    /**
     * Prepares a layout for rendering by calling getProcessed with no first argument and with an
     * accessor that exposes this work item's custom field ids, so the layout can resolve them.
     */
    @SuppressWarnings("unchecked")
    private ILayoutSection compileLayout(ILayoutSection layoutConfig, final JSWorkItem workItem) {
        layoutConfig = layoutConfig.getProcessed(null, new ICustomFieldAccesor() {            
            @Override
            public Set getCustomFieldIds() {
                return workItem.getCustomFieldIds();
            }
        });
        return layoutConfig;
    }

    /**
     * Builds a three-row page. The top cell holds the title and the first layout row. The middle
     * cell holds the remaining layout rows, then the comments and changes panels, then the info
     * line. The bottom cell holds the footer.
     */
    private String updatedWithLayout(JSUser updater, JSWorkItem workItem, JSFieldDiff[] changedFields, List comments, int diffsToShow, ILayoutSection layoutConfig, ArrayList<JSHat> userHats) {
        ILayoutSection[] splited = splitLayout(layoutConfig);

        NotificationHTMLBuilder builder = new NotificationHTMLBuilder();
        renderPageStart(builder,RenderMode.NOTIFICATION, null);
        // This table is closed only after the footer below, so the rows and cells opened between
        // here and there must stay balanced.
        builder.appendTable("0", "0", null, "width:100%;height:100%");
        builder.appendHTML("<tr>");
        builder.appendElementStart("td", null, "width:100%;vertical-align:top;padding:10px;", null);
        renderTitle(workItem, builder);
        ServerLayouterFactory.getInstance().render(splited[0], builder, getServerLayoutClient(workItem, true, false, userHats));
        builder.appendHTML("</td></tr><tr>");            
        builder.appendCellStart("2", null, null, "top", null, "height:100%;padding:10px;padding-top:0px");                   
        if(splited[1] != null){
            ServerLayouterFactory.getInstance().render(splited[1], builder, getServerLayoutClient(workItem, true, false, userHats));
        }
        // Comments and changes come after the layout sections, so they appear below the item's
        // fields.
        renderChanges2(builder, updater, changedFields, comments, diffsToShow, userHats);
        renderInfo(builder, workItem, true,true);
        builder.appendHTML("</td></tr><tr>");
        builder.appendCellStart("2", null, "top", null, null, null);
        renderFooter(builder);
        builder.appendHTML("</td></tr></table>");  
        renderPageEnd(builder, false);
        return builder.toString();
    }

    /**
     * Has the same page structure as updatedWithLayout, but the fixed header boxes replace the
     * layout sections.
     */
    private String updated2(JSUser updater, JSWorkItem workItem, JSFieldDiff[] changedFields, List comments, int diffsToShow, ArrayList<JSHat> userHats) {
        NotificationHTMLBuilder builder = new NotificationHTMLBuilder();
        renderPageStart(builder, RenderMode.NOTIFICATION, null);
        builder.appendTable("0", "0", null, "width:100%;height:100%");
        builder.appendHTML("<tr>");            
        builder.appendElementStart("td", null, "width:100%;vertical-align:top;padding:10px", null);        
        renderTitle(workItem, builder);
        renderHeader(workItem, builder);
        builder.appendHTML("</td></tr><tr>");          
        builder.appendCellStart("2", null, null, "top", null, "height:100%;padding:10px;padding-top:0px");                  
        renderChanges2(builder, updater, changedFields, comments, diffsToShow, userHats);
        renderInfo(builder, workItem, true,true);
        builder.appendHTML("</td></tr><tr>");
        builder.appendCellStart("2", null, "top", null, null, null);
        renderFooter(builder);
        builder.appendHTML("</td></tr></table>");  
        renderPageEnd(builder, false);
        return builder.toString();
    }

    /**
     * Renders the comments panel first and the changes panel second. Each is rendered only when it
     * has something to show, and the caller has already ruled out both being empty.
     */
    private void renderChanges2(NotificationHTMLBuilder builder, JSUser updater, JSFieldDiff[] changedFields, List comments, int diffsToShow, List definedHats) {
        if (comments != null && comments.size() > 0) {
            renderCommentsPanel(builder, comments, Localization.getString("notifications.addedComments"), definedHats);
        }
        if (diffsToShow > 0) {
            renderChanges(updater, changedFields, builder);
        }        
    } 
    
    @SuppressWarnings("unchecked")
    public void renderCommentsPanel(IHTMLBuilder builder,List comments,String panelTitle, List definedHats) {
        renderPanelStart(panelTitle, builder);
        renderCommentTable(builder, comments, definedHats);
        renderPanelEnd(builder);
    }
    
    @SuppressWarnings("unchecked")
    private void renderCommentTable(IHTMLBuilder builder,List comments, List definedHats){
        for(int i = 0; i < comments.size(); i++){
            JSComment comment = (JSComment)comments.get(i);
            try{
                if(i==0){
                    comment.renderTableStart(builder);
                    comment.renderTableHeaderRow(builder, null, false);
                }
                // Read from UI data on every iteration. Resolved comments are hidden only when the
                // builder is in print mode and this setting is false.
                boolean showResolvedComments = ServerUiContext.getInstance().uiData().getBoolean("form.workitem.comment.showResolvedComments");
                if(builder.isPrint() && !showResolvedComments && comment.isResolvedComment()){
                    continue;
                }
                comment.renderTableDataRow(builder, definedHats, null, false);
            } finally {
                if (i == comments.size() - 1) {
                    comment.renderTableEnd(builder);                            
                }
            }
        }
    }
    
    @SuppressWarnings("unchecked")
    public void renderChanges(JSUser updater, JSFieldDiff[] changedFields, NotificationHTMLBuilder builder){
        renderPanelStart(Localization.getString("notifications.changedby") + " " + updater.getLabel(), builder);
        NotificationRendererHelper.renderCustomFieldsDiff(changedFields, builder);
        renderPanelEnd(builder);
    }

    @SuppressWarnings("serial")
    private static Set<String> TABLE_RENDER_FIELDS = new LinkedHashSet<String>() {{
        add("workRecords");
        add("approvals");
        add("linkedWorkItems");
        add("linkedRevisions");
        add("hyperlinks");
        add("attachments");
        add("votes");
        add("watches");
    }};

    /**
     * Supplies the field callbacks that the server layouter uses. showCalculated replaces
     * calculated fields with an italic marker. print is passed to list tables. userHats are used
     * when the comments field is rendered.
     */
    public IServerLayoutClient getServerLayoutClient(JSWorkItem workItem, boolean showCalculated, boolean print, ArrayList<JSHat> userHats) {
        return new IServerLayoutClient() {
            @Override
            public void renderField(IHTMLBuilder builder, String field, boolean collectionAsRows) {
                if (showCalculated && workItem.isCalculated(field)) {
                    builder.appendHTML("<i>" + Localization.getString("definition.calculated") + "</i>");
                    return;
                }
                Object value = workItem.getValue(field);
                // Collections are only spread into rows when the layouter asks for that. Otherwise
                // the whole value goes to the renderer factory as one value.
                if (collectionAsRows && (value instanceof Collection)) {
                    renderCollectionsAsRows(builder,(Collection)value, field);
                } else {
                    JSRendererFactory.getInstance().render(builder, value, true, false);
                }
            }

            @SuppressWarnings("unchecked")
            private void renderCollectionsAsRows(IHTMLBuilder builder, Collection col, String field) {
                if(TABLE_RENDER_FIELDS.contains(field) && (col instanceof List)){
                    renderListTable(builder, (List)col, print);
                    return;
                }
                if("comments".equals(field)){
                    renderCommentTable(builder,(List)workItem.getValue("comments"),userHats);
                    return;
                }
                
                boolean first = true;
                for (Iterator iterator = col.iterator(); iterator.hasNext();) {
                    if (first){
                        first = false;
                    } else {
                        builder.appendHTML("<br/>");
                    }
                    JSRendererFactory.getInstance().render(builder, iterator.next(), true, false);
                }
            }

            @Override
            public String getFieldLabel(String field) {
                return NotificationRendererHelper.getFieldLabel(workItem,field);
            }

            @SuppressWarnings("unchecked")
            @Override
            public boolean isEmpty(String field) {
                // Only null and empty collections count as empty, so an empty string is not
                // treated as empty here.
                Object value = workItem.getValue(field);
                if(value == null || ((value instanceof Collection) && ((Collection)value).isEmpty())){
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Renders a one-row, one-cell table. The localized build line is filled with the product name,
     * the version name and "<version>.<buildId>".
     */
    public void renderFooter(IHTMLBuilder builder) {
        builder.appendTable("0", "1", null, "background:transparent;width:100%;height:20px;color:#757575;border-top:1px solid #d5d6da");
        builder.appendElementStart("tr", null, null,  null);
        builder.appendCellStart(null, null, "center", null, null, null);                
        builder.appendHTML(Localization.getString("notifications.label.buildFooter", InitDataProvider.getProductNameHtml(), InitDataProvider.getCydeviaVersionName(), InitDataProvider.getCydeviaVersion() +"."+InitDataProvider.getBuildId()));                      
        builder.appendHTML("</td></tr></table>");
    }

    @Deprecated
    public String created(IWorkItem originalWorkItem, JSWorkItem workItem, boolean print, String userId, boolean filter) {
        return created(originalWorkItem, workItem, print ? RenderMode.PRINT : RenderMode.NOTIFICATION, userId, null, filter);
    }

    public String created(IWorkItem originalWorkItem, JSWorkItem workItem, RenderMode renderMode, String userId, boolean filter) {
        return created(originalWorkItem, workItem, renderMode, userId, null, filter);
    }
    
    /**
     * Renders a created item for a notification, a print page or a preview page. Print-style modes
     * render into a frame builder set to print, and NOTIFICATION renders into a notification
     * builder. It returns null only for a workitem-commented event with no visible comments.
     */
    public String created(IWorkItem originalWorkItem, JSWorkItem workItem, RenderMode renderMode, String userId, INotificationEvent notifEvent, boolean filter) {
        String eventNotifId = notifEvent != null ? notifEvent.getId() : null;
        HTMLBuilder builder = null;
        UiContext uiContext = ServerUiContext.getInstance();
        if (renderMode.isPrintStyle) {
            builder = (HTMLBuilder)uiContext.createHtmlBuilderFor().forFrame();
            builder.setPrint(true);
        } else {
            builder = new NotificationHTMLBuilder(
                (InternalHtmlBuilderTarget)uiContext.createHtmlBuilderFor().notifications().target(),
                uiContext,
                false
            );
        }
        
        // The comments are filtered for userId and then written back into workItem, so the
        // caller's JSWorkItem is changed by this call.
        List comments = (List) workItem.getValue("comments");
        comments = getValidComments(userId, comments,originalWorkItem);
        
        // With no target user, the comments are dropped entirely rather than left unfiltered,
        // because getValidComments returns the list unchanged for a null userId.
        if(userId == null){
            comments = null;
        }
        
        workItem.setValue("comments", comments);
        // plannedTo is written as the formatted "start - end" text before rendering, so layouts
        // and renderers that read this field get the combined range.
        workItem.setValue("plannedTo", buildPlannedToValue(workItem));
        if(eventNotifId != null && eventNotifId.equals("workitem-commented") && (comments== null || comments.isEmpty())){
            return null;
        }
        
        ILayoutSection layoutConfig = null;
        // Print-style pages use the item's own form layout from pdiPlaceHolder. When status
        // filtering is defined, it is compiled with the server-prepared required fields and all
        // field ids, and filter turns the filter on or off. Notifications use the layout resolved
        // from the event instead.
        if(renderMode.isPrintStyle) {
            ICustomFieldAccesor customFieldAccesor = new ICustomFieldAccesor() {            
                @SuppressWarnings("unchecked")
                @Override
                public Set getCustomFieldIds() {
                    return workItem.getCustomFieldIds();
                }
            };
            
            WorkItemLayouterModel layouterModel = new WorkItemLayouterModel(customFieldAccesor); 
            layouterModel.setSourceLayout(workItem.pdiPlaceHolder.layout, false);
            SourceFiltering statusFiltering = workItem.pdiPlaceHolder.statusFiltering;

            if (statusFiltering != null) {
                CompiledFiltering compiledFiltering = new CompiledFiltering(statusFiltering, new LayoutFilterFactory.IRequiredFieldAccessor() {
                    public boolean isRequired(String fieldId) {
                        return workItem.pdiPlaceHolder.requiredFieldsPreparedOnServer.contains(fieldId);
                    }
                }, new FieldIdHelper.IAllFieldAccessor() {
                    @SuppressWarnings("unchecked")
                    public Set getAllFields() {
                        return workItem.getFieldIds();
                    }
                },customFieldAccesor);
    
                layouterModel.setUserFilter(compiledFiltering, false);
            }
            layouterModel.setFilterEnabled(filter);
            layouterModel.compileLayoutIfRequired();
            layoutConfig =  layouterModel.getLastCompiledLayout();
        } else{
            layoutConfig = NotificationLayoutConfigResolver.getLayoutConfig(notifEvent);
        }
        
        if(layoutConfig != null){
            layoutConfig = compileLayout(layoutConfig, workItem);
            // Hats are fetched only on the layout path. The fixed template renders comments with
            // the item's projectHats.
            ArrayList<JSHat> userHats = HatService.getHatsAvailableToUser(originalWorkItem.getContextId(), userId);        
            return createdWithLayout(builder, workItem, renderMode, layoutConfig, userHats);
        }
        created2(builder, workItem, renderMode);
        return builder.toString();
    }

    @SuppressWarnings("unchecked")
    private String buildPlannedToValue(JSWorkItem workItem) {
        StringBuilder builder = new StringBuilder();
        JSDate start = (JSDate) workItem.getValue("plannedStart");
        JSDate end = (JSDate) workItem.getValue("plannedEnd");
        if(start != null && end != null){
            builder.append(start.formatDateOnly());
            builder.append(" - ");
            builder.append(end.formatDateOnly());
        }
        return builder.toString();
    }

    @SuppressWarnings("unchecked")
    private ILayoutSection[] splitLayout(ILayoutSection layoutConfig){
        ILayoutSection[] result = new ILayoutSection[2];
        if(layoutConfig instanceof VerticalSection) {
            VerticalSection vertical = (VerticalSection)layoutConfig;
            List rows = vertical.getRows();
            if(rows.size() < 2){
                result[0] = layoutConfig;
            } else {                
                result[0] = (ILayoutSection) rows.get(0);
                result[1] = new VerticalSection(new ArrayList<ILayoutSection>(rows.subList(1, rows.size())));
            }            
        } else {
            result[0] = layoutConfig;
        }
        return result;
    }

     private String createdWithLayout(HTMLBuilder builder, JSWorkItem workItem, RenderMode renderMode, ILayoutSection layoutConfig, ArrayList<JSHat> userHats) {
        ILayoutSection[] splited = splitLayout(layoutConfig);

        renderPageStart(builder, renderMode, null);
        // Print-style pages with the stretched footer disabled get no height on the table, so the
        // footer follows the content.
        builder.appendTable("0", "0", null, "width:100%;" + ((renderMode.isPrintStyle && disableStretchedFooter) ? "" : "height:100%;"));
        builder.appendHTML("<tr>");
        // The top cell is vertically centered here, while the other page variants align it to the
        // top.
        builder.appendElementStart("td", null, "width:100%;vertical-align:middle;padding:10px", null);
        renderTitle(workItem, builder);
        // Calculated markers are shown only outside print style. The top part always passes
        // print=false, while the rest part passes the real print flag to its list tables.
        ServerLayouterFactory.getInstance().render(splited[0], builder, getServerLayoutClient(workItem, !renderMode.isPrintStyle, false, userHats));
        builder.appendHTML("</td></tr><tr>");
        builder.appendCellStart("2", null, null, "top", null, (renderMode.isPrintStyle && disableStretchedFooter ? "" : "height:100%;") + "padding:10px;padding-top:0px");         
        if(splited[1] != null){
            ServerLayouterFactory.getInstance().render(splited[1], builder, getServerLayoutClient(workItem, !renderMode.isPrintStyle, renderMode.isPrintStyle, userHats));
        }

        // The updated time is shown only for print-style pages. Notification pages show only the
        // created time.
        renderInfo(builder, workItem, renderMode.isPrintStyle, true);
        builder.appendHTML("</td></tr><tr>");
        builder.appendCellStart("2", null, "top", null, null, null);
        renderFooter(builder);
        builder.appendHTML("</td></tr></table>");    
        // Only PRINT adds the window.print script. PREVIEW is print-style but is not printed
        // automatically.
        renderPageEnd(builder, renderMode == RenderMode.PRINT);
        return builder.toString();
    }
    
    private void created2(HTMLBuilder builder, JSWorkItem workItem, RenderMode renderMode) {
        // Has the same structure as createdWithLayout, but uses the fixed header boxes and the
        // main-part panels instead of layout sections.
        renderPageStart(builder, renderMode, null);
        builder.appendTable("0", "0", null, "width:100%;" + ((renderMode.isPrintStyle && disableStretchedFooter) ? "" : "height:100%;"));
        builder.appendHTML("<tr>");
        builder.appendElementStart("td", null, "width:100%;vertical-align:top;padding:10px", null);
        renderTitle(workItem, builder);
        renderHeader(workItem, builder);
        builder.appendHTML("</td></tr><tr>");         
        builder.appendCellStart("2", null, null, "top", null, (renderMode.isPrintStyle && disableStretchedFooter ? "" : "height:100%;") + "padding:10px;padding-top:0px");        
        renderCreatedMainPart(builder, workItem, renderMode.isPrintStyle);      
        renderInfo(builder, workItem, renderMode.isPrintStyle,true);
        builder.appendHTML("</td></tr><tr>");
        builder.appendCellStart("2", null, "top", null, null, null);
        renderFooter(builder);
        builder.appendHTML("</td></tr></table>");    
        renderPageEnd(builder, renderMode == RenderMode.PRINT);
    }  

    @SuppressWarnings("unchecked")
    private void renderCreatedMainPart(HTMLBuilder builder,JSWorkItem workItem,boolean print) {
    
        if(workItem.getValue("description") != null) {
            renderPanelStart(Localization.getString("definition.description"), builder);
            JSRendererFactory.getInstance().render(builder, workItem.getValue("description"), false, true);
            renderPanelEnd(builder);
        }
       
        renderCustomFields(workItem, builder, !print);
        
        List comments = (List) workItem.getValue("comments");
        if (comments != null && comments.size() > 0) {
            renderCommentsPanel(builder, comments, Localization.getString("notifications.comments"), workItem.projectHats);
        }
        renderListPanel(builder, workItem, "workRecords");
        renderListPanel(builder, workItem, "approvals");
        renderListPanel(builder, workItem, "linkedWorkItems");
        renderListPanel(builder, workItem, "linkedRevisions");
        renderListPanel(builder, workItem, "hyperlinks");
        renderListPanel(builder, workItem, "attachments");
        renderListPanel(builder, workItem, "votes");
        renderListPanel(builder, workItem, "watches");
    }

    /**
     * Renders a deleted item with no comments or change panels, using the event's layout when one
     * resolves and the fixed header otherwise.
     */
    public String deleted(JSWorkItem workItem, INotificationEvent notifEvent) {
        HTMLBuilder builder = new NotificationHTMLBuilder();
        ILayoutSection layoutConfig = NotificationLayoutConfigResolver.getLayoutConfig(notifEvent);
        if(layoutConfig != null){
            layoutConfig = compileLayout(layoutConfig, workItem);
            return deletedWithLayout(builder, workItem, layoutConfig);
        }
        deleted2(builder, workItem);
        return builder.toString();
    }

    /**
     * Has the same page structure as the other layout variants, but has no info line and uses the
     * item's projectHats for any comment fields.
     */
    private String deletedWithLayout(HTMLBuilder builder, JSWorkItem workItem, ILayoutSection layoutConfig) {
        ILayoutSection[] splited = splitLayout(layoutConfig);
        renderPageStart(builder, RenderMode.NOTIFICATION, null);            
        builder.appendTable("0", "0", null, "width:100%;height:100%;");
        builder.appendHTML("<tr>");
        builder.appendElementStart("td", null, "width:100%;vertical-align:top;padding:10px", null);        
        renderTitle(workItem, builder);
        ServerLayouterFactory.getInstance().render(splited[0], builder, getServerLayoutClient(workItem, true, false, workItem.projectHats));
        builder.appendHTML("</td></tr><tr>");          
        builder.appendCellStart("2", null, null, "top", null, "height:100%;padding:10px;padding-top:0px");                              
        if(splited[1] != null){
            ServerLayouterFactory.getInstance().render(splited[1], builder, getServerLayoutClient(workItem, true, false, workItem.projectHats));
        }
        builder.appendHTML("</td></tr><tr>");
        builder.appendCellStart("2", null, "top", null, null, null);
        renderFooter(builder);
        builder.appendHTML("</td></tr></table>");
        renderPageEnd(builder, false);        
        return builder.toString();
    }

    private void deleted2(HTMLBuilder builder, JSWorkItem workItem) {
        renderPageStart(builder, RenderMode.NOTIFICATION, null);           
        builder.appendTable("0", "0", null, "width:100%;height:100%;");
        builder.appendHTML("<tr>");            
        builder.appendElementStart("td", null, "width:100%;vertical-align:top;padding:10px", null);         
        renderTitle(workItem, builder);
        renderHeader(workItem, builder);
        builder.appendHTML("</td></tr><tr>");         
        builder.appendCellStart("2", null, null, "top", null, "height:100%;padding:10px;padding-top:0px");         
        // The middle cell is left empty for deletions, but it keeps the three-row page shape.
        builder.appendHTML("</td></tr><tr>");
        builder.appendCellStart("2", null, "top", null, null, null);                 
        renderFooter(builder);
        builder.appendHTML("</td></tr></table>");
        renderPageEnd(builder, false);
    }
 
    @SuppressWarnings("unchecked")
    private void renderListPanel(HTMLBuilder builder, JSWorkItem workItem, String field){
        List list = (List) workItem.getValue(field);
        if (list != null && list.size() > 0) {
            renderPanelStart(NotificationRendererHelper.getFieldLabel(workItem, field), builder);                        
            renderListTable(builder, list, false);
            renderPanelEnd(builder);
        }
    }  
       
    @SuppressWarnings("unchecked")
    private void renderListTable(IHTMLBuilder builder, List<IJSUIValue> list, boolean print) {
        for (int i = 0; i < list.size(); i++) {
            IJSUIValue element = list.get(i);
            if (i == 0) {
                element.renderTableStart(builder);
                element.renderTableHeaderRow(builder, null,false);
            }
            element.renderTableDataRow(builder, null,true,print);
            if (i == list.size() - 1) {
                element.renderTableEnd(builder);                            
            }
        }
    }

    @SuppressWarnings("unchecked")
    private List getValidComments(String userId, List comments, IWorkItem originalWorkItem) {
        if(userId != null && comments != null){
            List result = new ArrayList();
            for(Iterator iter = comments.iterator(); iter.hasNext(); ){
                JSComment comment = (JSComment) iter.next();
                if(canSee(comment, userId,originalWorkItem)){
                    result.add(comment);
                }
            }
            comments = result;
        }
        return comments;
    }

    @SuppressWarnings("unchecked")
    private boolean canSee(JSComment comment, String userId, IWorkItem originalWorkItem) {
        if(comment.getRootComment().getVisibleTo() == null || comment.getRootComment().getVisibleTo().size() == 0){
            return true;
        }
        // The available hats are looked up again on every call, and with a null context when no
        // work item is given.
        for (Iterator iterator = HatService.getHatsAvailableToUser(originalWorkItem==null?null:originalWorkItem.getContextId(), userId).iterator(); iterator.hasNext();) {
            JSHat definedHat = (JSHat) iterator.next();
            if(comment.getRootComment().getVisibleTo().contains("hat:" + definedHat.getId())){
                return true;
            }
        }
        return false;
    }  
    
    /**
     * Closes the body and html elements opened by renderPageStart. When print is true, a script
     * that opens the print dialog goes just before them.
     */
    public void renderPageEnd(IHTMLBuilder builder, boolean print) {
        if(print) {
            builder.appendHTML("<script>window.print();</script>");
        }
        builder.appendHTML("</body></html>");
    }

    /**
     * Writes everything from the doctype to the opening body tag. Print-style pages get an XHTML
     * Strict doctype. Notifications get HTML 4.01 Transitional with an empty title and a base
     * href, so relative links resolve against NotificationHTMLBuilder.BASE_URL.
     */
    public void renderPageStart(IHTMLBuilder builder, RenderMode renderMode, String aditionalStyle) {
        if(renderMode.isPrintStyle) {
            builder.appendHTML("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\"\n"+
                    "\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\" lang=\"en\">\n" +
                    "<head>\n");
                    
        }else{
            builder.appendHTML("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"\n" +
                    "\"http://www.w3.org/TR/html4/loose.dtd\"><html lang=\"en\">\n<head>\n" +
                    "<title></title>\n" +
                    "<base href=\"" + NotificationHTMLBuilder.BASE_URL + "\">\n");
        }
        // Preview pages load a stylesheet and scripts from server paths, with the build number
        // appended as a buildId query parameter.
        if(renderMode == RenderMode.PREVIEW) {
            builder.appendHTML(" <meta charset=\"UTF-8\"> ");
            builder.appendHTML(String.format("<link rel=\"stylesheet\" type=\"text/css\" href=\"/cydevia/oslcPreview.css?buildId=%s\"</link>\n", BootPlugin.getCydeviaBuildNumber()));
            builder.appendHTML(String.format("<script src=\"/cydevia/ria/javascript/jquery-1.12.4.min.js?buildId=%s\"></script>\n", BootPlugin.getCydeviaBuildNumber()));
            builder.appendHTML(String.format("<script src=\"/cydevia/oslcPreview.js?buildId=%s\"></script>\n", BootPlugin.getCydeviaBuildNumber()));
        }
        // PRINT pages get the chart script links.
        if (renderMode == RenderMode.PRINT) {
            builder.appendHTML(PerformanceTestingChartGenerator.generateHighchartsScriptLinks());
        }
        // The two style variants differ only in height:100% on HTML and BODY. It is left out for
        // PREVIEW and for PRINT with the stretched footer disabled.
        if((renderMode == RenderMode.PRINT && disableStretchedFooter) || renderMode == RenderMode.PREVIEW) {
            builder.appendHTML( "<style type=\"text/css\">"+
                    "HTML,BODY{padding:0px;margin:0px;font-size:13px}"+
                    "P{margin:0px;}"+
                    "SPAN,DIV,TD,TH{font-family:Arial,Helvetica;font-size:13px;}"+
                    "A,A:LINK,A:VISITED{color:black;text-decoration:none}"+
                    "A:HOVER{color:black;text-decoration:underline}"+   
                    ".print-bold,.print-bold span{font-weight:bold;}"
            );
        }else{
            builder.appendHTML( "<style type=\"text/css\">"+
                    "HTML,BODY{height:100%;padding:0px;margin:0px;font-size:13px}"+
                    "P{margin:0px;}"+
                    "SPAN,DIV,TD,TH{font-family:Arial,Helvetica;font-size:13px;}"+
                    "A,A:LINK,A:VISITED{color:black;text-decoration:none}"+
                    "A:HOVER{color:black;text-decoration:underline}"+                        
                    ".print-bold,.print-bold span{font-weight:bold;}"
            );
        }
        // The additional style goes inside the style element, before the configured list style and
        // before the element is closed.
        if(aditionalStyle != null) {
            builder.appendHTML("\n");
            builder.appendHTML(aditionalStyle);
            builder.appendHTML("\n");
        }
        builder.appendHTML(Configuration.getInstance().ui().listStyle().getStyle());
        builder.appendHTML("</style>\n");
        builder.appendHTML("</head>\n<body>\n");
    }
    
    @SuppressWarnings("unchecked")
    private void renderTitle(JSWorkItem workItem,IHTMLBuilder builder){
        List linkedItems = new ArrayList();
        List linkingItems = new ArrayList();
        List items = (List) workItem.getValue("linkedWorkItems");
        if(items != null){
            for(Iterator iter = items.iterator(); iter.hasNext(); ){
                JSLinkedWorkItem wi = (JSLinkedWorkItem) iter.next();
                if(wi == null || (!wi.isExternalLink && wi.workitem == null)){
                    continue;
                }
                if(wi.backLink){
                    linkingItems.add(wi);
                } else {
                    linkedItems.add(wi);
                }
            }
        }
        boolean areLinkedItems = linkedItems != null && linkedItems.size() > 0;
        boolean areLinkingItems = linkingItems != null && linkingItems.size() > 0;  
        
        builder.appendTable("2", "0", null, "width:100%;background:#E1F0FF;border-radius:8px;padding: 10px 10px 10px 10px !important;margin-bottom:8px;");                                           
        if(areLinkedItems){
            builder.appendElementStart("tr", null, null, null);
            builder.appendCellStart("2", null, null, null, null, "padding-left:5px;padding-top:2px;padding-bottom:0px;margin-bottom:0px;width:100%;");
            boolean firstExternalLink = true;
            for(Iterator iter = linkedItems.iterator(); iter.hasNext();){
                JSLinkedWorkItem wi = (JSLinkedWorkItem)iter.next();
                // A "| " separator goes before the first external link only, which divides the
                // internal forward links from the external ones.
                if(wi.isExternalLink && firstExternalLink) {
                    builder.appendHTML("| ");                    
                    firstExternalLink = false;
                }
                renderLinkedWiTitle(wi,builder);
            }
            builder.appendElementEnd("td");
            builder.appendElementEnd("tr");
        }
        builder.appendElementStart("tr", null, null, null);
        builder.appendCellStart("2", null, null, "middle",null, "padding-left:5px;");  
        // The up arrow before the title appears only when the forward-link row above exists.
        if(areLinkedItems){ 
            builder.appendImage("/cydevia/ria/images/arrow_up.gif", null, "padding-left:5px;", null);
        }
        Object idValue = workItem.getId();
        // The link, the icons and the bold label are written only when the item has an id, while
        // the title text always follows.
        if(idValue != null){  
            builder.appendHyperlinkStart(workItem.getWIUrl(),"_blank", null, null);
            // A revision-pinned item shows a fixed-revision icon whose tooltip names the revision.
            if(workItem.revision != null){
                builder.appendImage("/cydevia/ria/images/fixed_revision.gif", null, "border:none;", Localization.getString("definition.revision") + Localization.getString("definition.colon") + " " + workItem.revision);
            }
            JSEnumOption type = workItem.getType();
            builder.appendImage(type.getIconUrl(), null, "border: none;", type.getTooltip());                
            builder.appendElementStart("span", null, "font-size:20px;font-weight:bold;", null);
            builder.appendHTML(workItem.handleLabel("font-size:20px;") + " - ");
        }
        builder.appendText(workItem.getOutlineNumberAndTitle());
        builder.appendElementEnd("span");                    
        builder.appendElementEnd("a");
        builder.appendElementEnd("td");   
        builder.appendElementEnd("tr");
        
        if(areLinkingItems){
            builder.appendElementStart("tr", null, null, null);
            String padding = "padding-left:4px;";
            // The back-link row is indented further when the forward-link row is also present.
            if(areLinkedItems){
                padding = "padding-left:27px;"; 
            }
            builder.appendCellStart("1", null, null, "top", null, "width:8px;white-space:nowrap;padding-left:15px;text-align:center;margin:0;width:0px;padding-right:0px;height:15px;" + padding);
            builder.appendImage("/cydevia/ria/images/arrow_up.gif", null, "width:12px;height:15px;", null);
            builder.appendElementEnd("td");
            builder.appendCellStart("1", null, null, "top", null, "width:100%;height:16px;padding-left:0px");                                   
            for(Iterator iter = linkingItems.iterator(); iter.hasNext();){
                JSLinkedWorkItem wi = (JSLinkedWorkItem) iter.next();
                renderLinkedWiTitle(wi, builder);
            }
            builder.appendElementEnd("td");
            builder.appendElementEnd("tr");
        }
        builder.appendElementEnd("table");
    }

    private void renderLinkedWiTitle(JSLinkedWorkItem workItem, IHTMLBuilder builder) {                    
        builder.appendElementStart("span", null, "width:100%;white-space:nowrap;height:16px;cursor:pointer;font-size:12px;font-weight:bold;" , null);
        workItem.renderHeaderTitle(builder, true);
        builder.appendElementEnd("span");
    }
    
    /**
     * Renders two top-aligned cells with two preview boxes each. The left cell holds five fields,
     * then the three estimate fields. The right cell holds assignee, status and resolution, then
     * four planning fields.
     */
    private void renderHeader(JSWorkItem workItem,IHTMLBuilder builder){
        builder.appendElementStart("div", null, null, null);
        builder.appendTable("0", "0", null, null);
        builder.appendElementStart("tr", null, null, null);
        builder.appendCellStart(null, null, null, "top", null, null);                      
        PreviewBox firstBox = new PreviewBox();
        firstBox.addWidget(new NotificationHeaderObject(workItem, "type"));
        firstBox.addWidget(new NotificationHeaderObject(workItem, "severity"));
        firstBox.addWidget(new NotificationHeaderObject(workItem, "author"));
        firstBox.addWidget(new NotificationHeaderObject(workItem, "project"));
        firstBox.addWidget(new NotificationHeaderObject(workItem, "categories"));
        firstBox.render(builder);
        PreviewBox secondBox = new PreviewBox();
        secondBox.addWidget(new NotificationHeaderObject(workItem, "initialEstimate"));
        secondBox.addWidget(new NotificationHeaderObject(workItem, "timeSpent"));
        secondBox.addWidget(new NotificationHeaderObject(workItem, "remainingEstimate"));
        secondBox.render(builder);
        builder.appendElementEnd("td");                   
        builder.appendCellStart(null, null, null, "top", null, null);
        PreviewBox thirdBox = new PreviewBox();
        thirdBox.addWidget(new NotificationHeaderObject(workItem, "assignee"));
        thirdBox.addWidget(new NotificationHeaderObject(workItem, "status"));
        thirdBox.addWidget(new NotificationHeaderObject(workItem, "resolution"));        
        thirdBox.render(builder);
        PreviewBox fourthBox = new PreviewBox();
        fourthBox.addWidget(new NotificationHeaderObject(workItem, "priority"));
        fourthBox.addWidget(new NotificationHeaderObject(workItem, "dueDate"));
        fourthBox.addWidget(new NotificationHeaderObject(workItem, "timePoint"));
        fourthBox.addWidget(new NotificationHeaderObject(workItem, "planningConstraints"));
        fourthBox.render(builder);
        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");
        builder.appendElementEnd("table");
        builder.appendElementEnd("div");
    }

    @SuppressWarnings("unchecked")
    private void renderCustomFields(JSWorkItem workItem, IHTMLBuilder builder, boolean showCalculated) {
        Set customFieldIds = workItem.getCustomFieldIds();
        if(customFieldIds != null && customFieldIds.size() > 0){
            renderPanelStart(Localization.getString("definition.customFields"), builder);
            PanelSectionLayouter.renderFieldList(builder, customFieldIds,getServerLayoutClient(workItem, showCalculated, false, workItem.projectHats));
            renderPanelEnd(builder);
        }
    }

    /**
     * A label and value pair shown in PreviewBox rows. The two-argument constructor leaves
     * calculated false, and the field-id constructor reads the label, value and calculated flag
     * from the object.
     */
    public static class NotificationHeaderObject implements PreviewBox.ILabelAndValue{
        public String fieldLabel;
        public Object value;
        public boolean calculated;

        public NotificationHeaderObject(String fieldLabel , Object value){
            this.fieldLabel = fieldLabel;
            this.value = value;
        }

        public NotificationHeaderObject(JSUIObject object, String fieldId) {
            this.fieldLabel = object.getLabel(fieldId);
            // When the object has no label for the field, the shared default label for that field
            // id is used.
            if(fieldLabel == null){
                fieldLabel =  JSSharedUtil.getFieldLabel(fieldId);
            }
            this.value = object.getValue(fieldId);
            this.calculated = object.isCalculated(fieldId);
            // Project names and build ids get their own localized labels, which replace the labels
            // read above.
            if((object instanceof JSProject) && fieldId.equals("name")) {
                fieldLabel = Localization.getString("definition.project");
            }
            if((object instanceof JSBuild) && fieldId.equals("id")) {
                fieldLabel = Localization.getString("notifications.label.buildId");
            }
        }

        @Override
        public void renderLabel(IHTMLBuilder builder) {
            // A label equal to the shared fullStatus label is shown as the localized plain
            // "status" label.
            if(JSSharedUtil.getFieldLabel("fullStatus").equals(fieldLabel)){
                builder.appendText(Localization.getString("definition.status"));
            } else {
                builder.appendText(fieldLabel);
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public void renderValue(IHTMLBuilder builder){
            // Calculated fields show only the italic marker. The fullStatus value is cast to
            // String and appended as HTML. Lists render each element with br separators between
            // them.
            if (calculated) {
                builder.appendHTML("<i>"+Localization.getString("definition.calculated")+"</i>");
            } else if(JSSharedUtil.getFieldLabel("fullStatus").equals(fieldLabel)){
                builder.appendHTML((String)value);
            } else {
                if(value instanceof java.util.List){
                    Iterator it = ((java.util.List)value).iterator();
                    boolean first = true;
                    for(; it.hasNext();){
                        if(first){
                            first = false;
                        } else {
                            builder.appendHTML("<br/>");
                        }
                        JSRendererFactory.getInstance().render(builder, it.next(), false, true);
                    }
                } else {
                    JSRendererFactory.getInstance().render(builder, value, false, true);
                }
            }
        }
    }

    /**
     * Delegates to NotificationRendererHelper so that every panel shares one look.
     */
    public void renderPanelStart(String title, IHTMLBuilder builder){
        NotificationRendererHelper.renderPanelStart(title, builder);
    }

    public void renderPanelEnd(IHTMLBuilder builder){
        NotificationRendererHelper.renderPanelEnd(builder);
    }

    /**
     * Renders a right-aligned info line such as "Created: X, Updated: Y", followed by the revision
     * when the item is pinned to one. The comma-space appears only when both times are shown.
     */
    private void renderInfo(IHTMLBuilder builder, JSWorkItem workItem, boolean renderUpdated,boolean renderCreated){
        builder.appendElementStart("div", null, "width:100%;text-align:right;margin-top:10px;", null);
        if (renderCreated) {
            builder.appendText(
                    Localization.getString("definition.created") + Localization.getString("definition.colon") +
                    " ");
            builder.appendElementStart("span", null, "font-weight:bold;", null);
            JSRendererFactory.getInstance().render(builder, workItem.getValue("created"), false, true);
            builder.appendElementEnd("span");
        }

        if(renderCreated && renderUpdated){
            builder.appendText(Localization.getString("definition.commaSpace"));
        }

        if (renderUpdated) {
            builder.appendText(
                    Localization.getString("definition.updated") + Localization.getString("definition.colon") +
                    " ");
            builder.appendElementStart("span", null, "font-weight:bold;", null);
            JSRendererFactory.getInstance().render(builder, workItem.getValue("updated"), false, true);
            builder.appendElementEnd("span");
        }


        if(workItem.revision != null) {
            // The revision is written with appendText in a separate builder, and that builder's
            // output is then inserted after the localized label through appendHTML.
            IHTMLBuilder labelBuilder = new HTMLBuilder();
            labelBuilder.appendElementStart("span", null, "font-weight:bold;", null);
            labelBuilder.appendText(workItem.revision);
            labelBuilder.appendElementEnd("span");
            builder.appendHTML(
                    Localization.getString("definition.revision") + Localization.getString("definition.colon") +
                    " " + labelBuilder.toString());
        }

        builder.appendElementEnd("div");
    }

}

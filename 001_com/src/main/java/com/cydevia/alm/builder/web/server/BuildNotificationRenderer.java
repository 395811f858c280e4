/*
 * Turns a build notification event into an HTML email announcement. createAnnouncement reads the
 * build, its project and its author from the event data and builds a one-line subject. It converts
 * the build and project into their JS model forms and collects linked work items for each report
 * configuration that matches the build. renderBuild then lays out the page in a fixed order: a
 * title link, a header preview box, an error table when errors or fatal events are counted, a
 * deployed-artifact table, and one panel per matching configuration. Both services are looked up
 * once in static fields and shared by every instance.
 */
package com.cydevia.alm.builder.web.server;

import com.cydevia.alm.builder.model.IBuild;
import com.cydevia.alm.builder.web.internal.shared.JSBuild;
import com.cydevia.alm.builder.web.internal.shared.JSBuildArtifact;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.internal.buildreports.BuildWorkItemReportsConfig;
import com.cydevia.alm.tracker.model.IBuildLinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.ITrackerBuild;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.server.NotificationRenderer;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.platform.announce.Announcement;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.portal.server.NotificationHTMLBuilder;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.renderers.PreviewBox;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.Styles;
import com.cydevia.psvn.core.notifications.INotificationData;
import com.cydevia.psvn.core.notifications.INotificationEvent;
import com.cydevia.psvn.core.notifications.INotificationRenderer;
import com.cydevia.psvn.core.notifications.IPObjectNotificationData;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class BuildNotificationRenderer implements INotificationRenderer {
    
    private static final Logger log = Logger.getLogger(BuildNotificationRenderer.class);
    
    /**
     * Resolved once when the class loads. configService supplies the build work-item report
     * configuration, and dataService supplies the link-role enumeration used to wrap each
     * configuration's role.
     */
    private static IRepositoryConfigService configService = (IRepositoryConfigService) PlatformContext
    .getPlatform().lookupService(IRepositoryConfigService.class);
    private static IDataService dataService = (IDataService) PlatformContext.getPlatform()
    .lookupService(IDataService.class);
    
    /**
     * Produces both the subject and the HTML body from one event. Event data that is not an
     * IPObjectNotificationData raises an exception instead of yielding an empty announcement. The
     * target object is cast to IBuild, so any other target type fails with ClassCastException.
     */
    public Announcement createAnnouncement(INotificationEvent notifEvent) throws Exception {
        if(log.isDebugEnabled()) {
            log.debug("Processing event: " + notifEvent);
        }
        INotificationData nData = notifEvent.getNotificationData();
        if (!(nData instanceof IPObjectNotificationData)) {
            throw new Exception("Invaid notification event, ignoring: " + notifEvent);
        }
        IPObjectNotificationData data = (IPObjectNotificationData) nData;
        
        IBuild build = (IBuild) data.getTargetObject();
        String status = build.getBuildStatus().getType().getName();
        IProject project = data.getProject();
        JSProject jsProject = (JSProject) PObjectDataProvider.transformInstance(project, null, true, null, null, true, true, null);
        String stamp = build.getBuildStamp();
        String artifactLabel = build.getBuildArtifact().getLabel();
        IUser user = build.getAuthor();
        // Falls back to the localized no-user text when the build has no author. For an author
        // that cannot be resolved, the object name of its local id is shown in place of a display
        // name.
        String byName = Localization.getString("definition.noUser");
        if (user != null) {
            if (user.isUnresolvable()) {
                byName = user.getLocalId().getObjectName();
            } else {
                byName = user.getName();
            }
        }
        StringBuilder subject = new StringBuilder();
        // Example: with status name OK, project Demo, artifact label core, stamp 1234, author
        // admin, and localized slash, brackets and "by" text of "/", "[", "by", "]", the subject
        // reads "OK Demo/core 1234 [by admin]".
        subject.append(status).append(" ").append(project.getName()).append(Localization.getString("definition.slash")).append(artifactLabel)
        .append(" ").append(stamp).append(" ").append(
                Localization.getString("definition.openSquareBracket")).append(
                        Localization.getString("notifications.by")).append(" ").append(byName).append(
                                Localization.getString("definition.closeSquareBracket"));
        // Converted to the JS model that the static render methods read field values from. The
        // ITrackerBuild adapter gives access to the build's linked work-item structs.
        JSBuild jsBuild = (JSBuild) PObjectDataProvider.transformInstance(build, null, false, null, null, true, true, null);
        ITrackerBuild trackerBuild = (ITrackerBuild) build.adapt(ITrackerBuild.class);

        // Report configurations are looked up for the build's context. With no configuration, both
        // collections stay empty and renderBuildResolvedSection draws nothing.
        BuildWorkItemReportsConfig cfg = BuildWorkItemReportsConfig.getConfiguration(build.getContextId(), configService);
        HashMap linkedWorkItems = new HashMap();
        List confs2send = new ArrayList();
        if(cfg != null) {
            Collection configs = cfg.getReportConfigurations();
            // The role enumeration turns each configuration's link role id into an ILinkRoleOpt.
            // That option is compared against the role of every link in getJSLinkedWorkItems.
            IEnumeration roleEnum = dataService.getEnumerationForKey("Build", "linkedWorkItems.LIST.role", build.getContextId());
            Iterator iter = configs.iterator();
            while(iter.hasNext()) {
                BuildWorkItemReportsConfig.BuildWorkItemReportConfig config = (BuildWorkItemReportsConfig.BuildWorkItemReportConfig) iter.next();
                if(config.matches(build)) {
                    ILinkRoleOpt role = (ILinkRoleOpt)roleEnum.wrapOption(config.getLinkRole(),trackerBuild);
                    // The map is keyed by link role id, so two matching configurations with the
                    // same role share one entry. confs2send still keeps both, and a panel is drawn
                    // for each. Panel order follows the order in which the configurations are
                    // iterated.
                    linkedWorkItems.put(config.getLinkRole(),getJSLinkedWorkItems(trackerBuild, role));
                    confs2send.add(config);
                }
            }
        }
        
        Announcement ann = new Announcement();
        ann.setSubject(subject.toString());
        ann.setContentType("text/html; charset=utf-8");

        ann.setContent(renderBuild(jsBuild, jsProject, confs2send, linkedWorkItems));
        return ann;
    }
    
    /**
     * Scans every linked work-item struct of the build and keeps those whose role equals the given
     * role. Links with no resolved item are skipped, and each kept item is converted to its JS
     * form. The result is an empty list when nothing matches, and its order follows the link
     * collection.
     */
    private static List getJSLinkedWorkItems(ITrackerBuild build, ILinkRoleOpt role) {
        List jsWorkItems = new ArrayList();
        Collection allLinks = build.getLinkedWorkItemsStructs();
        Iterator iter = allLinks.iterator();
        while (iter.hasNext()) {
            IBuildLinkedWorkItemStruct link = (IBuildLinkedWorkItemStruct) iter.next();
            if (role.equals(link.getLinkRole())) {
                IWorkItem workItem = link.getLinkedItem();
                if (workItem != null) {
                    jsWorkItems.add(PObjectDataProvider.transformInstance(workItem, null, false, null, null, true, false, null));
                }
            }
        }
        return jsWorkItems;
    }

    /**
     * The target user id is ignored, so every recipient gets the same announcement.
     */
    public Announcement createAnnouncement(INotificationEvent notifEvent, String targetUserId)
    throws Exception {
        return createAnnouncement(notifEvent);
    }
    
    /**
     * Draws a panel holding a two-column table of type and message, with one row per entry. Every
     * list entry must be a JSBuild.BuildError, or the cast throws. renderBuild calls this only
     * when the error and fatal counts add up to more than zero.
     */
    public static void renderBuildsErrorTable(IHTMLBuilder builder, List errors) {
        NotificationRenderer.getInstance().renderPanelStart(Localization.getString("notifications.label.buildErrors"), builder);
        builder.appendTable("0", "1", null, "width:100%");
        builder.appendElementStart("tr", null, null, null);
        //Table header
        //Type
        builder.appendElementStart("th", null, Styles.TABLE_HEADER_STYLE, null);
        builder.appendText(Localization.getString("definition.type"));
        builder.appendElementEnd("th");
        //Message
        builder.appendElementStart("th", null, Styles.TABLE_HEADER_STYLE, null);
        builder.appendText(Localization.getString("definition.message"));
        builder.appendElementEnd("th");
        
        builder.appendElementEnd("tr");
        
        Iterator iter = errors.iterator();
        while (iter.hasNext()) {
            JSBuild.BuildError error = (JSBuild.BuildError) iter.next();
            builder.appendElementStart("tr", null, null, null);
            //Type
            builder.appendElementStart("td", null, ((!"ERROR".equals(error.type)) ? "":"background-color:red;") + Styles.TABLE_CELL_STYLE, null);
            builder.appendText(error.type);
            builder.appendElementEnd("td");
            //Message
            builder.appendElementStart("td", null, Styles.TABLE_CELL_WRAP_STYLE, null);
            // Wrapping the message in pre keeps its line breaks and indentation in the mail.
            builder.appendElementStart("pre", null, null, null);
            builder.appendText(error.message);
            builder.appendElementEnd("pre");
            builder.appendElementEnd("td");
            
            builder.appendElementEnd("tr");
        }
        builder.appendElementEnd("table");
        
        NotificationRenderer.getInstance().renderPanelEnd(builder);
    }

    /**
     * The outer table has three rows: title and header in the first, the error, result and
     * resolved sections in the second, and the footer in the third. The page start and page end
     * calls wrap everything and must stay paired. The returned string is the complete HTML body.
     */
    public static String renderBuild(JSBuild build, JSProject project, List confs, HashMap linkedWorkItems) {
        NotificationHTMLBuilder builder = new NotificationHTMLBuilder();
        NotificationRenderer.getInstance().renderPageStart(builder, NotificationRenderer.RenderMode.NOTIFICATION, null);
        builder.appendTable("0", "0", null, "height:60%;width:100%;" );
        builder.appendElementStart("tr", null, null, null);
        builder.appendElementStart("td", null, "width:100%;vertical-align:top;padding:10px", null);
        renderBuildTitle(build, project, builder);
        renderBuildHeader(build, project, builder);
        // Closes the cell and row opened above as raw HTML, not through appendElementEnd, so the
        // builder is not told about those closings.
        builder.appendHTML("</td></tr>");
        builder.appendElementStart("tr", null, null, null);
        builder.appendCellStart("2", null, null, "top", null, "height:100%;padding:10px;padding-top:0px");       
        
        // Both counts are held as strings on the JS build and must be numeric. A missing or
        // non-numeric value makes Integer.valueOf throw NumberFormatException, and no page is
        // returned. Example: errorCount "0" and fatalCount "2" sum to 2, so the error table is
        // drawn.
        Integer errorCount = Integer.valueOf((String)build.getValue("errorCount"));
        Integer fatalCount = Integer.valueOf((String)build.getValue("fatalCount"));
        
        if(errorCount.intValue() + fatalCount.intValue() > 0) {
            renderBuildsErrorTable(builder, (List)build.getValue("errorEvents"));
        }
        renderBuildResultTable(build, builder);
        renderBuildResolvedSection(build, builder, confs, linkedWorkItems);
        // Closes the section row and opens the footer row in one raw fragment.
        builder.appendHTML("</td></tr><tr>");
        builder.appendCellStart("2", null, "top", null, null, null);
        NotificationRenderer.getInstance().renderFooter(builder);
        // Closes the footer cell, its row and the outer table before the page end is written.
        builder.appendHTML("</td></tr></table>");
        NotificationRenderer.getInstance().renderPageEnd(builder, false);
        return builder.toString();
    }

    /**
     * Draws one panel per configuration, titled with the configuration's title. The panel holds
     * either a table of the work items under that configuration's role or a localized
     * no-work-items message. Nothing is drawn when confs is null or empty or the map is null. The
     * map must hold a list for every configuration's link role; createAnnouncement puts one in for
     * each configuration it adds.
     */
    private static void renderBuildResolvedSection(JSBuild build, IHTMLBuilder builder, List confs, HashMap linkedWorkItems) {
        if(confs == null || linkedWorkItems == null || confs.isEmpty()) return;
        Iterator it = confs.iterator();
        while(it.hasNext()) {
            BuildWorkItemReportsConfig.BuildWorkItemReportConfig config = (BuildWorkItemReportsConfig.BuildWorkItemReportConfig)it.next();
            List workitems = (List)linkedWorkItems.get(config.getLinkRole());
            
            NotificationRenderer.getInstance().renderPanelStart(config.getTitle(),builder);
            if(!workitems.isEmpty()) {
                builder.appendTable("0", "1", null, "width:100%");
                builder.appendElementStart("tr", null, null, null);
                //Table header
                //Title
                builder.appendElementStart("th", null, Styles.TABLE_HEADER_STYLE, null);
                builder.appendText(Localization.getString("definition.title"));
                builder.appendElementEnd("th");
                //Resolution
                builder.appendElementStart("th", null, Styles.TABLE_HEADER_STYLE, null);
                builder.appendText(Localization.getString("definition.resolution"));
                builder.appendElementEnd("th");
                //Severity
                builder.appendElementStart("th", null, Styles.TABLE_HEADER_STYLE, null);
                builder.appendText(Localization.getString("definition.severity"));
                builder.appendElementEnd("th");
                //Assignee(s)
                builder.appendElementStart("th", null, Styles.TABLE_HEADER_STYLE, null);
                builder.appendText(Localization.getString("definition.assignees"));
                builder.appendElementEnd("th");
                builder.appendElementEnd("tr");
                
                Iterator iter = workitems.iterator();
                while(iter.hasNext()) {
                    JSWorkItem wi = (JSWorkItem)iter.next();
                    builder.appendElementStart("tr", null, null, null);
                    //Title
                    builder.appendElementStart("td", null, Styles.TABLE_CELL_STYLE, null);
                    // The title cell shows id, title and icon as a link that opens in the same
                    // window, without striking through the id and without wrapping.
                    wi.idTitleIconRenderer(builder).withLink(true).openLinkInNewWindow(false).strikeThroughID(false).
                    noWrap(true).render();
                    builder.appendElementEnd("td");
                    //Resolution
                    builder.appendElementStart("td", null, Styles.TABLE_CELL_STYLE, null);
                    // Resolution, severity and assignee values are drawn by the shared JS renderer
                    // factory, each with the same flags.
                    JSRendererFactory.getInstance().render(builder, wi.getValue("resolution"), false, true);
                    builder.appendElementEnd("td");
                    //Severity
                    builder.appendElementStart("td", null, Styles.TABLE_CELL_STYLE, null);
                    JSRendererFactory.getInstance().render(builder, wi.getValue("severity"), false, true);
                    builder.appendElementEnd("td");
                    //Assignee(s)
                    builder.appendElementStart("td", null, Styles.TABLE_CELL_STYLE, null);
                    JSRendererFactory.getInstance().render(builder, wi.getValue("assignee"), false, true);
                    builder.appendElementEnd("td");
                    
                    builder.appendElementEnd("tr");
                }
                builder.appendElementEnd("table");
            } else {
                builder.appendElementStart("div", null, "padding:5px;", null);
                builder.appendText(Localization.getString("notifications.noWorkItems"));
                builder.appendElementEnd("div");
            }
            NotificationRenderer.getInstance().renderPanelEnd(builder);
        }
    }

    /**
     * Draws a panel listing each deployed artifact with its label and a link. When the list is
     * null or empty, a localized no-build-result message takes the table's place.
     */
    private static void renderBuildResultTable(JSBuild build, IHTMLBuilder builder) {
        
        NotificationRenderer.getInstance().renderPanelStart(Localization.getString("notifications.label.buildResults"), builder);
        
        List dA = (List) build.getValue("deployedArtifacts");
        
        if (dA != null && dA.size() > 0) {
            builder.appendTable("0", "1", null, "width:100%");
            builder.appendElementStart("tr", null, null, null);
            builder.appendElementStart("th", null, Styles.TABLE_HEADER_STYLE, null);
            builder.appendText(Localization.getString("definition.type"));
            builder.appendElementEnd("th");
            
            builder.appendElementStart("th", null, Styles.TABLE_HEADER_STYLE, null);
            builder.appendText(Localization.getString("definition.link"));
            builder.appendElementEnd("th");
            
            builder.appendElementEnd("tr");
            Iterator iter = dA.iterator();
            while (iter.hasNext()) {
                JSBuild.BuildArtifact ba = (JSBuild.BuildArtifact) iter.next();
                // The link is the build's birLocation, a slash, and the artifact's location path.
                // Example: base plus core/app.jar gives base/core/app.jar.
                String value = build.getValue("birLocation") + "/" + ba.locationPath;
                builder.appendElementStart("tr", null, null, null);
                builder.appendElementStart("td", null, Styles.TABLE_CELL_STYLE, null);
                builder.appendText(ba.label);
                builder.appendElementEnd("td");
                builder.appendElementStart("td", null, Styles.TABLE_CELL_STYLE, null);
                
                builder.appendHyperlinkStart(value, null, null, null);
                // The same built value serves as both the link target and its visible text.
                builder.appendText(value);
                
                builder.appendElementEnd("a");
                builder.appendElementEnd("td");
                builder.appendElementEnd("tr");
            }
            builder.appendElementEnd("table");
        }  else {
            builder.appendElementStart("div", null, "padding:5px;", null);
            builder.appendText(Localization.getString("notifications.label.noBuildResult"));
            builder.appendElementEnd("div");
        }
        NotificationRenderer.getInstance().renderPanelEnd(builder);
    }
    
    /**
     * Fills a preview box with header widgets in a fixed order: full status, id, project name,
     * build artifact, descriptor name, duration and author. The box renders them inside a single
     * table cell wrapped in a div.
     */
    private static void renderBuildHeader(JSBuild build, JSProject project, IHTMLBuilder builder) {
        builder.appendElementStart("div", null, null, null);
        builder.appendTable("0", "0", null, null);
        builder.appendElementStart("tr", null, null, null);
        
        //Preview object
        builder.appendCellStart(null, null, null, "top", null, null);
        PreviewBox box = new PreviewBox();
        
        box.addWidget(new NotificationRenderer.NotificationHeaderObject(build, "fullStatus"));
        box.addWidget(new NotificationRenderer.NotificationHeaderObject(
                build, "id"));
        box.addWidget(new NotificationRenderer.NotificationHeaderObject(
                project, "name"));
        box.addWidget(new NotificationRenderer.NotificationHeaderObject(
                build, "buildArtifact"));
        
        // Sets a localized label on the descriptor-name field before its widget is created. This
        // changes the passed JSBuild, and the label stays on the object after the call.
        build.setLabel("buildDescriptorName", Localization.getString("notifications.label.buildDescriptor"));
        box.addWidget(new NotificationRenderer.NotificationHeaderObject(
               build, "buildDescriptorName"));
        box.addWidget(new NotificationRenderer.NotificationHeaderObject(
                build, "duration"));
        
        box.addWidget(new NotificationRenderer.NotificationHeaderObject(
                build, "author"));
        box.render(builder);
        
        builder.appendElementEnd("td");
        
        builder.appendElementEnd("tr");
        builder.appendElementEnd("table");
        builder.appendElementEnd("div");

    }
    
    /**
     * Draws a large bold heading that links to the project's build page in a new window. The
     * heading text is the project name, a slash, the artifact label, a space and the build label.
     */
    private static void renderBuildTitle(JSBuild build, JSProject project, IHTMLBuilder builder) {
        builder.appendElementStart("div", null, 
        "border-bottom: 4px solid #E1F0FF; font-size: 20px; font-weight: bold;margin: 0 0 20px;", null );
        
        builder.appendHyperlinkStart("/cydevia/#/project/" + project.getId() + "/build?id=" +
                build.getId(), "_blank", "text-decoration:none !important;", null);
        builder.appendElementStart("span", null, "font-size: 20px;", null);
        
        // The buildArtifact value must be a JSBuildArtifact for this cast and the label lookup to
        // succeed.
        JSBuildArtifact artifact = (JSBuildArtifact) build.getValue("buildArtifact");
        builder.appendText(project.getName() + "/" + artifact.getLabel() + " " + build.getLabel());
        
        builder.appendElementEnd("span");
        builder.appendElementEnd("a");
        builder.appendElementEnd("div");
    }
}

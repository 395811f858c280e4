/*
 * Turns one repository revision into activity stream entries, one for each context that its
 * changed locations fall in. process groups the revision's location changes by context, or puts
 * them all under the owning tracker project's context for an external revision. It keeps only
 * groups that pass the must-have and must-not-have location filters. For each kept group it
 * renders an HTML summary and publishes an Activity through the service that registered stored.
 * The summary shows a top row with the file count, the revision and linked work items, then the
 * commit message, a common-path heading and at most ten changed files. The static
 * determineLocations is a separate helper that groups both sides of each change and caches each
 * revision's change list.
 */
package com.cydevia.alm.ui.server.activity;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.activity.Activity;
import com.cydevia.alm.tracker.activity.ActivityComment;
import com.cydevia.alm.tracker.activity.ActivityCustomValue;
import com.cydevia.alm.tracker.activity.IActivityStreamService;
import com.cydevia.alm.tracker.activity.UserAndProjectResolver;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITrackerRevision;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.core.util.SimpleCache;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.context.IContext;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IRevision;
import com.cydevia.platform.repository.external.ExternalRepositoryUtils;
import com.cydevia.platform.repository.external.IExternalRepositoryProvider;
import com.cydevia.platform.repository.external.IExternalRepositoryProviderRegistry;
import com.cydevia.platform.security.IPermission;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.IExtendedRevisionMetaData;
import com.cydevia.platform.service.repository.ILocationChangeMetaData;
import com.cydevia.platform.service.repository.IRepositoryInfo;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.service.repository.IRevisionMetaData;
import com.cydevia.portal.server.NotificationHTMLBuilder;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.shared.DefaultIconProvider;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSRevision;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.renderers.JSIconLabelTooltipRenderer;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * 
 * Activity source for activities on the {@link ITrackerRevision}.
 * 
 */
public class RevisionActivitySource extends AbstractActivitySource implements IActivitySourceInternal {

    /**
     * The only activity type this source reports; getTypeLabels also uses it as its own label.
     */
    private static final String TYPE = "changed";

    private static final String PREFIX = "revision";

    private static final String NAME_FIELD = "name";

    private static final String IS_EXTERNAL_FIELD = "isExternal";
    
    /**
     * Static, so it is shared by every instance; determineLocations keys it by repository name
     * followed directly by revision name, e.g. "default" and "12" give "default12".
     */
    private static final SimpleCache revChangesCache = new SimpleCache("revChangesCache", 10);

    /**
     * Null until registered runs; process does nothing while it is null, and
     * canCurrentUserReadActivity dereferences it.
     */
    private IActivityStreamService activityService;

    private final String id;

    private final String label;

    private ISecurityService securityService;

    private ITrackerService trackerService;

    /**
     * Groups the locations changed in the given revision (both source and target of each change) by their context.
     * If the repository is not known, an empty location set for an existing context is returned.
     */
    static Map<IContextId, Set<ILocation>> determineLocations(final IActivityStreamService activityService, IContextId ctxId,
            IRevisionMetaData revMeta) {
        IRepositoryService repoSer = (IRepositoryService) PlatformContext.getPlatform().lookupService(IRepositoryService.class);
        IContextService ctxSer = (IContextService) PlatformContext.getPlatform().lookupService(IContextService.class);

        // With no context id, the repository named "default" is used.
        String repoName = ctxId != null ? ctxId.getClusterName() : "default";
        IRepositoryInfo info = repoSer.getRepository(repoName);
        if (info != null) {
            String key = repoName + revMeta.getName();
            List<IExtendedRevisionMetaData> changes = (List<IExtendedRevisionMetaData>) revChangesCache.get(key);
            if (changes == null) {
                // The list is loaded from the repository only on a cache miss, then stored, so
                // later calls for the same revision reuse the same list object.
                changes = repoSer.getReadOnlyConnection(repoName).getRevisionsMetaData(null, revMeta.getName(), true);
                revChangesCache.put(key, changes);
            }
            Map<IContextId, Set<ILocation>> result = new HashMap<IContextId, Set<ILocation>>();

            // Both the source and the target of each change are recorded, so a move adds entries
            // under both the old and the new context; addLocation ignores a null side.
            for (IExtendedRevisionMetaData ext : changes) {
                addLocation(ext.getChangeLocationFrom(), ctxSer, result);
                addLocation(ext.getChangeLocationTo(), ctxSer, result);

            }
            return result;
        }
        // Unknown repository: the result has one entry with an empty location set, keyed by a
        // context that getExistingContext has resolved to one that exists.
        Set<ILocation> resourceLocs = Collections.emptySet();
        return Collections.singletonMap(getExistingContext(activityService, ctxId), resourceLocs);
    }

    private static void addLocation(ILocation loc, IContextService ctxSer, Map<IContextId, Set<ILocation>> result) {
        if (loc != null) {
            // Each location is stored relative to its context root when the root is known,
            // otherwise as is; the LinkedHashSet keeps first-seen order and drops duplicates.
            IContext ctx = ctxSer.getLocationContext(loc, true);
            ILocation root = ctx.getLocation();
            IContextId id = ctx.getId();
            Set<ILocation> resourceLocs = result.get(id);
            if (resourceLocs == null) {
                result.put(id, resourceLocs = new LinkedHashSet<ILocation>());
            }
            resourceLocs.add(root != null ? loc.getRelativeLocation(root) : loc);
        }
    }

    /**
     * Resolves in three steps: the given id if it exists; otherwise the context of the external
     * repository whose unique id equals the id's cluster name; and if that is also missing, the
     * global context. The result is therefore never an id the resolver reports as absent.
     */
    private static IContextId getExistingContext(IActivityStreamService activityService, IContextId maybeExternal) {
        IContextId result = maybeExternal;
        UserAndProjectResolver resolver = activityService.getUserAndProjectResolver();
        if (!resolver.exists(result)) {
            IExternalRepositoryProviderRegistry erpr = (IExternalRepositoryProviderRegistry) PlatformContext.getPlatform().lookupService(
                    IExternalRepositoryProviderRegistry.class);
            IExternalRepositoryProvider.IExternalRepository rep = erpr.getRepositoryByUniqueId(result.getClusterName());
            if (rep != null) {
                result = rep.getContextId();
            }
        }
        if (!resolver.exists(result)) {
            result = ContextId.getGlobalContextId();
        }
        return result;
    }

    public RevisionActivitySource(@NotNull String id, @NotNull String label, @NotNull ISecurityService securityService,
            @NotNull ITrackerService trackerService) {
        this.id = id;
        this.label = label;
        this.securityService = securityService;
        this.trackerService = trackerService;
    }

    /**
     * Must be called before process can publish anything.
     */
    public void registered(IActivityStreamService activityService) {
        this.activityService = activityService;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getPrefix() {
        return PREFIX;
    }

    @Override
    public List<String> getTypes() {
        return Collections.singletonList(TYPE);
    }

    /**
     * Comments are not supported; canCurrentUserAddComment and canComment return false, and
     * getComments returns an empty list.
     */
    public void addComment(Activity activity, Text commentText) {
        throw new UnsupportedOperationException();
    }

    public boolean canCurrentUserAddComment(Activity activity) {
        return false;
    }

    /**
     * Readable when the activity's context maps to no project or to an unresolvable one; otherwise
     * the user needs the project read permission in that project's context.
     */
    public boolean canCurrentUserReadActivity(Activity activity) {
        UserAndProjectResolver resolver = activityService.getUserAndProjectResolver();
        String projectId = resolver.getProjectIdForContextId(activity.getContextId());
        if (projectId != null) {
            ITrackerProject trackerProject = trackerService.getTrackerProject(projectId);
            if (trackerProject.isUnresolvable()) {
                return true;
            }
            IPermission readProjectPermission = securityService.constructPermission("com.cydevia.persistence.object.Project.read");
            return securityService.hasPermission(readProjectPermission, trackerProject.getContextId());
        }
        return true;

    }

    public List<ActivityComment> getComments(Activity activity) {
        return Collections.emptyList();
    }

    private ITrackerRevision getTrackerRevision(IRevision rev) {
        // The result may be null; process checks for null before it asks for linked work items.
        return (ITrackerRevision) rev.adapt(ITrackerRevision.class);
    }
    
    /**
     * Renders the HTML content of the activity: the top row, the commit message,
     * the common path of the changes and the list of changed files.
     */
    private Text renderForCreate(IRevision revision, IContextId ctxId, Set<ILocationChangeMetaData> resourceLocs,
            IPObjectList contextLinkedWIs, int totalChangedFiles) {
        // Builds an outer table with two rows: the top row, then an indented cell holding the
        // message, the path heading and the file list.
        IHTMLBuilder builder = new NotificationHTMLBuilder();
        
        JSRevision jsRevision = transformRevision(revision);
        // prepare outer HTML table
        builder.appendTable("0", "0", null, null);
        builder.appendHTML("<tr>");
        builder.appendCellStart(null, null, null, null, null, null);
        
        renderTopRow(ctxId, totalChangedFiles, contextLinkedWIs, builder, jsRevision);
        builder.appendHTML("</td></tr><tr>");
        builder.appendCellStart(null, null, null, null, null, "padding-left:20px;");
        
        builder.appendText(jsRevision.getMessage());
        builder.appendHTML("<br>");
        
        // prepare Common Path information
        String commonPath = getCommonPath(resourceLocs);
        // getCleanedPath maps null and "/" to null, which selects the generic heading; a common
        // path "/trunk/src" is shown as "trunk/src".
        if (getCleanedPath(commonPath) != null) {
            builder.appendElementStart("span", null, "color:gray;", null);
            builder.appendText(Localization.getString("activity.revision.changesInCommon", new String[] {getCleanedPath(commonPath)}));
            builder.appendText(Localization.getString("definition.colon"));
            builder.appendElementEnd("span");
        } else {
            builder.appendElementStart("span", null, "color:gray;", null);
            builder.appendText(Localization.getString("activity.revision.changesIn"));
            builder.appendText(Localization.getString("definition.colon"));
            builder.appendElementEnd("span");
        }
        builder.appendElementStart("div", null, "word-wrap: break-word;", null);
        // The raw common path, with its leading slash, is passed on so that getCutedLocation can
        // strip it by length.
        renderChangedFiles(revision, resourceLocs, builder, commonPath, totalChangedFiles, jsRevision);
        builder.appendElementEnd("div");
        
        builder.appendHTML("</td></tr></table>");
        return Text.html(builder.toString());
    }

    /**
     * Render file list
     * @param revision
     * @param resourceLocs
     * @param builder
     * @param commonPath
     * @param totalChangedFiles
     * @param jsRevision
     */

    private void renderChangedFiles(IRevision revision, Set<ILocationChangeMetaData> resourceLocs, IHTMLBuilder builder, String commonPath,
            int totalChangedFiles, JSRevision jsRevision) {
        // Sorted on a copy by target path; addLocationChangeMetaData keeps only changes whose
        // target is non-null, so the comparator can dereference it.
        List<ILocationChangeMetaData> resourceLocsList = new ArrayList<ILocationChangeMetaData>(resourceLocs);
        Collections.sort(resourceLocsList, new Comparator<ILocationChangeMetaData>() {
            @Override
            public int compare(ILocationChangeMetaData o1, ILocationChangeMetaData o2) {
                String path1 = o1.getChangeLocationTo().getLocationPath();
                String path2 = o2.getChangeLocationTo().getLocationPath();
                return path1.compareTo(path2);
            }
        });
        // At most ten rows are rendered; renderEndRow reports the remainder.
        int renderedFiles = Math.min(10, resourceLocsList.size());
        for (int i = 0; i < renderedFiles; i++) {
            ILocationChangeMetaData locationMetaData = resourceLocsList.get(i);
            // A target path without a dot counts as a folder, e.g. "/trunk/src" but not
            // "/trunk/a.txt"; this only decides whether the view-file icon appears.
            boolean isFolder = !locationMetaData.getChangeLocationTo().getLocationPath().contains(".");
            builder.appendTable("0", "0", null, null);
            builder.appendElementStart("tr", null, null, null);

            builder.appendCellStart(null, null, null, "middle", null, "word-wrap: break-word;");
            ExternalRepositoryUtils.Action action = ExternalRepositoryUtils.getAction(locationMetaData);
            if (action != null) {
                // The action id selects the icon image and the action label is passed with it;
                // with no action, the cell stays empty.
                builder.appendImage("/cydevia/ria/images/revision/" + action.id + ".png", null, "margin-top:4px;", action.label);
            }
            builder.appendHTML("</td>");
            builder.appendCellStart(null, null, null, "middle", null, "word-wrap: break-word;padding-left:2px;");
            String locationDiffURL = revision.getLocationDiffURL(locationMetaData);
            String locationURL = revision.getLocationURL(locationMetaData);
            // The label links to the diff when a diff URL exists and is plain text otherwise.
            if (locationDiffURL != null) {
                builder.appendHyperlinkStart(locationDiffURL, "_blank", null, null);
                builder.appendText(getCutedLocation(locationMetaData, commonPath));
                builder.appendElementEnd("a");
            } else {
                builder.appendText(getCutedLocation(locationMetaData, commonPath));
            }
            builder.appendHTML("</td>");
            builder.appendCellStart(null, null, null, "middle", null, "word-wrap: break-word;padding-left:2px;");
            if (locationURL != null && !isFolder) {
                builder.appendHyperlinkStart(locationURL, "_blank", null, null);
                builder.appendImage("/cydevia/ria/images/revision/eyeView.png", null, "border:0px;margin-top:5px;margin-left:1px;",
                        Localization.getString("activity.revision.viewFile"));
                builder.appendElementEnd("a");
            }
            builder.appendHTML("</td></tr></table>");

        }
        // totalChangedFiles counts every changed location of the revision, not only this
        // context's, so a context with 3 of 14 files renders 3 rows and reports 11 more.
        renderEndRow(renderedFiles, totalChangedFiles, builder, jsRevision);
    }

    /**
     * Render top row:
     * committed 102 file(s) in Revision 964 - Architecture documents - WI-404 WI-405
     *
     * @param ctxId
     * @param totalChangedFiles
     * @param contextLinkedWIs
     * @param builder
     * @param jsRevision
     */
    private void renderTopRow(IContextId ctxId, int totalChangedFiles, IPObjectList contextLinkedWIs, IHTMLBuilder builder,
            JSRevision jsRevision) {
        // string committed
        builder.appendElementStart("span", null, "font-weight:bold;", null);
        builder.appendText(Localization.getString("activity.revision.committed"));
        builder.appendHTML(" ");
        builder.appendElementEnd("span");
        // string with number of changed files
        builder.appendText(totalChangedFiles + "");
        // string "file(s) in" followed by the revision
        builder.appendElementStart("span", null, "color:gray;", null);
        builder.appendHTML(" ");
        // The singular key is used for fewer than two files, which includes zero.
        builder.appendText(Localization.getString(totalChangedFiles < 2 ? "activity.revision.fileIn" : "activity.revision.filesIn"));
        builder.appendHTML(" ");
        jsRevision.render(builder, true, true, 4);

        boolean hasLinkedWIs = contextLinkedWIs != null && !contextLinkedWIs.isEmpty();

        builder.appendElementEnd("span");
        if (hasLinkedWIs) {
            builder.appendHTML(" ");
            builder.appendText("-");
            builder.appendHTML(" ");
            for (Object po : contextLinkedWIs) {
                IWorkItem linkedWi = (IWorkItem) po;
                JSWorkItem jsObject = (JSWorkItem) transformPObject(linkedWi);
                // Work items in the activity's own context are rendered in full; the others appear
                // as a type icon with their id, linked to their URL.
                if (linkedWi.getContextId().equals(ctxId)) {
                    jsObject.render(builder, true, true, 4);
                } else {
                    JSIconLabelTooltipRenderer.render(builder, DefaultIconProvider.getDefaultIcon("type"),
                            "<span style=\"color:black\">" + linkedWi.getId() + "</span>", true, null, null, jsObject.getWIUrl(), true,
                            true, null);
                }
                builder.appendHTML(" ");
            }
        }
    }

    /**
     * Render ending row like the following one:
     * ... 231 more files in Revision 885
     *
     * @param renderedFiles
     * @param totalChangedFiles
     * @param builder
     * @param jsRevision
     */
    private void renderEndRow(int renderedFiles, int totalChangedFiles, IHTMLBuilder builder, JSRevision jsRevision) {
        // Nothing is rendered when every file fit; the difference is always at least one here.
        if (renderedFiles < totalChangedFiles) {
            // string with difference between displayed files and changed files
            int difference = totalChangedFiles - renderedFiles;
            builder.appendElementStart("span", null, "color:gray;", null);
            builder.appendText("...");
            builder.appendHTML(" ");
            builder.appendElementStart("span", null, "color:black;", null);
            builder.appendText(difference + "");
            builder.appendElementEnd("span");
            builder.appendHTML(" ");
            // string with more file(s)
            builder.appendText(Localization.getString(difference < 2 ? "activity.revision.moreFileIn" : "activity.revision.moreFilesIn"));
            builder.appendHTML(" ");
            // hyperlink to Revision x
            builder.appendHyperlinkStart(jsRevision.getRevisionUrl(), "_blank", null, null);
            builder.appendText(Localization.getString("activity.revision.label.revision"));
            builder.appendElementEnd("a");
            builder.appendElementEnd("span");
        }
    }

    /**
     * Strips the common path by length and then the leading slash; with common path "/trunk/src",
     * the target "/trunk/src/a/B.java" becomes "a/B.java". This relies on the common path being a
     * prefix of every target path, which getCommonPath ensures for the same set.
     */
    private String getCutedLocation(ILocationChangeMetaData locationMetaData, String commonPath) {
        String locationPath = locationMetaData.getChangeLocationTo().getLocationPath();
        if (commonPath != null) {
            locationPath = locationPath.substring(commonPath.length());
        }
        return getCleanedPath(locationPath);
    }

    /**
     * Do some cleaning job on commonPart before render commonPart in html. If "/" is common part, it is cut
     * to null.
     * @param commonPath
     * @return converted common path
     */
    private String getCleanedPath(String commonPath) {
        // Only a root-only path becomes null; any other path just loses one leading slash.
        if ("/".equals(commonPath)) {
            return null;
        }
        if (commonPath != null && commonPath.startsWith("/")) {
            commonPath = commonPath.substring(1);
        }
        return commonPath;
    }

    /**
     * For given resource locations, where the similar information is declared,
     * try to find the common part of locations. Return the path until
     * we will find some non similar part, and return
     * the path as String, where this parts are represented by '/'. If the path
     * is empty, null is returned
     *
     * @param resourceLocs
     * @return String or null
     */
    private String getCommonPath(Set<ILocationChangeMetaData> resourceLocs ) {
        // With fewer than two changes there is no common path, so a single file is shown with its
        // full path.
        if (resourceLocs.size() < 2) {
            return null;
        }
        ILocationChangeMetaData locData = resourceLocs.iterator().next();
        // Each component of the first change's parent folder is tentatively added and then
        // compared at the same depth against every change, the first one included.
        List<String> components = locData.getChangeLocationTo().getParentLocation().getComponents();
        List<String> resultParts = new ArrayList<String>();
        for (int i = 0; i < components.size(); i++) {
            String locPart = components.get(i);
            resultParts.add(locPart);
            for (ILocationChangeMetaData loc : resourceLocs) {
                String locPathSecond = loc.getChangeLocationTo().getParentLocation().getComponent(i);
                // A missing component (a shallower path) or a different one ends the prefix;
                // passing true drops the component just added. For parents /trunk/src/a and
                // /trunk/src/b, "a" fails and the result is "/trunk/src".
                if (locPathSecond == null || !locPathSecond.equals(locPart)) {
                    return mergeReturnValue(resultParts, true);
                }
            }
        }
        // All components matched, so the first change's whole parent folder is the common path.
        return mergeReturnValue(resultParts, false);
    }

    /**
     * Takes the parts of the locations to be merged into a string. The '/' is added before each part.
     *
     * @param resultParts
     * @param cutLastPart
     * @return string or null
     */
    private String mergeReturnValue(List<String> resultParts, boolean cutLastPart) {
        // The list is empty when the first parent has no components; after cutting, a single-part
        // list yields an empty string, which is also returned as null.
        int size = resultParts.size();
        if (size == 0) {
            return null;
        }
        String result = "";
        if (cutLastPart) {
            size = size - 1;
        }
        for (int i = 0; i < size; i++) {
            String locPart = resultParts.get(i);
            result += "/";
            result += locPart;
        }
        if (result.length() == 0) {
            return null;
        }
        return result;
    }

    private JSRevision transformRevision(IRevision revision) {
        JSRevision jsRevision = (JSRevision) PObjectDataProvider.transformInstance(revision, null, false, null, null, true, false, null);
        return jsRevision;
    }

    /**
     * Method to get IJSUIObject, without placing additional instance related
     * rendering conditions
     *
     * @param pObject
     * @return
     */
    private IJSUIObject transformPObject(IPObject pObject) {
        IJSUIObject jsUiObject = PObjectDataProvider.transformInstance(pObject, null, false, null, null, true, false, null);
        return jsUiObject;
    }

    /**
     * Publishes at most one activity per context group, and none when no activity service is
     * registered.
     */
    public void process(IRevision rev, IRevisionMetaData revMeta, Set<ILocation> mustHaveLocs, Set<ILocation> mustNotHaveLocs) {
        if (activityService == null) {
            return;
        }
        // Without revision metadata the revision's own name is used.
        String revision = revMeta != null ? revMeta.getName() : rev.getName();
        String activityId = createActivityId(rev, revision);
        // Timestamp and author come from the metadata when it is present, else from the revision
        // if it resolves, else stay null.
        Date timestamp = revMeta != null ? revMeta.getDate() : !rev.isUnresolvable() ? rev.getCreated() : null;
        String author = revMeta != null ? revMeta.getAuthor() : !rev.isUnresolvable() ? rev.getStringAuthor() : null;
        List<ILocationChangeMetaData> changedLocations = rev.getChangedLocations();
        // One revision-wide count, shared by the summaries of every context.
        int totalChangedFiles = changedLocations != null ? changedLocations.size() : 0;

        Map<IContextId, Set<ILocationChangeMetaData>> resourceLocs = new LinkedHashMap<IContextId, Set<ILocationChangeMetaData>>(
                determineLocationsChangeMetaData(rev, changedLocations, revMeta));
        ITrackerRevision tr = getTrackerRevision(rev);
        Map<String, ActivityCustomValue> values = createCustomValues(rev);
        for (Map.Entry<IContextId, Set<ILocationChangeMetaData>> e : resourceLocs.entrySet()) {
            IContextId ctxId = e.getKey();
            Set<ILocationChangeMetaData> contextResourceLocs = e.getValue();
            // An empty filter set means no restriction; otherwise a group needs a match in
            // mustHaveLocs and none in mustNotHaveLocs, as containsAny tests them.
            if (!contextResourceLocs.isEmpty()
                    && (mustHaveLocs.isEmpty() || containsAny(mustHaveLocs, contextResourceLocs))
                    && (mustNotHaveLocs.isEmpty() || !containsAny(mustNotHaveLocs, contextResourceLocs))) {
                Text rendered = renderForCreate(rev, ctxId, contextResourceLocs, tr != null && !tr.isUnresolvable() ? tr.getLinkedWIs() : null, totalChangedFiles);
                // Every activity from one call shares the same activity id, which is the revision
                // name, and the same custom-values map.
                Activity activity = new Activity(getId(), activityId, getPrefix(), ctxId, TYPE, rendered, timestamp, author,
                        extractLocations(contextResourceLocs), values);
                activityService.publishActivity(activity);
            }
        }
    }

    /**
     * Only the target side of each change is kept as the activity's locations.
     */
    private Set<ILocation> extractLocations(Set<ILocationChangeMetaData> contextResourceLocs) {
        Set<ILocation> result = new HashSet<ILocation>();
        for (ILocationChangeMetaData locationChangeMetaData : contextResourceLocs) {
            result.add(locationChangeMetaData.getChangeLocationTo());
        }
        return result;
    }

    /**
     * @param where set with the path elements to search for changesWhat
     * @param what - set of changes, in the change locations we search "where" the set path elements
     * @return true if "where" elements are found together inside changesWhat
     */
    private boolean containsAny(Set<ILocation> where, Set<ILocationChangeMetaData> what) {
        // True as soon as any change target contains the component sequence of any filter
        // location.
        for (ILocationChangeMetaData wa : what) {
            for (ILocation we : where) {
                if (wa.getChangeLocationTo().containsComponentSequence(we.getComponents())) {
                    return true;
                }
            }
        }
        return false;
    }

    private String createActivityId(IRevision rev, String revision) {
        // The revision argument is ignored; the id is the given revision name.
        return revision;
    }

    private Map<String, ActivityCustomValue> createCustomValues(IRevision revision) {
        Map<String, ActivityCustomValue> values = new LinkedHashMap<String, ActivityCustomValue>();
        values.put(NAME_FIELD, new ActivityCustomValue(revision.getName()));
        // Stored as the string "true" or "false".
        values.put(IS_EXTERNAL_FIELD, new ActivityCustomValue(revision.isExternal() + ""));
        return values;
    }

    public boolean canComment() {
        return false;
    }

    private Map<IContextId, Set<ILocationChangeMetaData>> determineLocationsChangeMetaData(IRevision revision,
            List<ILocationChangeMetaData> changedLocations, IRevisionMetaData revMeta) {
        IContextService ctxSer = (IContextService) PlatformContext.getPlatform().lookupService(IContextService.class);
        IContextId externalRepoContextId = null;
        //first, search the external repo, if the revision is external
        if (revision.isExternal()) {
            // For an external revision, a cluster name such as "proj:repo" names the project
            // before the first colon.
            String clusterName = revision.getContextId().getClusterName();
            if (clusterName.contains(":")) {
                //the firstComponent is a project id
                String projectId = clusterName.substring(0, clusterName.indexOf(":"));
                ITrackerProject trackerProject = trackerService.getTrackerProject(projectId);
                // If the project does not resolve, each change is grouped by the context of its
                // own target location.
                if (!trackerProject.isUnresolvable()) {
                    externalRepoContextId = trackerProject.getContextId();
                }
            }
        }
        Map<IContextId, Set<ILocationChangeMetaData>> result = new HashMap<IContextId, Set<ILocationChangeMetaData>>();
        // changedLocations may be null, as process allows when counting; then nothing is grouped.
        if (changedLocations != null) {
            for (ILocationChangeMetaData locationChangeMetaData : changedLocations) {
                addLocationChangeMetaData(locationChangeMetaData, ctxSer, externalRepoContextId, result);
            }
        }
        return result;
    }

    private void addLocationChangeMetaData(ILocationChangeMetaData locationChangeMetaData, IContextService ctxSer,
            IContextId externalRepoContextId, Map<IContextId, Set<ILocationChangeMetaData>> result) {
        // Changes with no target are skipped, which is what lets the renderers dereference targets
        // freely.
        if (locationChangeMetaData != null && locationChangeMetaData.getChangeLocationTo() != null) {
            IContextId id = null;
            // When an external context is known, every change goes into that single group.
            if (externalRepoContextId != null) {
                id = externalRepoContextId;
            } else {
                ILocation changeLocationTo = locationChangeMetaData.getChangeLocationTo();
                IContext ctx = ctxSer.getLocationContext(changeLocationTo, true);
                id = ctx.getId();
            }
            Set<ILocationChangeMetaData> resourceLocs = result.get(id);
            if (resourceLocs == null) {
                result.put(id, resourceLocs = new LinkedHashSet<ILocationChangeMetaData>());
            }
            resourceLocs.add(locationChangeMetaData);
        }
    }

    @Override
    @NotNull
    public String getLabel() {
        return label;
    }

    @Override
    @NotNull
    public Map<String, String> getTypeLabels() {
        // A new map is built on each call, mapping the type to itself.
        Map<String, String> result = new HashMap<String, String>();
        result.put(TYPE, TYPE);
        return result;
    }
}

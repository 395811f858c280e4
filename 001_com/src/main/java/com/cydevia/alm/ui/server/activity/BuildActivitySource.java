/*
 * Turns build records into activity-stream entries. process receives a build and whether it was
 * just created, then picks an activity type from the build status. createActivity then gathers an
 * id, a timestamp, custom fields and rendered HTML, and publishes them through the service handed
 * over in registered. Started activities use the creation time and leave out event counts,
 * duration and links; every other type uses the finish time and includes them. Read permission is
 * checked later by reloading the build from the stamp kept in the custom values, so the stamp
 * written by createCustomValues and read by getBuild must stay in step. registered has to run
 * before process, because activityService stays null until then.
 */
package com.cydevia.alm.ui.server.activity;

import com.cydevia.alm.builder.internal.MasterBuildJobUnitFactory;
import com.cydevia.alm.builder.model.IBuild;
import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.alm.builder.model.IBuildEvents;
import com.cydevia.alm.builder.model.IBuildStatus;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.activity.Activity;
import com.cydevia.alm.tracker.activity.ActivityComment;
import com.cydevia.alm.tracker.activity.ActivityCustomValue;
import com.cydevia.alm.tracker.activity.IActivityStreamService;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.base.location.ILocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;

public class BuildActivitySource extends AbstractActivitySource implements IActivitySourceInternal {
    /**
     * Keys of the custom values that createCustomValues stores on each activity; the stamp key is
     * also read back by getBuild to find the build again.
     */
    private static final String FIELD_BUILD_TAG = "tag";
    private static final String FIELD_BUILD_STAMP = "stamp";
    private static final String FIELD_ARTIFACT_GROUP_ID = "artifact.groupId";
    private static final String FIELD_ARTIFACT_ID = "artifact.id";
    private static final String FIELD_PROJECT_ID = "project.id";

    public static final String PREFIX = "build";

    /**
     * Each constant pairs the id, which is stored as the activity type and forms the localization
     * key, with the value placed after "color:" in the style of the rendered label.
     */
    private static enum Type {
        STARTED("started", "000000"),
        FINISHED("finished", "000000"),
        FINISHED_WITH_FAILURES("finished_with_failures", "violet"),
        FAILED("failed", "red"),
        CANCELED("canceled", "red");

        private final String id;
        private final String color;

        Type(String id, String color) {
            this.id = id;
            this.color = color;
        }

        public String getId() {
            return this.id;
        }

        public String getLabel() {
            return Localization.getString("activity.build.type." + this.id);
        }

        public String getColor() {
            return this.color;
        }
    }

    /**
     * Maps build status types to activity types; aborted and cancelled both become CANCELED. A
     * status missing from the map gives null, and process then publishes nothing unless the build
     * was just created.
     */
    private final static Map<IBuildStatus.BuildStatusType, Type> statusToType;
    static {
        statusToType = new HashMap<IBuildStatus.BuildStatusType, BuildActivitySource.Type>();
        statusToType.put(IBuildStatus.BuildStatusType.STATUS_TYPE_OK, Type.FINISHED);
        statusToType.put(IBuildStatus.BuildStatusType.STATUS_TYPE_OK_WITH_FAILURES, Type.FINISHED_WITH_FAILURES);
        statusToType.put(IBuildStatus.BuildStatusType.STATUS_TYPE_FAILED, Type.FAILED);
        statusToType.put(IBuildStatus.BuildStatusType.STATUS_TYPE_ABORTED, Type.CANCELED);
        statusToType.put(IBuildStatus.BuildStatusType.STATUS_TYPE_CANCELLED, Type.CANCELED);
    }

    /**
     * Type ids in enum declaration order, built once and returned by getTypes as an unmodifiable
     * list that callers cannot change.
     */
    private final static List<String> TYPE_IDS;
    static {
        List<String> typeIds = new ArrayList<String>();
        for (Type type : Type.values()) {
            typeIds.add(type.getId());
        }
        TYPE_IDS = Collections.unmodifiableList(typeIds);
    }

    private IDataService dataService;
    private IProjectService projectService;
    /**
     * Left null by the constructor and set only by registered.
     */
    private IActivityStreamService activityService;

    @Inject
    public BuildActivitySource(IDataService dataService, IProjectService projectService) {
        this.dataService = dataService;
        this.projectService = projectService;
    }

    @Override
    public String getId() {
        return "builds";
    }

    @Override
    public String getPrefix() {
        return PREFIX;
    }

    @Override
    public List<String> getTypes() {
        return TYPE_IDS;
    }

    @Override
    public void registered(IActivityStreamService activityService) {
        this.activityService = activityService;
    }

    @Override
    public boolean canCurrentUserAddComment(Activity activity) {
        return false;
    }

    @Override
    public List<ActivityComment> getComments(Activity activity) {
        return Collections.emptyList();
    }

    /**
     * Reads the build back from the activity and lets the persistence policy decide whether the
     * current user may read that instance.
     */
    @Override
    public boolean canCurrentUserReadActivity(Activity activity) {
        IBuild build = getBuild(activity);
        return this.dataService.getPersistencePolicy().canReadInstance(build);
    }

    /**
     * Rebuilds the build's object id from the activity's context id and a "Build" local id named
     * by the stored stamp. The activity must carry a stamp value; if it does not, get returns null
     * and getValue throws NullPointerException.
     */
    private IBuild getBuild(Activity activity) {
        ActivityCustomValue buildStampValue = activity.getCustomValues().get(FIELD_BUILD_STAMP);
        ILocalId localId = LocalId.getLocalId("Build", buildStampValue.getValue());
        IObjectId objectId = ObjectId.getCrossContextObjectId(activity.getContextId(), localId);
        return (IBuild) this.dataService.getInstance(objectId);
    }

    @Override
    public void addComment(Activity activity, Text commentText) {
        throw new UnsupportedOperationException();
    }

    public void process(IBuild build, boolean created) {
        // Calculation builds never produce an activity.
        if (MasterBuildJobUnitFactory.isCalculation(build.getObjectId())) {
            return; // skip calculation builds
        }
        // Example: a just-created build whose status maps to FAILED still becomes STARTED, because
        // created overrides the mapped type. A finished build with an unmapped status leaves type
        // null, so nothing is published.
        Type type = statusToType.get(build.getBuildStatus().getType());
        if (created) {
            type = Type.STARTED;
        }
        if (type != null) {
            createActivity(build, type);
        }
    }

    private void createActivity(IBuild build, Type type) {
        String activityId = createActivityId(build, type);
        // Started activities are dated by creation time; all others by finish time.
        Date timestamp = type == Type.STARTED ? build.getCreationTime() : build.getFinishTime();
        Set<ILocation> contextResourceLocs = Collections.emptySet();
        Map<String, ActivityCustomValue> values = createCustomValues(build);
        Text rendered = renderBuild(build, type);
        // The context comes from the build and the author id from the build's author.
        Activity activity = new Activity(getId(), activityId, getPrefix(), build.getContextId(), type.getId(), rendered, timestamp, build.getAuthor().getId(), contextResourceLocs, values);
        this.activityService.publishActivity(activity);
    }

    /**
     * Assembles a bold colored type label, a build icon and a linked title, then an indented block
     * with event counts, a descriptor table and, for non-started types, links to the log and the
     * base directory.
     */
    private Text renderBuild(IBuild build, Type type) {
        StringBuilder html = new StringBuilder();

        String color = new StringBuilder("<span style=\"font-weight: bold; color: ").append(type.getColor()).append(";\">").toString();

        html.append(color).append(type.getLabel()).append("</span>&nbsp;");
        html.append("<img src=\"/cydevia/ria/images/build.png\" style=\"vertical-align:-20%\"/>&nbsp;");
        html.append("<span style=\"font-weight: bold;\">");
        // Both the URL and the title are escaped here, because their getters return raw strings.
        html.append("<a href=\"").append(escapeHtml(getBuildDetailUrl(build))).append("\" target=\"_blank\">").append(escapeHtml(getBuildTitle(build))).append("</a> ");
        html.append("</span>");

        html.append("<div style=\"padding-left:20px;\">");

        if (type != Type.STARTED) {
            // show events
            IBuildEvents buildEvents = build.getBuildEvents();
            // The localized template receives three arguments in the order fatal, error, warning.
            String info = Localization.getString("activity.build.eventsInfo", new String[] { String.valueOf(buildEvents.getFatalCount()), String.valueOf(buildEvents.getErrorCount()), String.valueOf(buildEvents.getWarnCount()) });
            html.append(info);
        }

        renderDescriptorAndDuration(build, html, type);

        if (type != Type.STARTED) {
            // show log + bir
            html.append(new StringBuilder(" ").append(Localization.getString("activity.build.show")).append(" ").toString());
            html.append("<span style=\"\">");
            html.append("<a href=\"").append(escapeHtml(getBuildLogUrl(build))).append("\" target=\"_blank\">").append(Localization.getString("activity.build.log")).append("</a> ");
            html.append("</span>");

            html.append(new StringBuilder(" ").append(Localization.getString("definition.or")).append(" ").toString());

            html.append("<span style=\"\">");
            html.append("<a href=\"").append(escapeHtml(getBuildBaseDirectoryUrl(build))).append("\" target=\"_blank\">").append(Localization.getString("activity.build.baseDirectory")).append("</a> ");
            html.append("</span>");
        }

        html.append("</div>");

        return Text.html(html.toString());
    }

    private void renderDescriptorAndDuration(IBuild build, StringBuilder html, Type type) {
        html.append("<table>");

        // The label is the localized field label followed by the localized colon; the value is
        // escaped inside createRow.
        createRow(html, new StringBuilder(String.valueOf(Localization.getString("field.Build.buildDescriptorName.label"))).append(Localization.getString("definition.colon")).toString(), build.getBuildDescriptorName());

        // Duration is shown only once the build is no longer just started.
        if (type != Type.STARTED) {
            createRow(html, new StringBuilder(String.valueOf(Localization.getString("field.Build.duration.label"))).append(Localization.getString("definition.colon")).toString(), build.getDurationAsString());
        }

        html.append("</table>");
    }

    /**
     * The left column is appended as given, and callers pass it localized markup-free text; only
     * the right column is escaped.
     */
    private void createRow(StringBuilder html, String colLeft, String colRight) {
        html.append("<tr>");
        html.append("<td style=\"color: gray; padding-right: 8px;\">");
        html.append(colLeft);
        html.append("</td>");
        html.append("<td>");
        html.append(escapeHtml(colRight));
        html.append("</td>");
        html.append("</tr>");
    }

    /**
     * String.valueOf turns null into the text "null" before escaping. Example: a"b<c becomes
     * a&quot;b&lt;c. JobActivitySource has the same helper.
     */
    private static String escapeHtml(Object value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&#39;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Example: project name "Alpha", artifact "core" and stamp "42" give "Alpha/core 42".
     */
    private Object getBuildTitle(IBuild build) {
        IProject project = this.projectService.getProjectForContextId(build.getContextId());
        return project.getName() + "/" + getArtifactId(build) + " " + build.getBuildStamp();
    }

    private String getBuildDetailUrl(IBuild build) {
        // The context name and stamp go in unescaped; renderBuild escapes the whole URL.
        return "/cydevia/#/project/" + build.getContextId().getContextName() + "/build?id=" + build.getBuildStamp();
    }

    private Object getBuildBaseDirectoryUrl(IBuild build) {
        // Joins the build's BIR location path onto the "/cydevia/bir" prefix; getBuildLogUrl
        // appends "/log" to the same path.
        return "/cydevia/bir" + build.getBIRLocation().getLocationPath();
    }

    private Object getBuildLogUrl(IBuild build) {
        return getBuildBaseDirectoryUrl(build) + "/log";
    }

    private Map<String, ActivityCustomValue> createCustomValues(IBuild build) {
        // LinkedHashMap keeps the fields in insertion order. The group id is the empty string when
        // the artifact cannot be resolved.
        Map<String, ActivityCustomValue> values = new LinkedHashMap<String, ActivityCustomValue>();
        values.put(FIELD_BUILD_TAG, new ActivityCustomValue(build.getBuildTag()));
        values.put(FIELD_BUILD_STAMP, new ActivityCustomValue(build.getBuildStamp()));
        values.put(FIELD_PROJECT_ID, new ActivityCustomValue(build.getContextId().getContextName()));
        values.put(FIELD_ARTIFACT_ID, new ActivityCustomValue(getArtifactId(build)));

        IBuildArtifact ba = build.getBuildArtifact();
        String groupId = ba.isUnresolvable() ? "" : ba.getGroupId();
        values.put(FIELD_ARTIFACT_GROUP_ID, new ActivityCustomValue(groupId));

        return values;
    }

    /**
     * Example: tag "nightly", project "alpha", artifact "core" and FINISHED give
     * "nightly/alpha/core/finished". Because the type id is included, the started and finished
     * activities of one build get different ids.
     */
    private String createActivityId(IBuild build, Type type) {
        String projectId = build.getContextId().getContextName();
        return build.getBuildTag() + "/" + projectId + "/" + getArtifactId(build) + "/" + type.getId();
    }

    /**
     * An artifact that cannot be resolved falls back to the object name of its local id.
     */
    private String getArtifactId(IBuild build) {
        IBuildArtifact ba = build.getBuildArtifact();
        return ba.isUnresolvable() ? ba.getLocalId().getObjectName() : ba.getArtifactId();
    }

    @Override
    public boolean canComment() {
        return false;
    }

    @NotNull
    @Override
    public String getLabel() {
        return Localization.getString("activity.build.label");
    }

    @NotNull
    @Override
    public Map<String, String> getTypeLabels() {
        // A new map on each call, in enum declaration order, with labels looked up at call time.
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (Type type : Type.values()) {
            result.put(type.getId(), type.getLabel());
        }
        return result;
    }
}

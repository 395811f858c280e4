package com.cydevia.alm.ui.server.tracker;

import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.activity.Activity;
import com.cydevia.alm.tracker.activity.ActivityComment;
import com.cydevia.alm.tracker.activity.IActivityStreamService;
import com.cydevia.alm.ui.client.tracker.ActivityDataService;
import com.cydevia.alm.ui.server.rpc.RPCServlet;
import com.cydevia.alm.ui.server.wiki.util.DateTimeUtils;
import com.cydevia.alm.ui.shared.wiki.activity.ActivitiesParameter;
import com.cydevia.alm.ui.shared.wiki.activity.ActivityStreamMacroConfiguration;
import com.cydevia.core.util.EscapeChars;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.portal.internal.shared.navigation.ProjectGroupScope;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.data.identification.ContextId;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Server side of the activity stream macro: renders the activities the macro selects as the HTML its client
 * (ActivityStreamMacroClient) shows, and adds comments to them.
 * <p>
 * Each activity is a div with the id "activity:&lt;global id&gt;", whose class tells whether it can be commented
 * (activity_stream_can_comment_activity) and whether the current user may (activity_stream_user_can_comment_activity);
 * it holds the user and time, the activity's info, its comments and the cell the client puts its comment button in
 * ("activity_stream_comment_cell"). More activities than the limit end with an empty "show_more" div.
 */
public class ActivityDataServiceImpl extends RPCServlet implements ActivityDataService {

    private static final long serialVersionUID = 1L;

    /**
     * The platform's activity stream service.
     */
    @NotNull
    public IActivityStreamService getActivityService() {
        // The service is looked up on every call, not kept.
        return PlatformContext.getPlatform().lookupService(IActivityStreamService.class);
    }

    /**
     * Adds the comment to the activity (its global id) and returns the activity's content rendered anew, comments
     * included.
     */
    @Override
    public String addComment(final String activityId, final String comment) {
        return new TransactionalExecuter<String>() {
            @Override
            public String executeImpl() {
                // Adding and re-reading run in one executeImpl, so the returned HTML already holds
                // the new comment.
                IActivityStreamService service = getActivityService();
                service.addComment(activityId, Text.plain(comment));
                StringBuilder html = new StringBuilder();
                appendActivityContent(service.getActivity(activityId), html);
                return html.toString();
            }
        }.execute();
    }

    /**
     * Renders at most limit activities of the macro's scope (a project, a project group or all), sources and query,
     * narrowed by the filter text (options), with the given UI role (the page's) deciding who may comment.
     */
    @Override
    public String renderActivities(final WikiMacro macro, final String options, final int limit, final String encoding) {
        return new TransactionalExecuter<String>() {
            @Override
            public String executeImpl() {
                // The role context is closed whether render returns or throws.
                try (WithUiRoleContext uiRole = new WithUiRoleContext(encoding)) {
                    return render(new ActivityStreamMacroConfiguration(macro), options, limit);
                }
            }
        }.execute();
    }

    @NotNull
    private String render(@NotNull ActivityStreamMacroConfiguration configuration, @Nullable String filter, int limit) {
        IActivityStreamService service = getActivityService();
        IScope scope = configuration.getScope();
        List<String> clauses = new ArrayList<String>();
        if (scope instanceof ProjectGroupScope) {
            // This clause narrows the query to the project group's path.
            clauses.add("group:" + ((ProjectGroupScope) scope).getProjectGroupPath());
        }
        String sources = getSourcesQuery(configuration.getActivities());
        if (sources != null) {
            clauses.add(sources);
        }
        if (!StringUtils.isEmptyTrimmed(configuration.getQuery())) {
            clauses.add(configuration.getQuery());
        }
        if (!StringUtils.isEmptyTrimmed(filter)) {
            // The filter is trimmed and escaped, so query syntax typed by the user is searched as
            // plain text.
            clauses.add(LuceneQueryPart.escape(filter.trim()));
        }
        StringBuilder query = new StringBuilder();
        for (String clause : clauses) {
            // Each clause is put in parentheses and joined with AND, e.g. "(group:/g) AND
            // (sourceId:s)"; with no clauses the query is empty.
            query.append(query.length() > 0 ? " AND " : "").append('(').append(clause).append(')');
        }
        // one more than asked for tells whether there are more
        String projectId = scope != null ? scope.getProjectId() : null;
        // A scope with a project lists only that project; otherwise the global context is used.
        // The limit must stay below Integer.MAX_VALUE, or limit + 1 overflows.
        List<Activity> activities = projectId != null ? service.listProjectActivities(projectId, query.toString(), limit + 1)
                : service.listActivities(ContextId.getGlobalContextId("default"), query.toString(), limit + 1);

        StringBuilder html = new StringBuilder();
        // The extra activity is never rendered; with limit 10 and 11 found, 10 are shown followed
        // by show_more.
        for (int i = 0; i < Math.min(limit, activities.size()); i++) {
            Activity activity = activities.get(i);
            String globalId = activity.getGlobalId();
            html.append("<div id=\"activity:").append(EscapeChars.forHTMLTag(globalId)).append("\" class=\"activity_stream_activity");
            // The user class is only added where the activity can take comments at all.
            if (service.canComment(globalId)) {
                html.append(" activity_stream_can_comment_activity");
                if (service.canCurrentUserAddComment(globalId)) {
                    html.append(" activity_stream_user_can_comment_activity");
                }
            }
            html.append("\">");
            appendActivityContent(activity, html);
            html.append("</div>");
        }
        // Shown only when nothing at all was found, not when the limit hid everything.
        if (activities.isEmpty()) {
            html.append("<div class=\"activity_stream_norecentactivity\">")
                    .append(EscapeChars.forHTMLTag(Localization.getString("macro.activity-stream.noRecentActivityFound")))
                    .append("</div>");
        }
        if (activities.size() > limit) {
            html.append("<div id=\"show_more\"></div>");
        }
        return html.toString();
    }

    /** "(sourceId:s) OR (sourceId:s AND type:t)" of the sources and types the macro names; null where it names none. */
    @Nullable
    private static String getSourcesQuery(@NotNull ActivitiesParameter activities) {
        // Without sources or types the query gets no source clause.
        if (activities.isEmpty()) {
            return null;
        }
        List<String> parts = new ArrayList<String>();
        for (String source : activities.getSources()) {
            // Sources and types go into the query unescaped.
            parts.add("(sourceId:" + source + ")");
        }
        for (ActivitiesParameter.SourceAndType sourceAndType : activities.getSourcesAndTypes()) {
            parts.add("(sourceId:" + sourceAndType.getSource() + " AND type:" + sourceAndType.getType() + ")");
        }
        return String.join(" OR ", parts);
    }

    private void appendActivityContent(@NotNull Activity activity, @NotNull StringBuilder html) {
        html.append("<div class=\"activity_stream_label\">");
        appendUserAndTime(activity.getUserId(), activity.getTimestamp(), html);
        html.append("</div><div class=\"activity_stream_content\">");
        if (activity.getInfo() != null) {
            html.append(activity.getInfo().convertToHTML().getContent());
        }
        html.append("</div>");
        List<ActivityComment> comments = activity.getComments();
        // A null comment list is handled like an empty one.
        for (ActivityComment comment : comments != null ? comments : new ArrayList<ActivityComment>()) {
            html.append("<div class=\"activity_stream_comment\"><div class=\"activity_stream_label\">");
            appendUserAndTime(comment.getUserId(), comment.getTimestamp(), html);
            html.append("</div>").append(comment.getText().convertToHTML().getContent()).append("</div>");
        }
        html.append("<div id=\"activity_stream_comment_cell\"></div>");
    }

    private void appendUserAndTime(@Nullable String userId, @Nullable Date timestamp, @NotNull StringBuilder html) {
        if (userId != null) {
            String name = getActivityService().getUserAndProjectResolver().getUserName(userId);
            // An unresolved name falls back to the user id; either is escaped.
            html.append("<span class=\"activity_stream_user\">").append(EscapeChars.forHTMLTag(name != null ? name : userId)).append("</span>");
        }
        Date now = new Date();
        // A null timestamp, or one that is not before now, shows no time, so no negative
        // difference is rendered.
        if (timestamp != null && timestamp.before(now)) {
            html.append(" - ").append(EscapeChars.forHTMLTag(DateTimeUtils.getDifferenceTime(timestamp, now, "macro.activity-stream.timeStamp")));
        }
    }
}

/*
 * Renders an activity stream widget as HTML. It reads the widget's scope, sources and query
 * parameters plus an optional free-text filter, and joins them into one Lucene-style query string.
 * It then loads the matching activities through the model helper and emits them with the renderer
 * helper. Full rendering (render, renderActivities) wraps the list in a main div with a search
 * part and an initial script, while getFilteredContentHtml returns only the list markup as a
 * JavaScript-escaped string. The activities, projectId and group fields are shared state: the
 * scope must be applied before generateQuery, and loadActivities must run before createMainPart.
 */
package com.cydevia.alm.server.api.model.rp.widget.activities;

import com.cydevia.alm.server.api.model.rp.widget.AbstractWidgetRenderer;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.activity.internal.InternalActivity;
import com.cydevia.alm.shared.api.model.rp.parameter.CustomEnumParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.ScopeParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.StringParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetCommonContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.core.util.EscapeChars;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ActivityStreamWidgetRenderer extends AbstractWidgetRenderer { // NO_UCD (use default)

    private static final String GROUP_KEYWORD = "group";
    /**
     * Upper bound on rendered rows, read once from the model helper under the "top" key;
     * createMainPart uses it both to cut the list and to decide whether a show-more element is
     * needed.
     */
    private final int maxNumberOfRecords;
    /**
     * Free-text filter set through filter(); it is null until then, and appendFilteredPart treats
     * that as no filter.
     */
    private String filter;
    /**
     * Starts as the empty list so renderImpl and createMainPart work before any load; every
     * loadActivities call replaces it wholesale.
     */
    private ReadOnlyStrictList<InternalActivity> activities = ImmutableStrictList.EMPTY;
    private final ActivityStreamRendererHelper rendererHelper;
    private final ActivitiyStreamModelHelper modelHelper;
    /**
     * setGroupOrProject overwrites this from the scope parameter on every render, so on that path
     * a value passed to projectId() is replaced; renderActivities does not touch it.
     */
    private String projectId;
    /**
     * Group name taken from a non-global scope that has no project; when non-null it becomes the
     * leading group clause of the query.
     */
    private String group;

    public ActivityStreamWidgetRenderer(@NotNull RichPageWidgetCommonContext context, int countFromParam) {
        // Delegates with a freshly generated element id, so each renderer built this way gets its
        // own main div id.
        this(context, countFromParam, context.generateUniqueElementId());
    }

    public ActivityStreamWidgetRenderer(@NotNull RichPageWidgetCommonContext context, int countFromParam, @NotNull String divId) {
        super(context);
        this.rendererHelper = new ActivityStreamRendererHelper(context, divId);
        this.modelHelper = new ActivitiyStreamModelHelper(context,countFromParam);
        this.maxNumberOfRecords = this.modelHelper.getMaxNumberOfRecords("top"); //NOI18N
        // When isHistory(null) is true, a localized warning is reported at construction; the
        // constructor still completes.
        if (isHistory(null)) {
            reportWarning(localization.getString("richpages.widget.activities.activityStream.historyError")); //NOI18N
        }
    }

    @SuppressWarnings("UnusedReturnValue")
    @NotNull
    public ActivityStreamWidgetRenderer filter(@NotNull String newFilter) {
        this.filter = newFilter;
        // The renderer helper keeps its own copy of the filter, so both must be updated together.
        this.rendererHelper.filter(newFilter);
        return this;
    }

    @SuppressWarnings("UnusedReturnValue")
    @NotNull
    public ActivityStreamWidgetRenderer projectId(@Nullable String projectId) {
        this.projectId = projectId;
        return this;
    }

    @Override
    protected void render(@NotNull HtmlFragmentBuilder results) {
        // Order matters: the scope must set projectId and group before the query is generated, and
        // activities must be loaded before renderImpl walks them.
        setGroupOrProject();
        loadActivities(generateQuery());
        renderImpl(results);
    }

    private void setGroupOrProject() {
        Scope scope = ((ScopeParameter) context.parameter("scope")).scope(); //NOI18N
        projectId = scope.projectId();
        // A scope with a project id queries by project, a global scope uses neither, and any other
        // scope is treated as a group path.
        if (projectId == null && !scope.isGlobal()) {
            group = getGroupNameFromPath(scope.path());
        }
    }

    @Nullable
    private String getGroupNameFromPath(@Nullable String path) {
        // Only a leading slash is stripped: "/teamA" gives "teamA", while "teamA" or null give
        // null, so no group clause is added.
        if (path != null && path.startsWith("/") ) { //NOI18N
            return path.substring(1);
        }

        return null;
    }

    private void renderImpl(@NotNull HtmlFragmentBuilder results) {
        HtmlTagBuilder mainDiv = results.tag().div();
        if (context.target() == RichTextRenderTarget.EDITOR) {
            mainDiv.attributes().className("cydevia-activity_stream_editMode"); //NOI18N
        }
        mainDiv.attributes().id(this.rendererHelper.getMainDivId());
        // The search part is only added when at least one activity was loaded.
        if (!this.activities.isEmpty()) {
            this.rendererHelper.createSearchPart(mainDiv);
        }

        HtmlTagBuilder mainContent = mainDiv.append().tag().div();
        createMainPart(mainContent);
        this.rendererHelper.renderInitialScript(mainDiv);
    }

    @NotNull
    public String getFilteredContentHtml() {
        // Recomputes group and projectId from the scope so the query matches what render would
        // build.
        setGroupOrProject();
        return getFilteredContentHtml(generateQuery());
    }

    /**
     * Renders the activities for the given query and returns the inner html of the wrapping div,
     * escaped for use in a JavaScript string.
     */
    @NotNull
    public String getFilteredContentHtml(@NotNull String query) {
        loadActivities(query);
        HtmlFragmentBuilder fb = context.createHtmlFragmentBuilder();
        HtmlTagBuilder mainContent = fb.tag().div();
        createMainPart(mainContent);
        String content = fb.toString();
        // Cuts off the wrapping div's tags by their length. This relies on the builder output
        // starting with exactly "<div>" and ending with "</div>", which holds because no
        // attributes are set on this div.
        content = content.substring("<div>".length(), content.length() - "</div>".length()); //NOI18N
        return EscapeChars.forJavascriptString(content);
    }

    private void loadActivities(String query) {
        this.activities = this.modelHelper.loadActivities(query, projectId, this.maxNumberOfRecords);
    }

    @NotNull
    private String generateQuery() {
        // Clauses are appended in a fixed order, and each later clause adds " AND " only when the
        // builder already holds text. Example: group "g", sources "workitems" and "builds:failed",
        // query "x" and filter "f" give ( group:g ) AND ( (sourceId:workitems) OR (sourceId:builds
        // AND type:failed) ) AND (x) AND (expanded f). With nothing set, the query is the empty
        // string.
        final StringBuilder queryBuilder = new StringBuilder();
        appendGroupPart(queryBuilder);
        appendSourcesQuery(queryBuilder);
        appendQueryParameterValue(queryBuilder);
        appendFilteredPart(queryBuilder);
        return queryBuilder.toString();
    }

    @NotNull
    private StringBuilder appendGroupPart(@NotNull final StringBuilder queryBuilder) {
        if (group != null) {
            queryBuilder.append("( ").append(ActivityStreamWidgetRenderer.GROUP_KEYWORD).append(":").append(group).append(" )"); //NOI18N
        }
        return queryBuilder;
    }

    @NotNull
    private StringBuilder appendSourcesQuery(@NotNull final StringBuilder queryBuilder) {
        final CustomEnumParameter sources = (CustomEnumParameter) this.context.parameter("sources"); //NOI18N
        // An empty selection adds no clause, so activities from every source match.
        if (sources.values().size() > 0) {
            queryBuilder.append(queryBuilder.length() > 0 ? " AND ( " : "( "); //NOI18N
            for (int i = 0; i < sources.values().size(); i++) {
                if (i > 0) {
                    queryBuilder.append(" OR "); //NOI18N
                }
                queryBuilder.append(getSearchPart(sources.values().get(i)));
            }
            queryBuilder.append(" )"); //NOI18N
        }
        return queryBuilder;
    }

    @NotNull
    private StringBuilder getSearchPart(@NotNull final String enumValue) {
        StringBuilder sb = new StringBuilder();
        sb.append("("); //NOI18N
        // Enum values are "sourceId" or "sourceId:type", so "builds:failed" yields
        // (sourceId:builds AND type:failed); any parts after a second colon are ignored.
        final String[] values = enumValue.split(":"); //NOI18N
        sb.append("sourceId").append(":").append(values[0]); //NOI18N
        if (values.length > 1) {
            sb.append(" AND type").append(":").append(values[1]); //NOI18N
        }
        sb.append(")"); //NOI18N
        return sb;
    }

    @NotNull
    private StringBuilder appendQueryParameterValue(@NotNull final StringBuilder queryBuilder) {
        final StringParameter queryParameter = (StringParameter) this.context.parameter("query"); //NOI18N
        final String value = queryParameter.value();
        // Blank or whitespace-only text adds nothing; otherwise the text is inserted as written
        // inside parentheses, without escaping.
        if (!StringUtils.isEmptyTrimmed(value)) {
            queryBuilder.append(queryBuilder.length() > 0 ? " AND (" : "(").append(value).append(")"); //NOI18N
        }
        return queryBuilder;
    }

    private void createMainPart(@NotNull HtmlTagBuilder mainContent) {
        // Example: with max 10 and 12 loaded, it shows 10 entries plus a show-more element; with 4
        // loaded, 4 entries and no show-more; with none loaded, only the no-recent-activity
        // message.
        int lastIndex = Math.min(this.maxNumberOfRecords, this.activities.size());
        for (int i = 0; i < lastIndex; i++) {
            this.rendererHelper.appendActivity(this.activities.get(i), mainContent);
        }
        if (this.activities.size() > this.maxNumberOfRecords) {
            this.rendererHelper.appendShowMoreDiv(mainContent, this.modelHelper.getShowMoreCount());
        }
        if (this.activities.isEmpty()) {
            this.rendererHelper.appendNoRecentActivity(mainContent);
        }
    }

    /**
     * Uses the caller's query as is and does not apply the scope, so group and projectId keep
     * whatever values they already hold.
     */
    public void renderActivities(@NotNull HtmlFragmentBuilder fb, String query) {
        loadActivities(query);
        renderImpl(fb);
    }

    @Nullable
    public String getFilter() {
        return this.filter;
    }

    @NotNull
    public StringBuilder appendFilteredPart(@NotNull final StringBuilder queryBuilder) {
        if (!StringUtils.isEmptyTrimmed(this.filter)) {
            queryBuilder.append(queryBuilder.length() > 0 ? " AND (" : "("); //NOI18N
            // The filter is escaped first so its Lucene special characters count as literal text,
            // then the model helper expands it into the final clause.
            queryBuilder.append(this.modelHelper.expandQuery(LuceneQueryPart.escape(this.filter)));
            queryBuilder.append(')');
        }
        return queryBuilder;
    }
}

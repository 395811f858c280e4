/*
 * Expands PLAN:(...) terms in WorkItem queries using plan records. The text inside is split into
 * project/plan pairs grouped per project, and each group becomes an SQL select of plan record item
 * URIs. The selects are joined with union and run through the data service, and the found items go
 * to WatchedByQueryExpander.createWIQuery. The static SQL builders take '*' or null as "any".
 */
package com.cydevia.alm.tracker.internal.queries;

import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IDataService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlanQueryExpander extends QueryExpanderWithParenthesis {

    /**
     * Wildcard meaning any project or any plan.
     */
    private static final String STAR = "*";

    private static final String KEYWORD = "PLAN:(";

    public PlanQueryExpander() {
        super(KEYWORD);
    }

    public String expandQuery(String index, String query) {
        if (!"WorkItem".equals(index) || query == null) {
            return query;
        }

        return expandQueryImpl(query);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    protected String expandSubQuery(@NotNull String subQuery) {
        // Projects keep their first-appearance order, so the union follows the input order.
        Map<String, ArrayList<String>> map = parse(subQuery);
        if (map.isEmpty()) {
            // A sub-query of nothing but spaces yields an empty replacement, and no SQL is run.
            return "";
        }

        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, ArrayList<String>> entry : map.entrySet()) {
            if (first) {
                first = false;
            } else {
                builder.append("\n union \n");
            }
            ArrayList<String> list = entry.getValue();
            String[] array = list.toArray(new String[list.size()]);
            builder.append(createPlansWorkitemsSqlQueryInner(entry.getKey(), array));
        }
        Collection<IWorkItem> collection = sqlSearch(builder.toString());
        return WatchedByQueryExpander.createWIQuery(collection);
    }

    @NotNull
    protected Collection<IWorkItem> sqlSearch(@NotNull String sqlQuery) {
        // Looked up from the platform on each call; because the method is protected, a subclass
        // can substitute the search.
        IDataService dataService = PlatformContext.getPlatform().lookupService(IDataService.class);
        return dataService.sqlSearch(sqlQuery);
    }

    @NotNull
    private static Map<String, ArrayList<String>> parse(@NotNull String subQuery) {
        Map<String, ArrayList<String>> map = new LinkedHashMap<String, ArrayList<String>>();
        // Parts are separated by single spaces, and the empty pieces left by repeated spaces are
        // dropped in parseQueryPart.
        for (String string : subQuery.split(" ")) {
            parseQueryPart(string, map);
        }
        return map;
    }

    private static void parseQueryPart(@NotNull String part, @NotNull Map<String, ArrayList<String>> map) {
        part = part.trim();
        if (part.isEmpty()) {
            return;
        }

        if (part.startsWith("/") || part.endsWith("/")) {
            // A part like /a or p/ is rejected with a localized error that names the part.
            throw new UserFriendlyRuntimeException(Localization.getString("plan.query.expander.error.slash", part));
        }

        String projectId = STAR;
        String id = part;

        // Only an exact split into two pieces sets the project; a/b/c has three, so it is kept
        // whole as a plan id under any project.
        String[] strings = part.split("/");
        if (strings.length == 2) {
            projectId = strings[0];
            id = strings[1];
        }

        ArrayList<String> ids = map.get(projectId);
        if (ids == null) {
            ids = new ArrayList<String>();
            map.put(projectId, ids);
        } else if (ids.size() == 1 && STAR.equals(ids.get(0))) {
            return;
        }
        if (STAR.equals(id)) {
            ids.clear();
        }
        // Repeated ids are kept, so "a a" yields [a, a].
        ids.add(id);
    }

    @NotNull
    public static String createPlansWorkitemsSqlQuery(@Nullable String projectId,
            @Nullable String... planIds) {
        // Wraps the inner select so the result is the work item URIs that appear in those plan
        // records.
        return new StringBuilder("select C_URI from WORKITEM where C_URI in (")
                .append(createPlansWorkitemsSqlQueryInner(projectId, planIds))
                .append(")")
                .toString();
    }

    /**
     * @param projectId
     *            can be null or '*'
     * @param planIds
     *            can be null or have '*'
     */
    @NotNull
    public static String createPlansWorkitemsSqlQueryInner(@Nullable String projectId,
            @Nullable String... planIds) {
        // A project of '*', and plans given as an empty array or a lone '*', become null, which
        // means no filter.
        if (STAR.equals(projectId)) {
            projectId = null;
        }
        if (planIds != null && (planIds.length == 0
                || planIds.length == 1 && STAR.equals(planIds[0]))) {
            planIds = null;
        }

        StringBuilder builder = new StringBuilder();

        builder.append("select distinct PLANRECORD.FK_URI_ITEM from STRUCT_PLAN_RECORDS PLANRECORD\n");

        // When both are known, nested selects resolve the plan URIs, using IN when several ids are
        // given. Example: p with a,b gives FK_URI_P_PLAN IN (select C_URI from PLAN where C_ID IN
        // ('a', 'b') and FK_URI_PROJECT = ...).
        if (projectId != null && planIds != null) {

            builder.append("where PLANRECORD.FK_URI_P_PLAN ").append(planIds.length > 1 ? "IN" : "=").append(" (\n");
            builder.append("  select C_URI from PLAN where ");
            c_Id_In(builder, planIds);
            builder.append(" and FK_URI_PROJECT = (\n");
            builder.append("    select C_URI from PROJECT where C_ID = '").append(escapeSql(projectId)).append("'\n");
            builder.append("  )\n");
            builder.append(")\n");
        } else {
            // Otherwise plan records are joined to plans, and to projects only when a project is
            // given; with neither filter, every plan record matches.
            builder.append("inner join PLAN on PLAN.C_URI = PLANRECORD.FK_URI_P_PLAN\n");
            if (projectId != null) {
                builder.append("inner join PROJECT on PROJECT.C_URI = PLAN.FK_URI_PROJECT\n");
                builder.append(new StringBuilder("where PROJECT.C_ID = '").append(escapeSql(projectId)).append("'\n").toString());
            } else {
                // Keeps a where clause so that the optional plan filter can always start with
                // "and".
                builder.append("where true\n");
            }

            if (planIds != null) {
                builder.append("and PLAN.");
                c_Id_In(builder, planIds);
            }
        }

        return builder.toString();
    }

    private static void c_Id_In(@NotNull StringBuilder builder, @NotNull String... planIds) {
        builder.append("C_ID ");
        // Needs at least one id: a single id uses =, while several use IN with each one quoted and
        // escaped.
        if (planIds.length > 1) {
            builder.append("IN ('");
            for (int i = 0; i < planIds.length; ++i) {
                String id = planIds[i];
                if (i > 0) {
                    builder.append("', '");
                }
                builder.append(escapeSql(id));
            }
            builder.append("')");
        } else {
            builder.append("= '").append(escapeSql(planIds[0])).append("'");
        }
    }

    // Doubles single quotes so a value cannot terminate the SQL string literal.
    @Nullable
    private static String escapeSql(@Nullable String value) {
        return value == null ? null : value.replace("'", "''");
    }

}

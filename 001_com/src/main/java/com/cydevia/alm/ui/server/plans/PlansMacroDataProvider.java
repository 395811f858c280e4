/*
 * Searches Plan objects for the plan list macro and renders them as HTML. A Lucene query is built
 * from the macro parameters and the context's project or group. It is run in the baseline for the
 * context revision, sorted by due date. The results, together with the optional create button
 * settings, go to PlansMacroRenderer.
 */
package com.cydevia.alm.ui.server.plans;

import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.portal.internal.shared.navigation.ProjectGroupScope;
import com.cydevia.portal.server.PObjectTableDataProvider;
import com.cydevia.portal.shared.wiki.SharedMacroContext;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlansMacroDataProvider {
    
    private static final IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
    
    @NotNull
    private final SharedMacroContext context;
    @NotNull
    private final Map<String, String> parameters;
    
    public PlansMacroDataProvider(@NotNull SharedMacroContext context, @NotNull Map<String, String> parameters) {
        this.context = context;
        this.parameters = parameters;
    }

    @NotNull
    public String renderPlans(boolean withButton) {
        // With withButton false, the plan, create-button and child-template parameters are
        // ignored; create-button is true only for a value Boolean.parseBoolean accepts as "true".
        String parentPlanAndId = withButton ? parameters.get("plan") : null;
        boolean createButton = withButton && Boolean.parseBoolean(parameters.get("create-button"));
        String childTemplate = withButton ? parameters.get("child-template") : null;
        PlansMacroRenderer macroRenderer = new PlansMacroRenderer(context);
        
        return macroRenderer.render(findPlans(), createButton, childTemplate, parentPlanAndId);
    }

    @NotNull
    public IPObjectList findPlans() {
        // The context revision selects which baseline is searched.
        String revision = context.getRevision();
        return dataService.searchInstancesInBaseline("Plan", createLuceneQuery(), "dueDate", revision); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Nullable
    private String createLuceneQuery() {
        // Values pass through getNullOrNotEmpty so that the checks below only need to test for
        // null.
        String plan = StringUtils.getNullOrNotEmpty(parameters.get("plan"));
        String query = StringUtils.getNullOrNotEmpty(parameters.get("query"));
        String project = StringUtils.getNullOrNotEmpty(parameters.get("project"));
        String group = StringUtils.getNullOrNotEmpty(parameters.get("group"));

        // A plan given alone yields just its children, e.g. plan=R1 gives "parent.id:R1" with no
        // template filter; once query, project or group is set, plan is not used in the query.
        if (plan != null && query == null && project == null && group == null) {
            return new StringBuilder("parent.id:").append(plan).toString();
        }

        String result = "";

        // The query "@all" adds no clause; any other query is parenthesized and ANDed with the
        // rest.
        if (query != null && !"@all".equals(query)) {
            result = new StringBuilder("(").append(query).append(") AND ").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        // When neither project nor group is given, the context's project is used, and the
        // context's group only if there is no project.
        if (project == null && group == null) {
            project = context.getProjectId();
            if (project == null) {
                group = context.getProjectGroup();
            }
        }

        // A project takes precedence over a group when both are set.
        if (project != null) {
            result = new StringBuilder().append(result).append("project.id:").append(project).append(" AND ").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        } else if (group != null) {
            result = new StringBuilder().append(result)
                    .append("(").append(PObjectTableDataProvider.handleScopeToQuery(new ProjectGroupScope(group), null)).append(") AND ") //$NON-NLS-1$ //$NON-NLS-2$
                    .toString();
        } else if (result.isEmpty()) {
            // With no other clause a match-all term is used so that "NOT" still has a left
            // operand, e.g. "*:* AND NOT HAS_VALUE:isTemplate".
            result = "*:* AND ";
        }

        // Templates are excluded in every case except the plan-only one; e.g. query "status:open"
        // and project p1 give "(status:open) AND project.id:p1 AND NOT HAS_VALUE:isTemplate".
        return new StringBuilder().append(result)
                .append("NOT HAS_VALUE:isTemplate")
                .toString();
    }

}

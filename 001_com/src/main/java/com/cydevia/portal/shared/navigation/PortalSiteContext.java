/*
 * Describes where the user is in the portal: role, perspective, shortcut id, scope, baseline and a
 * PDI filtering flag, plus an optional default query computed on the server. The getContextFor
 * methods return changed copies instead of editing this instance, and pass the default query along
 * through the private constructor. Only setPDIFiltering and initDefaultQuery modify an instance in
 * place. equals covers every field except the default query, and equalsExceptDsPath relaxes the
 * comparison so that a data-store path inside the scope is ignored.
 */
package com.cydevia.portal.shared.navigation;

import com.google.gwt.core.shared.GwtIncompatible;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.portal.internal.server.navigation.TopicDataProvider;
import com.cydevia.portal.internal.shared.navigation.DSPathScope;
import com.cydevia.portal.internal.shared.navigation.ProjectGroupScope;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.reina.web.shared.JSSharedUtil;

import org.jetbrains.annotations.Nullable;

public class PortalSiteContext implements IsSerializable {

    /**
     * Server-only: asks TopicDataProvider for the scope's default query; with no scope the field
     * keeps its value, which is null in a newly built context.
     */
    @GwtIncompatible
    public void initDefaultQuery() {
        if (scope != null) {
            defaultQuery = TopicDataProvider.getDefaultQueryWithModuleCheck(scope);
        }
    }

    /**
     * Null until initDefaultQuery runs or a derived copy inherits it; equals and toString ignore
     * it.
     */
    @Nullable
    protected String defaultQuery;

    protected boolean isPDIFiltering;

    protected String perspective;
    protected String shortcutId;
    protected String role;

    protected IScope scope;
    private String baseline;

    public PortalSiteContext() {
    }

    /**
     * Leaves defaultQuery null; only the private constructor below sets it.
     */
    public PortalSiteContext(boolean isPDIFiltering, String role, String perspective,
            String shortcutId, IScope scope, String baseline) {
        this.isPDIFiltering = isPDIFiltering;
        this.role = role;
        this.perspective = perspective;
        this.shortcutId = shortcutId;
        this.scope = scope;
        this.baseline = baseline;
    }

    private PortalSiteContext(boolean isPDIFiltering, String role, String perspective,
            String shortcutId, IScope scope, String baseline, @Nullable String defaultQuery) {
        this.isPDIFiltering = isPDIFiltering;
        this.role = role;
        this.perspective = perspective;
        this.shortcutId = shortcutId;
        this.scope = scope;
        this.baseline = baseline;
        this.defaultQuery = defaultQuery;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PortalSiteContext)) {
            return false;
        }

        PortalSiteContext other = (PortalSiteContext) obj;
        // Compares role, perspective, scope, shortcut id and baseline through
        // JSSharedUtil.areEqual, plus the filtering flag; defaultQuery takes no part.
        boolean equals = other != null && JSSharedUtil.areEqual(role, other.role) && JSSharedUtil.areEqual(perspective, other.perspective) && JSSharedUtil.areEqual(scope, other.scope)
                && isPDIFiltering == other.isPDIFiltering && JSSharedUtil.areEqual(shortcutId, other.shortcutId) && JSSharedUtil.areEqual(baseline, other.baseline);
        return equals;
    }

    /**
     * Like equals, but it skips the shortcut id, and scopes also count as equal when they match
     * once any data-store path is dropped.
     */
    public boolean equalsExceptDsPath(Object obj) {
        if (!(obj instanceof PortalSiteContext)) {
            return false;
        }

        PortalSiteContext other = (PortalSiteContext) obj;
        boolean equals = other != null && JSSharedUtil.areEqual(role, other.role) && JSSharedUtil.areEqual(perspective, other.perspective)
                && isPDIFiltering == other.isPDIFiltering && JSSharedUtil.areEqual(baseline, other.baseline);

        if (!equals) {
            return false;
        }

        // An exact scope match returns at once; otherwise both scopes are reduced. For example,
        // scopes in project p1 with DS paths a/b and c both become a ProjectScope for p1 before
        // the comparison.
        if (JSSharedUtil.areEqual(scope, other.scope)) {
            return true;
        } else {
            return JSSharedUtil.areEqual(toScopeWithoutDSPath(scope), toScopeWithoutDSPath(other.scope));
        }
    }

    /**
     * Maps null to null, a scope with a project id to a ProjectScope for it, and any other scope
     * to a ProjectGroupScope on its group path, with a null path replaced by an empty string.
     */
    private static IScope toScopeWithoutDSPath(IScope scope) {
        if (scope == null) {
            return null;
        }
        String projectId = scope.getProjectId();
        String projectGroupPath = scope.getProjectGroupPath();
        return projectId != null ? new ProjectScope(projectId) : new ProjectGroupScope(projectGroupPath == null ? "" : projectGroupPath);
    }

    public String getShortcutId() {
        return shortcutId;
    }

    public String getPerspective() {
        return perspective;
    }

    public IScope getScope() {
        return scope;
    }

    public String getRole() {
        return role;
    }

    @Nullable
    public String getDefaultQuery() {
        return defaultQuery;
    }

    /**
     * Switching to the administration perspective from a DSPathScope narrows the scope to its
     * project; every other perspective or scope type keeps the current scope.
     */
    public PortalSiteContext getContextForPerspective(String newPerspective) {
        IScope newScope = this.scope;
        if (Perspective.PERSP_ADMINISTRATION_ID.equals(newPerspective) && newScope instanceof DSPathScope) {
            newScope = new ProjectScope(newScope.getProjectId());
        }

        return new PortalSiteContext(isPDIFiltering, role, newPerspective, shortcutId, newScope, baseline, defaultQuery);
    }

    /**
     * Returns a new context that differs only in scope; this instance stays unchanged.
     */
    public PortalSiteContext getContextForScope(IScope newScope) {
        return new PortalSiteContext(isPDIFiltering, role, perspective, shortcutId, newScope, baseline, defaultQuery);
    }

    /**
     * Replaces role and filtering flag together and keeps every other field.
     */
    public PortalSiteContext getContextForPDIFiltering(String newRole, boolean newFiltering) {
        return new PortalSiteContext(newFiltering, newRole, perspective, shortcutId, scope, baseline, defaultQuery);
    }

    @Override
    public String toString() {
        // Lists role, perspective, shortcut, scope, filtering and baseline in that order;
        // defaultQuery is left out.
        return new StringBuilder()
                .append("PortalSiteContext[")
                .append(role)
                .append(", ")
                .append(perspective)
                .append(", ")
                .append(shortcutId)
                .append(", ")
                .append(scope == null ? null : scope.toString())
                .append(", ")
                .append(isPDIFiltering)
                .append(", ")
                .append(baseline)
                .append("]")
                .toString();
    }

    public boolean isPDIFilteringChecked() {
        return isPDIFiltering;
    }

    /**
     * Changes this instance in place, unlike the getContextFor copies.
     */
    public void setPDIFiltering(boolean filtering) {
        this.isPDIFiltering = filtering;
    }

    public String getBaseline() {
        return baseline;
    }

    public PortalSiteContext getContextForBaseline(String baseline) {
        return new PortalSiteContext(isPDIFiltering, role, perspective, shortcutId, scope, baseline, defaultQuery);
    }

}

/*
 * Holds the configured page extenders and answers navigation queries for a scope: root nodes, the
 * children of a parent node, and one representative node per parent name. Each query first filters
 * by scope. The static tests put every scope into exactly one kind: project when it has a project
 * id, repository when it has no project id and an empty or "/" group path, and project group
 * otherwise. Each query builds a new list, so callers can change the results without touching the
 * configured list.
 */
package com.cydevia.alm.administration.web.server;

import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.portal.shared.navigation.IScope;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class AdministrationPageExtenderProvider implements IAdministrationPageExtenderProvider {

    /**
     * All queries keep the order of this list.
     */
    private List<AdministrationPageExtender> extenders = new ArrayList<AdministrationPageExtender>();

    @Override
    public List<AdministrationPageExtender> getNodesForParentNode(IScope scope, String parentNodeId,
            String parentNodeName) {
        List<AdministrationPageExtender> validNodes = getValidNodesForScope(scope);

        List<AdministrationPageExtender> result = new ArrayList<AdministrationPageExtender>();
        for (AdministrationPageExtender extender : validNodes) {
            // A node matches by parent id, explicit or derived from its parent name, or by parent
            // name itself.
            if ((parentNodeId != null && parentNodeId.equals(extender.getParentNodeId()))
                    || (parentNodeName != null && parentNodeName.equals(extender.getParentNodeName()))) {
                result.add(extender);
            }
        }
        return result;
    }

    private List<AdministrationPageExtender> getValidNodesForScope(IScope scope) {
        List<AdministrationPageExtender> result = new ArrayList<AdministrationPageExtender>();
        for (AdministrationPageExtender extender : this.extenders) {
            // Since a scope has exactly one kind, a node appears when its flag for that kind is
            // set.
            boolean forProjectScope = isProjectScope(scope) && extender.isProjectScope();
            boolean forRepositoryScope = isRepositoryScope(scope) && extender.isRepositoryScope();
            boolean forProjectGroupScope = isProjectGroupScope(scope) && extender.isProjectGroupScope();
            if (forProjectScope || forRepositoryScope || forProjectGroupScope) {
                result.add(extender);
            }
        }
        return result;
    }

    @Override
    public List<AdministrationPageExtender> getRootNodes(IScope scope) {
        List<AdministrationPageExtender> result = getValidNodesForScope(scope);
        Iterator<AdministrationPageExtender> iterator = result.iterator();
        while (iterator.hasNext()) {
            AdministrationPageExtender ext = iterator.next();
            // A node that has only a parent name also counts as a child, because its parent id is
            // then derived from that name.
            if (ext.getParentNodeId() != null || ext.getParentNodeName() != null) {
                iterator.remove();
            }
        }
        return result;
    }

    @Override
    public List<AdministrationPageExtender> getParentNodes(IScope scope) {
        List<AdministrationPageExtender> validNodes = getValidNodesForScope(scope);

        // Keyed by parent name in first-seen order. A later node replaces the current one only
        // while the current one has no explicit icon, so the first node with its own icon is kept.
        // Example: A without an icon, then B and C with icons, all under one parent, keeps B.
        LinkedHashMap<String, AdministrationPageExtender> result = new LinkedHashMap<String, AdministrationPageExtender>();
        for (AdministrationPageExtender administrationPageExtender : validNodes) {
            if (administrationPageExtender.getParentNodeName() != null
                    && !administrationPageExtender.getParentNodeName().isEmpty()) {
                AdministrationPageExtender oldExtender = result.get(administrationPageExtender.getParentNodeName());
                if (oldExtender == null || !oldExtender.hasParentNodeIconUrl()) {
                    result.put(administrationPageExtender.getParentNodeName(), administrationPageExtender);
                }
            }
        }
        return new ArrayList<AdministrationPageExtender>(result.values());
    }

    public void setAdministrationPageExtenders(List extenders) {
        // The given list is copied, and null yields an empty list.
        this.extenders = extenders != null ? new ArrayList<AdministrationPageExtender>(extenders)
                : new ArrayList<AdministrationPageExtender>();
    }

    public static boolean isRepositoryScope(IScope scope) {
        if (isProjectScope(scope)) {
            return false;
        }
        // A null group path is treated like an empty one.
        String groupPath = StringUtils.getNotNullTrimmed(scope.getProjectGroupPath());
        if (groupPath.isEmpty() || "/".equals(groupPath)) {
            return true;
        }
        return false;
    }

    public static boolean isProjectScope(IScope scope) {
        if (scope.getProjectId() != null) {
            return true;
        }
        return false;
    }

    public static boolean isProjectGroupScope(IScope scope) {
        if (!isRepositoryScope(scope) && !isProjectScope(scope)) {
            return true;
        }
        return false;
    }

}

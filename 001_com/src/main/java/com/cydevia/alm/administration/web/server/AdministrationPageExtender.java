/*
 * Describes one entry of the administration navigation: a page node with a name, an icon and a
 * page URL, an optional parent node it is grouped under, and flags for the scopes it appears in.
 * Getters fill the gaps. Ids fall back to names with spaces removed, icons fall back to default
 * paths, and the page URL has its scope placeholders replaced for a given scope. The setters store
 * values as given, except the name, which is resolved as a localization key when such a key
 * exists.
 */
package com.cydevia.alm.administration.web.server;

import com.cydevia.platform.i18n.Localization;
import com.cydevia.portal.shared.navigation.IScope;

public class AdministrationPageExtender {

    private String id;
    private String name;
    private String iconUrl;
    private String pageUrl;
    private String parentNodeId;
    private String parentNodeName;
    private String parentNodeIconUrl;
    private boolean projectScope;
    private boolean projectGroupScope;
    private boolean repositoryScope;

    /**
     * An explicit id wins; otherwise the name gives it, so a name of "User Management" yields
     * "UserManagement". The result is null when neither is set.
     */
    public String getId() {
        // if not specified explicitly, retrieve id from node name
        if (id == null && name != null) {
            return getIdFromName(name);
        }
        return id;
    }

    private String getIdFromName(String name) {
        return name.replace(" ", "");
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The same fallback as getId: an explicit parent id wins, otherwise the parent name without
     * spaces is used.
     */
    public String getParentNodeId() {
        if (parentNodeId == null && parentNodeName != null) {
            return getIdFromName(parentNodeName);
        }
        return parentNodeId;
    }

    public void setParentNodeId(String parentNodeId) {
        this.parentNodeId = parentNodeId;
    }

    public String getParentNodeName() {
        return parentNodeName;
    }

    public void setParentNodeName(String parentNodeName) {
        this.parentNodeName = parentNodeName;
    }

    public String getParentNodeIconUrl() {
        // Falls back to a default icon; hasParentNodeIconUrl tells whether the value was set
        // explicitly, which the provider uses to choose among nodes that share a parent.
        return parentNodeIconUrl == null ? "/cydevia/icons/default/topicIcons/space.png" : parentNodeIconUrl;
    }

    public boolean hasParentNodeIconUrl() {
        if (parentNodeIconUrl != null) {
            return true;
        }
        return false;
    }

    public void setParentNodeIconUrl(String parentNodeIconUrl) {
        this.parentNodeIconUrl = parentNodeIconUrl;
    }

    public boolean isProjectScope() {
        return projectScope;
    }

    public void setProjectScope(boolean projectScope) {
        this.projectScope = projectScope;
    }

    public boolean isProjectGroupScope() {
        return projectGroupScope;
    }

    public void setProjectGroupScope(boolean projectGroupScope) {
        this.projectGroupScope = projectGroupScope;
    }

    public boolean isRepositoryScope() {
        return repositoryScope;
    }

    public void setRepositoryScope(boolean repositoryScope) {
        this.repositoryScope = repositoryScope;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // The stored name is the localized text when the key exists, so ids derived by getId come
        // from that text rather than from the key.
        if (Localization.keyExists(name)) {
            this.name = Localization.getString(name);
        } else {
            this.name = name;
        }
    }

    public String getIconUrl() {
        // Without an explicit icon, nodes with a parent id, explicit or derived from the parent
        // name, get the icon from the small icon folder, and root nodes get it from the regular
        // folder.
        return iconUrl == null ? new StringBuilder("/cydevia/icons/default/topicIcons").append(
                getParentNodeId() == null ? "" : "Small").append("/App_19-gear.png").toString() : iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    /**
     * $scope$ takes precedence: when it is present, $projectId$ is not replaced. In project scope
     * with id p1, "$scope$admin" becomes "project/p1/admin". A group path "/a/b" gives
     * "group/a/b/" in its place, and in repository scope it becomes empty. $projectId$ is replaced
     * only in project scope; otherwise the URL comes back unchanged, and null stays null.
     */
    public String getPageUrl(IScope scope) {
        if (pageUrl != null) {
            String scopeString = "";
            if (pageUrl.contains("$scope$")) {
                if (AdministrationPageExtenderProvider.isProjectScope(scope)) {
                    scopeString = new StringBuilder("project/").append(scope.getProjectId()).append("/").toString();
                } else if (AdministrationPageExtenderProvider.isProjectGroupScope(scope)) {
                    String projectGroupPath = scope.getProjectGroupPath();
                    // The leading slash is dropped so that "group/" is not followed by a second
                    // slash.
                    if (projectGroupPath.startsWith("/")) {
                        projectGroupPath = projectGroupPath.substring(1);
                    }
                    scopeString = new StringBuilder("group/").append(projectGroupPath).append("/").toString();
                }
                // replaceAll replaces every occurrence of the placeholder, not only the first one.
                return this.pageUrl.replaceAll("\\$scope\\$", scopeString);
            }
            if (pageUrl.contains("$projectId$")) {
                if (AdministrationPageExtenderProvider.isProjectScope(scope)) {
                    scopeString = scope.getProjectId();
                    return this.pageUrl.replaceAll("\\$projectId\\$", scopeString);
                }
            }
        }
        return this.pageUrl;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

}

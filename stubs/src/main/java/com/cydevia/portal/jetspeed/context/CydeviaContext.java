// Stand-in for the host portal's context of a portlet request: the project or project group the page is shown for and the user.
package com.cydevia.portal.jetspeed.context;

import javax.portlet.PortletRequest;

public class CydeviaContext {

    /** Request parameter (or attribute) naming the project the page is shown for. */
    public static final String PROJECT = "project";

    /** Request parameter (or attribute) naming the project group the page is shown for. */
    public static final String PROJECT_GROUP = "projectGroup";

    private final String projectId;
    private final String projectGroupId;
    private final String userId;

    public CydeviaContext(String projectId, String projectGroupId, String userId) {
        this.projectId = projectId;
        this.projectGroupId = projectGroupId;
        this.userId = userId;
    }

    /** The context of the request: project and project group from its attributes or parameters, the user who sent it. */
    public static CydeviaContext getCydeviaContext(PortletRequest request) {
        return new CydeviaContext(read(request, PROJECT), read(request, PROJECT_GROUP), request.getRemoteUser());
    }

    private static String read(PortletRequest request, String name) {
        Object value = request.getAttribute(name);
        if (value == null) {
            value = request.getParameter(name);
        }
        return value == null || value.toString().isEmpty() ? null : value.toString();
    }

    /** The project's id, null outside a project. */
    public String getProjectId() {
        return projectId;
    }

    /** The project group's id, null outside a project group. */
    public String getProjectGroupId() {
        return projectGroupId;
    }

    public String getUserId() {
        return userId;
    }
}

// Stand-in for the host OOXML library's work item id (project id plus work item id).
package com.cydevia.ooxml.util;

public class WorkItemId {

    private final String projectId;
    private final String workItemId;

    public WorkItemId(String projectId, String workItemId) {
        this.projectId = projectId;
        this.workItemId = workItemId;
    }

    /** Reads "projectId/workItemId" or a bare work item id (then in the given project); null for an empty text. */
    public static WorkItemId fromString(String text, String defaultProjectId) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String t = text.trim();
        int i = t.lastIndexOf('/');
        return i > 0 ? new WorkItemId(t.substring(0, i), t.substring(i + 1)) : new WorkItemId(defaultProjectId, t);
    }

    public String getProjectId() {
        return projectId;
    }

    public String getWorkItemId() {
        return workItemId;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof WorkItemId)) {
            return false;
        }
        WorkItemId other = (WorkItemId) obj;
        return java.util.Objects.equals(projectId, other.projectId) && java.util.Objects.equals(workItemId, other.workItemId);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(projectId, workItemId);
    }

    @Override
    public String toString() {
        return projectId != null ? projectId + "/" + workItemId : workItemId;
    }
}

package com.cydevia.alm.ws.client.types.tracker;

import com.cydevia.alm.ws.client.types.projects.Project;
import com.cydevia.alm.ws.client.types.projects.User;

/**
 * A work item with the fields that were asked for, as the web services send it.
 */
public class WorkItem implements java.io.Serializable {

    /**
     * uri and unresolvable travel as XML attributes, as WebServiceFactory registers them; the
     * other fields are filled only when they were asked for.
     */
    private String uri;
    private boolean unresolvable;
    private String id;
    private String title;
    private EnumOptionId type;
    private EnumOptionId status;
    private EnumOptionId resolution;
    private EnumOptionId severity;
    private Project project;
    /**
     * The assignees come as ArrayOfUser, each a User with its own uri attribute.
     */
    private User[] assignee;

    public WorkItem() {
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public boolean isUnresolvable() {
        return unresolvable;
    }

    public void setUnresolvable(boolean unresolvable) {
        this.unresolvable = unresolvable;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public EnumOptionId getType() {
        return type;
    }

    public void setType(EnumOptionId type) {
        this.type = type;
    }

    public EnumOptionId getStatus() {
        return status;
    }

    public void setStatus(EnumOptionId status) {
        this.status = status;
    }

    public EnumOptionId getResolution() {
        return resolution;
    }

    public void setResolution(EnumOptionId resolution) {
        this.resolution = resolution;
    }

    public EnumOptionId getSeverity() {
        return severity;
    }

    public void setSeverity(EnumOptionId severity) {
        this.severity = severity;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public User[] getAssignee() {
        return assignee;
    }

    public void setAssignee(User[] assignee) {
        this.assignee = assignee;
    }
}

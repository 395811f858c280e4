package com.cydevia.alm.ws.client.types.projects;

import com.cydevia.alm.ws.client.types.Text;

/**
 * A project as the web services send it.
 */
public class Project implements java.io.Serializable {

    /**
     * uri and unresolvable travel as XML attributes, as WebServiceFactory registers them; every
     * other field is a child element matched by its bean property name.
     */
    private String uri;
    private boolean unresolvable;
    private String id;
    private String name;
    /**
     * The description is mapped as the Text type of the types namespace.
     */
    private Text description;
    private boolean active;
    /**
     * The lead is mapped as a User, so its uri and unresolvable come as attributes too.
     */
    private User lead;
    private java.util.Date start;
    private java.util.Date finish;
    private String trackerPrefix;
    private String location;

    public Project() {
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Text getDescription() {
        return description;
    }

    public void setDescription(Text description) {
        this.description = description;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public User getLead() {
        return lead;
    }

    public void setLead(User lead) {
        this.lead = lead;
    }

    public java.util.Date getStart() {
        return start;
    }

    public void setStart(java.util.Date start) {
        this.start = start;
    }

    public java.util.Date getFinish() {
        return finish;
    }

    public void setFinish(java.util.Date finish) {
        this.finish = finish;
    }

    public String getTrackerPrefix() {
        return trackerPrefix;
    }

    public void setTrackerPrefix(String trackerPrefix) {
        this.trackerPrefix = trackerPrefix;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}

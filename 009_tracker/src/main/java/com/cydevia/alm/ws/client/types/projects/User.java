package com.cydevia.alm.ws.client.types.projects;

/**
 * A user as the web services send it.
 */
public class User implements java.io.Serializable {

    /**
     * uri and unresolvable travel as XML attributes, as WebServiceFactory registers them; id, name
     * and email are child elements.
     */
    private String uri;
    private boolean unresolvable;
    private String id;
    private String name;
    private String email;

    public User() {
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}

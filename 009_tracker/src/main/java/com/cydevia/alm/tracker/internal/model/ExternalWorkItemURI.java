/*
 * Parses a link to a work item on another server into server, project and work item id, and
 * derives web and web-service base URLs from scheme and server, all once in the constructor.
 * Equality and hashing use only the wrapped URI.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.IExternalWorkItemURI;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExternalWorkItemURI implements IExternalWorkItemURI {
    
    /**
     * Matched anywhere in the text via find(); the greedy middle makes the last id= win. Example:
     * /project/demo/wi?id=DEMO-1&a=b gives project demo and id DEMO-1.
     */
    private static final Pattern uriPattern = Pattern.compile("/project/([^/]*)/.*?.*id=([^&]*)");
    
    private final URI uri;

    private final String server;

    private final String project;

    private final String workItemId;
    
    private final String webBaseURL;
    
    private final String wsBaseURL;

    public ExternalWorkItemURI(URI uri) {
        if (uri == null) {
            throw new IllegalArgumentException("uri is null");
        }
        
        this.uri = uri;

        server = new StringBuilder().append(uri.getHost()).append(uri.getPort() >= 0 ? (":" + uri.getPort()) : "").toString();
        
        String fragment = uri.getFragment();

        // A fragment-based address is searched first; otherwise the scheme-specific part, which
        // holds path and query.
        if (fragment == null) {
            fragment = uri.getSchemeSpecificPart();
        }

        Matcher m = uriPattern.matcher(fragment);

        if (!m.find()) {
            throw new IllegalArgumentException("Invalid external work item URI: " + uri);
        }
        
        project = m.group(1);
        workItemId = m.group(2);
        
        webBaseURL = new StringBuilder().append(uri.getScheme()).append("://").append(server).toString();
        wsBaseURL = webBaseURL + "/cydevia/ws/services/";
    }

    @Override
    public String getProject() {
        return project;
    }

    @Override
    public String getServer() {
        return server;
    }

    @Override
    public URI getURI() {
        return uri;
    }

    @Override
    public String getWorkItemId() {
        return workItemId;
    }

    @Override
    public String toString() {
        return uri.toString() + " (" + server + ", " + project + ", " + workItemId + ")";
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ExternalWorkItemURI) {
            ExternalWorkItemURI other = (ExternalWorkItemURI) obj;
            return uri.equals(other.uri);
        } else {
            return false;
        }
    }

    @Override
    public String getWSBaseURL() {
        return wsBaseURL;
    }

    @Override
    public String getWebBaseURL() {
        return webBaseURL;
    }
    
}

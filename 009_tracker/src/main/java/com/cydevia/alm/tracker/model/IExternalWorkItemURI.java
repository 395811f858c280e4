/*
 * Parts of an external work item link: URI, server, project, id and base URLs.
 */
package com.cydevia.alm.tracker.model;

import java.net.URI;

public interface IExternalWorkItemURI {
    URI getURI();
    String getServer();
    String getProject();
    String getWorkItemId();
    String getWebBaseURL();
    String getWSBaseURL();
}

/*
 * Base for DefaultServlet subclasses that publish a directory listing: init turns listings on,
 * hides server info and mounts the directory from getBasePath at "/", so subclasses supply only
 * that path.
 */
package com.cydevia.alm.builder.web.server.servlets;

import javax.servlet.ServletException;

import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.servlets.DefaultServlet;

public abstract class ListingServlet extends DefaultServlet {

    private static final long serialVersionUID = -1912422879046639470L;

    @Override
    public void init() throws ServletException {
        super.init();

        listings = true;
        showServerInfo = false;
        
        resources.createWebResourceSet(WebResourceRoot.ResourceSetType.POST, "/", getBasePath(), null, "/");
    }

    protected abstract String getBasePath();

}

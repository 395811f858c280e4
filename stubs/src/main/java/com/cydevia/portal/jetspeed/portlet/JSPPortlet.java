// Stand-in for the host portal's portlet that renders a JSP per mode: the init parameters ViewPage and EditPage name the pages.
package com.cydevia.portal.jetspeed.portlet;

import java.io.IOException;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.GenericPortlet;
import javax.portlet.PortletException;
import javax.portlet.PortletRequestDispatcher;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

public class JSPPortlet extends GenericPortlet {

    public static final String VIEW_PAGE = "ViewPage";

    public static final String EDIT_PAGE = "EditPage";

    @Override
    protected void doView(RenderRequest request, RenderResponse response) throws PortletException, IOException {
        include(VIEW_PAGE, request, response);
    }

    @Override
    protected void doEdit(RenderRequest request, RenderResponse response) throws PortletException, IOException {
        include(EDIT_PAGE, request, response);
    }

    /** An action changes nothing beyond what subclasses do; the page is then rendered again. */
    @Override
    public void processAction(ActionRequest request, ActionResponse response) throws PortletException, IOException {
    }

    private void include(String pageParameter, RenderRequest request, RenderResponse response) throws PortletException, IOException {
        String page = getInitParameter(pageParameter);
        if (page == null) {
            throw new PortletException("No " + pageParameter + " configured for portlet " + getPortletName());
        }
        PortletRequestDispatcher dispatcher = getPortletContext().getRequestDispatcher(page);
        if (dispatcher == null) {
            throw new PortletException("No page " + page);
        }
        dispatcher.include(request, response);
    }
}

package com.cydevia.alm.portal.web.announcements.internal.server.portlets;

import javax.portlet.PortletException;

/**
 * The user may not do what the portlet action asked for.
 */
public class PermissionException extends PortletException {

    private static final long serialVersionUID = 1L;

    /**
     * Being a PortletException, it can leave portlet methods that declare that type.
     */
    public PermissionException(String message) {
        super(message);
    }
}

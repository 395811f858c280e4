/*
 * Handles attachment requests by passing GET and POST alike to the inherited invokeImpl inside a
 * PrivilegedAction, which the security service's doAsSystemUser runs as the system user rather
 * than as the caller.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.security.ISecurityService;

import java.io.IOException;
import java.security.PrivilegedAction;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

@SuppressWarnings("restriction")
public class AttachmentsAuthServlet extends AttachmentsServlet {
    private static final Logger logger = Logger.getLogger(AttachmentsAuthServlet.class);
    private static final long serialVersionUID = 1;

    protected ISecurityService securityService = (ISecurityService) PlatformContext.getPlatform().lookupService(ISecurityService.class);

    @Override
    public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
        securityService.doAsSystemUser(new PrivilegedAction() {
            @Override
            public Object run() {
                // run() declares no checked exceptions, so an IOException from invokeImpl is only
                // logged here. The client then gets whatever the response already holds, not a
                // servlet error.
                try {
                    invokeImpl(request, StringUtils.getNotNull(request.getPathInfo()), response);
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                }
                return null;
            }
        });
    }

    @Override
    public final void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
        // doPost is final, so POST always takes the same path as GET, including the system-user
        // wrapper.
        doGet(request, response);
    }

}

/*
 * Static helpers that gate administration portlet operations on the platform's
 * IAdministrationPolicy service and carry the resulting HTML status message to the page.
 * checkSecurity picks either the change check or the read check and turns a denial into a red bold
 * fragment via formatMessage. It then returns that fragment or stores it under VAR_MESSAGE in a
 * Velocity context or a portlet session. writeMessage stores other messages the same way, and
 * forwardMessage moves a session-stored message into a Velocity context and clears it so it
 * appears once.
 */
package com.cydevia.alm.administration.web.internal.server.portlets;

import com.cydevia.alm.administration.web.server.security.IAdministrationPolicy;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.data.identification.IContextId;

import javax.portlet.PortletSession;

import org.apache.velocity.context.Context;
import org.jetbrains.annotations.NotNull;

public class AdministrationPolicy {
    private static Logger       log = Logger.getLogger(AdministrationPolicy.class);
    
    public static String DEFAULT_ACCESS_NOT_GRANTED_MESSAGE = " restricted access " ;
    public static final String VAR_MESSAGE = "message";

    /**
     * The policy service is looked up again on every call rather than kept in a field.
     */
    private static IAdministrationPolicy getSecurityPolicy() {
        return PlatformContext.getPlatform().lookupService(IAdministrationPolicy.class);
    }

    /**
     * A null project yields a null context id, which is passed to the policy unchanged.
     */
    private static IContextId getContextId(final IProject project) {
        if (project != null) {
            return project.getContextId();
        }
        else {
            return null;
        }
    }

    /**
     * Any exception, including a failed service lookup since it happens inside the try, is logged
     * and counts as no change access.
     */
    public static boolean haveChangeAccess(final IProject project) {
        try {
            return getSecurityPolicy().canModify(getContextId(project));
        }
        catch (Exception e) {
            AdministrationPolicy.log.error(e.getLocalizedMessage(), e);
            return false;
        }
    }

    /**
     * Same error handling as haveChangeAccess: an exception is logged and means no read access.
     */
    public static boolean haveReadAccess(final IProject project) {
        try {
            return getSecurityPolicy().canRead(getContextId(project));
        }
        catch (Exception e) {
            AdministrationPolicy.log.error(e.getLocalizedMessage(), e);
            return false;
        }
    }

    /**
     * Produces <br/><b>message</b>; with error set the text also sits in a red span inside the
     * bold, so "x" becomes <br/><b><span style="color:red;">x</span></b>. The message is inserted
     * exactly as given.
     */
    public static String formatMessage(final String message, final boolean error) {
        StringBuffer result = new StringBuffer();
        result.append("<br/><b>");
        if (error) {
            result.append("<span style=\"color:red;\">");
        }
        result.append(message);
        if (error) {
            result.append("</span>");
        }
        result.append("</b>");
        return result.toString();
    }

    /**
     * Only one permission is tested: change access when change is true, read access otherwise.
     * Returns null when allowed, and otherwise the same localized two-line red message for either
     * kind of denial; the operation name only goes to the log.
     */
    public static String checkSecurity(String operation, IProject project, boolean change) {
        if (change && !haveChangeAccess(project)) {
            if (AdministrationPolicy.log.isInfoEnabled()) {
                AdministrationPolicy.log.info("user cannot do the operation (security restriction):" + operation
                        + " project:" + project);
            }
            return formatMessage(Localization.getString("administration.message.cannotPerformOperation") + "<br/>" + Localization.getString("administration.message.noRightsToThisOperation"), true);
        }
        if (!change && !haveReadAccess(project)) {
            if (AdministrationPolicy.log.isInfoEnabled()) {
                AdministrationPolicy.log.info("user cannot do the operation (security restriction):" + operation
                        + " project:" + project);
            }
            return formatMessage(Localization.getString("administration.message.cannotPerformOperation") + "<br/>" + Localization.getString("administration.message.noRightsToThisOperation"), true);
        }
        return null;
    }

    /**
     * Stores a denial under the literal key "message", the same value as VAR_MESSAGE, and returns
     * false; when allowed it returns true and leaves the context untouched.
     */
    public static boolean checkSecurity(String action, Context context, final IProject project, final boolean change) {
        final String securityCheckResult = checkSecurity(action, project, change);
        if (securityCheckResult != null) {
            context.put("message", securityCheckResult);
            return false;
        } 
        return true;
    }
    
    /**
     * Session variant: the denial stays in the session until forwardMessage copies it into a
     * render context.
     */
    public static boolean checkSecurity(String action, final PortletSession session, final IProject project, final boolean change) {
        final String securityCheckResult = checkSecurity(action, project, change);
        if (securityCheckResult != null) {
            session.setAttribute(VAR_MESSAGE, securityCheckResult);
            return false;
        } 
        return true;
    }

    
    public static void writeMessage(final String message, final boolean error, final Context context) {
        context.put(VAR_MESSAGE, formatMessage(message, error));
    }

    /**
     * The builder's content is taken through toString and then formatted like any other message.
     */
    public static void writeMessage(@NotNull final HtmlContentBuilder htmlMessage, final boolean error,
            final PortletSession session) {
        session.setAttribute(VAR_MESSAGE, formatMessage(htmlMessage.toString(), error));
    }

    @NotNull
    public static HtmlContentBuilder createHtmlBuilder() {
        final UiContext context = ServerUiContext.getInstance();
        // The frame fragment builder is cast to HtmlContentBuilder, so the UI context must produce
        // that type.
        return (HtmlContentBuilder) context.createHtmlFragmentBuilderFor().forFrame();
    }
    
    /**
     * A null or empty message is left where it is; a non-empty one is copied and then removed from
     * the session, so a second call finds nothing to forward.
     */
    public static void forwardMessage(PortletSession session, Context context) {
        String message = (String) session.getAttribute(VAR_MESSAGE);
        if (null != message && message.length() > 0) {
            context.put(VAR_MESSAGE, message);
            session.removeAttribute(VAR_MESSAGE);
        }
    }

}

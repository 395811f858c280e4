/*
 * Shows the announcements of the current project, group or root group as a Velocity portlet and
 * lets permitted users post new ones. doView either renders the add form or loads items from the
 * shared provider, trims them to the configured count and passes them to the template.
 * processAction either switches to the add form or calls doAnnounce, which checks the policy,
 * stores the new item inside a transaction and routes back to the form on failure. Messages for
 * the form travel through the portlet session: doAnnounce sets them, and doView moves them into
 * the template context and clears them, so each is shown once.
 */
package com.cydevia.alm.portal.web.announcements.internal.server.portlets;

import com.cydevia.alm.portal.web.announcements.internal.server.core.impl.Announcement;
import com.cydevia.alm.portal.web.announcements.internal.server.core.impl.AnnouncementsProvider;
import com.cydevia.alm.portal.web.announcements.internal.server.servlet.AnnouncementsServlet;
import com.cydevia.alm.portal.web.announcements.server.core.AnnouncementsException;
import com.cydevia.alm.portal.web.announcements.server.core.IAnnouncement;
import com.cydevia.alm.portal.web.announcements.server.core.IAnnouncementsProvider;
import com.cydevia.alm.portal.web.announcements.server.security.IAnnouncementsPolicy;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.alm.qcentre.util.ProjectUtils;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.portal.jetspeed.context.CydeviaContext;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.PortletSession;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.WindowState;

import org.apache.log4j.Logger;
import org.apache.portals.bridges.velocity.GenericVelocityPortlet;
import org.apache.velocity.context.Context;

public class AnnouncementsPortlet extends GenericVelocityPortlet {
    private static final Logger log = Logger.getLogger(AnnouncementsPortlet.class);
    
    /**
     * A single provider instance is shared by all portlet instances and is also handed out by
     * getNewsProvider.
     */
    private static IAnnouncementsProvider newsProvider = new AnnouncementsProvider();
    
    private static final int SIZE_DEFAULT = 5;
    
    private static final int LENGTH_DEFAULT = 250;
    
    private static final String VAR_TOTAL_ITEMS = "totalItems";
    private static final String VAR_ITEMS = "items";
    private static final String VAR_ERROR = "error";
    private static final String VAR_MESSAGE = "message";
    
    private static final String PARAM_TITLE = "title";
    private static final String PARAM_TEXT = "text";
    
    private static final String PARAM_LENGTH = "maxLength";
    private static final String PARAM_SIZE = "size";
    
    public static final String DO_ANNOUNCE = "doAnnounce";
    
    public static final String SHOW_ADD_FORM = "showAddForm";
    
    public String getAddPage() {
        return getInitParameter("AddPage");
    }
    
    public String getMaxPage() {
        return getInitParameter("MaxPage");
    }

    /**
     * Picks the context whose announcements are used: the root group "/" when the top preference
     * is exactly "true". Otherwise it uses the current project if one is set, else the group named
     * by the group id (an id of dev gives "/dev"), else the root group.
     */
    private IContextId getContextId(CydeviaContext cydeviaContext, String top) {
        if (top != null && top.equals("true")) {
            return ProjectUtils.getProjectGroup("/").getContextId();
        }
        String projectId = cydeviaContext.getProjectId();
        String groupId = cydeviaContext.getProjectGroupId();
        IContextId contextId;
        if (projectId != null) {
            IProject project = ProjectUtils.getProject(projectId);
            contextId = project.getContextId();
        } else {
            if (!isEmpty(groupId)) {
                IProjectGroup group = ProjectUtils.getProjectGroup("/" + groupId);
                contextId = group.getContextId();
            } else {
                IProjectGroup group = ProjectUtils.getProjectGroup("/");
                contextId = group.getContextId();
            }
        }
        return contextId;
    }
    
    public void doView(RenderRequest request, RenderResponse response) throws PortletException, IOException {
        Context context = getContext(request);
        
        String viewPage = request.getParameter("ViewPage");
        if (viewPage != null) {
            request.setAttribute("ViewPage", viewPage);
        }
        
        // On the add page, the session's error and message are moved into the template context and
        // then cleared from the session, so a reload does not show them again; no items are
        // loaded.
        if (getAddPage().equals(viewPage)) {
            PortletSession state = request.getPortletSession();
            
            context.put(VAR_ERROR, state.getAttribute(VAR_ERROR));
            state.setAttribute(VAR_ERROR, null);
            
            context.put(VAR_MESSAGE, state.getAttribute(VAR_MESSAGE));
            state.setAttribute(VAR_MESSAGE, null);
            
            super.doView(request, response);
            return;
        }
        
        int maxSize = getMaxSize();
        
        int maxLength = getMaxDescriptionLength();
        
        // A maximized window shows every item at full length, marked by -1 for both limits, and
        // sets the view page to the MaxPage init parameter.
        if (request.getWindowState().equals(WindowState.MAXIMIZED)) {
            maxSize = -1;
            maxLength = -1;
            
            request.setAttribute("ViewPage", getMaxPage());
        }
        
        context.put(PARAM_LENGTH, new Integer(maxLength));
        
        try {
            IContextId contextId = getContextId(CydeviaContext.getCydeviaContext(request), request.getPreferences().getValue(
                    "top", "false"));
            
            IAnnouncementsPolicy policy = (IAnnouncementsPolicy)PlatformContext.getPlatform().lookupService(
                    IAnnouncementsPolicy.class);
            
            context.put("canAddAnnouncement", policy.canAdd(contextId));
            
            IAnnouncement[] items = newsProvider.getItems(contextId);
            
            List itemsList = Arrays.asList(items);
            
            // The total is taken before trimming, so the template can tell that there are more
            // items than shown. For example, 8 items with a size of 5 give totalItems 8 and the
            // first 5 items.
            context.put(VAR_TOTAL_ITEMS, new Integer(itemsList.size()));
            
            if (maxSize >= 0 && itemsList.size() > maxSize) {
                itemsList = itemsList.subList(0, maxSize);
            }
            
            context.put(VAR_ITEMS, itemsList);
        } catch (AnnouncementsException e) {
            log.error("Failed to read announcements", e);
            String msg = e.getLocalizedMessage();
            if (msg == null) {
                msg = e.getClass().getName();
            }
            context.put(VAR_ERROR, msg);
        }
        
        super.doView(request, response);
    }
    
    /**
     * Reads the size init parameter and falls back to 5 when it is missing or not a number; for
     * example, "abc" is logged and gives 5. A negative value turns off trimming in doView.
     */
    private int getMaxSize() {
        String sizeStr = getInitParameter(PARAM_SIZE);
        if (sizeStr != null) {
            try {
                return Integer.parseInt(sizeStr);
            } catch (NumberFormatException numFE) {
                log.error("Invalid argument of portlet parameter " + PARAM_SIZE + " (" + sizeStr + "), using " + SIZE_DEFAULT + " instead.");
                return SIZE_DEFAULT;
            }
            
        }
        return SIZE_DEFAULT;
    }
    
    /**
     * Works like getMaxSize for the maxLength parameter, with a default of 250; the value is only
     * passed to the template.
     */
    private int getMaxDescriptionLength() {
        String sizeStr = getInitParameter(PARAM_LENGTH);
        if (sizeStr != null) {
            try {
                return Integer.parseInt(sizeStr);
            } catch (NumberFormatException numFE) {
                log.error("Invalid argument of portlet parameter " + PARAM_LENGTH + " (" + sizeStr + "), using " + LENGTH_DEFAULT + " instead.");
                return LENGTH_DEFAULT;
            }
            
        }
        return LENGTH_DEFAULT;
    }

    public static IAnnouncementsProvider getNewsProvider() {
        return newsProvider;
    }

    /**
     * The add-form request is checked first, so when both parameters are present only the form is
     * shown and nothing is posted.
     */
    public void processAction(ActionRequest request, ActionResponse actionResponse) throws PortletException, IOException {
        if (request.getParameter(SHOW_ADD_FORM) != null) {
            actionResponse.setRenderParameter("ViewPage", getAddPage());
            actionResponse.setWindowState(WindowState.MAXIMIZED);
            super.processAction(request, actionResponse);
            return;
        }
        
        String doAnnounce = request.getParameter(DO_ANNOUNCE);
        
        if (doAnnounce != null) {
            doAnnounce(request, actionResponse);   
            super.processAction(request, actionResponse);
            return;
        }
        
        super.processAction(request, actionResponse);
    }

    /**
     * Throws PermissionException when the policy refuses the context, before any input is read.
     */
    public void doAnnounce(ActionRequest request, ActionResponse actionResponse) throws PortletException {
        CydeviaContext cydeviaContext = CydeviaContext.getCydeviaContext(request);
        IContextId contextId = getContextId(cydeviaContext, request.getPreferences().getValue("top", "false"));
        
        IAnnouncementsPolicy policy = (IAnnouncementsPolicy)PlatformContext.getPlatform().lookupService(
                IAnnouncementsPolicy.class);
        
        if (!policy.canAdd(contextId)) {
            throw new PermissionException(Localization.getString("administration.announcement.message.noRightsToAddAnnouncement"));
        }
        
        IAnnouncementsProvider provider = getNewsProvider();
        
        String userId = cydeviaContext.getUserId();
        
        String title = request.getParameter(PARAM_TITLE);
        String text = request.getParameter(PARAM_TEXT);
        
        PortletSession state = request.getPortletSession();
        
        // The post is refused only when both the title and the text are blank or missing; either
        // one alone is enough. In that case the user is sent back to the maximized add form with a
        // prompt in the session.
        if (isEmpty(title) && isEmpty(text)) {
            actionResponse.setRenderParameter("ViewPage", getAddPage());
            actionResponse.setWindowState(WindowState.MAXIMIZED);
            state.setAttribute(VAR_MESSAGE, Localization.getString("administration.announcement.message.pleaseFillTitle"));
            return;
        }
        
        try {
            ITransactionService transactionService = (ITransactionService)PlatformContext.getPlatform().lookupService(
                    ITransactionService.class);
            
            // endTx runs in the finally block, so the transaction is closed whether or not the add
            // succeeds.
            transactionService.beginTx();
            try {                
                // The text is passed through AnnouncementsServlet.preprocessAnnouncement before it
                // is stored; the author is the current user id and the date is now.
                text = AnnouncementsServlet.preprocessAnnouncement(text);
                
                IAnnouncement newsItem = new Announcement(title, text, userId, new Date());
                provider.addNews(contextId, newsItem);
                actionResponse.setWindowState(WindowState.NORMAL);
            } finally {
                transactionService.endTx(false);
            }
        } catch (Exception e) {
            log.error("Failed to add announcement", e);
            actionResponse.setRenderParameter("ViewPage", getAddPage());
            actionResponse.setWindowState(WindowState.MAXIMIZED);
            state.setAttribute(VAR_MESSAGE, Localization.getString("administration.announcement.message.failedToAddAnnouncement"));
            state.setAttribute(VAR_ERROR, e);
        }
    }
    
    /**
     * True for null or whitespace-only strings.
     */
    private boolean isEmpty(String s) {
        if (s != null && s.trim().length() != 0) {
            return false;
        }
        return true;
    }
}

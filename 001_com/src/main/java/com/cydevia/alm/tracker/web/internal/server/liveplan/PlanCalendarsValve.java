/*
 * Pipeline valve that answers a request with an XML document of working calendars: the planning
 * manager's default calendar first, then the calendar of each user that has one. Each calendar
 * writes its own element under a single Calendars root, and the finished document is streamed to
 * the response output.
 */
package com.cydevia.alm.tracker.web.internal.server.liveplan;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.IPlanningManager;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.calendar.IWorkingCalendar;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.model.IPObjectList;

import java.util.Iterator;

import org.apache.jetspeed.pipeline.PipelineException;
import org.apache.jetspeed.pipeline.valve.AbstractValve;
import org.apache.jetspeed.pipeline.valve.ValveContext;
import org.apache.jetspeed.request.RequestContext;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PlanCalendarsValve extends AbstractValve {

    private static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);

    private static final Logger logger = Logger.getLogger(PlanCalendarsValve.class);

    private static final String CALENDARS_KEY = "Calendars";

    /**
     * Errors are logged and swallowed, and the valve does not call on to the valve context, so the
     * request ends here either way.
     */
    public void invoke(RequestContext request, ValveContext context) throws PipelineException {
        try 
        {
            IPlanningManager planningManager = trackerService.getPlanningManager();
            Document doc = DOMHelper.createDocument();
            Element root = doc.createElement(CALENDARS_KEY); 
            doc.appendChild(root);
            
            IWorkingCalendar defaultCalendar = planningManager.getDefaultWorkingCalendar();
            // A missing default calendar is skipped, which leaves only user calendars under the
            // root.
            if(defaultCalendar != null)
                defaultCalendar.createElement(root);
            
            IPObjectList users = trackerService.getProjectsService().getUsers();
            
            for (Iterator iter = users.iterator(); iter.hasNext();)
            {
                IUser user = (IUser) iter.next();
                // The calendar is looked up by the user's local object name; users for whom null
                // comes back add nothing to the document.
                IWorkingCalendar userCalendar = planningManager.getWorkingCalendarForUser(user.getLocalId().getObjectName(), false);
                
                if(userCalendar != null)
                    userCalendar.createElement(root);
            }
            
            DOMHelper.writeDocument(doc, request.getResponse().getOutputStream());
        } 
        catch (Exception e) 
        {
            logger.error(e.getMessage(), e);
        }
    }
}

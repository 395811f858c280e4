/*
 * Shows LDAP user synchronization status and runs a synchronization on request. processAction
 * calls doSync when the doSync parameter is present. doSync runs the synchronization with the
 * create and update flags and stores the resulting report in the portlet session. The next doView
 * takes the report from the session, removes it, and hands it to the template together with
 * ReportHelper for formatting.
 */
package com.cydevia.alm.administration.web.internal.server.portlets;

import com.cydevia.alm.projects.ILDAPUserSynchronization;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.collection.CollectionsUtil;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.apache.velocity.context.Context;

public class LDAPConfigurationPortlet extends FileConfigurationPortlet {

    private static final String DO_SYNC = "doSync";
    private static final String PARAM_UPDATE = "update";
    private static final String PARAM_CREATE = "create";

    private static final String VAR_ENABLED = "enabled";
    private static final String VAR_REPORT = "report";
    private static final String VAR_REPORT_HELPER = "reportHelper";
    
    /**
     * Orders users by name using the default locale's collator; a null name compares as an empty
     * string.
     */
    private static final Comparator userComparator = new Comparator() {
        
        private Collator collator = Collator.getInstance();

        @Override
        public int compare(Object o1, Object o2) {
            String name1 = ((IUser) o1).getName();
            name1 = name1 != null ? name1 : "";
            String name2 = ((IUser) o2).getName();
            name2 = name2 != null ? name2 : "";
            return collator.compare(name1, name2);
        }
        
    };

    /**
     * Formatting helper exposed to the template under "reportHelper".
     */
    public static class ReportHelper {
        
        public String severityToString(int severity) {
            return ILDAPUserSynchronization.Message.severityToString(severity);
        }
        
        /**
         * Sorts a copy of the users, so the passed collection keeps its order. Each user is then
         * labelled "name (id)", or just the id when the name is empty; e.g. name "Ann" with id
         * "a1" gives "Ann (a1)". Null input gives "".
         */
        public static String renderUsers(Collection users) {
            if (users == null) {
                return "";
            }
            List usersList = new ArrayList(users); 
            Collections.sort(usersList, userComparator);
            List names = new ArrayList(usersList.size());
            for (Iterator iter = usersList.iterator(); iter.hasNext();) {
                IUser user = (IUser)iter.next();
                String label = user.getName();
                if (!ObjectUtils.emptyString(user.getName())) {
                    label = user.getName() + " (" + user.getId() + ")";
                } else {
                    label = user.getId();
                } 
                names.add(label);
            }
            return CollectionsUtil.toString(names);
        }
    
    }
    
    private ReportHelper reportHelper = new ReportHelper();

    @Override
    public void doView(RenderRequest request, RenderResponse response) throws PortletException, IOException {
        Context context = getContext(request);

        // Reading and then removing the attribute makes a report appear on one render only; later
        // renders get a null report.
        ILDAPUserSynchronization.ILDAPUserSynchronizationReport report = (ILDAPUserSynchronization.ILDAPUserSynchronizationReport)request.getPortletSession().getAttribute(VAR_REPORT);
        request.getPortletSession().removeAttribute(VAR_REPORT);
        
        context.put(VAR_REPORT, report);
        context.put(VAR_REPORT_HELPER, reportHelper);
        
        ILDAPUserSynchronization usersSync = projectService.getLDAPUserSynchronization();
        context.put(VAR_ENABLED, usersSync.isEnabled());
        
        super.doView(request, response);
    }

    @Override
    public void processAction(ActionRequest request, ActionResponse actionResponse) throws PortletException, IOException {
        final String doSync = request.getParameter(DO_SYNC);
        if (doSync != null) {
            doSync(request, actionResponse);
        }

        super.processAction(request, actionResponse);
    }

    public void doSync(final ActionRequest request, final ActionResponse actionResponse) {
        ILDAPUserSynchronization usersSync = projectService.getLDAPUserSynchronization();

        // Both flags come from parameter presence alone; the synchronization still runs, with
        // neither set, when both are absent.
        boolean create = request.getParameter(PARAM_CREATE) != null;
        boolean update = request.getParameter(PARAM_UPDATE) != null;
        
        ILDAPUserSynchronization.ILDAPUserSynchronizationReport report = usersSync.synchronizeUsers(create, update);
        request.getPortletSession().setAttribute(VAR_REPORT, report);
    }
}

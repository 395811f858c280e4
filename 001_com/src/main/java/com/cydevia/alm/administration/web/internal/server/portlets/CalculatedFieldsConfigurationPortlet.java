/*
 * Adds a recalculate-calculated-fields action to the inherited type file configuration portlet.
 * doView puts the action name, its localized title and a calcFields flag into the Velocity context
 * before the inherited rendering. processAction starts recalculation when the action parameter is
 * present and then continues with the inherited handling. Recalculation targets the current
 * project, or the root project group when there is none. The success message reaches the portlet
 * session through AdministrationPolicy.
 */
package com.cydevia.alm.administration.web.internal.server.portlets;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.qcentre.util.ProjectUtils;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.persistence.ICalculatedFieldsService;
import com.cydevia.portal.jetspeed.context.CydeviaContext;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.io.IOException;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.PortletSession;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.apache.velocity.context.Context;

public class CalculatedFieldsConfigurationPortlet extends TypeFileConfigurationPortlet {
    public static final String FORCE_RECALCULATION = "forceRecalculation";
    /**
     * Resolved once, at class initialization.
     */
    public static final String FORCE_RECALCULATION_TITLE = Localization.getString("administration.workItems.label.recalculateFields");

    @Override
    public void doView(RenderRequest request, RenderResponse response) throws PortletException, IOException {
        Context context = getContext(request);
        context.put("actionName", FORCE_RECALCULATION);
        context.put("actionTitle", FORCE_RECALCULATION_TITLE);
        context.put("calcFields", Boolean.TRUE);
        super.doView(request, response);
    }

    @Override
    public void processAction(ActionRequest request, ActionResponse actionResponse) throws PortletException, IOException {
        // Any value, even an empty one, triggers recalculation before the inherited action
        // handling.
        String forceRecalc = request.getParameter(FORCE_RECALCULATION);
        if (forceRecalc != null) {
            forceRecalc(request, actionResponse);
        }
        super.processAction(request, actionResponse);
    }

    public void forceRecalc(ActionRequest request, ActionResponse actionResponse) {
        CydeviaContext cydeviaContext = CydeviaContext.getCydeviaContext(request);
        String projectId = cydeviaContext.getProjectId();
        IProject project = projectId != null ? ProjectUtils.getProject(projectId) : null;

        IContextId contextId;
        // Falls back to the root group "/" both when the request has no project id and when
        // ProjectUtils.getProject returns null, so recalculation then covers that group's context.
        if (project != null) {
            contextId = project.getContextId();
        } else {
            contextId = ProjectUtils.getProjectGroup("/").getContextId();
        }

        ICalculatedFieldsService dfs = PlatformContext.getPlatform().lookupService(ICalculatedFieldsService.class);
        // A GenericJobException is rethrown unchecked, which skips the message below.
        try {
            dfs.recalculate(contextId);
        } catch (GenericJobException e) {
            throw new RuntimeException(e);
        }
        // The message is written only after recalculate returns normally.
        PortletSession session = request.getPortletSession();
        HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
        builder.text(builder.context().localization().getString("administration.workItems.message.fieldsRecalculationJobStarted"));
        AdministrationPolicy.writeMessage(builder, false, session);
    }
}

/*
 * A page that shows one project's details in a ProjectForm. Setting parameters first hands them to
 * the form, then asks the projects RPC service for the project of the current scope. When the
 * reply arrives, the form displays the project, or a localized alert names the project id that
 * returned nothing. Every other page call is passed straight to the form.
 */
package com.cydevia.alm.projects.web.js.internal;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.cydevia.alm.projects.web.js.internal.forms.ProjectForm;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.alm.ui.client.projects.ProjectsDataService;
import com.cydevia.alm.ui.client.projects.ProjectsDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.portal.js.navigation.JSPageWidget;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.IEditorWidget;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.Map;

public class ProjectFormPage extends JSPageWidget implements IEditorWidget {
    private ProjectForm form;

    /**
     * The RPC proxy is created once per page instance and set up through CydeviaRPCRB.
     */
    private final ProjectsDataServiceAsync service = (ProjectsDataServiceAsync) CydeviaRPCRB
            .setTo(GWT.create(ProjectsDataService.class));

    public ProjectFormPage(JSPageWidgetEnum widgetEnum) {
        super(widgetEnum);
        form = new ProjectForm(false);
        registerChild(form);
    }

    @Override
    public Map<String, String> getParameters() {
        return form.getParameters();
    }

    /**
     * context is final because the asynchronous callback reads it again to build the alert text.
     */
    @Override
    public void setParameters(final PortalSiteContext context, String subPath, Map<String, String> parameters) {
        form.setParameters(context, subPath, parameters);
        service.getProject(context.getScope().getProjectId(), new RPCCallback<JSProject>() {

            @Override
            public void callback(JSProject data) {
                // The reply can arrive after the page has been removed. Once the page is no longer
                // registered with its parents, the result is dropped and the form is not filled.
                if (!isRegisteredWithParents()) {
                    return; // disposed
                }
                // A null reply leads to an alert, with the scope's project id passed as the
                // argument of the localized message.
                if (data != null) {
                    form.displayProject(data);
                } else {
                    JSSharedUtil
                            .alert(Localization.getString("administration.userManagement.projectNotExists",
                                    context.getScope().getProjectId()));
                }
            }
        });
    }

    /**
     * The page has no DOM node of its own, so the form's node stands for it.
     */
    @Override
    public Node getJDOM() {
        return form.getJDOM();
    }

    @Override
    public boolean checkDiscardChanges() {
        return form.checkDiscardChanges();
    }

    @Override
    public boolean areThereUnsavedChanges() {
        return form.areThereUnsavedChanges();
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        form.render(builder);
    }

    @Override
    public Map<String, IExtendedParameter> getExtendedParameters() {
        return form.getExtendedParameters();
    }

    @Override
    public void setExtednedParameters(PortalSiteContext context, Map<String, IExtendedParameter> parameters) {
        form.setExtednedParameters(context, parameters);
    }

    @Override
    public void setParametersChangedCallback(IJSCallback callback) {
        form.setParametersChangedCallback(callback);
    }
}

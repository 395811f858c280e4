/*
 * Reads the project, query and label parameters of a create-test-run button macro and exposes
 * their typed values. The constructor looks up each raw parameter through the inherited accessor,
 * wraps it with the parameter factory and adds it to the inherited list, so validate and getMap
 * see all three. A project may come from the named project parameter or, failing that, from the
 * unnamed default one. canGetProjectID records whether any of these routes yielded a project.
 * Member injection runs last, after all parameters exist, and sets the test management service.
 */
package com.cydevia.alm.ui.server.wiki.createtestrunbutton;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.ui.server.wiki.macro.AbstractMacroParameters;
import com.cydevia.alm.ui.server.wiki.macro.MacroContext;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacro;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter;
import com.cydevia.alm.ui.server.wiki.macro.parameters.MacroParameter;
import com.cydevia.alm.ui.server.wiki.macro.parameters.ProjectParameter;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.guice.internal.GuicePlatform;

import javax.inject.Inject;

public class CreateTestRunButtonMacroParameters extends AbstractMacroParameters {
    
    private static final String PARAM_PROJECT_DEFAULT = "";
    private static final String PARAM_PROJECT = "project";
    private static final String PARAM_QUERY = "query";
    
    private static final String PARAM_LABEL = "label";

    private ProjectParameter projectParameter;
    private MacroParameter<String> queryParameter;
    private MacroParameter<String> labelParameter;

    private boolean canGetProjectID;
    private final PlainMacro plainMacro;
    private ITestManagementService service;

    public CreateTestRunButtonMacroParameters(MacroContext context, PlainMacro plainMacro) {
        super(context, plainMacro);
        this.plainMacro = plainMacro;
        PlainMacroParameter project = parametersAccessor.getParameter(PARAM_PROJECT);
        canGetProjectID = project.getValue() != null;
        // The unnamed default parameter is consulted only when no project parameter was written.
        // It counts only if ObjectUtils.emptyString reports its value as not empty.
        if (!canGetProjectID) {
            project = parametersAccessor.getParameter(PARAM_PROJECT_DEFAULT);
            canGetProjectID |= !ObjectUtils.emptyString(project.getValue());
        }
        parameters.add(projectParameter = parameterFactory.projectParameterRequired(project));
        // A project id resolved by the project parameter also sets the flag, and the OR keeps any
        // earlier true result.
        canGetProjectID |= projectParameter.getProjectId() != null;

        PlainMacroParameter query = parametersAccessor.getParameter(PARAM_QUERY);
        parameters.add(queryParameter = parameterFactory.stringParameter(query, null));

        PlainMacroParameter label = parametersAccessor.getParameter(PARAM_LABEL);
        parameters.add(labelParameter = parameterFactory.stringParameter(label, null));

        // Runs Guice member injection on this instance, which calls the @Inject setter below once
        // all parameters have been built.
        GuicePlatform.getGlobalInjector().injectMembers(this);
    }

    @Inject
    public void setService(ITestManagementService service) {
        this.service = service;
    }

    public boolean iCanGetProjectId() {
        return canGetProjectID;
    }
    
    private IProject getProject() {
        return projectParameter.getValue();
    }
    /**
     * Calls getId on the resolved project without a null check, so it relies on the project
     * parameter having resolved one; iCanGetProjectId reports whether an id source was found.
     */
    public String getProjectId() {
        return getProject().getId();
    }
    
    public String getQuery() {
        return queryParameter.getValue();
    }
    
    public String getlabel() {
        return labelParameter.getValue();
    }
    
    MacroContext getMacroContext() {
        return context;
    }    

}

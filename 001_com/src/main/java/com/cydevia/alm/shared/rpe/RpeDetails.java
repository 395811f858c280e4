/*
 * Carries page-level details for a rich page model: label, project location, plan and test run UI
 * configurations, and template origin. initialize computes them once from the model object, and
 * update refreshes part of them. The transient fields hold browser-side hooks (a
 * parameters-changed callback, the parent widget, the toolbar callback and a sizes cache), which
 * Java serialization does not carry. It also builds request contexts and reads the page parameters
 * HTML through the content model's executor.
 */
package com.cydevia.alm.shared.rpe;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.project.ProjectReference;
import com.cydevia.alm.shared.api.model.project.internal.InternalProject;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.input.RunnableInContextWithResult;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RpeDetails implements IsSerializable, Serializable {
    
    private RpeModel model;

    private String pageLabel;
    
    @Nullable
    private String projectLocation;
    
    @Nullable
    private PlanUiConfiguration planUiConfiguration;
    
    @Nullable
    private TestRunUiConfiguration testRunUiConfiguration;
    private boolean isPageFromTemplate;
    @Nullable
    private ModelObjectReference templateReference;

    private transient IJSCallback parametersChangedCallback;

    @Nullable
    transient IHTMLJsContainerWidget parentWidget;

    @Nullable
    transient RpeToolbarCallback toolbarCallback;
    
    private transient RpeWidgetsSizesCache sizesCache;
    
    /**
     * Leaves model null; the public constructor is the one that binds it.
     */
    private RpeDetails() {
    }
    
    public RpeDetails(@NotNull RpeModel model) {
        this.model = model;
    }
    
    /**
     * The project is looked up at the reference's requested revision. When the scope has no
     * project id, projectLocation stays null.
     */
    void initialize(@NotNull ModelObject object) {
        pageLabel = RpeModelAspect.getLabel(object);
        ModelObjectReference reference = object.getReference();
        String projectId = reference.scope().projectId();
        if (projectId != null) {
            InternalProject project = (InternalProject) object.transaction().projects().getBy().reference(new ProjectReference(projectId, reference.requestedRevision(), null));
            projectLocation = project.locationPath();
        }
        planUiConfiguration = new PlanUiConfigurationImpl().initialize(object);
        testRunUiConfiguration = new TestRunUiConfigurationImpl().initialize(object);
        isPageFromTemplate = RpeModelAspect.isPageFromTemplate(object);
        templateReference = RpeModelAspect.getTemplateReference(object);
    }
    
    /**
     * Copies only label, project location and the plan and test run configurations; the template
     * flag and template reference keep their values from initialize.
     */
    public void update(@NotNull RpeDetails upToDateDetails) {
        pageLabel = upToDateDetails.pageLabel;
        projectLocation = upToDateDetails.projectLocation;
        planUiConfiguration = upToDateDetails.planUiConfiguration;
        testRunUiConfiguration = upToDateDetails.testRunUiConfiguration;
    }

    @NotNull
    public String getPageLabel() {
        return pageLabel;
    }
    
    @Nullable
    public String getProjectLocation() {
        return projectLocation;
    }
    
    @Nullable
    public PlanUiConfiguration getPlanUiConfiguration() {
        return planUiConfiguration;
    }
    
    @Nullable
    public TestRunUiConfiguration getTestRunUiConfiguration() {
        return testRunUiConfiguration;
    }
    
    public boolean isPageFromTemplate() {
        return isPageFromTemplate;
    }
    
    @Nullable
    public ModelObjectReference getTemplateReference() {
        return templateReference;
    }

    public void setParametersChangedCallback(@Nullable IJSCallback callback) {
        parametersChangedCallback = callback;
    }
    
    /**
     * Does nothing when no callback has been set.
     */
    @SuppressWarnings("null")
    void fireParametersChangedCallback() {
        if (parametersChangedCallback != null) {
            parametersChangedCallback.callBack();
        }
    }
    
    @Deprecated
    public void setParentWidget(@NotNull IHTMLJsContainerWidget parentWidget) {
        this.parentWidget = parentWidget;
    }
    
    public void setToolbarCallback(@Nullable RpeToolbarCallback toolbarCallback) {
        this.toolbarCallback = toolbarCallback;
    }

    /**
     * Created on first use; being transient, it is absent after Java deserialization and is
     * rebuilt here on the next call.
     */
    @NotNull
    public RpeWidgetsSizesCache getSizesCache() {
        if (sizesCache == null) {
            sizesCache = new RpeWidgetsSizesCache(model);
        }
        return sizesCache;
    }
    
    /**
     * Combines the given parameters HTML with the scripted page parameters from the content
     * model's current script details, plus the model's scope, parameters, render target and
     * reference.
     */
    @NotNull
    public RpeRequestContext createRequestContext(@NotNull String pageParametersHtml) {
        RpePageScriptDetails details = model.getContentModel().getPageScriptDetails();
        return new RpeRequestContext(pageParametersHtml, details.scriptedPageParameters(), model.getDisplayedScope(), model.getParameters(), model.getTarget(), model.getReference());
    }
    
    /**
     * Runs inside the content model's event context, so the executor must already exist; notNull
     * is applied to the HTML returned.
     */
    @NotNull
    public String getPageParametesHtml() {
        return ObjectUtils.notNull(model.getContentModel().executeInContext().withResult(new RunnableInContextWithResult<RpeEventContext, String>() {
            @Override
            @Nullable
            public String run(@NotNull RpeEventContext context) {
                return context.getPageParameters().getHtml();
            }
        }));
    }
    
}

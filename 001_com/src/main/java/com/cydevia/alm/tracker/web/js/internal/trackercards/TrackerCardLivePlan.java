/*
 * Live-plan card assembled from three parts: a work-item preview, a LivePlanAndQP that receives
 * that preview, and a TableQPForm joining the two. Only the form is registered and rendered.
 * Change checks, general and extended parameters and the parameters-changed callback go to the
 * form. Work-item query parameters go to the live plan, and the preview is then set with a null
 * parameter map. displayUris selects the URIs in the plan and shows them in the preview. The
 * login, creation and refresh hooks do nothing.
 */
package com.cydevia.alm.tracker.web.js.internal.trackercards;

import com.google.gwt.dom.client.Element;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.js.internal.forms.WorkItemLayouter;
import com.cydevia.alm.tracker.web.js.internal.forms.WorkItemModel;
import com.cydevia.alm.tracker.web.js.internal.forms.WorkItemPreview;
import com.cydevia.alm.tracker.web.js.internal.liveplan.LivePlanAndQP;
import com.cydevia.portal.js.viewers.TableQPForm;
import com.cydevia.portal.js.viewers.forms.PreviewForm;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;

import java.util.Map;
import java.util.Set;

public class TrackerCardLivePlan extends HTMLJsContainerWidget implements ITrackerCard {

    private TableQPForm tableQPForm;
    private LivePlanAndQP livePlanAndQP;
    /**
     * Declared as a PreviewForm but always built as a WorkItemPreview, which the cast in the
     * constructor depends on.
     */
    private PreviewForm<JSWorkItem, WorkItemModel, WorkItemLayouter> preview;

    public TrackerCardLivePlan() {
        // The preview must exist first, because both the live plan and the form take it.
        preview = new WorkItemPreview(true, false);
        livePlanAndQP = new LivePlanAndQP((WorkItemPreview) preview);
        tableQPForm = new TableQPForm(livePlanAndQP, preview);
        // Only the form becomes a child; the plan and preview are reached through it.
        registerChild(tableQPForm);
    }

    @Override
    public String getId() {
        return "liveplan";
    }

    /**
     * No DOM element is returned for this card.
     */
    @Override
    public Element getJDOM() {
        return null;
    }

    @Override
    public boolean checkDiscardChanges() {
        return tableQPForm.checkDiscardChanges();
    }

    @Override
    public boolean areThereUnsavedChanges() {
        return tableQPForm.areThereUnsavedChanges();
    }

    @Override
    public Map<String, String> getParameters() {
        return tableQPForm.getParameters();
    }

    @Override
    public void setParameters(PortalSiteContext context, String projectId, Map<String, String> paramMap) {
        tableQPForm.setParameters(context, projectId, paramMap);
    }

    @Override
    public Map<String, IExtendedParameter> getExtendedParameters() {
        return tableQPForm.getExtendedParameters();
    }

    @Override
    public void setExtednedParameters(PortalSiteContext context, Map<String, IExtendedParameter> extendedParameters) {
        tableQPForm.setExtednedParameters(context, extendedParameters);
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        tableQPForm.render(builder);
    }

    @Override
    public Map<String, String> getWorkItemQParameters() {
        return livePlanAndQP.getWorkItemQParameters();
    }

    @Override
    public void setWorkItemQParameters(PortalSiteContext context, String projectId, Map<String, String> paramMap) {
        // The live plan gets the query parameters first. Then the preview is set with the same
        // context and project but a null parameter map.
        livePlanAndQP.setWorkItemQParameters(context, projectId, paramMap);
        preview.setParameters(context, projectId, null);
    }

    @Override
    public void setParametersChangedCallback(IJSCallback parametersChangedCallback) {
        tableQPForm.setParametersChangedCallback(parametersChangedCallback);
    }

    @Override
    public Set<String> getDisplayedUris() {
        // Displayed URIs come from the preview, not from the live plan's selection.
        return preview.getDisplayedUris();
    }

    @Override
    public void displayUris(Set<String> uris) {
        // The URIs are selected in the plan first, then the same set is shown in the preview.
        livePlanAndQP.select(uris);
        preview.display(uris);
    }

    @Override
    public boolean isLoginDisplayedInside() {
        // Login is never reported as shown inside this card.
        return false;
    }

    @Override
    public void workItemCreated(String projectId, String id, String title, String descriptionHtml) {
        // empty method
    }

    @Override
    public void workItemCreationCanceled() {
        // empty method
    }

    @Override
    public void refresh() {
        // empty method
    }

}

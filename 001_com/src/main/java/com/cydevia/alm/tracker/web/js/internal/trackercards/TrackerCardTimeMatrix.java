/*
 * Provides a tracker card that places a time matrix with its query panel beside a work item
 * preview, inside a TableQPForm that is registered as a child and renders the card. Parameters,
 * unsaved-change checks, rendering and the change callback go to the form. Query parameters go to
 * the time matrix directly. Extended parameters go first to the time matrix and then to the form.
 * Displayed URIs are read from and shown in the preview. refresh and the work item creation hooks
 * do nothing.
 */
package com.cydevia.alm.tracker.web.js.internal.trackercards;

import com.google.gwt.dom.client.Element;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.js.internal.forms.WorkItemLayouter;
import com.cydevia.alm.tracker.web.js.internal.forms.WorkItemModel;
import com.cydevia.alm.tracker.web.js.internal.forms.WorkItemPreview;
import com.cydevia.alm.tracker.web.js.internal.timeMatrix.TrackerTimeMatrixAndQP;
import com.cydevia.portal.js.viewers.TableQPForm;
import com.cydevia.portal.js.viewers.forms.PreviewForm;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.HTMLSplitPane;

import java.util.Map;
import java.util.Set;

public class TrackerCardTimeMatrix extends HTMLJsContainerWidget implements ITrackerCard {

    /**
     * Time matrix and query panel; it owns the query parameters and also receives the extended
     * parameters directly.
     */
    private TrackerTimeMatrixAndQP trackerMatrixAndQP;
    private TableQPForm tableQPForm;
    private PreviewForm<JSWorkItem, WorkItemModel, WorkItemLayouter> preview;

    /**
     * The matrix and preview must exist before the form that joins them is built and registered.
     */
    public TrackerCardTimeMatrix() {
        this.trackerMatrixAndQP = new TrackerTimeMatrixAndQP();
        this.preview = new WorkItemPreview(true, false);
        // Unlike the roadmap card, the form gets explicit split pane data here rather than its
        // default layout.
        this.tableQPForm = new TableQPForm(this.trackerMatrixAndQP, this.preview, new HTMLSplitPane.Data(65, true, null, -1));

        registerChild(tableQPForm);
    }

    @Override
    public String getId() {
        // Matches the "time_sheet" id that TrackerCardSwitch publishes for its time sheet entry.
        return "time_sheet";
    }

    @Override
    public Element getJDOM() {
        //dummy
        return null;
    }

    @Override
    public boolean checkDiscardChanges() {
        return this.tableQPForm.checkDiscardChanges();
    }

    @Override
    public boolean areThereUnsavedChanges() {
        return this.tableQPForm.areThereUnsavedChanges();
    }

    @Override
    public Map<String, String> getParameters() {
        return this.tableQPForm.getParameters();
    }

    @Override
    public void setParameters(PortalSiteContext context, String position, Map<String, String> parameters) {
        this.tableQPForm.setParameters(context, position, parameters);
    }

    @Override
    public Map<String, IExtendedParameter> getExtendedParameters() {
        return this.tableQPForm.getExtendedParameters();
    }

    @Override
    public void setExtednedParameters(PortalSiteContext context, Map<String, IExtendedParameter> extendedParameters) {
        // The time matrix receives the extended parameters first, then the form receives the same
        // map.
        trackerMatrixAndQP.setExtednedParameters(context, extendedParameters);
        this.tableQPForm.setExtednedParameters(context, extendedParameters);
    }

    @Override
    public void render(IHTMLJsBuilder html) {
        this.tableQPForm.render(html);
    }

    @Override
    public Map<String, String> getWorkItemQParameters() {
        // Query parameters come from the time matrix itself, not from tableQPForm.
        return trackerMatrixAndQP.getWorkItemQParameters();
    }

    @Override
    public void setWorkItemQParameters(PortalSiteContext context, String position, Map<String, String> parameters) {
        trackerMatrixAndQP.setWorkItemQParameters(context, position, parameters);
        // The preview follows the query with the same context and position, but with null
        // parameters.
        this.preview.setParameters(context, position, null);
    }

    @Override
    public void setParametersChangedCallback(IJSCallback callback) {
        this.tableQPForm.setParametersChangedCallback(callback);
    }

    @Override
    public Set<String> getDisplayedUris() {
        // Reads from the same preview that displayUris writes to, so the two stay consistent.
        return this.preview.getDisplayedUris();
    }

    @Override
    public void displayUris(final Set<String> uris) {
        // The URIs are handed to the preview; nothing is selected in the matrix.
        preview.display(uris);
    }

    @Override
    public void refresh() {
        // nothing to do
    }

    @Override
    public boolean isLoginDisplayedInside() {
        return false;
    }

    @Override
    public void workItemCreated(String projectId, String pageIds, String defaultURIHash, String lastURIHash) {
        // nothing to do
    }

    @Override
    public void workItemCreationCanceled() {
        // nothing to do
    }
}

/*
 * Provides a tracker card built around a matrix and its query panel for a given tab id, with a
 * work item preview, inside a TableQPForm split pane that is registered as a child and renders the
 * card. The form handles parameters, unsaved-change checks, rendering and the change callback.
 * Query parameters and the reset-query control go to the matrix directly. Displayed URIs are read
 * from and shown in the preview. refresh and the work item creation hooks do nothing.
 */
package com.cydevia.alm.tracker.web.js.internal.trackercards;

import com.google.gwt.dom.client.Element;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.js.internal.forms.WorkItemLayouter;
import com.cydevia.alm.tracker.web.js.internal.forms.WorkItemModel;
import com.cydevia.alm.tracker.web.js.internal.forms.WorkItemPreview;
import com.cydevia.alm.tracker.web.js.internal.matrix.TrackerTrMatrixAndQP;
import com.cydevia.alm.tracker.web.js.internal.querypanel.QPBlockBubbleWI;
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

public class TrackerCardTrMatrix extends HTMLJsContainerWidget implements ITrackerCard {

	/**
	 * Matrix and query panel built for tabId; it owns the query parameters and the reset-query
	 * control.
	 */
	private TrackerTrMatrixAndQP trackerMatrixAndQP;
	private TableQPForm tableQPForm;
	private PreviewForm<JSWorkItem, WorkItemModel, WorkItemLayouter> preview;
	/**
	 * Passed to the matrix and returned by getId, so the card answers to whatever tab id it was
	 * built with.
	 */
	private final String tabId;

	public TrackerCardTrMatrix(String tabId) {
		this.tabId = tabId;
		this.trackerMatrixAndQP = new TrackerTrMatrixAndQP(tabId);
		this.preview = new WorkItemPreview(true, false);
		// Uses the same explicit split pane data as the time matrix card, rather than the form's
		// default layout.
		this.tableQPForm = new TableQPForm(this.trackerMatrixAndQP, this.preview, new HTMLSplitPane.Data(65, true, null, -1));
		registerChild(tableQPForm);
	}

	@Override
    public String getId() {
		// Not a fixed string as in the other cards; TrackerCardSwitch publishes "matrix" for its
		// matrix entry.
		return tabId;
	}

	@Override
	public Element getJDOM() {
		// dummy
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
		// The form receives the extended parameters before the reset-query control is updated, the
		// opposite order to the roadmap card.
		this.tableQPForm.setExtednedParameters(context, extendedParameters);
		this.trackerMatrixAndQP.showResetQuery(QPBlockBubbleWI.getPropertyContex(extendedParameters));
	}

	@Override
	public void render(IHTMLJsBuilder html) {
		this.tableQPForm.render(html);
	}

	@Override
	public Map<String, String> getWorkItemQParameters() {
		// Query parameters come from the matrix itself, not from tableQPForm.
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
		// Reads from the same preview that displayUris writes to.
		return this.preview.getDisplayedUris();
	}

	@Override
	public void displayUris(final Set<String> uris) {
		// The URIs go to the preview only; no matrix row is selected.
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

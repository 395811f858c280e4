/*
 * Combines a roadmap table, its query panel and a work item preview into one tracker card. Both
 * parts sit inside a TableQPForm, which is registered as a child and does the rendering. Most card
 * calls, such as parameters, unsaved-change checks and the change callback, pass through to that
 * form. Query parameters, the reset-query control and selection go straight to the roadmap, while
 * displayed URIs are read from the preview. The preview gets its sorting from the roadmap through
 * an accessor set in the constructor. refresh and the work item creation hooks do nothing.
 */
package com.cydevia.alm.tracker.web.js.internal.trackercards;

import com.google.gwt.dom.client.Element;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.js.internal.forms.WorkItemFormActionsDelegate;
import com.cydevia.alm.tracker.web.js.internal.forms.WorkItemLayouter;
import com.cydevia.alm.tracker.web.js.internal.forms.WorkItemModel;
import com.cydevia.alm.tracker.web.js.internal.forms.WorkItemPreview;
import com.cydevia.alm.tracker.web.js.internal.querypanel.QPBlockBubbleWI;
import com.cydevia.alm.tracker.web.js.internal.treetable.RoadmapTableAndQP;
import com.cydevia.portal.js.viewers.TableQPForm;
import com.cydevia.portal.js.viewers.forms.PreviewForm;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class TrackerCardRoadMap extends HTMLJsContainerWidget implements ITrackerCard {

	/**
	 * Roadmap table and query panel; it supplies the sorting, the query parameters and the
	 * selection, and is the table half of tableQPForm.
	 */
	private RoadmapTableAndQP roadMapAndQP;
	private TableQPForm tableQPForm;
	private PreviewForm<JSWorkItem, WorkItemModel, WorkItemLayouter> preview;

	/**
	 * roadMapAndQP and preview must exist before the TableQPForm that joins them is built, and the
	 * form is registered only after that.
	 */
	public TrackerCardRoadMap() {
		this.roadMapAndQP = new RoadmapTableAndQP();
		this.preview = new WorkItemPreview(true, false);
		this.tableQPForm = new TableQPForm(this.roadMapAndQP, this.preview);

		((WorkItemPreview) this.preview).setSortingAccessor(new WorkItemFormActionsDelegate.SortingAccessor() {

			// The preview calls this to ask the roadmap for its current sorting each time, so the
			// two never hold separate sort orders.
			@Override
			public String getSorting() {
				return roadMapAndQP.getSorting();
			}

			@Override
			public List<String> getVisibleRows() {
				// This card offers no list of visible rows, so a preview action that asks for them
				// through this accessor gets an UnsupportedOperationException.
				throw new UnsupportedOperationException();
			}

		});
		registerChild(tableQPForm);
	}

	@Override
	public String getId() {
		// Matches the "roadmap" id that TrackerCardSwitch publishes with "display_tab" for its
		// roadmap menu entry.
		return "roadmap";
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
		// The roadmap's reset-query control is updated from the property context in the extended
		// parameters, and then the form receives the same map.
		roadMapAndQP.showResetQuery(QPBlockBubbleWI.getPropertyContex(extendedParameters));
		this.tableQPForm.setExtednedParameters(context, extendedParameters);
	}

	@Override
	public void render(IHTMLJsBuilder html) {
		this.tableQPForm.render(html);
	}

	@Override
	public Map<String, String> getWorkItemQParameters() {
		// Query parameters come from the roadmap itself, not from tableQPForm.
		return roadMapAndQP.getWorkItemQParameters();
	}

	@Override
	public void setWorkItemQParameters(PortalSiteContext context, String position, Map<String, String> parameters) {
		roadMapAndQP.setWorkItemQParameters(context, position, parameters);
		// After the roadmap applies the query, the preview gets the same context and position with
		// null parameters.
		this.preview.setParameters(context, position, null);
	}

	@Override
	public void setParametersChangedCallback(IJSCallback callback) {
		this.tableQPForm.setParametersChangedCallback(callback);
	}

	@Override
	public Set<String> getDisplayedUris() {
		return this.preview.getDisplayedUris();
	}

	@Override
	public void displayUris(Set<String> uris) {
	  // URIs are shown by selecting them in the roadmap, whereas the matrix cards hand them
	  // straight to the preview.
	  roadMapAndQP.select(uris);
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

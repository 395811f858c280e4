/*
 * Wraps a single TreeeditAndQP widget as a tracker card for the "multiedit" view. The constructor
 * creates and registers that child, and every card operation, from parameters and discard checks
 * to rendering and selection, is forwarded to it. Creation events are ignored.
 */
package com.cydevia.alm.tracker.web.js.internal.trackercards;

import com.google.gwt.dom.client.Element;
import com.cydevia.alm.tracker.web.js.internal.querypanel.QPBlockBubbleWI;
import com.cydevia.alm.tracker.web.js.internal.treeedit.TreeeditAndQP;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;

import java.util.Map;
import java.util.Set;

public class TrackerCardTreeedit extends HTMLJsContainerWidget implements ITrackerCard {

	private TreeeditAndQP treeeditAndQP;

	public TrackerCardTreeedit() {
		treeeditAndQP = new TreeeditAndQP();
		registerChild(treeeditAndQP);
	}

	@Override
	public String getId() {
		return "multiedit";
	}

	@Override
	public Element getJDOM() {
		return null;
	}

	@Override
	public boolean checkDiscardChanges() {
		return treeeditAndQP.checkDiscardChanges();
	}

	@Override
	public boolean areThereUnsavedChanges() {
		return treeeditAndQP.areThereUnsavedChanges();
	}

	@Override
	public Map<String, String> getParameters() {
		return treeeditAndQP.getParameters();
	}

	@Override
	public void setParameters(PortalSiteContext context, String subPath, Map<String, String> parameters) {
		treeeditAndQP.setParameters(context, subPath, parameters);
	}

	/* (non-Javadoc)
	 * @see com.cydevia.alm.tracker.web.js.internal.trackercards.ITrackerCard#getExtendedParameters()
	 */
	@Override
	public Map<String, IExtendedParameter> getExtendedParameters() {
		return treeeditAndQP.getExtendedParameters();
	}

	/* (non-Javadoc)
	 * @see com.cydevia.alm.tracker.web.js.internal.trackercards.ITrackerCard#setExtednedParameters(com.cydevia.portal.shared.navigation.PortalSiteContext, java.util.Map)
	 */
	@Override
	public void setExtednedParameters(PortalSiteContext context, Map<String, IExtendedParameter> parameters) {
		treeeditAndQP.setExtednedParameters(context, parameters);
		treeeditAndQP.showResetQuery(QPBlockBubbleWI.getPropertyContex(parameters));
	}

	@Override
	public void render(IHTMLJsBuilder builder) {
		treeeditAndQP.render(builder);
	}

	@Override
	public Map<String, String> getWorkItemQParameters() {
		return treeeditAndQP.getWorkItemQParameters();
	}

	@Override
	public void setWorkItemQParameters(PortalSiteContext context, String subPath, Map<String, String> params) {
		treeeditAndQP.setWorkItemQParameters(context, subPath, params);
	}

	@Override
	public void setParametersChangedCallback(IJSCallback callback) {
		treeeditAndQP.setParametersChangedCallback(callback);
	}

	@Override
	public Set<String> getDisplayedUris() {
		return treeeditAndQP.getSelected();
	}

	@Override
	public void displayUris(Set<String> uris) {
		treeeditAndQP.select(uris);
	}

	@Override
	public boolean isLoginDisplayedInside() {
		return false;
	}

	@Override
	public void workItemCreated(String projectId, String id, String title, String descriptionHtml) {
	}

	@Override
	public void workItemCreationCanceled() {
	}

	@Override
	public void refresh() {
		//TODO not yet implemented
	}
}

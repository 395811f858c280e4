/*
 * Builds the toolbar above the projects table: a New Project button, a Mark Project button, and
 * the search button relabelled as refresh. Both buttons open the workbench's project creation, in
 * normal or mark mode. Once the workbench reports completion, they fire the panel's search
 * callback. The panel has no query fields, so both parameter maps are always empty and any
 * extended parameters it is given are ignored.
 */
package com.cydevia.alm.projects.web.js.internal.table;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.viewers.querypanel.AbstractQueryPanel;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProjectsQueryPanel extends AbstractQueryPanel {

	private ToolbarButton newProjectButton;
	private ToolbarButton markButton;
	
	public ProjectsQueryPanel() {
		super(true);
		newProjectButton = new ToolbarButton(Localization.getString("administration.project.newProject"),
				"/cydevia/ria/images/control/new_project.gif", null, new IJSEventHandler() {
					@Override public void handleEvent(Event event, Node target) {
						newProject(false);
					}
				}, false);
		registerChild(newProjectButton);
		
		markButton = new ToolbarButton(Localization.getString("administration.project.markProject"),
				"/cydevia/ria/images/control/mark_project.gif", null, new IJSEventHandler() {
					@Override public void handleEvent(Event event, Node target) {
						newProject(true);
					}
				}, false);
		registerChild(markButton);
	}
	
	@Override
	protected String getSearchButtonLabel() {
		return Localization.getString("definition.refresh");
	}

	private void newProject(boolean markMode) {
		// markMode is the only argument that differs between the two buttons. The search callback
		// runs when the workbench calls back, not when the button is clicked.
		Workbench.getInstance().createProject(markMode, false, new IJSCallback() {
			@Override public void callBack() {
				fireSearchCallback();
			}
		});
	}

	@Override
	public Map<String, String> getParameters() {
		// A new empty map is returned on every call, so a caller may change it without affecting
		// the panel or later calls.
		return new LinkedHashMap<String, String>();
	}

	@Override
	public Map<String, IExtendedParameter> getExtendedParameters() {
		return new LinkedHashMap<String, IExtendedParameter>();
	}

	@Override
	public void setExtednedParameters(PortalSiteContext context, Map<String, IExtendedParameter> parameters) {}
	
	@Override
	public void render(IHTMLJsBuilder builder) {
		// The call order sets the on-screen order: new, mark, refresh, then a free cell before the
		// container closes.
		renderContainerStart(builder, null);
		renderWidget(newProjectButton, builder);
		renderWidget(markButton, builder);
		renderSearchButton(builder);
		renderFreeCell(builder);
		
		renderContainerEnd(builder);
	}
}

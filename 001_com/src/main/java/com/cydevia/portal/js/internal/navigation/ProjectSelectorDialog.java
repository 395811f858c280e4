/*
 * Dialog wrapping a new ProjectSelectorPage, titled for opening a project or group, sized 575 by
 * 570, with a context help icon added at position 0.
 */
package com.cydevia.portal.js.internal.navigation;

import com.cydevia.portal.js.widgets.ContextHelpIcon;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.shared.localization.Localization;

public class ProjectSelectorDialog extends Dialog<ProjectSelectorPage> {
	
	public ProjectSelectorDialog(){
		super(
				new ProjectSelectorPage(),
				Localization.getString("dialog.openproject.openProjectOrGroup"),
				true
				);
		setWidth(575);
		setHeight(570);
		addIconAction(0,new ContextHelpIcon("portlet_ProjectSelector"));
	}
}

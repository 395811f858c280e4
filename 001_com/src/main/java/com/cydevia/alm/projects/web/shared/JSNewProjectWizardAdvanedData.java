/*
 * Bundles the advanced options of the new-project wizard for GWT RPC: a project, a report value,
 * and time point, category and user templates.
 */
package com.cydevia.alm.projects.web.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.tracker.web.internal.shared.JSCategory;
import com.cydevia.alm.tracker.web.internal.shared.JSTimePoint;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.JSUser;

public class JSNewProjectWizardAdvanedData implements IsSerializable {
	
	public String createReport;
	public JSProject project;
	public JSTimePoint timePointTemplate;
	public JSCategory categoryTemplate;
	public JSUser userTemplate;
	
}

/*
 * Carries the new-project wizard state over GWT RPC: repository location, the project, the offered
 * and chosen templates, and the mark-mode flag with its warning conditions and a message.
 */
package com.cydevia.alm.projects.web.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.forms.condition.ICondition;

import java.util.ArrayList;

public class JSNewProjectWizardData implements IsSerializable {
	
	public String repositoryUrl;
	public JSProject project;
	public JSProjectTemplate[] templates;
	public JSProjectTemplate selectedTemplate;
	public boolean markMode;
	public ArrayList<ICondition> markModeWarningConditions;
	public String limmitedCreateProjectMessage;
	
}

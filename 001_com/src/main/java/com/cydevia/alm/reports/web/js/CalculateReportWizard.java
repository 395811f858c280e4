/*
 * Collects calculation settings for a build artifact in the current project through a single
 * wizard page and asks the builder service to create the build. addPages builds the page from the
 * scope's project id and the artifact given to the constructor. performFinish reads the artifact
 * URI, the chosen calculation and the integration flag back from that page and sends createBuild.
 * The update callback runs once the server answers.
 */
package com.cydevia.alm.reports.web.js;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.builder.web.internal.shared.JSBuildArtifact;
import com.cydevia.alm.ui.client.builds.BuilderService;
import com.cydevia.alm.ui.client.builds.BuilderServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.wizard.Wizard;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

public class CalculateReportWizard extends Wizard {
	
	String img="/cydevia/ria/images/wizards/project.gif";

	private CalculateReportWizardPage1 page1;
	/**
	 * Invoked only from the createBuild reply, so it never runs when the request fails.
	 */
	private IJSCallback updateCallback;
	private IScope scope;
	/**
	 * May be null; the page then loads the project's artifacts itself when it is rendered.
	 */
	private JSBuildArtifact artifact;

	public CalculateReportWizard(IScope scope, JSBuildArtifact artifact, IJSCallback updateCallback)  {
		super();
		setWindowTitle(Localization.getString("dialog.calculateReport"));
		this.updateCallback=updateCallback;
		this.scope=scope;
		this.artifact=artifact;	
	}

	/**
	 * The wizard is ended right after the request is sent, without waiting for the reply. When
	 * canFinish is false, the user instead gets an alert saying the build parameters are not set,
	 * and false is returned.
	 */
	public boolean performFinish() {
		if(canFinish()){
				BuilderServiceAsync service=CydeviaRPCRB.setTo(GWT.create(BuilderService.class));  	
		    	service.createBuild(page1.getArtifact().getUri(), null, page1.getCalculation(), page1.isIntegrationBuild(), new RPCRegisteredCallback<Void>() {
					@Override
					public void callback(Void data) {
							updateCallback.callBack();
					}
				});
			end();
			return true;
		}else{
			JSSharedUtil.alert(Localization.getString("form.builds.buildParametersNotSet"));
			return false;
		}
	}

	public boolean performCancel() {
		end();
		return super.performCancel();		
	}

	public void addPages() {
		super.addPages();
		// The page needs the project id and the artifact before renderControl runs, because
		// rendering reads both.
		page1 = new CalculateReportWizardPage1 ("buildArtifact", Localization.getString("dialog.calculateReport.enterCalculationParam"));
		page1.setProjectId(scope.getProjectId());
		page1.setArtifact(artifact);
		page1.setProjectId(scope.getProjectId());
		addPage(page1);
	}
	
	public String getDefaultPageImage() {
		return img;
	}
}

/*
 * Drives a one-page wizard that collects build parameters and asks the builder service to create a
 * build for the given project. The page is made in addPages and read in performFinish, so
 * finishing needs addPages to have run. A flag set before the request and cleared in its success
 * callback blocks a second submission. On success the search callback runs and the wizard ends.
 */
package com.cydevia.alm.builder.web.js.internal;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.ui.client.builds.BuilderService;
import com.cydevia.alm.ui.client.builds.BuilderServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.wizard.Wizard;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

public class NewBuildWizard extends Wizard {
    String img = "/cydevia/ria/images/wizards/project.gif"; //$NON-NLS-1$
    private NewBuildWizardPage1 page1;
    private IJSCallback searchCallback;
    private String projectId;
    private final BuilderServiceAsync service = GWT.create(BuilderService.class);

    {
        CydeviaRPCRB.setTo(service);
    }

    public NewBuildWizard(String projectId, IJSCallback searchCallback) {
        setWindowTitle(Localization.getString("dialog.createBuild.createNewBuild")); //$NON-NLS-1$
        this.searchCallback = searchCallback;
        this.projectId = projectId;
    }

    /**
     * True from the moment a create request is sent until its success callback runs.
     */
    private boolean isBuildRunning;

    @Override
    public boolean performFinish() {
        if (isBuildRunning) {
            JSSharedUtil.alert(Localization.getString("form.builds.buildIsInProgress")); //$NON-NLS-1$
            return false;
        }

        // Returns true as soon as the request is sent; the wizard is ended later from the
        // callback, not here.
        if (canFinish()) {
            isBuildRunning = true;
            service.createBuild(page1.getBuildArtifact(), page1.getBuildDescriptor(), page1.getCalculationDescriptor(), page1.isIntegrationBuild(),
                    new RPCRegisteredCallback<Void>() {
                        @Override
                        public void callback(Void result) {
                            searchCallback.callBack();
                            isBuildRunning = false;
                            end();
                        }
                    });
            return true;
        } else {
            JSSharedUtil.alert(Localization.getString("form.builds.buildParametersNotSet"));
            return false;
        }
    }

    @Override
    public boolean performCancel() {
        end();
        return super.performCancel();
    }

    @Override
    public void addPages() {
        super.addPages();
        page1 = new NewBuildWizardPage1("buildArtifact", Localization.getString("dialog.createBuild.enterBuildParameters")); //$NON-NLS-1$ //$NON-NLS-2$
        // The page needs the project id that the constructor stored.
        page1.setProjectId(projectId);
        addPage(page1);
    }

    @Override
    public String getDefaultPageImage() {
        return img;
    }
}

/*
 * Wizard that gives a user a project role for one project through a single AddUserToProjectPage.
 * On finish it reads the chosen user and role, asks for confirmation and then calls the user data
 * service. When that call returns, it publishes the user's URI under "display_user" through the
 * client message handler.
 */
package com.cydevia.portal.js.wizards.addusertoproject;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.tracker.web.internal.shared.JSBaseline;
import com.cydevia.alm.ui.client.model.UserDataService;
import com.cydevia.alm.ui.client.model.UserDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.reina.web.js.util.JSClientMessageHandler;
import com.cydevia.reina.web.js.widgets.wizard.Wizard;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

public class AddUserToProjectWizard extends Wizard {

    private AddUserToProjectPage page;

    public JSBaseline defaultData;
    public String projectId;

    public AddUserToProjectWizard(String projectId) {
        this.projectId = projectId;

        setWindowTitle(Localization.getString("administration.userManagement.addUserToProject"));
    }

    @Override
    public boolean performFinish() {
        final JSUser user = page.getSelectedUser();
        final String roleId = page.getSelectedRole();

        // Returning false here covers both a missing choice and a refused confirmation.
        if (user == null || roleId == null) {
            return false;
        } else if (!JSSharedUtil.confirm(Localization.getString(
                "administration.userManagement.addUserToProject.confirm", user.getLabel(), roleId), true)) {
            return false;
        } else {
            UserDataServiceAsync service = (UserDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(UserDataService.class));
            service.addProjectRoleToUser(projectId, user.getId(), roleId, new RPCRegisteredCallback<Boolean>() {

                @Override
                public void callback(Boolean data) {
                    JSClientMessageHandler.getInstance().publish("display_user", user.getUri());
                }
            });
        }

        // True is returned once the request has been sent, without waiting for the server's reply.
        return true;
    }

    @Override
    public String getDefaultPageImage() {
        return "/cydevia/ria/images/wizards/document.gif";
    }

    @Override
    public void addPages() {
        // The page field is assigned only here, so performFinish relies on addPages having run.
        // The page is named "add" and has an empty title.
        super.addPages();

        page = new AddUserToProjectPage("add", "");
        addPage(page);
    }

}

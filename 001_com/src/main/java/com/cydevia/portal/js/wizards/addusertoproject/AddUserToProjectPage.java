/*
 * Wizard page that lets the user pick one user and one role for a project. Rendering builds a
 * two-row table with a combo box in each row and writes it into the page's container. When the
 * wizard has a project id, it also asks the user data service for that project's users and roles,
 * and the reply fills both combos through dataLoaded. The wizard reads the choices back through
 * getSelectedUser and getSelectedRole, which return null while nothing is selected.
 */
package com.cydevia.portal.js.wizards.addusertoproject;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.projects.web.shared.JSUsersAndRoles;
import com.cydevia.alm.ui.client.model.UserDataService;
import com.cydevia.alm.ui.client.model.UserDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JComboBox.ComboBoxItem;
import com.cydevia.reina.web.js.widgets.JSimpleArea;
import com.cydevia.reina.web.js.widgets.wizard.WizardContainer;
import com.cydevia.reina.web.js.widgets.wizard.WizardPage;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

public class AddUserToProjectPage extends WizardPage<AddUserToProjectWizard> {

    /**
     * Holds both combo boxes as registered children, together with the page markup set in
     * renderControl.
     */
    private JSimpleArea container = new JSimpleArea(null, true);

    private JComboBox<JSUser> userCombo = new JComboBox<JSUser>("add_existing_user", null, 150, false, false);
    private JComboBox<String> roleCombo;

    protected AddUserToProjectPage(String pageName, String title) {
        super(pageName, title);

        container.registerChild(userCombo);

        roleCombo = new JComboBox<String>("add_existing_role", null, 150, false, false);
        container.registerChild(roleCombo);
    }

    /**
     * Replaces the items of both combos; a null users or roles list leaves the matching combo with
     * no items.
     */
    protected void dataLoaded(JSUsersAndRoles data) {
        userCombo.setItems(convertUserOptions(data.users));
        roleCombo.setItems(convertRoleOptions(data.roles));
    }

    /**
     * Each user becomes an item with its label, icon and tooltip, and the JSUser itself as the
     * item data, so getSelectedUser returns the same object. Null input gives an empty list.
     */
    private List<ComboBoxItem<JSUser>> convertUserOptions(List<JSUser> users) {
        List<ComboBoxItem<JSUser>> result = new ArrayList<ComboBoxItem<JSUser>>();

        if (users != null) {
            for (JSUser user : users) {
                result.add(new ComboBoxItem<JSUser>(user.getLabel(), null, user.getIconUrl(), user.getTooltip(), user, null));
            }
        } else {
            return result;
        }

        return result;
    }

    private List<ComboBoxItem<String>> convertRoleOptions(List<String> roles) {
        List<ComboBoxItem<String>> result = new ArrayList<ComboBoxItem<String>>();

        if (roles != null) {
            for (String role : roles) {
                // The role string serves as label, value and data, so getSelectedRole returns
                // exactly the text shown in the list.
                result.add(new ComboBoxItem<String>(role, role, null, null, role, null));
            }
        } else {
            return result;
        }

        return result;
    }

    @Override
    public IHTMLJsWidget getControl() {
        return container;
    }

    @Override
    public void performHelp() {
    }

    @Override
    public void renderControl(IHTMLJsBuilder parentBuilder) {
        // The markup is built in a separate builder and stored in the container, and the container
        // then renders into the parent builder.
        IHTMLJsBuilder builder = new HTMLBuilder();
        builder.appendElementStart("div", null, null, null, true, null);
        builder.appendElementStart("div", WizardContainer.css2().Description(), null, null);
        builder.appendElementStart("span", WizardContainer.css2().BlueTextBold(), null, null);
        builder.appendText(getTitle());
        builder.appendElementEnd("span");
        builder.appendElementEnd("div");
        // A two-row table follows: a label cell and a combo cell for the user, then the same for
        // the role.
        builder.appendTable("0", "2", WizardContainer.css2().ListTable(), null, true, null);
        // userCombo
        builder.appendElementStart("tr", null, null, null);
        builder.appendElementStart("td", WizardContainer.css2().ListTableFirstCell(), null, null);
        // The red asterisk marks the field as required; AddUserToProjectWizard.performFinish
        // returns false when the user or the role is missing.
        builder.appendHTML("<span style='color:red'>*</span>" + Localization.getString("definition.user")
                + Localization.getString("definition.colon"));
        builder.appendElementEnd("td");
        builder.appendElementStart("td", WizardContainer.css2().ListTableSecondCell(), null, null);
        userCombo.render(builder);
        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");
        // roleCombo
        builder.appendElementStart("tr", null, null, null);
        builder.appendElementStart("td", WizardContainer.css2().ListTableFirstCell(), null, null);
        builder.appendHTML("<span style='color:red'>*</span>" + Localization.getString("definition.role")
                + Localization.getString("definition.colon"));
        builder.appendElementEnd("td");
        builder.appendElementStart("td", WizardContainer.css2().ListTableSecondCell(), null, null);
        roleCombo.render(builder);
        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");

        builder.appendElementEnd("table");
        builder.appendElementEnd("div");

        container.setHTML(builder.toString());
        container.render(parentBuilder);

        // Without a project id no request is sent and both combos stay empty. A new service proxy
        // and request are created on each call of renderControl.
        if (getWizard().projectId != null) {
            UserDataServiceAsync service = (UserDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(UserDataService.class));
            service.getUsersAndRoles(getWizard().projectId, new RPCRegisteredCallback<JSUsersAndRoles>() {

                @Override
                public void callback(JSUsersAndRoles data) {
                    dataLoaded(data);
                }
            });
        }

    }

    @Override
    public void setVisible(boolean visible) {
    }

    /**
     * Returns the data of the selected item, or null when no item is selected.
     */
    public JSUser getSelectedUser() {
        ComboBoxItem<JSUser> selectedItem = userCombo.getSelectedItem();

        return selectedItem == null ? null : selectedItem.getData();
    }

    public String getSelectedRole() {
        ComboBoxItem<String> selectedItem = roleCombo.getSelectedItem();

        return selectedItem == null ? null : selectedItem.getData();
    }
}

/*
 * Shows a role in a preview form laid out by RoleFormLayouter. Loading, saving, deleting and
 * new-role templates all go through the user data RPC service. Load, save and delete pass the
 * form's scope, while the template is fetched by project id. The constructor hides history,
 * although createToolbarButtons still adds a history button.
 */
package com.cydevia.alm.projects.web.js.internal.forms;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.ui.client.model.UserDataService;
import com.cydevia.alm.ui.client.model.UserDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.portal.js.viewers.forms.FormModel;
import com.cydevia.portal.js.viewers.forms.PreviewForm;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSRole;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.NotNull;

public class RoleForm extends PreviewForm<JSRole, FormModel, RoleFormLayouter> {

    private final UserDataServiceAsync service = (UserDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(UserDataService.class));

    public RoleForm(boolean manyInstances) {
        super(manyInstances, false);
        // This runs the override below, so the history, iterator and refresh buttons exist before
        // the layouter is set and registered.
        createToolbarButtons(true, true);
        layouter = new RoleFormLayouter(this);
        registerChild(layouter);
        setHistoryVisible(false);
    }

    @Override
    public void sizeChanged() {
        super.sizeChanged();
    }

    @Override
    protected FormModel createFormModel() {
        return new FormModel();
    }

    @Override
    protected boolean isRightInstance(IJSUIObject obj) {
        if (!(obj instanceof JSRole)) {
            // The message is built from localized parts (error label, colon, space, "not a role"
            // text) and shown as aux content.
            displayAuxContent(Localization.getString("definition.error") + Localization.getString("definition.colon") + " "
                    + Localization.getString("administration.userManagement.role.error.objectIsNotRole"), true);
            return false;
        }
        return true;
    }

    @Override
    public String getPrototypeName() {
        return "Role";
    }

    @Override
    protected boolean firstLoadReadOnly() {
        return false;
    }

    @Override
    protected void executeSave(@NotNull final SaveChanges changes, RPCCallback saveCallback) {
        // Only the changed values are saved, under the model's URI and within the form's scope.
        JSRole role = new JSRole(model.getUri(), changes.getChangedValues());
        service.saveRole(role, scope, saveCallback);
    }

    @Override
    protected void loadPreviewData(String uri, String revision, RPCCallback callback) {
        // The load passes the URI and this form's scope, null, firstLoadReadOnly() (false here)
        // and true, with the result delivered to the callback.
        service.loadRole(uri, this.scope, null, this.firstLoadReadOnly(), true, callback);
    }

    @Override
    protected void create2(String projectId, RPCCallback callback) {
        // A new role starts from the template the service returns for the given project id.
        service.getTemplate(projectId, callback);
    }

    @Override
    protected void delete2(RPCCallback<String> callback) {
        // Deletes by the loaded role's URI within the form's scope. The caller's callback receives
        // the service result directly.
        service.deleteRole(data.getUri(), this.scope, callback);
    }

    @Override
    protected void createToolbarButtons(boolean isRightSide, boolean onStart) {
        // The base buttons come first, then the history, iterator and refresh buttons in that
        // order.
        super.createToolbarButtons(isRightSide, onStart);
        createHistoryButton();
        createIteratorButtons();
        createSimpleRefreshButton();
    }

}

/*
 * Shows a resource in a preview form laid out by ResourceFormLayouter. Loading and saving go
 * through the repository access-management RPC service. Resources cannot be deleted from this
 * form, and its history is hidden when the form is built. Loads are made within the form's scope,
 * with firstLoadReadOnly fixed to false.
 */
package com.cydevia.alm.projects.web.js.internal.forms;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.ui.client.model.RepoAMService;
import com.cydevia.alm.ui.client.model.RepoAMServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.portal.js.viewers.forms.FormModel;
import com.cydevia.portal.js.viewers.forms.PreviewForm;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSResource;
import com.cydevia.reina.web.js.html.HTMLBuilder;

public class ResourceForm extends PreviewForm<JSResource, FormModel, ResourceFormLayouter> {

    private final RepoAMServiceAsync service = (RepoAMServiceAsync) CydeviaRPCRB.setTo(GWT.create(RepoAMService.class));

    public ResourceForm(boolean manyInstances) {
        // This form does not override createToolbarButtons, so the refresh button is added here,
        // right after the base buttons.
        super(manyInstances, false);
        createToolbarButtons(true, true);
        createSimpleRefreshButton();
        layouter = new ResourceFormLayouter(this);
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
        if (!(obj instanceof JSResource)) {
            // Unlike the other forms, the error text is a fixed, HTML-escaped English string
            // rather than a localized one.
            displayAuxContent(HTMLBuilder.escape2("Error: object is not a Resource."), true);
            return false;
        }
        return true;
    }

    @Override
    public String getPrototypeName() {
        return "Resource";
    }

    @Override
    protected boolean firstLoadReadOnly() {
        return false;
    }

    @Override
    protected void executeSave(final SaveChanges changes, RPCCallback saveCallback) {
        // Only the changed values are sent, under the current model's URI. saveCallback is passed
        // straight to the service with no post-processing.
        JSResource value = new JSResource(model.getUri(), changes.getChangedValues());

        service.save(value, saveCallback);
    }

    @Override
    protected void loadPreviewData(String uri, String revision, RPCCallback callback) {
        // The load passes the URI and this form's scope, null, firstLoadReadOnly() (false here)
        // and true to the service, and the service delivers the result to the given callback.
        service.loadResource(uri, this.scope, null, this.firstLoadReadOnly(), true, callback);
    }

    @Override
    protected boolean supportsDelete() {
        // Always false, so the base form offers no delete for resources.
        return false;
    }

}

/*
 * Shows, creates, edits and deletes a portal view record, held as a JSHat, in a preview form whose
 * fields are arranged by ViewFormLayouter. Every server call goes through the async
 * PortalDataService. Each result reaches executeParentCallback through an RPCRegisteredCallback
 * that wraps the caller's callback. Delete, save and load also pass the current navigation
 * context.
 */
package com.cydevia.alm.tracker.web.js.internal;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.projects.web.shared.JSHat;
import com.cydevia.alm.ui.client.navigation.PortalDataService;
import com.cydevia.alm.ui.client.navigation.PortalDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.viewers.forms.FormModel;
import com.cydevia.portal.js.viewers.forms.PreviewForm;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ViewForm extends PreviewForm<JSHat, FormModel, ViewFormLayouter> {

    private static final String PROTO = "View";

    /**
     * Created through GWT deferred binding and passed through CydeviaRPCRB.setTo before use.
     */
    private final PortalDataServiceAsync service = (PortalDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(PortalDataService.class));

    /**
     * Toolbar buttons are created before the layouter exists; the override below adds history,
     * iterator and refresh buttons, and the history is then hidden.
     */
    public ViewForm() {
        super(true, false);
        createToolbarButtons(true, true);
        layouter = new ViewFormLayouter(this);
        registerChild(layouter);
        setHistoryVisible(false);
    }

    @Override
    protected FormModel createFormModel() {
        return new FormModel();
    }

    @Override
    protected boolean isRightInstance(IJSUIObject o) {
        // Any object is accepted as this form's data.
        return true;
    }

    @Override
    protected String deteteConfirmMessage() {
        return Localization.getString("administration.portal.deleteView");
    }

    @Override
    protected void delete2(RPCCallback<String> callback) {
        this.service.deleteView(this.data.getId(), NavigationControler.getInstance().getCurrentContext(), new RPCRegisteredCallback<String>(callback) {

            @Override
            public void callback(String result) {
                executeParentCallback(result);
            }
        });
    }

    @Override
    protected void executeSave(@NotNull SaveChanges changes, RPCCallback<JSHat> saveCallback) {
        // Sends the current view, only its changed values, the navigation context and the
        // create-mode flag, which separates a new view from an update.
        this.service.saveView(this.data, changes.getChangedValues(), NavigationControler.getInstance().getCurrentContext(), isCreateMode(),
                new RPCRegisteredCallback<JSHat>(saveCallback) {
                    @Override
                    public void callback(JSHat result) {
                        executeParentCallback(result);
                    }
                });
    }

    @Override
    protected void create2(String projectId, RPCCallback callback) {
        // A new view starts from the template the service returns for the project.
        this.service.getViewTemplate(projectId, new RPCRegisteredCallback<JSHat>(callback) {
            @Override
            public void callback(JSHat result) {
                executeParentCallback(result);
            }
        });
    }

    @Override
    public String getPrototypeName() {
        return PROTO;
    }

    /**
     * Fetches every view in the current context and loads the first whose URI equals the requested
     * one; a null URI selects a view whose URI is also null. For example, uri "a" with results
     * [null, "a"] loads the second entry.
     */
    @Override
    public void display(@Nullable final String uri, @Nullable String revision) {
        startProgress();

        this.service.getViews(NavigationControler.getInstance().getCurrentContext(), new RPCRegisteredCallback<ArrayList<JSHat>>() {
            @Override
            public void callback(ArrayList<JSHat> result) {
                for (JSHat hat : result) {
                    if (uri == null && hat.getUri() == null) {
                        dataLoaded(hat);
                        return;
                    } else {
                        if (uri != null && uri.equals(hat.getUri())) {
                            dataLoaded(hat);
                            return;
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void createToolbarButtons(final boolean createEditButton, final boolean createSaveButton) {
        super.createToolbarButtons(createEditButton, createSaveButton);
        createHistoryButton();
        createIteratorButtons();
        createSimpleRefreshButton();
    }

}

/*
 * Shows the execution UI of a test run inside the panel inherited from the base widget.
 * setParameters builds a new TrxModel from the test-run reference the subclass supplies and sends
 * it to the universal service for initialization. When the initialized model comes back, its UI
 * proxy widget replaces whatever was shown before. Until that first result arrives, the change
 * checks report nothing to discard and no unsaved changes.
 */
package com.cydevia.alm.tracker.web.js.internal.tr;

import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.api.model.tr.TestRunReference;
import com.cydevia.alm.shared.tr.execution.TrxModel;
import com.cydevia.alm.tracker.web.js.internal.SharedUiWidgetBase;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.portal.shared.navigation.PortalSiteContext;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * This widget shows execution tab for test run.
 */
public abstract class TestRunExecutionWidget extends SharedUiWidgetBase {

    /**
     * The proxy currently shown in the panel, kept so that the next result can remove it first.
     */
    private ClientWidget<?> uiProxy;
    /**
     * The last model returned by the service. It is null before the first callback.
     */
    private TrxModel treModel;

    public TestRunExecutionWidget() {
        super(null);
    }

    @NotNull
    protected abstract TestRunReference getTestRunReference();

    @Override
    public void setParameters(PortalSiteContext context, String projectId, Map<String, String> parameters) {
        // The context, project id and parameter map are not used. Only the subclass's test-run
        // reference feeds the new model.
        TrxModel newTreModel = new TrxModel(getTestRunReference());

        ClientUiContext.getInstance().service().universalService().initialize(newTreModel, new RPCWidgetCallback<TrxModel>(null, panel, true) {
            @Override
            public void callback(TrxModel result) {
                // Every call to setParameters ends here again, so the old proxy widget is taken
                // out before the new one is set.
                if (uiProxy != null) {
                    panel.remove(uiProxy.getGwtWidget());
                }

                treModel = result;
                // The parent widget is set before getUiProxy is called on the model.
                treModel.setParentWidget(TestRunExecutionWidget.this);

                uiProxy = (ClientWidget<?>) treModel.getUiProxy(ClientUiContext.getInstance());
                panel.setWidget(uiProxy.getGwtWidget());
            }
        });
    }

    @Override
    public boolean checkDiscardChanges() {
        // With no model yet, discarding is allowed. Otherwise the model decides.
        if (treModel != null && !treModel.checkDiscardChanges()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean areThereUnsavedChanges() {
        // Unsaved changes exist only when a model has arrived and reports itself modified.
        if (treModel != null && treModel.isModified()) {
            return true;
        }
        return false;
    }
}

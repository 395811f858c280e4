/*
 * Holds the form that shows one selected test record of a test run and drives its lifecycle on the
 * client. The UI is created lazily in getUiProxy. A selection made before that is only remembered,
 * and it is loaded once the view exists. Selecting another record, starting execution and saving
 * each end in a server round trip whose callback installs the returned TrxTestRecordModel and
 * refreshes the view. Unsaved changes in the current record block a switch unless the user
 * confirms discarding them.
 */
package com.cydevia.alm.shared.tr.execution.form;

import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.tr.execution.TrxModel;
import com.cydevia.alm.shared.tr.execution.table.TestRecordId;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.reina.web.shared.JSSharedUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TrxFormModel implements HasUiProxy {

    /**
     * The only non-transient field, so it is the state carried through serialization; everything
     * below is rebuilt on the client.
     */
    private TrxModel treModel;

    private transient UiContext context;
    private transient TrxFormView view;
    private transient TestRecordId testRecordId;
    private transient TrxTestRecordModel testRecordModel;

    @SuppressWarnings("unused")
    private TrxFormModel() {
        // GWT serialization
    }

    public TrxFormModel(@NotNull TrxModel treModel) {
        super();
        this.treModel = treModel;
    }

    @NotNull
    public TrxModel getTrxModel() {
        return treModel;
    }

    @NotNull
    @Override
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // Builds the view once and reuses it on later calls. A record id selected before the view
        // existed is loaded here, because select could not load it without a view to show the RPC
        // progress.
        if (view == null) {
            this.context = context;
            this.view = new TrxFormView(this, context);
            if (testRecordId != null) {
                reload(new TrxTestRecordModel(treModel.getTestRunReference(), testRecordId));
            }
        }

        return view.getWidget();
    }

    @Nullable
    public TestRecordId getTestRecordId() {
        return this.testRecordId;
    }

    public void select(@Nullable TestRecordId testRecordId) {
        // Reselecting the same id, including null after null, does nothing.
        if (!JSSharedUtil.areEqual(this.testRecordId, testRecordId)) {
            // Before the UI exists there is nothing to discard or redraw, so the id is only stored
            // for getUiProxy.
            if (view == null) {
                this.testRecordId = testRecordId;
            } else {
                // If the user declines to discard changes, the old id and model stay in place.
                if (checkDiscardChanges()) {
                    this.testRecordId = testRecordId;
                    if (testRecordId != null) {
                        // load new form model
                        reload(new TrxTestRecordModel(treModel.getTestRunReference(), testRecordId));
                    } else {
                        // Clearing the selection empties the form without a server call.
                        this.testRecordModel = null;
                        view.update();
                    }
                }
            }
        }
    }

    private void installTestRecordModel(@NotNull TrxTestRecordModel newTestRecordModel) {
        // The model is connected first so it can reach this form for save and start before the
        // view asks it for its widgets.
        newTestRecordModel.connect(this);
        this.testRecordModel = newTestRecordModel;
        view.update();
    }

    /**
     * Persists the request on the server and reloads. The reply carries a freshly initialized
     * model that replaces the current one.
     */
    void save(@NotNull TrxTestRecordSaveRequest saveRequest) {
        context
                .service()
                .universalService()
                .persistAndLoad(saveRequest, new RPCExtendedCallback<TrxTestRecordSaveRequest>(null, view.getRpcWidget(), true) {
                    @Override
                    public void callback(TrxTestRecordSaveRequest result) {
                        installTestRecordModel(result.getNewModel());
                    }
                });
    }

    /**
     * The given model is sent uninitialized and comes back filled in by the server; only the
     * returned copy is installed.
     */
    void reload(@NotNull TrxTestRecordModel newTestRecordModel) {
        context.service().universalService()
                .initialize(newTestRecordModel, new RPCWidgetCallback<TrxTestRecordModel>(null, view.getRpcWidget(), true) {
                    @Override
                    public void callback(TrxTestRecordModel result) {
                        installTestRecordModel(result);
                    }
                });
    }

    @Nullable
    public TrxTestRecordModel getTestRecordModel() {
        return this.testRecordModel;
    }

    public boolean isModified() {
        return this.testRecordModel != null && this.testRecordModel.isModified();
    }

    public boolean checkDiscardChanges() {
        if (!isModified()) {
            return true;
        }

        // Asks the user through a browser confirm dialog and returns true when they accept losing
        // the changes.
        return context.browserProxy().confirm(context.localization().getString("form.message.discardChanges"));
    }
}

/*
 * Wraps an RPC-aware panel that hosts the widget of the form's current test record model. update
 * swaps that content whenever the model changes, and the same panel serves as the progress target
 * for the form's server calls.
 */
package com.cydevia.alm.shared.tr.execution.form;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.ui.client.rpc.IRPCAwareWidget;

import org.jetbrains.annotations.NotNull;

class TrxFormView implements IsSerializable {
    @NotNull
    private TrxFormModel model;

    @NotNull
    private UiContext context;

    @NotNull
    private SharedRpcAwarePanel container;

    public TrxFormView(@NotNull TrxFormModel model, @NotNull UiContext context) {
        super();

        this.model = model;
        this.context = context;

        this.container = context.create().composite().rpcAwarePanel();
    }

    @NotNull
    SharedWidget<?> getWidget() {
        return container;
    }

    void update() {
        TrxTestRecordModel testRecordModel = this.model.getTestRecordModel();
        // With no record selected, the content is set to null, which clears the panel.
        SharedWidget<?> uiProxy = (testRecordModel != null) ? testRecordModel.getUiProxy(context) : null;
        this.container.setContent(uiProxy);
    }

    @NotNull
    public IRPCAwareWidget getRpcWidget() {
        return container;
    }
}

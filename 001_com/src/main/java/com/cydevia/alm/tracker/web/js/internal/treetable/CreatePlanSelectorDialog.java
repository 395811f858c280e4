/*
 * Opens a dialog titled for a new plan or a new template, which at first holds only a Cancel
 * button. show asks the server to initialize a CreatePlanSelectorModel from the project, the
 * template flag and the optional parent. The returned model then builds the dialog's content
 * panel, getting a handler that closes this dialog and the caller's callback. setParent must be
 * called before show for the parent to reach the model.
 */
package com.cydevia.alm.tracker.web.js.internal.treetable;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.plan.PlanReference;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.shared.ICallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreatePlanSelectorDialog {

    @NotNull
    private final UiContext context;
    @NotNull
    private final String projectId;
    @NotNull
    private final SharedDialog dialog;
    @NotNull
    private final SharedRpcAwarePanel rpcPanel;
    private boolean templates;
    @Nullable
    private PlanReference parent;

    /**
     * transient keeps the callback out of Java serialization of this object.
     */
    @Nullable
    private transient ICallback<PlanReference> callback;

    public CreatePlanSelectorDialog(@NotNull UiContext context, @NotNull String projectId, boolean templates, @Nullable ICallback<PlanReference> callback) {
        this.context = context;
        this.projectId = projectId;
        this.templates = templates;
        this.callback = callback;

        String title = templates ? this.context.localization().getString("dialog.createPlan.newTemplate") : this.context.localization().getString("dialog.createPlan.newPlan");

        this.rpcPanel = this.context.create().composite().rpcAwarePanel().setPanelBackground(SharedRpcAwarePanelBackground.White);
        this.dialog = this.context.create().composite().dialog().title(title);
        this.dialog.setContent(this.rpcPanel);

        this.dialog.addButton(context.localization().getString("definition.cancel"), true).addStyleName("cydevia-CreatePlanSelector-button-cancel");
    }

    @NotNull
    public CreatePlanSelectorDialog setParent(@Nullable PlanReference parent) {
        this.parent = parent;
        return this;
    }

    public void show() {
        // The dialog opens before the request, so its RPC-aware panel is already on screen while
        // the model loads.
        this.dialog.show(null);
        this.context.service().universalService().initialize(new CreatePlanSelectorModel(projectId, this.templates, this.parent), new RPCWidgetCallback<CreatePlanSelectorModel>(null, this.rpcPanel, true) {
            @Override
            public void callback(CreatePlanSelectorModel result) {
                SharedWidget<?> panel = result.createTemplateButtonPanel(context, new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        dialog.close();
                    }
                }, callback);

                // A null panel leaves the dialog open with no content, so Cancel is the only way
                // out. Otherwise the dialog is re-centered, because new content changes its size.
                if (panel != null) {
                    rpcPanel.setContent(panel);
                    dialog.center();
                }
            }
        });
    }
}

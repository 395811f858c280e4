/*
 * Abstract base for a page-creation dialog over a model of type T. show builds the dialog, puts a
 * vertical content panel inside an RPC-aware panel, adds OK and Cancel buttons and then opens it.
 * In between it sends the subclass's model to the server for initialization. When the server
 * replies, the initialized model replaces the pageModel field and its UI is added to the content
 * panel. Subclasses supply getPageModel and handleOk. Because OK is clickable before the reply
 * arrives, handleOk must allow for pageModel still being unset.
 */
package com.cydevia.alm.shared.tracker.create;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelStyle;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CreateRichPageDialogBase<T extends CreateRichPageModel> {

    @NotNull
    protected final UiContext context;
    @Nullable
    protected final String projectId;
    @Nullable
    protected final String spaceId;

    @NotNull
    protected final String title;
    protected ContentInitializer initialContentBuilder;

    protected SharedDialog dialog;
    protected SharedPanel content;
    protected SharedRpcAwarePanel rpcPanel;
    protected SharedButton okButton;
    protected SharedButton cancelButton;

    /**
     * Holds the server-initialized model, not the instance returned by getPageModel. It is null
     * until the initialize callback runs.
     */
    protected T pageModel;

    public CreateRichPageDialogBase(@NotNull UiContext context, @Nullable String projectId, @Nullable String spaceId, @NotNull String title) {
        this.context = context;
        this.projectId = projectId;
        this.spaceId = spaceId;
        this.title = title;
    }

    /**
     * Maps a given string to a non-null initial content string.
     */
    public interface ContentInitializer {
        @NotNull
        String getInitialContent(@NotNull String value);
    }

    @NotNull
    public CreateRichPageDialogBase setContentInitializer(@Nullable ContentInitializer initialContentBuilder) {
        this.initialContentBuilder = initialContentBuilder;
        return this;
    }

    @NotNull
    public SharedDialog show(@NotNull SharedWidget parentWindow) {
        dialog = context.create().composite().dialog().title(title).setWidth(350);
        content = context.create().composite().verticalPanel().verticalAlignment().top().horizontalAlignment().right()
            .setStylePrimaryName("cydevia-NewRichPageDialog-content")
        ;
        rpcPanel = context.create().composite().rpcAwarePanel().setPanelStyle(SharedRpcAwarePanelStyle.Normal)
            .setContent(content).setPanelBackground(SharedRpcAwarePanelBackground.White);
        // Order matters: addButtons needs the dialog, and initialize needs rpcPanel and content to
        // exist before the server call starts.
        dialog.setContent(rpcPanel);
        addButtons();
        initialize();

        dialog.show(parentWindow);
        return dialog;
    }

    private void addButtons() {
        // Only the OK button gets a click handler here; Cancel is added without one in this class.
        okButton = dialog.addButton(context.localization().getString("definition.ok"), false);
        this.cancelButton = this.dialog.addButton(context.localization().getString("definition.cancel"), true);
        okButton.addClickHandler(new SharedEventHandler() {
            public void handle(@Nullable SharedEvent event) {
                handleOk();
            }
        });
    }

    /**
     * Runs on every OK click, possibly before the server has returned the model.
     */
    protected abstract void handleOk();

    @NotNull
    protected abstract T getPageModel();

    private void initialize() {
        // This local shadows the field; it is the uninitialized model sent to the server. The
        // field is set only from the server's result.
        T pageModel = getPageModel();
        // rpcPanel is handed to the callback, which ties this call to the panel that wraps the
        // dialog content.
        context.service().universalService().initialize(pageModel, new RPCWidgetCallback<T>(null, rpcPanel, false) {
            public void callback(T r) {
                CreateRichPageDialogBase.this.pageModel = r;
                content.add(r.getUiProxy(context));
            }
        });

    }
}

/*
 * Sidebar panel that loads the widget catalogue on demand and shows its view. The first show
 * builds the container and sends an empty catalogue to the server for initialization. requestSent
 * blocks duplicate requests until the reply or an error arrives. Work that needs the loaded
 * catalogue, such as opening a widget's parameters, is queued through executeAfterLoad. It runs
 * once when the result arrives, or at once if the catalogue is already there. reset drops the
 * catalogue and requests it again.
 */
package com.cydevia.alm.shared.rpe.sidebar.widgets;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterInternal;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetBookmark;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetElementDelegate;
import com.cydevia.alm.shared.rpe.sidebar.AbstractRpeSidebar;
import com.cydevia.alm.shared.rpe.sidebar.RpeSidebarModel;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RpeWidgetsSidebar extends AbstractRpeSidebar {
    public static final String ID = "widgets";

    private RpeWidgetsModel model;

    /**
     * Runnables waiting for the catalogue, in the order they were queued; null when nothing is
     * pending.
     */
    private transient StrictListImpl<Runnable> callbacks;
    /**
     * Set while a load request is outstanding; cleared on success, on error and by reset.
     */
    private boolean requestSent;

    @SuppressWarnings("unused")
    private RpeWidgetsSidebar() {
    }

    public RpeWidgetsSidebar(@NotNull RpeSidebarModel sidebarModel) {
        super(sidebarModel);
    }

    @Override
    @NotNull
    public String getId() {
        return ID;
    }

    @NotNull
    @Override
    protected String getSidebarIcon() {
        return "/cydevia/ria/images/sidebars/widgetsIcon.png";
    }

    @NotNull
    @Override
    protected String getMenuIcon() {
        return "/cydevia/ria/images/sidebars/widgets.png";
    }

    @NotNull
    @Override
    protected String getMenuLabel(@NotNull UiContext ui) {
        return ui.localization().getString("richtext.sidebar.panel.widgets");
    }

    @Override
    public void show(@NotNull UiContext ui) {
        // A null container marks the first show; the stored context is also used later by
        // loadWidgetsModel and widgetsModelLoaded.
        if (container == null) {
            this.context = ui;
            createMainWidgets();
        }

        // Before the load completes, widgetsModelLoaded attaches the view; after that, the loaded
        // catalogue's existing view is reused.
        if (model == null) {
            loadWidgetsModel();
        } else {
            rpcPanel.setContent(model.getUiProxy(ui));
        }
        showSidebar();
    }

    /**
     * @return content of the widget sidebar.
     */
    SharedWidget<?> getContainer() {
        return container;
    }

    private void loadWidgetsModel() {
        // A second call while a request is pending returns here, so only one request is in flight.
        if (requestSent) {
            return;
        }
        requestSent = true;

        RPCCallback<RpeWidgetsModel> callback = new RPCCallback<RpeWidgetsModel>(null) {
            @Override
            public void callback(RpeWidgetsModel result) {
                widgetsModelLoaded(result);
            }

            @Override
            public boolean handleError(Throwable caught) {
                // Clearing the flag on error lets a later show or reset try again.
                requestSent = false;
                return super.handleError(caught);
            }
        };

        // When the panel exists, the plain callback is replaced by one bound to rpcPanel. Both
        // deliver the result to widgetsModelLoaded and clear requestSent on error.
        if (rpcPanel != null) {
            callback = new RPCWidgetCallback<RpeWidgetsModel>(null, rpcPanel, true) {
                @Override
                public void callback(RpeWidgetsModel result) {
                    widgetsModelLoaded(result);
                }

                @Override
                public boolean handleError(Throwable caught) {
                    requestSent = false;
                    return super.handleError(caught);
                }
            };
        }
        // The request carries a new catalogue holding only the editor's reference; the server
        // fills it in.
        context.service().universalService().initialize(new RpeWidgetsModel(getRpeModel().getReference()), callback);
    }

    /**
     * setSidebar runs before the queued callbacks, which reach the editor model through it. The
     * list is then set to null, so each queued callback runs once.
     */
    private void widgetsModelLoaded(@NotNull RpeWidgetsModel result) {
        requestSent = false;
        this.model = result;
        result.setSidebar(this);
        if (rpcPanel != null) {
            rpcPanel.setContent(result.getUiProxy(context));
        }
        if (callbacks != null) {
            for (Runnable callback : callbacks) {
                callback.run();
            }
            callbacks = null;
        }
    }

    /**
     * The bookmark is resolved again inside a normal editor context; if it no longer yields a
     * delegate, nothing is shown.
     */
    private void showWidgetParametersAfterLoad(@NotNull final RpeWidgetBookmark bookmark, final boolean undoRedo) {
        sidebarModel.getRpeModel().getContentModel().executeInContext().normal(new RunnableInContext<RpeEventContext>() {
            @Override
            public void run(@NotNull RpeEventContext context) {
                RpeWidgetElementDelegate delegate = bookmark.get(context);
                if (delegate != null) {
                    model.showWidgetParameters(delegate, undoRedo);
                }
            }
        });
    }

    /**
     * While the catalogue is still loading, only the delegate's bookmark is kept, and the display
     * is deferred until after the load.
     */
    public void showWidgetParameters(@NotNull RpeWidgetElementDelegate delegate, final boolean undoRedo) {
        if (model != null) {
            model.showWidgetParameters(delegate, undoRedo);
        } else {
            final RpeWidgetBookmark bookmark = delegate.getBookmark();
            executeAfterLoad(new Runnable() {
                @Override
                public void run() {
                    showWidgetParametersAfterLoad(bookmark, undoRedo);
                }
            });
        }
    }

    /**
     * Runs the callback now if the catalogue is loaded; otherwise appends it to the pending list,
     * creating the list on first use.
     */
    public void executeAfterLoad(@NotNull Runnable callback) {
        if (model != null) {
            callback.run();
        } else {
            if (callbacks == null) {
                callbacks = new StrictListImpl<Runnable>();
            }
            callbacks.add(callback);
        }
    }

    @Nullable
    public ReadOnlyStrictMap<String, RichPageParameterInternal> getParametersDefinition(@Nullable String widgetId) {
        // Null until the catalogue has loaded.
        return model == null ? null : model.getParametersDefinition(widgetId);
    }

    /**
     * Clearing requestSent lets the new request go out even if an earlier one is still pending.
     * Queued callbacks are kept and run after this load.
     */
    public void reset() {
        model = null;
        requestSent = false;
        context = getRpeModel().getUiContext();
        loadWidgetsModel();
    }

    @Nullable
    public RpeWidgetsModel getWidgetsModel() {
        return model;
    }

}

/*
 * Provides the comments sidebar of the document editor, whose content comes from a comments
 * controller that the sidebar model delivers asynchronously. Until that controller arrives, the
 * forwarding methods do nothing, and the save request and header menu items fall back to new
 * defaults. On first use, show() builds the widgets and queues its completion callback.
 * fillContent requests the controller; its callback fills the toolbar, panel and header menu, then
 * runs each queued callback once. update() drops the controller and container, so the next show()
 * builds the widgets again.
 */
package com.cydevia.alm.shared.dle.sidebar.comments;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleInitializationListener;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.persist.DleSubSaveRequest;
import com.cydevia.alm.shared.dle.sidebar.AbstractDleSidebar;
import com.cydevia.alm.shared.dle.sidebar.DleSidebarModel;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.ui.client.rpc.RPCCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleCommentsSidebar extends AbstractDleSidebar implements DleInitializationListener {

    public static final String ID = "comments";

    /**
     * Completion callbacks passed to show() before the controller was available. The list is
     * created on first need and emptied after the callbacks run.
     */
    private transient StrictListImpl<Runnable> initializationCallbacks;
    private transient DleCommentsController commentsController;
    /**
     * True from the controller request in fillContent until its callback runs. While it is true, a
     * second show() only queues its callback instead of building the widgets again.
     */
    private transient boolean waitingForCommentsController = false;

    @SuppressWarnings("unused")
    private DleCommentsSidebar() {
    }

    public DleCommentsSidebar(@NotNull DleSidebarModel sidebarModel) {
        super(sidebarModel);
        // Registers for onInitialize, so resolved comment marks are set up when the document model
        // initializes.
        getDleModel().addInitializationListener(this);
    }

    @Override
    @NotNull
    public String getId() {
        return ID;
    }

    /**
     * Initializes the visibility of resolved comment marks in the document.
     */
    @Override
    public void onInitialize() {
        DleCommentsController.initializeResolvedCommentMarksVisibility(getDleModel());
    }

    /**
     * Forwards the switch of resolved comments to the comments controller, if there is one.
     */
    public void onResolvedCommentsSwitched() {
        if (commentsController != null) {
            commentsController.onResolvedCommentsSwitched(context);
        }
    }

    @Override
    public void update(@NotNull DleSidebarModel upToDateModel) {
        // Clearing both fields makes the next show() take the first-use path and request a fresh
        // controller instead of reusing old content.
        this.commentsController = null;
        this.container = null;
    }

    @Override
    @NotNull
    public DleSidebarModel getSidebarModel() {
        return sidebarModel;
    }

    @Override
    public void show() {
        show((Runnable) null);
    }

    /**
     * With no controller yet, the callback is queued and later run by fireInitalizationCallbacks.
     * With a controller present, the content and menu are reattached and the callback runs right
     * after the sidebar is shown.
     */
    public void show(@Nullable Runnable initializationFinishedCallback) {
        if (commentsController == null) {
            if (waitingForCommentsController) {
                // Loading is already under way; this callback waits in the remembered list.
                rememberInitializationCallback(initializationFinishedCallback);
                return;
            }
            createMainWidgets();
            rememberInitializationCallback(initializationFinishedCallback);
            // Clearing the local stops the queued callback from also running immediately below,
            // before the controller exists.
            initializationFinishedCallback = null;
        } else {
            rpcPanel.setContent(commentsController.getUiProxy(null));
            header.setOptionsMenuItems(getHeaderMenuItems());
        }
        showSidebar();
        if (initializationFinishedCallback != null) {
            initializationFinishedCallback.run();
        }
    }

    @Override
    protected void fillContent() {
        waitingForCommentsController = true;
        sidebarModel.getCommentsController(new RPCCallback<DleCommentsController>() {
            @Override
            public void callback(final DleCommentsController result) {
                // The controller is stored and the widgets are filled inside a normal event
                // context of the document model, not directly in the RPC callback.
                sidebarModel.getDleModel().executeInContext().normal(new RunnableInContext<DleEventContext>() {
                    @Override
                    public void run(@NotNull DleEventContext eventContext) {
                        commentsController = result;
                        waitingForCommentsController = false;

                        toolbar.add(commentsController.getAddButtonForAllComments());

                        // An empty label stretched to full width serves as a divider after the add
                        // button in the toolbar.
                        final SharedLabel divider = context.create().simple().label("").setStylePrimaryName(
                                "cydevia-dle-Sidebar-Divider");
                        toolbar.add(divider);
                        toolbar.setSize(divider, "100%");

                        rpcPanel.setContent(commentsController.getUiProxy(null));
                        header.setOptionsMenuItems(getHeaderMenuItems());
                        // Runs after the content and menu items are set, so queued callbacks see a
                        // filled sidebar.
                        fireInitalizationCallbacks();
                    }
                });
            }
        }, rpcPanel);
    }

    @Override
    public void updateForChangedSelection(@NotNull DleEventContext eventContext) {
        if (commentsController != null) {
            commentsController.updateForChangedSelection(eventContext);
        }
    }

    @Override
    @NotNull
    protected StrictList<SharedMenuItem> getHeaderMenuItems() {
        return commentsController != null ? commentsController.getHeaderMenuItems() : new StrictListImpl<SharedMenuItem>();
    }

    private void rememberInitializationCallback(@Nullable Runnable initializationFinishedCallback) {
        if (initializationFinishedCallback != null) {
            if (this.initializationCallbacks == null) {
                this.initializationCallbacks = new StrictListImpl<Runnable>();
            }
            this.initializationCallbacks.add(initializationFinishedCallback);
        }
    }

    private void fireInitalizationCallbacks() {
        if (this.initializationCallbacks != null) {
            for (Runnable callback : this.initializationCallbacks) {
                callback.run();
            }

            // Clearing after the loop ensures each queued callback runs only once.
            this.initializationCallbacks.clear();
        }

    }

    /**
     * Forwards a click on a comment mark to the comments controller.
     */
    public void handleClickOnCommentMarker(@NotNull String elementId) {
        if (commentsController != null) {
            commentsController.handleClickOnCommentMarker(elementId);
        }
    }

    public void insertComment() {
        if (commentsController != null) {
            commentsController.insertComment(null);
        }
    }

    @NotNull
    @Override
    public DleSubSaveRequest createSaveRequest() {
        // Without a controller, a new comments save request is returned instead of the
        // controller's.
        return commentsController != null ? commentsController.createSaveRequest() : new DleCommentsSaveRequest();
    }

    @Nullable
    public DleCommentsController getCommentsController() {
        return commentsController;
    }

    @Override
    @NotNull
    public DleModel getDleModel() {
        return getSidebarModel().getDleModel();
    }

    @NotNull
    @Override
    protected String getMenuIcon() {
        return "/cydevia/ria/images/sidebars/comments.png";
    }

    @NotNull
    @Override
    protected String getMenuLabel(@NotNull final UiContext context) {
        return context.localization().getString("richtext.sidebar.panel.comments");
    }

    @NotNull
    @Override
    protected String getSidebarIcon() {
        return "/cydevia/ria/images/sidebars/commentsIcon.png";
    }

}

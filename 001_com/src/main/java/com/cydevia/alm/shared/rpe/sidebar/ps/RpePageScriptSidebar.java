/*
 * Provides the sidebar for editing a page script. Showing it builds the main widgets once, then
 * builds a fresh view inside the model's event context and places that view's panel in rpcPanel.
 * The view owns the tracking of pending edits, and this class forwards apply, clear and
 * problems-button refresh to it. Each forward checks for null, because no view exists until the
 * first show. Closing checks for unsaved edits and, if there are any, asks through a confirmation
 * dialog whether to apply or discard them before the model closes the sidebar.
 */
package com.cydevia.alm.shared.rpe.sidebar.ps;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.sidebar.AbstractRpeSidebar;
import com.cydevia.alm.shared.rpe.sidebar.RpeSidebarModel;
import com.cydevia.alm.shared.rpe.sidebar.pp.RpePageParametersCloseConfirmationDialog;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;

public class RpePageScriptSidebar extends AbstractRpeSidebar {

    public static final String ID = "pageScript";

    /**
     * Null until the first show, then replaced on every createAndShowView. Being transient, Java
     * serialization skips it.
     */
    transient RpePageScriptSidebarView view;

    @SuppressWarnings("unused")
    private RpePageScriptSidebar() {
        super();
    }

    public RpePageScriptSidebar(@NotNull RpeSidebarModel sidebarModel) {
        super(sidebarModel);
    }

    @NotNull
    @Override
    public String getId() {
        return ID;
    }

    @NotNull
    @Override
    protected String getSidebarIcon() {
        return "/cydevia/ria/images/sidebars/pageScriptIcon.png";
    }

    @NotNull
    @Override
    protected String getMenuIcon() {
        return "/cydevia/ria/images/sidebars/pageScript.png";
    }

    @NotNull
    @Override
    protected String getMenuLabel(@NotNull UiContext context) {
        return context.localization().getString("richtext.sidebar.panel.pageScript");
    }

    @Override
    public void show(@NotNull UiContext context) {
        // Returning early keeps a second show from rebuilding the view, which would drop the edits
        // in progress.
        if (isShown()) {
            return;
        }

        // A null container means the main widgets were never built. Only then is the context
        // stored, so later shows keep the first context.
        if (container == null) {
            this.context = context;
            createMainWidgets();
        }

        createAndShowView();

        showSidebar();

        // Runs after showSidebar so the area is refreshed once it is in place.
        view.refreshArea();
    }

    void createAndShowView() {
        // The view is built in the event context because it reads the current page script from it.
        // Each call replaces the previous view, together with its change tracker and any unsaved
        // edits.
        sidebarModel.getRpeModel().executeInContext().normal(new RunnableInContext<RpeEventContext>() {
            @Override
            public void run(@NotNull RpeEventContext eventContext) {
                view = new RpePageScriptSidebarView(RpePageScriptSidebar.this, eventContext);
                rpcPanel.setContent(view.mainPanel);
            }
        });
    }

    /**
     * Rebuilding discards unsaved text. A hidden sidebar is left alone, and the next show builds a
     * new view anyway.
     */
    public void refresh() {
        if (isShown()) {
            createAndShowView();
        }
    }

    public boolean areThereUnsavedChanges() {
        if (view != null && view.changes.areThereChanges()) {
            return true;
        }
        return false;
    }

    @Override
    protected void handleClose() {
        if (areThereUnsavedChanges()) {
            // Apply goes through the undoable path with widget refresh and then closes. Cancel
            // clears the dirty flag and widget decoration and then closes without touching the
            // model.
            new RpePageParametersCloseConfirmationDialog(context) {
                @Override
                protected void applyChanges() {
                    RpePageScriptSidebar.this.applyChanges(true);
                    sidebarModel.close();
                }

                @Override
                protected void cancelChanges() {
                    if (view != null) {
                        view.changes.clearChangedState();
                    }
                    sidebarModel.close();
                }
            }
            .show(container);
        } else {
            sidebarModel.close();
        }
    }

    /**
     * With refreshWidgets true, an undoable command is registered that also reruns the script and
     * reloads widgets. With false, only the script text is written. Nothing happens while there
     * are no pending edits.
     */
    public void applyChanges(boolean refreshWidgets) {
        if (view != null) {
            view.changes.applyChanges(refreshWidgets);
        }
    }

    public void clearChangedState() {
        if (view != null) {
            view.changes.clearChangedState();
        }
    }

    public void refreshProblemsButton() {
        if (view != null) {
            view.refreshProblemsButton();
        }
    }
}

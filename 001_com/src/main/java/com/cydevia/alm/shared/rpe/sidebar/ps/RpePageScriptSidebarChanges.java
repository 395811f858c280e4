/*
 * Tracks whether the page-script text has been edited and turns an edit into a model change. The
 * area's change handler calls handleChange, which sets the dirty flag, updates the bottom panel's
 * buttons and marks widgets as dirty. clearChangedState reverses all three and returns the
 * bookmarks from the clearing decoration, which become the widgets to reload. Applying either
 * registers a SetScriptCommand or writes the script directly without undo. The command's
 * constructor already performs the change, so the command stack only needs its undo and redo.
 */
package com.cydevia.alm.shared.rpe.sidebar.ps;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.commands.CommonUndoableCommand;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.RpeWidgetsLazyLoader;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetBookmark;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetDecoratorAction;
import com.cydevia.alm.shared.rpe.sidebar.pp.RpeSidebarBottomPanel;
import com.cydevia.alm.shared.rpe.sidebar.pp.WidgetDecorator;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;

class RpePageScriptSidebarChanges {

    @NotNull
    private final RpePageScriptSidebarView view;

    @NotNull
    public final RpeSidebarBottomPanel bottomPanel;

    @NotNull
    private final WidgetDecorator widgetDecorator;

    /**
     * True from the first edit until clearChangedState. While it is false, applyChanges does
     * nothing.
     */
    private boolean wasChange;

    /**
     * Captures the new text from the view and the old text from the model, and applies the new
     * text as soon as it is constructed.
     */
    static final class SetScriptCommand implements CommonUndoableCommand<RpeEventContext> {

        @NotNull
        final RpePageScriptSidebar sidebar;

        @NotNull
        private final String newScriptValue;

        @NotNull
        private final String oldScriptValue;

        @NotNull
        private final ImmutableStrictList<RpeWidgetBookmark> widgetsForReload;

        private SetScriptCommand(@NotNull RpePageScriptSidebar sidebar, @NotNull RpeEventContext eventContext, @NotNull ImmutableStrictList<RpeWidgetBookmark> widgetsForReload) {
            this.sidebar = sidebar;
            this.newScriptValue = sidebar.view.getValue();
            this.widgetsForReload = widgetsForReload;
            // Must be read before impl runs, otherwise the old value would already equal the new
            // one.
            this.oldScriptValue = eventContext.getPageScript().getScript();
            impl(eventContext, newScriptValue);
        }

        @Override
        public void undo(@NotNull RpeEventContext context) {
            impl(context, oldScriptValue);
        }

        @Override
        public void redo(@NotNull RpeEventContext context) {
            impl(context, newScriptValue);
        }

        /**
         * Writes the script, runs it and lazily loads the recorded widgets. On success the
         * problems button is refreshed whatever withoutErrors says, and a cancelled run is
         * ignored. The view is then resynced so that after an undo or redo it shows the model's
         * text with no pending edits.
         */
        private void impl(@NotNull RpeEventContext context, @NotNull String value) {
            context.getPageScript().setScript(value);

            new RpeWidgetsLazyLoader(context.getCommonModel(), widgetsForReload).executePageScriptAndLazyLoadWidgets(new RpeWidgetsLazyLoader.ScriptExecutionCallback() {
                @Override
                public void onSuccess(boolean withoutErrors) {
                    sidebar.refreshProblemsButton();
                }

                @Override
                public void onCancel() {
                }});

            // Undo or redo can run while no view exists, for example before the sidebar was ever
            // shown.
            if (sidebar.view != null) {
                sidebar.view.initAreaText(context.getPageScript());
                sidebar.view.sidebar.clearChangedState();
            }
        }
    }

    public RpePageScriptSidebarChanges(@NotNull RpePageScriptSidebarView view) {
        super();
        this.view = view;
        this.widgetDecorator = new WidgetDecorator(view.sidebar.getRpeModel());
        // Cancel drops the widget decoration and rebuilds the view from the model's script. The
        // rebuilt view gets a new tracker whose flag starts false, which discards the typed text.
        this.bottomPanel = new RpeSidebarBottomPanel(view.context) {

            @Override
            protected void applyChanges() {
                RpePageScriptSidebarChanges.this.applyChanges(true);
            }

            @Override
            protected void cancelChanges() {
                decorateAsClear();
                view.sidebar.createAndShowView();
            }
        };
    }

    void handleChange() {
        this.wasChange = true;
        // Passing true enables the panel's apply and cancel buttons for the pending edit.
        bottomPanel.updateButtons(wasChange);
        decorateAsDirty();
    }

    public boolean areThereChanges() {
        return wasChange;
    }

    public void applyChanges(boolean refreshWidgets) {
        if (!wasChange) {
            return;
        }
        // Reached only with pending edits. The boolean decides whether the change can be undone.
        forceApplyChanges(refreshWidgets);
    }

    private void forceApplyChanges(final boolean refreshWidgets) {
        // Cleared before the context call, and the bookmarks from the clear decoration are
        // captured for the command to reload.
        final ImmutableStrictList<RpeWidgetBookmark> widgetsForReload = clearChangedState();
        view.sidebar.getRpeModel().executeInContext().normal(new RunnableInContext<RpeEventContext>() {
            @Override
            public void run(@NotNull RpeEventContext context) {
                if (refreshWidgets) {
                    context.getCommonModel().getCommandStack().registerCommand(new SetScriptCommand(view.sidebar, context, widgetsForReload));
                } else {
                    // This path registers no command, so it cannot be undone, and the script is
                    // neither executed nor are any widgets reloaded.
                    context.getPageScript().setScript(view.getValue());
                }
            }
        });
    }

    @NotNull
    public ImmutableStrictList<RpeWidgetBookmark> clearChangedState() {
        this.wasChange = false;
        bottomPanel.updateButtons(wasChange);
        return decorateAsClear();
    }

    private void decorateAsDirty() {
        widgetDecorator.execute(RpeWidgetDecoratorAction.DIRTY);
    }

    @NotNull
    private ImmutableStrictList<RpeWidgetBookmark> decorateAsClear() {
        return widgetDecorator.execute(RpeWidgetDecoratorAction.CLEAR);
    }
}

/*
 * Tracks whether a widget's parameter editors hold edits that have not been applied yet, and turns
 * those edits into a command on the editor model. Callbacks from createCallback mark the state
 * dirty, which decorates the widget and updates the bottom panel's buttons. The panel's apply and
 * cancel buttons call back into applyChanges and cancelChanges. Page parameters defined through
 * the setup dialog are collected in savedPageParameters and passed, with the editor's parameter
 * map, to an RpeApplyWidgetParametersChangesCommand. Both applying and cancelling end in
 * clearChangedState, which resets the flag, empties the collected definitions and restores the
 * selected decoration.
 */
package com.cydevia.alm.shared.rpe.sidebar.widgets;

import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterEditorCallback;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterInternal;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetDecoratorAction;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetElementDelegate;
import com.cydevia.alm.shared.rpe.sidebar.pp.RpeSidebarBottomPanel;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RpeWidgetParametersChanges {

    @NotNull
    private final RpeWidgetParametersEditor editor;

    @NotNull
    public final RpeSidebarBottomPanel bottomPanel;

    /**
     * Page parameters defined through the setup dialog since the last apply or cancel, keyed by
     * the id confirmed in the dialog; they are passed to the apply command and emptied by
     * clearChangedState.
     */
    @NotNull
    private final StrictMap<String, RichPageParameterInternal> savedPageParameters = new StrictMapImpl<>();

    /**
     * Set by the first edit and reset only by clearChangedState; while it is false, applyChanges
     * sends nothing.
     */
    private boolean wasChange;

    public RpeWidgetParametersChanges(@NotNull RpeWidgetParametersEditor editor) {
        this.editor = editor;

        // The panel is built from the editor's UI context, so the editor's model must already be
        // assigned when this constructor runs; its apply button always asks for the widgets to be
        // refreshed.
        bottomPanel = new RpeSidebarBottomPanel(editor.model.getUiContext()) {

            @Override
            protected void applyChanges() {
                RpeWidgetParametersChanges.this.applyChanges(true);
            }

            @Override
            protected void cancelChanges() {
                RpeWidgetParametersChanges.this.cancelChanges();
            }
        };
    }

    @NotNull
    public ParameterEditorCallback createCallback() {
        // Each call returns a new adapter: value edits mark the state dirty, save requests open
        // the page parameter setup dialog, and dependency requests run a new
        // RpeParameterDependenciesHandler over the editor.
        return new ParameterEditorCallback.EmptyAdapter() {

            @Override
            public void valueChanged() {
                handleChange();
            }

            @Override
            public boolean isSaveSupported() {
                return true;
            }

            @Override
            public void saveParameter(@NotNull RichPageParameterInternal parameter) {
                // The dialog is given the clone, so the clone, not the passed instance, is what
                // gets configured and stored in savedPageParameters.
                saveParameterImpl(parameter.myClone());
            }

            @Override
            public void processDependencies() {
                new RpeParameterDependenciesHandler(editor).handle();
            }
        };
    }

    private void saveParameterImpl(@NotNull final RichPageParameterInternal parameter) {
        editor.model.executeInContext().normal(new RunnableInContext<RpeEventContext>() {

            @SuppressWarnings("unchecked")
            public void run(@NotNull RpeEventContext context) {
                // Page parameters for the null key are read inside the model context; the raw
                // double cast lets the values be typed as RichPageParameterInternal, and
                // toImmutable gives the dialog an immutable map to check ids against.
                ReadOnlyStrictMap<String, RichPageParameterInternal> pageParameters = (ReadOnlyStrictMap<String, RichPageParameterInternal>) (ReadOnlyStrictMap) context.getPageParameters()
                        .get(null).toImmutable();
                saveParameterImpl(parameter, pageParameters);
            }
        });
    }

    private void saveParameterImpl(@NotNull final RichPageParameterInternal parameter,
            @NotNull final ReadOnlyStrictMap<String, RichPageParameterInternal> pageParameters) {
        parameter.showParameterSetupDialog(editor.model.getUiContext(), editor.mainPanel,
                new ParameterEditorCallback.EmptyAdapter() {

                    @Override
                    public boolean isPageParameterDefinition() {
                        return true;
                    }

                    @Override
                    public boolean isIdUnique(@NotNull String id) {
                        // An id is free only if neither the existing page parameters nor
                        // definitions saved in this session use it; for example, after saving "p1"
                        // without applying, a second definition cannot reuse "p1".
                        return !pageParameters.containsKey(id) && !savedPageParameters.containsKey(id);
                    }

                    @Override
                    @Nullable
                    public String getId() {
                        // The parameter's label is offered as its starting id.
                        return parameter.label();
                    }

                    @Override
                    public void parameterSetupFinished(@NotNull String newId) {
                        // Finishing setup stores the definition and applies at once through
                        // forceApplyChanges, skipping the wasChange check, so the definition is
                        // applied even when no value was edited.
                        savedPageParameters.put(newId, parameter);
                        forceApplyChanges(true);
                    }
                });
    }

    private void handleChange() {
        // The dirty decoration runs only on the change from clean to dirty, so repeated edits do
        // not run the decorator again.
        if (!wasChange) {
            decorateAsDirty();
        }

        wasChange = true;
        bottomPanel.updateButtons(wasChange);
    }

    /**
     * Returns <code>true</code> if some changes were made in parameters. It can be false even after handleChange() was called. It could happened if changes were cancelled
     * or reset.
     */
    public boolean areThereChanges() {
        return wasChange;
    }

    public void applyChanges(final boolean refreshWidgets) {
        // With no value edits nothing is sent; definitions from the setup dialog never wait here
        // because they are applied directly.
        if (!wasChange) {
            return;
        }

        forceApplyChanges(refreshWidgets);
    }

    private void forceApplyChanges(final boolean refreshWidgets) {
        // Every parameter is validated before the command is built.
        editor.validate();

        editor.model.getContentModel().executeInContext().normal(new RunnableInContext<RpeEventContext>() {

            public void run(@NotNull RpeEventContext context) {
                // If the bookmark no longer resolves to a widget, no command is run, but the
                // changed state is still cleared below.
                RpeWidgetElementDelegate delegate = editor.delegateBookmark.get(context);
                if (delegate != null) {
                    RpeApplyWidgetParametersChangesCommand command = new RpeApplyWidgetParametersChangesCommand(
                            editor.model, delegate, editor.parameters, savedPageParameters, refreshWidgets);
                    editor.model.getCommandStack().executeHybridCommand(command);
                }

                // The changed state is cleared only after the command has been handed over.
                clearChangedState();
            }
        });
    }

    /**
     * Be careful and use this method only if you know what you are doing. It just clears state and possibly info about changed parameters made in UI. To apply such changes
     * you need to call <code>applyChanges()</code> before calling this one.
     */
    public void clearChangedState() {
        wasChange = false;
        savedPageParameters.clear();
        bottomPanel.updateButtons(wasChange);
        decorateAsSelected();
    }

    private void cancelChanges() {
        // The state is cleared first; the editor then rebuilds its parameters from the widget and
        // recreates its panel, which drops the unapplied edits.
        editor.model.getContentModel().executeInContext().normal(new RunnableInContext<RpeEventContext>() {

            public void run(@NotNull RpeEventContext context) {
                clearChangedState();
                editor.cancelChangesImpl(context);
            }
        });
    }

    public void decorateAsSelected() {
        executeDecoratorAction(RpeWidgetDecoratorAction.SELECTED);
    }

    private void decorateAsDirty() {
        executeDecoratorAction(RpeWidgetDecoratorAction.DIRTY);
    }

    public void clearDecorations() {
        executeDecoratorAction(RpeWidgetDecoratorAction.CLEAR);
    }

    /**
     * Each decoration runs in the model context and does nothing when the bookmark no longer
     * resolves to a widget.
     */
    private void executeDecoratorAction(@NotNull final RpeWidgetDecoratorAction action) {
        editor.model.executeInContext().normal(new RunnableInContext<RpeEventContext>() {

            public void run(@NotNull RpeEventContext context) {
                RpeWidgetElementDelegate delegate = editor.delegateBookmark.get(context);

                if (delegate == null) {
                    return;
                }

                action.execute(delegate.getDecorator(context), context.getUiContext().localization());
            }
        });
    }

}

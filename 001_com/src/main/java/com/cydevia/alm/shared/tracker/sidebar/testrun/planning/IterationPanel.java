/*
 * Shows one Iteration as a widget that is built lazily: a header with a 1-based label and a remove
 * icon, then a list editor of its parameters. getUiProxy builds the widget once and keeps the
 * UiContext it was given, and the label, icon and editor all rely on that context. The setters
 * record new values at any time, but they refresh the label or icon only once those exist. Edits
 * go through a ParameterDataSource, and getIteration writes them back before it returns the
 * iteration. A click on the remove icon flags a persisted iteration as removed and then runs the
 * remove callback.
 */
package com.cydevia.alm.shared.tracker.sidebar.testrun.planning;

import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.editor.ListEditor;
import com.cydevia.alm.shared.editor.ListEditorModel;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;
import com.cydevia.alm.shared.widget.simple.SharedImage;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.tracker.web.js.internal.editors.testparameters.AbstractParameterRowModel;
import com.cydevia.alm.tracker.web.js.internal.editors.testparameters.ParameterColumnModel;
import com.cydevia.alm.tracker.web.js.internal.editors.testparameters.ParameterDataSource;
import com.cydevia.alm.tracker.web.js.internal.editors.testparameters.PlanningParameterColumnModel;
import com.cydevia.portal.shared.testparameters.JSTestParameters;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a single iteration.
 */
public class IterationPanel implements HasUiProxy {

    /**
     * The model this panel edits; it is never replaced.
     */
    @NotNull
    private Iteration iteration;
    private boolean readOnly;
    private int iterationIndex;

    private boolean removeDisabled;
    /**
     * These UI fields are excluded from Java serialization and stay null until getUiProxy builds
     * the widget.
     */
    private transient Runnable removeCallback;
    private transient Runnable changeCallback;
    private transient UiContext context;
    private transient ParameterDataSource dataSource;
    private transient SharedPanel widget;
    private transient SharedImage removeIcon;
    private transient SharedLabel label;

    public IterationPanel(@NotNull Iteration iteration, int iterationIndex, boolean readOnly) {
        this.iteration = iteration;
        this.iterationIndex = iterationIndex;
        this.readOnly = readOnly;
    }

    @NotNull
    public IterationPanel setRemoveCallback(@Nullable Runnable removeCallback) {
        this.removeCallback = removeCallback;
        // This does nothing before the header exists; createHeader applies the current state when
        // it builds the icon.
        updateRemoveIcon();
        return this;
    }

    public void setChangeCallback(@Nullable Runnable changeCallback) {
        this.changeCallback = changeCallback;
    }

    @NotNull
    public IterationPanel setRemoveDisabled(boolean removeDisabled) {
        this.removeDisabled = removeDisabled;
        updateRemoveIcon();
        return this;
    }

    @NotNull
    public IterationPanel setIterationIndex(int iterationIndex) {
        this.iterationIndex = iterationIndex;
        // The label is refreshed only after createHeader has created it.
        updateLabel();
        return this;
    }

    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // The widget is built only once; later calls return the cached widget and ignore the
        // context passed in.
        if (widget == null) {
            this.context = context;
            widget = create();
        }
        return widget;
    }

    @NotNull
    private SharedPanel create() {
        SharedPanel iterationPanel = context.create().composite().verticalPanel()
                .setStylePrimaryName("cydevia-TestParameters-iterationPanel");
        SharedPanel header = createHeader();
        iterationPanel.add(header);
        iterationPanel.setSize(header, "100%");
        SharedWidget<?> parametersEditor = createParametersEditor();
        iterationPanel.add(parametersEditor);
        return iterationPanel;
    }

    @NotNull
    protected SharedPanel createHeader() {
        SharedPanel header = context.create().composite().horizontalPanel().setStyleProperty("width", "100%");

        SharedSimplePanel labelWrapper = context.create().composite().simplePanel();
        label = context.create().simple().label("").setStylePrimaryName("cydevia-TestParameters-iterationPanel-label");
        labelWrapper.setContent(label);
        header.add(labelWrapper);
        header.setSize(labelWrapper, "100%");
        // The text can be set only now that label exists.
        updateLabel();

        removeIcon = context.create().simple().image("/cydevia/ria/images/actions/reset.png");
        removeIcon.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                // canRemove is checked again at click time because the flags or callback may have
                // changed since the icon's visibility was last set. An unpersisted iteration is
                // not flagged; only the callback runs.
                if (canRemove()) {
                    if (iteration.isPersisted()) {
                        iteration.setRemoved();
                    }
                    removeCallback.run();
                }
            }
        }).setStylePrimaryName("cydevia-TestParameters-iterationPanel-removeIcon");
        header.add(removeIcon);
        // The label wrapper takes the remaining width and the icon gets a fixed 16px.
        header.setSize(removeIcon, "16px");
        updateRemoveIcon();
        return header;
    }

    protected void updateLabel() {
        if (label != null) {
            // The index is zero-based, so iterationIndex 0 appears as "1".
            String index = String.valueOf(iterationIndex + 1);
            label.setLabel(context.localization().getString("core.testing.planTestRun.testParameters.iterationLabel",
                    new String[] { index }));
        }
    }

    private void updateRemoveIcon() {
        if (removeIcon != null) {
            // The icon is shown or hidden with the "hidden" style name rather than being added or
            // removed.
            if (canRemove()) {
                removeIcon.removeStyleName("hidden");
            } else {
                removeIcon.addStyleName("hidden");
            }
        }
    }

    @NotNull
    private SharedWidget<?> createParametersEditor() {
        AbstractParameterRowModel.ParameterRowStyleModel styleModel = new AbstractParameterRowModel.ParameterRowStyleModel() {
            @Override
            public String getStyleForId(@NotNull String id) {
                // Only the "name" and "value" ids get a style; any other id gets null.
                switch (id) {
                case "name":
                    return "cydevia-TestParameters-parameterNameLabel-label";
                case "value":
                    return "cydevia-TestParameters-parameterValueField";
                default:
                    return null;
                }
            }

            @Override
            public boolean hasColon() {
                return true;
            }
        };
        // Parameters are read-only when the panel is read-only or when the iteration has been
        // partly executed.
        boolean readOnlyParameters = readOnly || iteration.isPartiallyExecuted();
        // The data source wraps the iteration's own parameter list, and saveParameters writes the
        // edits back to it.
        dataSource = new ParameterDataSource(new JSTestParameters(iteration.getParameters()), context,
                readOnlyParameters, styleModel);
        ParameterColumnModel columnModel = new PlanningParameterColumnModel(context);
        ListEditorModel editorModel = new ListEditorModel(columnModel, dataSource).setLiveUpdate(true);
        // The model needs the data source in its constructor, so the data source is linked back to
        // the model only afterwards.
        dataSource.setModel(editorModel);
        editorModel.setLiveUpdate(true);
        editorModel.addChangeHandler(new ListEditorModel.ChangeHandler() {

            @Override
            public void handleChange() {
                // changeCallback is read when each change happens, so it can be set or cleared
                // after the editor is built.
                if (changeCallback != null) {
                    changeCallback.run();
                }
            }
        });
        ListEditor editor = new ListEditor(editorModel, context);
        return editor.create();
    }

    private boolean canRemove() {
        // Removal needs all four: a callback, not disabled, a panel that is not read-only, and an
        // iteration that has not been executed.
        return removeCallback != null && !removeDisabled && !readOnly && !iteration.isExecuted();
    }

    public void updateIteration() {
        // dataSource exists only after getUiProxy has built the editor, so call this only after
        // the widget has been created.
        dataSource.saveParameters();
    }

    @NotNull
    public Iteration getIteration() {
        // Pending editor values are saved first so that the iteration returned includes the user's
        // edits.
        updateIteration();
        return iteration;
    }

}

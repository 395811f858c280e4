/*
 * Row model for one parameter value: a name cell, a value input and a control cell that holds an
 * overwrite button for inherited parameters. The value input is enabled only when the row is not
 * read-only and the parameter is its own or overwritten. Pressing overwrite marks the parameter
 * overwritten, enables the input and disables the button. Under live update, each edit writes the
 * value into the parameter; otherwise callers read it back through getCellValue.
 */
package com.cydevia.alm.tracker.web.js.internal.editors.testparameters;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.editor.ListEditorModel;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.input.SharedInput;
import com.cydevia.portal.shared.testparameters.JSTestParameter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ParameterRowModel extends AbstractParameterRowModel {

    /**
     * Set during construction by createCells; handleOverride and getCellValue use it afterwards.
     */
    @Nullable
    private SharedInput valueArea;
    @Nullable
    private SharedButton overwriteButton;
    /**
     * When true, both the value input and the overwrite button are disabled.
     */
    private boolean readOnly;

    ParameterRowModel(@NotNull JSTestParameter parameter, @NotNull UiContext context, @NotNull ListEditorModel.ListEditorDataSource dataSource, boolean readOnly, @NotNull ParameterRowStyleModel styleModel) {

        super(context, parameter, dataSource, styleModel);
        this.readOnly = readOnly;
        createCells();
    }

    private void createCells() {

        cells.put("name", createName());
        cells.put("value", createValue());
        cells.put("control", createControl());
    }

    @NotNull
    private SharedWidget<?> createValue() {

        final SharedInput valueArea = context.create().input().plain();
        String style = styleModel.getStyleForId("value");
        if (style != null) {
            valueArea.setStylePrimaryName(style);
        }
        // Example: an inherited, not overwritten parameter starts disabled. After handleOverride
        // it becomes enabled, and in read-only mode the button cannot be clicked.
        valueArea.setEnabled(!readOnly && (!parameter.isInherited() || parameter.isOverwritten()));
        String value = parameter.getValue();
        // Empty values are not set, so the input keeps its default empty content.
        if (!StringUtils.isEmpty(value)) {
            valueArea.setValue(value);
        }
        SharedEventHandler handler = new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {

                ListEditorModel model = dataSource.getModel();
                if (model != null) {
                    // Without live update the parameter is left unchanged, but the model is still
                    // told that something changed.
                    if (model.isLiveUpdate()) {
                        parameter.setValue(valueArea.getValue());
                        parameter.setModified(true);
                    }
                    model.handleChange();
                }
            }
        };
        valueArea.setChangeHandler(handler);
        this.valueArea = valueArea;
        return valueArea;
    }

    private SharedWidget<?> createControl() {

        // Non-inherited parameters get an empty panel, so the control column still has a widget.
        if (parameter.isInherited()) {
            SharedButton overwriteButton = context.create().button().plain().setStylePrimaryName("cydevia-TestParameters-overwriteCell");
            overwriteButton.setIcon("/cydevia/ria/images/rpe/edit-icon.png");
            overwriteButton.setTitle(context.localization().getString("core.testing.planTestRun.testParameters.overwriteParameterTooltip"));
            overwriteButton.addClickHandler(new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {

                    handleOverride();
                }
            });
            overwriteButton.setEnabled(!readOnly);
            this.overwriteButton = overwriteButton;
            return overwriteButton;
        }
        return context.create().composite().simplePanel();
    }

    /**
     * One-way switch: the guard makes repeated calls do nothing, and nothing here clears the
     * overwritten flag.
     */
    protected void handleOverride() {

        if (!parameter.isOverwritten()) {
            parameter.setOverwritten(true);
            if (valueArea != null) {
                valueArea.setEnabled(true);
            }
            if (overwriteButton != null) {
                overwriteButton.setEnabled(false);
            }
        }
    }

    /**
     * Value rows can never be removed or be new, so remove does nothing.
     */
    @Override
    public boolean isRemovable() {
        return false;
    }

    @Override
    public boolean isRemoved() {
        return false;
    }

    @Override
    public boolean isNew() {
        return false;
    }

    @Override
    public void remove() {
    }

    @Nullable
    @Override
    public String getCellValue(@NotNull String id) {

        switch (id) {
            case "name":
                return parameter.getName();
            case "value":
                // Read from the widget rather than from the parameter, so edits are visible even
                // when live update is off.
                if (valueArea != null) {
                    return valueArea.getValue();
                }
                return null;
            default:
                return null;
        }
    }
}

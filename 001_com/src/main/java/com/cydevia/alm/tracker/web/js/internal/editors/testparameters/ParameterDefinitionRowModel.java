/*
 * Row model for one parameter definition: an editable name cell plus a fixed type label. One
 * constructor wraps an existing parameter. The other creates a parameter from a name, marks the
 * row new and flags the parameter as added. Removal only sets a flag, which
 * ParameterDefinitionDataSource reads when saving.
 */
package com.cydevia.alm.tracker.web.js.internal.editors.testparameters;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.editor.ListEditorModel;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.portal.shared.testparameters.JSTestParameter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ParameterDefinitionRowModel extends AbstractParameterRowModel {

    /**
     * Set only by the new-row constructor; getName prefers it over the parameter's own name.
     */
    @Nullable
    private String name;
    private boolean isNew;
    private boolean removed;

    protected ParameterDefinitionRowModel(@NotNull UiContext context, @NotNull JSTestParameter parameter, @NotNull ListEditorModel.ListEditorDataSource dataSource, @NotNull ParameterRowStyleModel styleModel) {

        super(context, parameter, dataSource, styleModel);
        createCells();
    }

    ParameterDefinitionRowModel(@NotNull UiContext context, @NotNull String name, @NotNull ListEditorModel.ListEditorDataSource dataSource, @NotNull ParameterRowStyleModel styleModel) {

        super(context, new JSTestParameter(name, null), dataSource, styleModel);
        this.name = name;
        isNew = true;
        // Flagged added so that, if the row is removed before saving, processRows drops the
        // parameter instead of flagging it. The dialog also counts it as a change.
        parameter.setAdded(true);
        createCells();
    }

    protected void createCells() {

        cells.put("name", createName());
        cells.put("type", createTypeCombo());
    }

    @NotNull
    private SharedWidget<?> createTypeCombo() {
        return context.create().simple().label(context.localization().getString("core.testing.testParameters.type.string"));
    }

    @Override
    public boolean isRemovable() {
        // Read-only parameters cannot be removed from the editor.
        return !parameter.isReadOnly();
    }

    @Override
    public boolean isRemoved() {
        return removed;
    }

    @Override
    public boolean isNew() {
        return isNew;
    }

    @Override
    public void remove() {
        // Only sets the flag; the data source acts on it when saving.
        removed = true;
    }

    @Nullable
    protected String getName() {
        return name != null ? name : parameter.getName();
    }

    @Nullable
    @Override
    public String getCellValue(@NotNull String id) {

        switch (id) {
            case "name":
                return getName();
            case "type":
                // The type cell always reports the single string type, whatever the parameter
                // holds.
                return context.localization().getString("core.testing.testParameters.type.string");
            default:
                return null;
        }
    }

    @NotNull
    public JSTestParameter getParameter() {

        return parameter;
    }

}

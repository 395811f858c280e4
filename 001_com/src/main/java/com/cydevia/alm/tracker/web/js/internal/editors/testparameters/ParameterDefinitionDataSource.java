/*
 * Connects the parameter definition list editor to a JSTestParameters object and writes the
 * editor's state back into it on save. Row models are ParameterDefinitionRowModel instances that
 * are kept in the inherited rows and activeRows lists. Removing a row flags it, and removing a new
 * row also drops it from rows. saveParameters matches each row to a parameter by name and then
 * applies the adding row's pending name. createAddingRow must run before removeRow or
 * saveParameters, because both use the addingRow field it sets.
 */
package com.cydevia.alm.tracker.web.js.internal.editors.testparameters;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.editor.ListEditorModel;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.item.SharedItem;
import com.cydevia.alm.shared.widget.item.SharedItemImpl;
import com.cydevia.portal.shared.testparameters.JSTestParameter;
import com.cydevia.portal.shared.testparameters.JSTestParameters;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ParameterDefinitionDataSource extends AbstractParameterDataSource {

    /**
     * Set only by createAddingRow. removeRow and saveParameters call it directly, so the list
     * editor must have created its adding row before either runs.
     */
    private AbstractParameterDefinitionAddingRow addingRow;

    public ParameterDefinitionDataSource(@NotNull JSTestParameters parameters, @NotNull UiContext context, @NotNull AbstractParameterRowModel.ParameterRowStyleModel styleModel) {

        super(parameters, context, styleModel);
        init();
    }

    @NotNull
    @Override
    public ListEditorModel.ListEditorRowModel getRowModel(@NotNull JSTestParameter parameter) {

        return new ParameterDefinitionRowModel(context, parameter, this, styleModel);
    }

    @NotNull
    @Override
    public ListEditorModel.ListEditorRowModel addRow(@NotNull ListEditorModel.ListEditorRowModel newRow) {

        // New rows go into rows, which processRows scans at save time, as well as into activeRows.
        rows.add(newRow);
        activeRows.add(newRow);
        return newRow;
    }

    @Override
    public void removeRow(@NotNull ListEditorModel.ListEditorRowModel row) {

        // Rows are only flagged here. A new row is also dropped from rows, so its parameter is
        // never saved. An existing row stays so processRows can flag its parameter for removal.
        // The adding row's updateComboState runs after the row set has changed.
        row.remove();
        if (row.isNew()) {
            rows.remove(row);
        }
        activeRows.remove(row);
        addingRow.updateComboState();
    }

    @Nullable
    @Override
    public ListEditorModel.ListEditorAddingRow createAddingRow(@NotNull ListEditorModel model) {

        // Stored so removeRow and saveParameters can reach it; subclasses choose the concrete row
        // by overriding createRow.
        addingRow = createRow(model);
        return addingRow;
    }

    /**
     * Hook for the concrete adding row; ParameterDefinitionDialog overrides it to build a row with
     * a combo that knows the project id.
     */
    @NotNull
    protected AbstractParameterDefinitionAddingRow createRow(@NotNull ListEditorModel model) {

        return new ParameterDefinitionAddingRow(model, context);
    }

    @NotNull
    public ImmutableStrictList<SharedItem> getAvailableTypes() {

        return getAvailableTypes(context);
    }

    @NotNull
    public static ImmutableStrictList<SharedItem> getAvailableTypes(@NotNull UiContext context) {

        // Only one type, the localized string type, is ever offered.
        List<SharedItem> types = new ArrayList<>();
        types.add(new SharedItemImpl(context.localization().getString("core.testing.testParameters.type.string")));
        return new ImmutableStrictList<>(types);
    }

    @NotNull
    public JSTestParameters saveParameters() {

        // Row edits are applied first. The adding row's text is then added only if it is valid and
        // non-empty, so a name typed but never confirmed is still saved. The result is the
        // parameters object given to the constructor.
        List<JSTestParameter> parameterList = processRows();
        if (addingRow.isValid() && !addingRow.isEmpty()) {
            manageAddingRow(parameterList);
        }
        return parameters;
    }

    @NotNull
    private List<JSTestParameter> processRows() {

        List<JSTestParameter> parameterList = parameters.getParameters();
        List<JSTestParameter> toRemove = new ArrayList<>();
        // Each row is matched to the first parameter with the same name. Example: for a removed
        // row "a" whose parameter existed before and was not added, setRemove(true) is called and
        // "a" stays in the list. If the row is new or the parameter is flagged added, "a" is
        // dropped instead.
        for (ListEditorModel.ListEditorRowModel row : rows) {
            boolean found = false;
            for (JSTestParameter parameter : parameterList) {
                String parameterName = parameter.getName();
                if (parameterName != null && parameterName.equals(row.getCellValue("name"))) {
                    if (row.isRemoved()) {
                        if (row.isNew() || parameter.isAdded()) {
                            toRemove.add(parameter);
                        } else {
                            parameter.setRemove(true);
                        }
                    } else {
                        // A row that is still present clears any earlier remove flag, which undoes
                        // a removal made in an earlier save.
                        parameter.setRemove(false);
                    }
                    found = true;
                    break;
                }
            }

            // A row with no matching parameter adds its own parameter only if it is new, not
            // removed and has a name. The cast assumes that such rows are
            // ParameterDefinitionRowModel instances.
            if (!found && !row.isRemoved() && row.isNew()) {
                String name = row.getCellValue("name");
                if (name != null) {
                    ParameterDefinitionRowModel rowModel = (ParameterDefinitionRowModel) row;
                    parameterList.add(rowModel.getParameter());
                }
            }
        }
        // Deletion waits until after the loop so the list is not changed while it is being
        // iterated.
        parameterList.removeAll(toRemove);
        return parameterList;
    }

    private void manageAddingRow(@NotNull List<JSTestParameter> parameterList) {

        String addingRowName = addingRow.getName();
        // Null or whitespace-only names are ignored.
        if (addingRowName == null || StringUtils.isEmptyTrimmed(addingRowName)) {
            return;
        }

        boolean found = false;
        for (JSTestParameter parameter : parameterList) {
            // A parameter with the same name is revived by clearing its remove flag rather than
            // being added twice.
            if (addingRowName.equals(parameter.getName())) {
                found = true;
                parameter.setRemove(false);
                break;
            }
        }

        if (!found) {
            // Otherwise a new parameter with a null value is added and flagged as added, which
            // makes the dialog's change check report it.
            JSTestParameter parameter = new JSTestParameter(addingRowName, null);
            parameter.setAdded(true);
            parameterList.add(parameter);
        }
    }
}

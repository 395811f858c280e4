/*
 * Lets a user edit a custom enumeration parameter in a dialog. The dialog holds a list editor of
 * value/name rows, seeded from the parameter's enumeration map, and checkboxes for allowing
 * multiple values and allowing no value. initialize builds these widgets from the parameter's
 * current state, and createContent places them in a scroll panel and the shared panel. handleOk
 * writes the edited rows, the pending new row and both checkbox states back into the parameter and
 * refreshes its UI. The editor and checkboxes must exist before createContent runs, since it
 * places them directly.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.enumeration;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterEditorCallback;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterSetupDialog;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.editor.ListEditor;
import com.cydevia.alm.shared.editor.ListEditorModel;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.button.SharedCheckbox;
import com.cydevia.alm.shared.widget.composite.SharedScrollPanel;
import com.cydevia.alm.tracker.web.js.internal.editors.testparameters.AbstractParameterRowModel;
import com.cydevia.portal.shared.testparameters.JSTestParameter;
import com.cydevia.portal.shared.testparameters.JSTestParameters;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class CustomEnumParameterSetupDialog extends ParameterSetupDialog<CustomEnumParameterImpl> {

    /**
     * Built in initialize and read again in handleOk and createEnumerationSection; it stays null
     * until initialize has run.
     */
    private ListEditor editor;
    private SharedCheckbox allowMultipleValues;
    private SharedCheckbox allowNoValue;

    /**
     * Element at HTML.
     */
    public static final String CUSTOM_ENUM_ITEMS_DEBUG_ID = "cydevia-CustomEnumParameterSetup-customItems";
    /**
     * Element at HTML.
     */
    public static final String ALLOW_NO_VALUES_DEBUG_ID = "cydevia-CustomEnumParameterSetup-allowNoValue";
    /**
     * Element at HTML.
     */
    public static final String ALLOW_MULTIPLE_VALUES_DEBUG_ID = "cydevia-CustomEnumParameterSetup-allowMultipleValues";

    public CustomEnumParameterSetupDialog(@NotNull final CustomEnumParameterImpl parameter, @NotNull final UiContext context,
                                          @NotNull final ParameterEditorCallback callback) {
        super(parameter, context, callback);
        dialog.setWidth(460);
        dialog.setHeight(440);
    }

    @Override
    protected void initialize() {
        allowMultipleValues = context.create().button().checkbox()
                .setLabel(context.localization().getString("richpages.parameterSetupDialog.allowMultipleValues"))
                .ensureDebugId(ALLOW_MULTIPLE_VALUES_DEBUG_ID);
        allowNoValue = context.create().button().checkbox()
                .setLabel(context.localization().getString("richpages.parameterSetupDialog.allowNoValues"))
                .ensureDebugId(ALLOW_NO_VALUES_DEBUG_ID);
        // The data source gets the current map converted to rows, and a style model that adds no
        // styling or colon.
        final CustomEnumParameterDataSource dataSource =
                new CustomEnumParameterDataSource(convertMapToJsParameters(parameter.enumerations()), context, createStyleModel());
        // Live update is turned off, and handleOk reads the data source rows and the adding row
        // itself when the dialog is confirmed.
        final ListEditorModel editorModel = new ListEditorModel(new CustomEnumParameterColumnModel(context), dataSource)
                .setLiveUpdate(false);
        editor = new ListEditor(editorModel, context);
        allowMultipleValues.setValue(parameter.getAllowMultipleValues());
        allowNoValue.setValue(parameter.allowNoValue);
        super.initialize();
    }

    @NotNull
    private JSTestParameters convertMapToJsParameters(@NotNull final StrictMap<String, String> enumerations) {
        final List<JSTestParameter> parameters = new ArrayList<>();
        for (Map.Entry<String, String> entry : enumerations.entrySet()) {
            parameters.add(new JSTestParameter(entry.getValue(), entry.getKey()));
        }
        return new JSTestParameters(parameters);
    }

    @Override
    protected void createContent() {
        createEnumerationSection();
        dialog.setContent(panel);
    }

    private void createEnumerationSection() {
        final SharedScrollPanel scrollPanel = context.create().composite().scroll()
                .setStylePrimaryName("cydevia-CustomEnumParameter-setupDialog-scrollPanel")
                .ensureDebugId(CUSTOM_ENUM_ITEMS_DEBUG_ID);
        scrollPanel.setHorizontalScrollbarCanBeVisible(true).setVerticalScrollbarCanBeVisible(true);
        scrollPanel.setContent(editor.create());
        panel.add("", scrollPanel);
        panel.add("", allowMultipleValues);
        panel.add("", allowNoValue);
    }

    @NotNull
    private AbstractParameterRowModel.ParameterRowStyleModel createStyleModel() {
        return new AbstractParameterRowModel.ParameterRowStyleModel() {
            @Override
            public String getStyleForId(@NotNull String id) {
                return null;
            }

            @Override
            public boolean hasColon() {
                return false;
            }
        };
    }

    @Override
    protected boolean handleOk() {
        // The base checks run first; when they fail, the parameter is left untouched and false is
        // returned.
        if (!super.handleOk()) {
            return false;
        }

        final List<ListEditorModel.ListEditorRowModel> rows = editor.getModel().getDataSource().getRows();
        final StrictMap<String, String> enumerations = parameter.enumerations();
        // The map is rebuilt from the editor rows, so entries missing from the rows are dropped.
        // Rows apply in order: a later row with the same value overwrites an earlier one, and a
        // removed row deletes what an earlier row in this loop stored under its value. For
        // example, rows (b, Beta) then removed (b, Old) leave no b entry.
        enumerations.clear();

        for (ListEditorModel.ListEditorRowModel row : rows) {
            // The value goes through ObjectUtils.notNull, while the name gets no such check and
            // may be stored as null.
            final String value = ObjectUtils.notNull(row.getCellValue("value"));
            final String name = row.getCellValue("name");
            if (row.isRemoved()) {
                enumerations.remove(value);
            } else {
                enumerations.put(value, name);
            }
        }

        // The pending adding row is cast to CustomEnumParameterAddingRow, so the editor model must
        // supply a row of that type.
        final String addingName = ((CustomEnumParameterAddingRow) ObjectUtils.notNull(editor.getModel().getAddingRow())).getName();
        final String addingValue = ((CustomEnumParameterAddingRow) ObjectUtils.notNull(editor.getModel().getAddingRow())).getValue();

        // The pending row is added only when both fields are filled and neither its value nor its
        // name is already used. With {a=Alpha}, a pending row with value b and name Alpha is
        // skipped because the name already exists.
        if (!addingName.isEmpty() && !addingValue.isEmpty()
                && !enumerations.containsKey(addingValue) && !enumerations.containsValue(addingName)) {
            enumerations.put(addingValue, addingName);
        }

        parameter.allowNoValue = allowNoValue.getValue();
        parameter.setAllowMultipleValues(allowMultipleValues.getValue());
        // updateUi runs last, so it sees both the rebuilt map and the new flag values.
        parameter.updateUi();
        return true;
    }
}

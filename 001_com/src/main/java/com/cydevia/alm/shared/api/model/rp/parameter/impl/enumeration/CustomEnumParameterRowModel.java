/*
 * Row model for one enumeration item in the list editor. createCells fills the value cell with a
 * label and the name cell through the base createName, and getCellValue answers the name and value
 * ids with null for any other id.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.enumeration;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.editor.ListEditorModel;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.tracker.web.js.internal.editors.testparameters.AbstractParameterRowModel;
import com.cydevia.alm.tracker.web.js.internal.editors.testparameters.ParameterDefinitionRowModel;
import com.cydevia.portal.shared.testparameters.JSTestParameter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CustomEnumParameterRowModel extends ParameterDefinitionRowModel {

    private String value;
    public static final String valueDebugId = "cydevia-CustomEnumParameterRowModel-value";

    public CustomEnumParameterRowModel(UiContext context, JSTestParameter parameter, ListEditorModel.ListEditorDataSource dataSource, AbstractParameterRowModel.ParameterRowStyleModel styleModel) {
        super(context, parameter, dataSource, styleModel);
    }

    /**
     * Only the value and name cells are created here.
     */
    @Override
    protected void createCells() {
        cells.put("value", createValue());
        cells.put("name", createName());
    }

    /**
     * The full value is shown both as the label text and as its tooltip. Its style comes from the
     * style model's value id; for example, rows added from the adding row get
     * "cydevia-TestParameters-columns-name", and a null style leaves the label's default.
     */
    @NotNull
    protected SharedWidget<?> createValue() {
        final String value = parameter.getValue();

        final SharedLabel parameterValueLabel = context.create().simple().label(value).setTitle(value).ensureDebugId(valueDebugId);

        final String style = styleModel.getStyleForId("value");
        if (style != null) {
            parameterValueLabel.setStylePrimaryName(style);
        }
        return parameterValueLabel;
    }

    @Override
    @Nullable
    public String getCellValue(@NotNull String id) {
        switch (id) {
            case "name": {
                return getName();
            }
            case "value": {
                return getValue();
            }
            default: {
                return null;
            }
        }
    }

    /**
     * The value field is preferred when non-null; otherwise the parameter's own value is returned.
     */
    @Nullable
    protected String getValue() {
        return value != null ? value : parameter.getValue();
    }

}

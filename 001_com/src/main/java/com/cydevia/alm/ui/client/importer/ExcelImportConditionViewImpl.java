/*
 * Edits one import condition as a single grid row: a label, a column combo, a condition combo and
 * an argument text box. The model fills both combos through the setters, which set ignoreChanges
 * so that filling them is not reported as a user edit. Only a change of condition is pushed to the
 * model. The chosen column and the argument are read on demand through getColumn and getArgument.
 */
package com.cydevia.alm.ui.client.importer;

import com.cydevia.alm.ui.shared.importer.ExcelImportConditionDescriptor;
import com.cydevia.alm.ui.shared.importer.ExcelImportConditionModel;
import com.cydevia.alm.ui.shared.importer.ExcelImportConditionView;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JComboBox.ComboBoxItem;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;

public class ExcelImportConditionViewImpl extends HTMLJsContainerWidget implements ExcelImportConditionView {
    private HTMLComposite composite;
    private ExcelImportConditionModel model;
    private JComboBox<String> columnCombo;
    private boolean ignoreChanges;
    private JComboBox<String> conditionCombo;
    private JTextBox argumentsTextBox;

    public ExcelImportConditionViewImpl() {
        composite = new HTMLComposite();
        // Four grid columns, so the label and the three inputs share one row.
        composite.setLayout(new GridLayout(4, "0", null, null, true));
        registerChild(composite);

        HTMLSimpleContainer columnLab = new HTMLSimpleContainer(Localization.getString("dialog.excelImport.page2.column"));
        columnLab.setStyles("color: black; white-space: nowrap; text-vertical-align: top; padding-top: 2px;");
        composite.addChild(columnLab, new GridLayout.Data(null, "font-weight: bold; padding: 0px 5px 2px 0px;", "valign=\"top\""));

        // This combo has no listener; the model reads its value only through getColumn.
        columnCombo = new JComboBox<String>(null, null, 100, false, false);
        composite.addChild(columnCombo, new GridLayout.Data(null, "padding: 0px 2px 2px 0px;"));

        conditionCombo = new JComboBox<String>(null, null, 200, false, false);
        composite.addChild(conditionCombo, new GridLayout.Data(null, "padding: 0px 2px 2px 0px;"));
        conditionCombo.addListener(new JComboBox.Listener() {
            @Override
            public void selectionChanged() {
                if (!ignoreChanges) {
                    // Passes the selected item's data, which setConditionIdAndAllowed sets to the
                    // map key, so the model gets a condition id, not a display name.
                    model.conditionIdChanged(conditionCombo.getSelectedItemData());
                }
            }
            @Override
            public void openChanged() {
            }
        });

        argumentsTextBox = new JTextBox(null, null, false, false, null);
        composite.addChild(argumentsTextBox, new GridLayout.Data(null, "padding: 0px 2px 2px 0px;"));
    }



    @Override
    public void render(IHTMLJsBuilder b) {
        composite.render(b);
    }

    @Override
    public void setColumnAndAllowed(String column, ArrayList<String> allowedColumns) {
        // Each column name serves as its own label, value and data.
        List<ComboBoxItem<String>> l = new ArrayList<ComboBoxItem<String>>();
        for (String c : allowedColumns) {
            l.add(new ComboBoxItem<String>(c, c, null, null, c, null));
        }
        try {
            ignoreChanges = true;
            columnCombo.setItems(l);
            // Items are set before select so the requested column is already in the list;
            // ignoreChanges is restored in finally even if either call throws.
            columnCombo.select(column);
        } finally {
            ignoreChanges = false;
        }
    }

    @Override
    public String getColumn() {
        return columnCombo.getValue();
    }

    @Override
    public void connect(ExcelImportConditionModel m) {
        this.model = m;
    }

    @Override
    public void setConditionIdAndAllowed(String conditionId, LinkedHashMap<String, ExcelImportConditionDescriptor> allowedConditions) {
        List<ComboBoxItem<String>> l = new ArrayList<ComboBoxItem<String>>();
        // The LinkedHashMap keeps the conditions in the model's order; each entry shows the
        // descriptor's name and tooltip and carries its key.
        for (Entry<String, ExcelImportConditionDescriptor> e : allowedConditions.entrySet()) {
            ExcelImportConditionDescriptor d = e.getValue();
            l.add(new ComboBoxItem<String>(d.getName(), e.getKey(), null, d.getTooltip(), e.getKey(), null));
        }
        try {
            ignoreChanges = true;
            conditionCombo.setItems(l);
            conditionCombo.select(conditionId);
        } finally {
            ignoreChanges = false;
        }
    }

    @Override
    public void setArgument(String argument) {
        // The text box has no listener, so no ignoreChanges guard is needed here.
        argumentsTextBox.setValue(argument);
    }

    @Override
    public String getArgument() {
        return argumentsTextBox.getValue();
    }

    @Override
    public void setArgumentVisible(boolean visible) {
        argumentsTextBox.setVisible(visible);
    }


    /**
     * Not wrapped in ignoreChanges, so any selectionChanged the condition combo raises here
     * reaches the model, which must therefore already be connected.
     */
    public void select(String firstTestStepColumnSelected, String condition) {
        columnCombo.select(firstTestStepColumnSelected);
        conditionCombo.selectByValue(condition);
    }
}

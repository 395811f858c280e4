/*
 * Builds the header of a table rule as a sentence of labels with two combos. One combo chooses how
 * the table conditions combine (any or all). The other chooses whether they are matched against
 * the whole table or only its heading row. Below the sentence sits a conditions editor that works
 * on the rule's table conditions. Combo changes are written into the rule at once;
 * fillTemplateValues copies the rule into the combos and updateModel copies the combos into the
 * rule, and both need create() to have run first because the combos are only built there.
 */
package com.cydevia.alm.ui.client.importer;

import com.cydevia.portal.shared.importer.JSCondition;
import com.cydevia.portal.shared.importer.JSConditionsJunction;
import com.cydevia.portal.shared.importer.JSTableScope;
import com.cydevia.portal.shared.importer.JSWordImportData;
import com.cydevia.portal.shared.importer.JSWorkItemsTableRule;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TableSelectorCondition {

    /**
     * The rule this editor reads from and writes to; both combos store their selections here.
     */
    @NotNull
    private JSWorkItemsTableRule tableWorkItemRule;
    /**
     * Null until create(); offers TABLE and HEADING_ROW.
     */
    private JComboBox<JSTableScope> tableConditionsScopeCombo;
    private JComboBox<JSConditionsJunction> startJunctionCombo;
    @NotNull
    private JSWordImportData importData;
    @NotNull
    private HTMLComposite container;

    public TableSelectorCondition(@NotNull JSWorkItemsTableRule tableWorkItemRule, @NotNull JSWordImportData importData, @NotNull HTMLComposite container) {
        this.tableWorkItemRule = tableWorkItemRule;
        this.importData = importData;
        this.container = container;
    }

    public void create() {
        HTMLComposite boundaryComposite = new HTMLComposite();
        // Grey row layout that frames the sentence and the conditions editor together.
        boundaryComposite.setLayout(new RowLayout(true, "5", null, "background:rgb(233,233,233)"));
        container.addChild(boundaryComposite, null);

        HTMLComposite startsComposite = new HTMLComposite();
        // Six columns hold exactly the six cells added below, in order: two labels, the junction
        // combo, a third label, the scope combo and the colon. This keeps the whole sentence on
        // one grid row.
        startsComposite.setLayout(new GridLayout(6, "5", null, null, false));
        boundaryComposite.addChild(startsComposite, null);

        startsComposite.addChild(getMarkTablesFromAs(), new GridLayout.Data(WorkItemRuleWidget.css().Text()));
        startsComposite.addChild(getMarkTablesFromAsIf(), new GridLayout.Data(WorkItemRuleWidget.css().Text()));

        createStartJunctionCombo(startsComposite);

        startsComposite.addChild(getMarkTablesFromAsIfOfCondition(), new GridLayout.Data(WorkItemRuleWidget.css().Text()));
        createTableConditionCombo(startsComposite);

        startsComposite.addChild(getColonOrEmpty(), new GridLayout.Data(WorkItemRuleWidget.css().Text()));

        // The conditions editor is added to the boundary composite under the grid, not into the
        // grid itself.
        createConditionWidget(importData, boundaryComposite);
    }

    private void createConditionWidget(@NotNull JSWordImportData importData, @NotNull HTMLComposite boundaryComposite) {
        // The available conditions come from the import data's table-condition list, and the
        // rule's own table-condition list is passed as the third argument.
        List<JSCondition> conditions = importData.getTableConditions();
        ConditionsWidget conditionsWidget = new ConditionsWidget(conditions, importData.getStyles(), tableWorkItemRule.getTableConditions());

        boundaryComposite.addChild(conditionsWidget, null);
    }

    private void createTableConditionCombo(@NotNull HTMLComposite startsComposite) {
        // Width 140, with items from getConditionOptionsForMatchingTable; every selection change
        // is written straight into the rule's table scope.
        tableConditionsScopeCombo = new JComboBox<JSTableScope>("tableOrRow", getConditionOptionsForMatchingTable(), 140, false, false);
        tableConditionsScopeCombo.addListener(new JComboBox.Listener() {
            @Override
            public void selectionChanged() {
                tableConditionChanged();
            }

            @Override
            public void openChanged() {
            }
        });
        startsComposite.addChild(tableConditionsScopeCombo, null);
    }

    private void createStartJunctionCombo(@NotNull HTMLComposite startsComposite) {
        // Reuses the any/all list of the paragraph condition editor, but the choice is stored as
        // the rule's table junction, not its start junction.
        startJunctionCombo = new JComboBox<JSConditionsJunction>("junction", WorkItemConditionRuleEditorWidget.getConditionJunctions(), 50, false, false);
        startJunctionCombo.addListener(new JComboBox.Listener() {
            @Override
            public void selectionChanged() {
                startsSelectionChanged();
            }

            @Override
            public void openChanged() {
            }
        });
        startsComposite.addChild(startJunctionCombo, null);
    }

    @NotNull
    private HTMLTextWidget getColonOrEmpty() {
        return new HTMLTextWidget(Localization.getString("definition.colon"));
    }

    @NotNull
    private HTMLTextWidget getMarkTablesFromAsIfOfCondition() {
        return new HTMLTextWidget(Localization.getString("dialog.import.markTablesFromAsIfOfConditions"));
    }

    @NotNull
    private HTMLTextWidget getMarkTablesFromAsIf() {
        return new HTMLTextWidget(Localization.getString("dialog.import.markTablesFromAsIf"));
    }

    @NotNull
    private HTMLTextWidget getMarkTablesFromAs() {
        return new HTMLTextWidget(Localization.getString("dialog.import.markTablesFromAs"));
    }

    private void tableConditionChanged() {
        // Reads the value of the selected item, which is one of the two JSTableScope constants set
        // up in getConditionOptionsForMatchingTable.
        tableWorkItemRule.setTableScope(tableConditionsScopeCombo.getSelectedItem().getValue());
    }

    @NotNull
    private List<JComboBox.Item<JSTableScope>> getConditionOptionsForMatchingTable() {
        List<JComboBox.Item<JSTableScope>> options = new ArrayList<JComboBox.Item<JSTableScope>>();

        options.add(new JComboBox.ComboBoxItem<JSTableScope>(JSTableScope.TABLE.getLabel(), JSTableScope.TABLE.getId(), null, null, JSTableScope.TABLE, null));
        options.add(new JComboBox.ComboBoxItem<JSTableScope>(JSTableScope.HEADING_ROW.getLabel(), JSTableScope.HEADING_ROW.getId(), null, null, JSTableScope.HEADING_ROW, null));
        return options;
    }

    private void startsSelectionChanged() {
        tableWorkItemRule.setTableJunction(startJunctionCombo.getSelectedItemData());
    }

    /**
     * Rule to combos: selects the stored junction and scope; fails if create() has not built the
     * combos yet.
     */
    public void fillTemplateValues() {
        startJunctionCombo.select(tableWorkItemRule.getTableJunction());
        tableConditionsScopeCombo.selectByValue(tableWorkItemRule.getTableScope());
    }

    /**
     * Combos to rule: writes the current junction and scope even if the user never touched them,
     * so the rule matches what the combos show.
     */
    public void updateModel() {
        startsSelectionChanged();
        tableConditionChanged();
    }
}

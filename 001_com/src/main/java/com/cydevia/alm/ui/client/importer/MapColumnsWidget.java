/*
 * Builds a three-column grid that maps each table column of the import data to a primitive field
 * of the rule's work item type. Each row has a label, a field combo and an empty cell. Duplicate
 * column names are first given numbered suffixes. Each combo is preselected from the rule's saved
 * column-to-field mapping, or else from a field whose label matches the column label, or else a
 * default. updateModel rebuilds the rule's mapping from the combo values, and switchToScopes and
 * workItemTypeChanged pass through to every row.
 */
package com.cydevia.alm.ui.client.importer;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.portal.shared.importer.JSColumnData;
import com.cydevia.portal.shared.importer.JSImportField;
import com.cydevia.portal.shared.importer.JSWordImportData;
import com.cydevia.portal.shared.importer.JSWorkItemRule;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class MapColumnsWidget {
    static class ColumnMappingData implements IsSerializable {
        public String columnName;
        @Nullable public String fieldId;

        public ColumnMappingData() {
        }

        public ColumnMappingData(@NotNull String columnName) {
            this.columnName = columnName;
        }

    }

    /**
     * One grid row bound to one JSColumnData. It adds exactly three cells to the shared
     * columnsMapContainer, which matches that container's three-column layout.
     */
    static class ColumnMappingWidget {
        @NotNull private JSColumnData data;
        @NotNull private HTMLComposite columnsMapContainer;
        private HTMLTextWidget label;
        private JComboBox<JSImportField> fieldCombo;
        private HTMLTextWidget emptySpan;
        @NotNull private JSWorkItemRule workItemRule;
        @NotNull private JSWordImportData importData;

        public ColumnMappingWidget(@NotNull JSColumnData data, @NotNull JSWordImportData importData,
                @NotNull JSWorkItemRule workItemRule, @NotNull HTMLComposite columnsMapContainer) {
            this.data = data;
            this.importData = importData;
            this.workItemRule = workItemRule;
            this.columnsMapContainer = columnsMapContainer;
        }

        public void create() {

            label = new HTMLTextWidget(Localization.getString("dialog.import.markTables.mapColumn", data.getLabel()));
            label.asBlock(true);
            label.setTruncatedLabelLength(30);

            columnsMapContainer.addChild(label, new GridLayout.Data(WorkItemRuleWidget.css().ColumnLabel()));

            fieldCombo = createCombo();
            // Must follow createCombo, because selection works on the items just built.
            selectComboValue();
            columnsMapContainer.addChild(fieldCombo, new GridLayout.Data(WorkItemRuleWidget.css().ValueType()));

            // The empty third cell keeps every row at three cells, so the grid columns stay
            // aligned.
            emptySpan = new HTMLTextWidget("", WorkItemRuleWidget.css().EmptySpan());
            emptySpan.asBlock(true);
            columnsMapContainer.addChild(emptySpan, new GridLayout.Data(null));
        }

        private void selectComboValue() {
            // The lookup key is data.name, which postfixSameColumns may already have suffixed, so
            // a saved mapping for a duplicate column is found only under its suffixed name.
            String fieldFromMapping = workItemRule.getColumnToFieldMapping().get(data.name);
            if (fieldFromMapping != null) {
                // Order of preference: the saved mapping value; then an entry whose text equals
                // the column label; then "description" when the import has exactly one table
                // column; otherwise index 0, the not-selected option.
                fieldCombo.selectByValue(fieldFromMapping);
            } else if (!fieldCombo.selectByText(data.getLabel())) {
                //do not select description if multicolumn
                if (importData.getTableColumns().size() == 1) {
                    fieldCombo.selectByValue("description");
                } else {
                    fieldCombo.select(0);
                }
            }
        }

        @NotNull
        private JComboBox<JSImportField> createCombo() {
            List<JComboBox.ComboBoxItem<JSImportField>> items = createComboItems();
            return new JComboBox<JSImportField>("fieldId", items, -1, false, false);
        }

        @NotNull
        private List<JComboBox.ComboBoxItem<JSImportField>> createComboItems() {
            String typeId = workItemRule.getWorkItemType().id;
            List<JComboBox.ComboBoxItem<JSImportField>> items = new ArrayList<JComboBox.ComboBoxItem<JSImportField>>();
            // The not-selected option is always item 0, which select(0) in selectComboValue relies
            // on.
            items.add(FieldRuleWidget.createNotSelectedOption());

            // Only primitive fields of the current work item type are offered, and each field's id
            // is its combo value.
            List<JSImportField> fields = importData.getPrimitiveFields(typeId);
            for (JSImportField field : fields) {
                items.add(new JComboBox.ComboBoxItem<JSImportField>(field.getLabel(), field.getId(), null, null, field, null));
            }
            return items;
        }

        private void setVisible(boolean visible) {
            label.setVisible(visible);
            fieldCombo.setVisible(visible);
            emptySpan.setVisible(visible);
        }

        /**
         * An empty scope collection shows every row; otherwise a row is shown only if its column
         * belongs to one of the given heading sections.
         */
        public void setVisibleByScopes(@NotNull Collection<String> scopes) {
            if (scopes.isEmpty()) {
                setVisible(true);
            } else {
                setVisible(data.checkBelongsToHeadingSections(scopes));
            }
        }

        public void workItemTypeChanged() {
            // Reselection reads the rule's saved mapping, not the combo's current choice, so
            // unsaved combo changes are replaced unless updateModel ran first.
            fieldCombo.setItems(createComboItems());
            selectComboValue();
        }
    }

    @NotNull private HTMLComposite container;
    private HTMLComposite columnsMapContainer;
    /**
     * Filled in create in the order of the de-duplicated columns, one row per column.
     */
    @NotNull private List<ColumnMappingWidget> rowWidgets = new ArrayList<ColumnMappingWidget>();
    @NotNull private JSWorkItemRule workItemRule;
    @NotNull private JSWordImportData importData;

    public MapColumnsWidget(@NotNull JSWordImportData importData, @NotNull HTMLComposite container, @NotNull JSWorkItemRule workItemRule) {
        this.workItemRule = workItemRule;
        this.importData = importData;
        this.container = container;
    }

    public void create() {
        createSectionLabel();

        columnsMapContainer = new HTMLComposite();
        columnsMapContainer.setLayout(new GridLayout(3, "0", "width:100%", null));

        // Must run before the rows are built, so each row's data.name is already unique when it is
        // used as a mapping key.
        Set<JSColumnData> uniqueTableColumns = postfixSameColumns(importData.getTableColumns());

        for (JSColumnData columnData : uniqueTableColumns) {
            ColumnMappingWidget rowWidget = new ColumnMappingWidget(columnData, importData, workItemRule, columnsMapContainer);
            rowWidget.create();
            rowWidgets.add(rowWidget);
        }
        // An empty scope list makes every row visible at the start.
        switchToScopes(Collections.<String> emptyList());

        container.addChild(columnsMapContainer, null);
    }

    @NotNull
    private Set<JSColumnData> postfixSameColumns(@NotNull List<JSColumnData> tableColumns) {
        // LinkedHashSet keeps the columns' original order while contains checks for duplicates
        // using JSColumnData's own equality.
        Set<JSColumnData> uniqueTableColumns = new LinkedHashSet<JSColumnData>();

        int counter = 1;
        for (JSColumnData columnData : tableColumns) {
            String orgName = columnData.name;
            while (uniqueTableColumns.contains(columnData)) {
                // The JSColumnData object is renamed in place, trying "(2)", "(3)" and so on after
                // the original name until the set no longer reports it as contained.
                columnData.name = orgName + " (" + (++counter) + ")";
            }
            uniqueTableColumns.add(columnData);
            // The reset means each duplicate's suffix search starts again from "(2)".
            counter = 1;
        }
        return uniqueTableColumns;
    }

    private void createSectionLabel() {
        container.addChild(new HTMLTextWidget(Localization.getString("dialog.import.markTables.columnMapping.andMapColumns")),
                new RowLayout.Data(WorkItemRuleWidget.css().MapColumnsLabel()));
    }

    public void workItemTypeChanged() {
        for (ColumnMappingWidget rowWidget : rowWidgets) {
            rowWidget.workItemTypeChanged();
        }
    }

    public void switchToScopes(@NotNull Collection<String> scopes) {
        for (int i = 0; i < rowWidgets.size(); i++) {
            rowWidgets.get(i).setVisibleByScopes(scopes);
        }
    }

    public void updateModel() {
        Map<String, String> columnMapping = new LinkedHashMap<String, String>();
        for (ColumnMappingWidget mapColumnRow : rowWidgets) {
            // Columns whose combo value is null are left out of the mapping.
            String value = mapColumnRow.fieldCombo.getValue();
            if (value != null) {
                columnMapping.put(mapColumnRow.data.name, value);
            }
        }
        // The whole mapping is replaced, so any entry whose column has no row here is dropped.
        workItemRule.setColumnToFieldMapping(columnMapping);
    }
}

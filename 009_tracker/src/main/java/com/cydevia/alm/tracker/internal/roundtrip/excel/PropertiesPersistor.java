/*
 * Keeps an ordered name-to-value map mirroring a two-column sheet table and writes it back. The
 * constructor loads the named table if present; getters and setters then work only on the map, and
 * save() rebuilds the table on the internal or external data sheet from the map. Empty strings are
 * stored as null, so missing and blank values look alike to callers.
 */
package com.cydevia.alm.tracker.internal.roundtrip.excel;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.ooxml.sml.SmlCell;
import com.cydevia.ooxml.sml.SmlCellReference;
import com.cydevia.ooxml.sml.SmlDocument;
import com.cydevia.ooxml.sml.SmlSheet;
import com.cydevia.ooxml.sml.SmlTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PropertiesPersistor {

    @NotNull
    private final RoundTripSmlDocument rtDocument;
    @NotNull
    private final String tableName;

    // table structure
    private static final int IDX_PROPERTY = 0;
    private static final int IDX_VALUE = 1;

    // values
    @NotNull
    private Map<String, String> values = new LinkedHashMap<String, String>();

    public PropertiesPersistor(@NotNull RoundTripSmlDocument rtDocument, @NotNull String tableName) {
        this.rtDocument = rtDocument;
        this.tableName = tableName;
        readTable();
    }

    private void readTable() {
        SmlTable table = rtDocument.getSmlDocument().getTable(tableName);
        // Without the table, the map starts empty and every getter returns null or its default.
        if (table == null) {
            return;
        }

        for (SmlTable.IRowData row : table.getDataRows()) {
            SmlCell propCell = row.getCell(IDX_PROPERTY);
            String name = (propCell != null) ? propCell.getString() : null;
            // Rows with a blank name are skipped; blank values are kept as null.
            name = !ObjectUtils.emptyString(name) ? name : null;

            SmlCell valueCell = row.getCell(IDX_VALUE);
            String value = (valueCell != null) ? valueCell.getString() : null;
            value = !ObjectUtils.emptyString(value) ? value : null;

            if (name != null) {
                // With duplicate names the later row's value wins, but the name keeps the position
                // of its first row.
                values.put(name, value);
            }
        }
    }

    @Nullable
    public String getProperty(@NotNull String name) {
        return values.get(name);
    }

    @NotNull
    public String getProperty(@NotNull String name, @NotNull String defaultValue) {
        String value = values.get(name);
        return (value != null) ? value : defaultValue;
    }

    public void setProperty(@NotNull String name, @Nullable String value) {
        // Empty strings become null, so the getter with a default returns the default for them.
        value = ObjectUtils.emptyString(value) ? null : value;
        values.put(name, value);
    }

    public boolean getBooleanProperty(@NotNull String name) {
        // Boolean.valueOf gives true only for "true" in any case; null or other text gives false.
        return Boolean.valueOf(values.get(name));
    }

    public void setBooleanProperty(@NotNull String name, boolean value) {
        setProperty(name, Boolean.toString(value));
    }

    @NotNull
    public List<String> getListProperty(@NotNull String name) {
        return CollectionsUtil.fromString(getProperty(name));
    }

    public void setListProperty(@NotNull String name, @Nullable List<String> value) {
        setProperty(name, CollectionsUtil.toString(value));
    }

    public void clear() {
        values.clear();
    }

    public void save(boolean externalDataSheet) {
        SmlTable dataTable = prepareTable(externalDataSheet);
        final List<Map.Entry<String, String>> propertiesList = new ArrayList<Map.Entry<String, String>>(values.entrySet());
        // Rows the table still lists after prepareTable are overwritten in map order; any
        // properties beyond them are appended as new rows.
        final List<SmlTable.IRowData> originalRows = dataTable.getDataRows();
        for (int rowIndex = 0; rowIndex < propertiesList.size(); rowIndex++) {
            Map.Entry<String, String> property = propertiesList.get(rowIndex);
            final String name = property.getKey();
            final String value = property.getValue();

            if (rowIndex < originalRows.size()) {
                SmlTable.IRowData rowData = originalRows.get(rowIndex);
                rowData.getOrCreateCell(IDX_PROPERTY).setString(name);
                // A null value is written with setString(null).
                rowData.getOrCreateCell(IDX_VALUE).setString(value);
            } else {
                dataTable.addRow(new SmlTable.IRowDataProvider() {
                    @Override
                    public void setCell(SmlCell cell, int tableRowIdx, int tableColumnIdx, String header) {
                        // The provider is called per cell; only the name and value columns are
                        // filled.
                        if (tableColumnIdx == IDX_PROPERTY) {
                            cell.setString(name);
                        }
                        if (tableColumnIdx == IDX_VALUE) {
                            cell.setString(value);
                        }
                    }

                    @Override
                    public void finishRow() {
                        // do not need
                    }
                });
            }
        }
    }

    @NotNull
    private SmlTable prepareTable(boolean externalDataSheet) {
        SmlSheet sheet = externalDataSheet
                 ? rtDocument.getOrCreateExternalDataSheet()
                 : rtDocument.getOrCreateInternalDataSheet();
        SmlTable table = sheet.getTable(tableName);
        if (table == null) {
            SmlDocument smlDocument = rtDocument.getSmlDocument();
            List<String> headers = Arrays.asList("Property", "Value");
            // A new table starts one blank row below the sheet's last row: last row 10 gives
            // corners (12, 0) and (13, 1), a header row and one data row.
            SmlCellReference start = SmlCellReference.get(sheet.getLastRowIdx() + 2, 0);
            SmlCellReference end = SmlCellReference.get(sheet.getLastRowIdx() + 3, headers.size() - 1);
            table = smlDocument.createTable(sheet, tableName, start, end, headers);
        } else {
            // An existing table is cleared so properties removed from the map do not remain in the
            // sheet.
            table.clear();
        }
        return table;
    }

}

/*
 * Records the revision, level, read-only flag and SHA-1 checksums of each exported work item's
 * cell values, then rebuilds those checksums from edited rows to decide whether an item changed.
 * On export, registerCell is called for each cell and appends its value to a WorkItemData.
 * finishWorkItem then turns the appended values into checksums, and save writes one row per entry.
 * On import, the constructor reloads those rows into the same map, keyed by id plus occurrence
 * index. getModifiedStatus appends the current cells the same way, so cell order and the "###"
 * separator must match on both sides.
 */
package com.cydevia.alm.tracker.internal.roundtrip.excel;

import com.cydevia.alm.tracker.internal.roundtrip.excel.importer.DocumentStructureUpdater;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.SHA1;
import com.cydevia.core.util.types.Text;
import com.cydevia.ooxml.sml.SmlCell;
import com.cydevia.ooxml.sml.SmlCellReference;
import com.cydevia.ooxml.sml.SmlDocument;
import com.cydevia.ooxml.sml.SmlSheet;
import com.cydevia.ooxml.sml.SmlTable;
import com.cydevia.ooxml.util.WorkItemId;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps a hidden per-work-item record (revision, checksums, level, read-only flag) in the
 * "_cydevia_data" table, so an edited sheet can be compared with what was exported.
 */
public class ChangesHandler {

    /**
     * ONLY_COMMENTS is returned instead of YES when a comment is found on an item that was stored
     * as read-only.
     */
    public enum ModifiedStatus {
        YES, ONLY_COMMENTS, NO
    }

    private RoundTripSmlDocument rtDocument;

    /**
     * Insertion order is kept, so save writes rows and getOldWorkItemNodes returns nodes in the
     * order entries were loaded or registered. The index in the key gives each repeated occurrence
     * of one work item its own entry.
     */
    private @NotNull Map<WorkItemIdWithIndex, WorkItemData> dataMap = new LinkedHashMap<WorkItemIdWithIndex, WorkItemData>();

    /**
     * Column positions in "_cydevia_data". The constructor, save() and the header list in
     * prepareTable() must all agree on this order.
     */
    private static final int COLUMN_ID = 0;
    private static final int COLUMN_REVISION = 1;
    private static final int COLUMN_CHECKSUM = 2;
    private static final int COLUMN_LEVEL = 3;

    private static final int COLUMN_TEST_FIELDS_CHECKSUM = 4;
    private static final int COLUMN_READ_ONLY = 5;

    public ChangesHandler(RoundTripSmlDocument rtDocument) {
        this.rtDocument = rtDocument;

        SmlTable dataTable = getTable();
        if (dataTable != null) {
            List<SmlTable.IRowData> rows = dataTable.getDataRows();
            // Counts occurrences per id, so rows A, B, A become keys (A,0), (B,0), (A,1), matching
            // the iteration numbers passed in on export.
            Map<UniqueWorkItemId, Integer> indexMap = new HashMap<UniqueWorkItemId, Integer>();
            for (SmlTable.IRowData rowData : rows) {
                String idValue = rowData.getStringCellValue(COLUMN_ID);
                // Rows without an id are skipped and do not use up an index.
                if (idValue == null) {
                    continue;
                }
                UniqueWorkItemId uniqueId = UniqueWorkItemId.fromString(idValue);
                Integer previousIndex = indexMap.get(uniqueId);
                int index = previousIndex != null ? previousIndex.intValue() + 1 : 0;
                indexMap.put(uniqueId, index);

                WorkItemData data = new WorkItemData();
                data.setUniqueId(uniqueId);
                dataMap.put(new WorkItemIdWithIndex(uniqueId, index), data);
                data.setRevision(rowData.getStringCellValue(COLUMN_REVISION));
                data.setChecksum(rowData.getStringCellValue(COLUMN_CHECKSUM));
                // The level is read as a numeric cell; if it is missing, the level stays at the
                // default 0.
                Number level = (Number) rowData.getCellValue(COLUMN_LEVEL);
                if (level != null) {
                    data.setLevel(level.intValue());
                }

                data.setTestFieldsChecksum(rowData.getStringCellValue(COLUMN_TEST_FIELDS_CHECKSUM));

                Number readOnly = (Number) rowData.getCellValue(COLUMN_READ_ONLY);
                // save writes the flag as 1 or 0; any nonzero number reads as true, and an empty
                // cell reads as false.
                data.setReadOnly(readOnly != null && readOnly.intValue() != 0);

            }
        }
    }

    private SmlTable getTable() {
        SmlSheet sheet = rtDocument.getOrCreateInternalDataSheet();
        // Returns null when the table is absent; callers check for this.
        SmlTable dataTable = sheet.getTable("_cydevia_data");
        return dataTable;
    }

    /**
     * Empties the in-memory map and the table rows, but the table itself stays in the sheet.
     */
    public void clear() {
        dataMap.clear();
        SmlTable table = getTable();
        if (table != null) {
            table.clear();
        }
    }

    /**
     * The first call for an (id, iteration) pair creates the entry, and the revision, level and
     * read-only flag stored are those computed for that first cell. Later calls only append
     * values. A negative iteration is stored under index 0.
     */
    public void registerCell(@NotNull IWorkItem workItem, int iteration, int level, SmlCell cell, String header,
            boolean mapped, boolean isTestRecordCell) {
        String revision = workItem.getDataRevision();
        WorkItemIdWithIndex idWithIndex = new WorkItemIdWithIndex(new UniqueWorkItemId(workItem), iteration >= 0 ? iteration
                : 0);
        WorkItemData data = dataMap.get(idWithIndex);

        IModule module = getModule();
        String fieldId = rtDocument.getColumnMap().getMappedFieldId(header);
        boolean readOnly = !canModify(workItem, fieldId);
        // A cell the user may edit still becomes read-only when the item's structure node is
        // external, unless it is a test record cell.
        if (!readOnly && module != null) {
            IModule.IStructureNode structureNode = module.getStructureNodeOfWI(workItem);
            readOnly = structureNode != null && structureNode.isExternal() && !isTestRecordCell;
        }
        // For test record cells with a test run, the test-run execute permission alone decides,
        // replacing the result computed above.
        if (isTestRecordCell && rtDocument.getTestRun() != null) {
            readOnly = !canExecuteTestRun(rtDocument.getTestRun());
        }

        boolean newCommentsColumn = rtDocument.getPropertiesHandler().isNewCommentsColumn(header);
        // Unmapped columns are locked, except the new-comments column, which stays editable.
        if (readOnly || (!mapped && !newCommentsColumn)) {
            cell.setLocked(true);
        }
        if (data == null) {
            data = new WorkItemData();
            data.setRevision(revision);
            data.setLevel(level);
            data.setReadOnly(readOnly);
            dataMap.put(idWithIndex, data);
        }

        // New-comments cells add nothing to the checksum. Unmapped columns add an empty value
        // through null, so column positions line up with getModifiedStatus, which does the same.
        if (!newCommentsColumn) {
            data.addCell(mapped ? cell : null, isTestField(fieldId));
        }

    }

    @SuppressWarnings("deprecation")
    protected boolean canModify(@NotNull IWorkItem workItem, @NotNull String fieldId) {
        if (workItem.can().read()) { //Check role
            if (workItem.can().modify()) {
                //Check role and field
                if (workItem.can().modifyKey(fieldId)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean canExecuteTestRun(@NotNull ITestRun testRun) {
        return testRun.getTestManagementService().getPolicy().canExecuteTestRun(testRun);
    }

    protected IModule getModule() {
        return rtDocument.getInternalPropertiesHandler().getModule();
    }

    /**
     * True only in test mode, and never for a null field id.
     */
    private boolean isTestField(String fieldId) {
        if (fieldId != null && rtDocument.isTestMode() && rtDocument.isTestField(fieldId)) {
            return true;
        }
        return false;
    }

    /**
     * Must run after every registerCell call for this item and iteration, because it relies on the
     * entry those calls created and clears the appended values.
     */
    public void finishWorkItem(IWorkItem workItem, int iteration) {
        WorkItemIdWithIndex idWithIndex = new WorkItemIdWithIndex(new UniqueWorkItemId(workItem), iteration);
        WorkItemData data = dataMap.get(idWithIndex);
        data.calculateChecksum(rtDocument.isTestMode());
    }

    /**
     * Appends one row per map entry; setCell fills each column by its index and leaves unknown
     * columns empty.
     */
    public void save() {
        SmlTable dataTable = prepareTable();
        for (Map.Entry<WorkItemIdWithIndex, WorkItemData> entry : dataMap.entrySet()) {
            final UniqueWorkItemId uniqueId = entry.getKey().getWorkItemId();
            final WorkItemData data = entry.getValue();
            dataTable.addRow(new SmlTable.IRowDataProvider() {
                @Override
                public void setCell(SmlCell cell, int tableRowIdx, int tableColumnIdx, String header) {
                    switch (tableColumnIdx) {
                    case COLUMN_ID:
                        cell.setString(uniqueId.toString());
                        break;
                    case COLUMN_REVISION:
                        cell.setString(data.getRevision());
                        break;
                    case COLUMN_CHECKSUM:
                        cell.setString(data.getChecksum());
                        break;
                    case COLUMN_LEVEL:
                        cell.setInteger(data.getLevel());
                        break;
                    case COLUMN_TEST_FIELDS_CHECKSUM:
                        cell.setString(data.getTestFieldsChecksum());
                        break;
                    case COLUMN_READ_ONLY:
                        cell.setInteger(data.isReadOnly() ? 1 : 0);
                        break;
                    default:
                    }
                }

                @Override
                public void finishRow() {
                }

            });

        }

    }

    private SmlTable prepareTable() {
        SmlSheet sheet = rtDocument.getOrCreateInternalDataSheet();
        SmlTable dataTable = sheet.getTable("_cydevia_data");
        if (dataTable == null) {
            SmlDocument smlDocument = rtDocument.getSmlDocument();
            List<String> headers = Arrays.asList("Work Item", "Revision", "Checksum", "Level", "Test Fields Checksum",
                    "Read Only");
            // The new table spans rows lastRowIdx+2 to lastRowIdx+3 and columns 0 to 5, leaving
            // row lastRowIdx+1 empty. For example, a last row of 10 gives rows 12–13.
            SmlCellReference start = SmlCellReference.get(sheet.getLastRowIdx() + 2, COLUMN_ID);
            SmlCellReference end = SmlCellReference.get(sheet.getLastRowIdx() + 3, headers.size() - 1);
            dataTable = smlDocument.createTable(sheet, "_cydevia_data", start, end, headers);
        }
        return dataTable;
    }

    /**
     * Holds the persisted values together with two builders that collect cell values until
     * calculateChecksum runs.
     */
    public static class WorkItemData implements DocumentStructureUpdater.IWorkItemNode {
        private String revision;
        private StringBuilder fieldValues = new StringBuilder();
        private StringBuilder testFieldValues = new StringBuilder();
        private String checksum;
        private String testFieldsChecksum;
        private int level;
        private boolean readOnly;
        private UniqueWorkItemId uniqueId;

        @Override
        public WorkItemId getId() {
            return new WorkItemId(uniqueId.getProjectId(), uniqueId.getWorkItemId());
        }

        public void setReadOnly(boolean readOnly) {
            this.readOnly = readOnly;
        }

        public boolean isReadOnly() {
            return readOnly;
        }

        public void setUniqueId(UniqueWorkItemId uniqueId) {
            this.uniqueId = uniqueId;
        }

        public void setRevision(String revision) {
            this.revision = revision;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        @Override
        public int getLevel() {
            return level;
        }

        public void setChecksum(String checksum) {
            this.checksum = checksum;
        }

        public String getRevision() {
            return revision;
        }

        /**
         * Every cell appends a "###" marker, even when it is empty or null, so positions count.
         * For example, cells "Open", empty and 3 give "###Open######3". Text values use their
         * content, and other values use toString.
         */
        public void addCell(SmlCell cell, boolean testField) {
            String stringValue = "";
            if (!SmlCell.isEmptyCell(cell)) {
                Object value = cell.getValue();
                if (value instanceof Text) {
                    stringValue = ((Text) value).getContent();
                } else if (value != null) {
                    stringValue = value.toString();
                }
            }
            getValuesBuilder(testField).append("###").append(stringValue);
        }

        private StringBuilder getValuesBuilder(boolean testFields) {
            return testFields ? testFieldValues : fieldValues;
        }

        /**
         * Outside test mode, testFieldsChecksum keeps its previous value (null for a fresh
         * object). Both builders are reset afterwards, so the object can collect values again. The
         * checked encoding exception is rethrown unchecked.
         */
        public void calculateChecksum(boolean testMode) {
            try {
                checksum = SHA1.checksum(getValuesBuilder(false).toString(), null);
                if (testMode) {
                    testFieldsChecksum = SHA1.checksum(getValuesBuilder(true).toString(), null);
                }
                fieldValues.setLength(0);
                testFieldValues.setLength(0);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }

        public String getChecksum() {
            return checksum;
        }

        public String getTestFieldsChecksum() {
            return testFieldsChecksum;
        }

        public void setTestFieldsChecksum(String testFieldsChecksum) {
            this.testFieldsChecksum = testFieldsChecksum;
        }

    }

    /**
     * Returns null when nothing was stored for this id and iteration.
     */
    public String getRevision(UniqueWorkItemId uniqueId, int iteration) {
        WorkItemData workItemData = dataMap.get(new WorkItemIdWithIndex(uniqueId, iteration));
        return workItemData != null ? workItemData.getRevision() : null;
    }

    public ModifiedStatus getModifiedStatus(List<SmlTable.IRowData> workItemRowsData, @Nullable UniqueWorkItemId workItemId,
            int iteration, boolean testData) {

        // An item with no id has no stored record and is reported as modified.
        if (workItemId == null) {
            return ModifiedStatus.YES;
        }

        WorkItemData savedData = dataMap.get(new WorkItemIdWithIndex(workItemId, iteration));

        String checksumOrig = testData ? savedData.getTestFieldsChecksum() : savedData.getChecksum();

        SmlTable workItemsTable = rtDocument.getWorkItemsTable();
        List<String> headers = workItemsTable.getColumnHeaders();
        WorkItemData newData = new WorkItemData();
        for (SmlTable.IRowData workItemRowData : workItemRowsData) {
            for (int i = 0; i < headers.size(); i++) {
                String header = headers.get(i);
                String fieldId = rtDocument.getColumnMap().getMappedFieldId(header);
                SmlCell cell = workItemRowData.getCell(i);

                // Any cell comment, or a non-empty new-comments cell below, returns at once
                // without comparing checksums.
                if (workItemsTable.getCellComment(workItemRowData.getRowTableIndex(), i) != null) {
                    return savedData.isReadOnly() ? ModifiedStatus.ONLY_COMMENTS : ModifiedStatus.YES;
                }

                boolean newCommentsColumn = rtDocument.getPropertiesHandler().isNewCommentsColumn(header);
                if (newCommentsColumn) {
                    boolean isEmpty = (cell == null || SmlCell.isEmptyCellValue(cell.getValue()));
                    if (!isEmpty) {
                        return savedData.isReadOnly() ? ModifiedStatus.ONLY_COMMENTS : ModifiedStatus.YES;
                    }
                } else {
                    // Mirrors registerCell: the same column order, and null for unmapped columns,
                    // so unchanged content gives the same checksum.
                    newData.addCell(fieldId != null ? cell : null, isTestField(fieldId));
                }
            }
        }

        // Read-only items report NO for normal data without any comparison; test data is still
        // compared.
        if (savedData.isReadOnly() && !testData) {
            return ModifiedStatus.NO;
        }
        newData.calculateChecksum(rtDocument.isTestMode());
        String checksumNew = testData ? newData.getTestFieldsChecksum() : newData.getChecksum();
        boolean checksumChanged = !checksumOrig.equals(checksumNew);
        return checksumChanged ? ModifiedStatus.YES : ModifiedStatus.NO;
    }

    public List<DocumentStructureUpdater.IWorkItemNode> getOldWorkItemNodes() {
        // Returns a copy, in map order, so callers cannot change the map through it.
        return new ArrayList<DocumentStructureUpdater.IWorkItemNode>(dataMap.values());
    }

}

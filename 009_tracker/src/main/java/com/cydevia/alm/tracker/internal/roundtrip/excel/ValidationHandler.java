/*
 * Builds drop-down validation for the WorkItems table of a round-trip spreadsheet, and maps labels
 * picked from those lists back to option IDs. The constructor reads the existing options table on
 * the internal data sheet into valuesMap, which getValueId answers from. Callers set the module
 * first, because it limits the work-item types, then register each project and type with
 * registerValidationContext. save then redefines every "_cydevia_" named range, rebuilds the
 * options table and attaches one list-formula validation per column, using the types collected in
 * typesMap.
 */
package com.cydevia.alm.tracker.internal.roundtrip.excel;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.TypeHelper;
import com.cydevia.alm.tracker.internal.roundtrip.excel.exporter.AllowedValuesProvider;
import com.cydevia.alm.tracker.internal.roundtrip.excel.exporter.IAllowedValuesProvider;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.ooxml.sml.SmlCell;
import com.cydevia.ooxml.sml.SmlCellRange;
import com.cydevia.ooxml.sml.SmlCellReference;
import com.cydevia.ooxml.sml.SmlDocument;
import com.cydevia.ooxml.sml.SmlSheet;
import com.cydevia.ooxml.sml.SmlTable;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ValidationHandler {
    /**
     * Every name this class defines shares this prefix, so save can remove all of them in one
     * call.
     */
    private static final String NAME_PREFIX = "_cydevia_";
    private static final String NAME_INFO = NAME_PREFIX + "info";
    private static final String NAME_PROJECT = NAME_PREFIX + "project";
    private static final String NAME_TYPE = NAME_PREFIX + "type";
    private static final String NAME_OPTIONS_START = NAME_PREFIX + "options_start";
    private static final String NAME_OPTIONS_TYPES = NAME_PREFIX + "options_types";

    /**
     * Column positions in the options table, matching the header order "Type", "Label", "ID",
     * "Field" used when save creates it.
     */
    private static final int TYPE_IDX = 0;
    private static final int LABEL_IDX = 1;
    private static final int ID_IDX = 2;
    private static final int FIELD_IDX = 3;

    /**
     * Maps a field ID to a map from label to ID, filled once from the options table as it stood
     * when the document was loaded. A blank label, ID or field becomes a null key or value.
     */
    private Map<String, Map<String, String>> valuesMap = new HashMap<>();
    private RoundTripSmlDocument rtDocument;
    private ITrackerService trackerService;
    private IAllowedValuesProvider valuesProvider;
    private IModule module;

    /**
     * One allowed value of a list, as a display label and an ID; the label is what the cell shows.
     */
    public static class ListItem {
        private String label;
        private String id;

        public ListItem(String label, String id) {
            this.label = label;
            this.id = id;
        }

        public String getLabel() {
            return label;
        }

        public String getId() {
            return id;
        }

        @Override
        public int hashCode() {
            // Either part may be null and then hashes as 0, so an item with both parts null has
            // hash 0; this stays consistent with equals.
            return hash(label) * 3 + hash(id);
        }

        private static int hash(String s) {
            return s != null ? s.hashCode() : 0;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ListItem)) {
                return false;
            }
            ListItem other = (ListItem) obj;
            // Two items are equal only when both label and ID match, with null matching null.
            if (ObjectUtils.equalsWithNull(id, other.id) && ObjectUtils.equalsWithNull(label, other.label)) {
                return true;
            }
            return false;
        }
    }

    public ValidationHandler(RoundTripSmlDocument rtDocument) {
        this.rtDocument = rtDocument;
        trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
        valuesProvider = new AllowedValuesProvider(trackerService);

        // for each named field, there's a map of label-ID
        SmlTable optionsTable = getOptionsTable();
        // With no options table the map stays empty, and getValueId returns null for every field.
        if (optionsTable != null) {
            for (SmlTable.IRowData row : optionsTable.getDataRows()) {
                String label = SmlCell.asString(row.getCellValue(LABEL_IDX));
                // Blank cells are stored as null, so a blank label can still be looked up with a
                // null label.
                label = !ObjectUtils.emptyString(label) ? label : null;
                String id = SmlCell.asString(row.getCellValue(ID_IDX));
                id = !ObjectUtils.emptyString(id) ? id : null;
                String field = SmlCell.asString(row.getCellValue(FIELD_IDX));
                field = !ObjectUtils.emptyString(field) ? field : null;
                Map<String, String> valueMap = valuesMap.get(field);
                if (valueMap == null) {
                    valueMap = new HashMap<>();
                    valuesMap.put(field, valueMap);
                }
                // A label repeated for the same field keeps the ID of the row read last.
                valueMap.put(label, id);
            }
        }
    }

    public void setModule(IModule module) {
        this.module = module;
    }

    /**
     * Returns null when the field has no options or the label is not among them.
     */
    public String getValueId(String label, String fieldId) {
	    Map<String, String> map = valuesMap.get(fieldId);
	    return map != null ? map.get(label) : null;
    }

    /**
     * Redefines the named ranges and refills the options table used for list validation.
     */
    public void save() {
        SmlDocument smlDocument = rtDocument.getSmlDocument();
        // Every "_cydevia_" name is dropped first, so names for columns that lost their
        // validation do not survive, and the names below are then defined fresh.
        smlDocument.removeNamedRangesWithPrefix(NAME_PREFIX);
        // The global names must exist before setupValidation, because the per-column formulas
        // refer to them by name.
        defineGlobalNames();
        SmlTable optionsTable = getOptionsTable();
        if (optionsTable == null) {
            List<String> headers = Arrays.asList("Type", "Label", "ID", "Field");
            SmlSheet sheet = rtDocument.getOrCreateInternalDataSheet();
            // A new table is placed below the sheet's current content with one empty row in
            // between. It spans a header row and one data row across the four header columns.
            SmlCellReference start = SmlCellReference.get(sheet.getLastRowIdx() + 2, 0);
            SmlCellReference end = SmlCellReference.get(sheet.getLastRowIdx() + 3, headers.size() - 1);
            optionsTable = smlDocument.createTable(sheet, NAME_PREFIX + "options", start, end, headers);
        } else {
            // Rows from an earlier save are removed, so the rows written next are the only
            // options.
            optionsTable.clear();
        }
        setupValidation(optionsTable);
    }

    private void defineGlobalNames() {
        SmlDocument smlDocument = rtDocument.getSmlDocument();
        ITrackerProject project = rtDocument.getInternalPropertiesHandler().getProject();
        String typeHeader = rtDocument.getColumnMap().getHeader("type");
        String defaultTypeName = null;
        if (project != null) {
            IEnumeration typeEnum = project.getWorkItemTypeEnum();
            String defaultTypeId = rtDocument.getPropertiesHandler().getNewWorkItemType();
            ITypeOpt defaultType;
            if (defaultTypeId != null) {
                defaultType = (ITypeOpt) typeEnum.wrapOption(defaultTypeId);
            } else {
                defaultType = (ITypeOpt) typeEnum.getDefaultOption(null);
            }
            // The default type comes from the document's new-work-item type if set, otherwise from
            // the enumeration's default option, and is shown by name or by ID when it has no name.
            defaultTypeName = defaultType.getName() != null ? defaultType.getName() : defaultType.getId();
        }
        // Points at the current row's hidden "_cydevia" column of the WorkItems table.
        smlDocument.createNamedRange(NAME_INFO, String.format("WorkItems[[#This Row],[%s]]", 
                "_cydevia"));
        // The project is the text before the first "/" in the row's hidden _cydevia cell. A blank
        // cell falls back to the document's target project ID, or "" when there is none.
        smlDocument.createNamedRange(NAME_PROJECT, String.format("IF(ISBLANK(%s),\"%s\",LEFT(%s,SEARCH(\"/\",%s,1)-1))", 
                NAME_INFO, project == null ? "" : project.getId(), NAME_INFO, NAME_INFO));    
        // Yields "<project>/<type>" for the current row; a blank type cell uses the default type
        // name, or "" when there is no target project.
        smlDocument.createNamedRange(NAME_TYPE, String.format("CONCATENATE(%s,\"/\",IF(ISBLANK(WorkItems[[#This Row],[%s]]),\"%s\",WorkItems[[#This Row],[%s]]))", 
                NAME_PROJECT, typeHeader, defaultTypeName == null ? "" : defaultTypeName, typeHeader));
        // The options table's Type header cell is the anchor for the OFFSET in each column
        // formula, and its Type data column is searched by MATCH and COUNTIF.
        smlDocument.createNamedRange(NAME_OPTIONS_START, String.format("%s[[#Headers],[%s]]", NAME_PREFIX + "options", "Type"));
        smlDocument.createNamedRange(NAME_OPTIONS_TYPES, String.format("%s[%s]", NAME_PREFIX + "options", "Type"));
    }

    private SmlTable getOptionsTable() {
        SmlSheet sheet = rtDocument.getOrCreateInternalDataSheet();
        return sheet.getTable(NAME_PREFIX + "options");
    }

    /**
     * The project's type set is built once, on first registration, and later calls only add the
     * given type.
     */
    public void registerValidationContext(ITrackerProject project, ITypeOpt type) {
        Set<ITypeOpt> types = typesMap.get(project.getId());
        if (types == null) {
            types = getTypeOptions(project);
            typesMap.put(project.getId(), types);
        }
        if (type != null) {
            types.add(type);
        }
    }

    /**
     * The null entry stands for a row with no type; getTypeName turns it into "".
     */
    private Set<ITypeOpt> getTypeOptions(ITrackerProject project) {
        Set<ITypeOpt> types = new HashSet<>();
        // during export we reference this option with empty string -> null
        types.add(null);
        types.addAll(getAllowedWorkItemTypes(project, module));
        return types;
    }

    /**
     * Without a module every option of the project's type enumeration is allowed. With one, the
     * heading type comes first and the layout types follow in layout order, each added once.
     */
    private List<ITypeOpt> getAllowedWorkItemTypes(ITrackerProject project, IModule module) {
        List<ITypeOpt> types = new ArrayList<>();
        IEnumeration workItemTypeEnum = project.getWorkItemTypeEnum();
        if (module == null) {
            types.addAll(workItemTypeEnum.getAllOptions());
        } else {
            types.add(module.getHeadingWorkItemType());
            // loop through layouts while preserving the order
            List<IModule.IRenderingLayoutStruct> layouts = module.getRenderingLayouts();
            if (layouts != null) {
                for (IModule.IRenderingLayoutStruct layout : layouts) {
                    if (layout.getType() != null) {
                        ITypeOpt layoutType = (ITypeOpt) workItemTypeEnum.wrapOption(layout.getType());
                        if (!types.contains(layoutType)) {
                            types.add(layoutType);
                        }
                    }
                }
            }
        }
        return types;
    }

    /**
     * Maps a project ID to the work-item types whose options are written for that project.
     */
    private Map<String, Set<ITypeOpt>> typesMap = new HashMap<>();

    private void setupValidation(SmlTable optionsTable) {
        ITrackerProject targetProject = rtDocument.getInternalPropertiesHandler().getProject();
        // The target project gets its type set even when nothing registered it.
        if (targetProject != null && !typesMap.containsKey(targetProject.getId())) {
            typesMap.put(targetProject.getId(), getTypeOptions(targetProject));
        }
        List<String> headers = rtDocument.getWorkItemsTable().getColumnHeaders();
        Set<Integer> columnsWithValidation = new HashSet<>();
        for (int columnTableIdx = 0; columnTableIdx < headers.size(); ++columnTableIdx) {
            String header = headers.get(columnTableIdx);
            String fieldId = rtDocument.getColumnMap().getMappedFieldId(header);
            if (fieldId == null) {
                continue;
            }
            // for each field and project, the valid values are combined
            for (Map.Entry<String, Set<ITypeOpt>> entry : typesMap.entrySet()) {
                String projectId = entry.getKey();
                ITrackerProject project = trackerService.getTrackerProject(projectId);
                Set<ITypeOpt> types = entry.getValue();
                // Each mapped column is processed once per project, so the options table holds
                // rows for every project, while columnsWithValidation keeps one formula per
                // column.
                setupValidation(optionsTable, columnTableIdx, fieldId, header, project, types, columnsWithValidation);
            }
        }
    }

    private void setupValidation(SmlTable optionsTable, int columnTableIdx, String fieldId, String fieldHeader, 
            ITrackerProject project, Set<ITypeOpt> types, Set<Integer> columnsWithValidation) {
        IType fieldType = TypeHelper.getFieldType(fieldId, project);
        // The two test-result fields take their values from the "testing/test-result" enum, not
        // from the project's field definition, and are treated as generic.
        boolean isTestResult = "_testRecord.testStepResults.result".equals(fieldId) || "_testRecord.result".equals(fieldId);
        if (isTestResult) {
            // test results use the default test-result enum
            fieldType = TypeFactory.getInstance().getEnumType("testing/test-result");
        }
        if (fieldType != null && isListValidationType(fieldType)) {
            // Only single-value enums other than "type" get separate option rows per work-item
            // type.
            boolean typeSpecific = isTypeSpecificField(fieldId, fieldType);
            if (isTestResult) {
                typeSpecific = false;
            }
            for (ITypeOpt type : types) {
                // processing only supported types
                if (!typeSpecific || TypeHelper.getFieldType(fieldId, type, project) != null) {
                    String typeName = typeSpecific ? getTypeName(type) : "";
                    // The key is "<project>/<type>:<header>", for example "P1/Bug:Severity", or
                    // "P1/:Priority" for a generic field. It has the same form as the text the
                    // column formula builds for a row.
                    String typeUniqueId = project.getId() + "/" + typeName; 
                    List<ListItem> allowedValues = null;
                    if ("type".equals(fieldId)) {
                        allowedValues = valuesProvider.wrapEnumOptions(getAllowedWorkItemTypes(project, module));
                    } else if (TypeHelper.isBoolean(fieldType)) {
                        allowedValues = valuesProvider.getBooleanValues();
                    } else if (TypeHelper.isEnumSingle(fieldType)) {
                        allowedValues = valuesProvider.getAllowedEnumOptions(type, (IEnumType) fieldType, project.getContextId());
                    } else if (TypeHelper.isReference(fieldType, "TimePoint")) {
                        allowedValues = valuesProvider.getAllowedTimePoints(project.getContextId());
                    }
                    saveOptions(typeUniqueId + ":" + fieldHeader, fieldId, optionsTable, allowedValues);
                }
                // A generic field's options do not depend on the type, so one pass writes them
                // once under the empty type name.
                if (!typeSpecific) {
                    // only processing one item for generic fields
                    break;
                }
            }
            
            // A column gets its named range and validation only once, even though it is visited
            // for each project.
            if (!columnsWithValidation.contains(columnTableIdx)) {
                columnsWithValidation.add(columnTableIdx);
                SmlTable wiTable = rtDocument.getWorkItemsTable();
                SmlSheet wiSheet = wiTable.getSheet();
                String name = NAME_PREFIX + columnTableIdx;
                String formula;
                if (typeSpecific) {
                    // For the key "P1/Bug:Severity", MATCH finds the first row with that key in
                    // the Type column, and COUNTIF counts those rows. OFFSET then returns that
                    // many Label cells starting there. This works only because saveOptions writes
                    // the rows for one key next to each other.
                    formula = String.format("OFFSET(%s,MATCH(CONCATENATE(%s,\":\",\"%s\"),%s,0),1,COUNTIF(%s,CONCATENATE(%s,\":\",\"%s\")),1)", 
                            NAME_OPTIONS_START, NAME_TYPE, fieldHeader, NAME_OPTIONS_TYPES, NAME_OPTIONS_TYPES, NAME_TYPE, fieldHeader);
                } else {
                    // The generic formula builds "<project>/:<header>", the same key written for
                    // generic fields.
                    formula = String.format("OFFSET(%s,MATCH(CONCATENATE(%s,\"/:\",\"%s\"),%s,0),1,COUNTIF(%s,CONCATENATE(%s,\"/:\",\"%s\")),1)", 
                            NAME_OPTIONS_START, NAME_PROJECT, fieldHeader, NAME_OPTIONS_TYPES, NAME_OPTIONS_TYPES, NAME_PROJECT, fieldHeader);
                }
                rtDocument.getSmlDocument().createNamedRange(name, formula);
                SmlCellRange range = wiTable.getColumnRange(columnTableIdx); 
                // The list validation refers to the per-column name, so the formula is evaluated
                // for the row being edited.
                wiSheet.addListFormulaValidation(range, name);
            }
        }
    }

    /**
     * Only boolean, single-value enum and TimePoint reference fields get list validation.
     */
    private boolean isListValidationType(IType fieldType) {
        if (TypeHelper.isBoolean(fieldType) 
            || TypeHelper.isEnumSingle(fieldType) 
            || TypeHelper.isReference(fieldType, "TimePoint")) {
            return true;
        }
        return false;
    }

    private boolean isTypeSpecificField(String fieldId, IType fieldType) {
        if (TypeHelper.isEnumSingle(fieldType) && !"type".equals(fieldId)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the type's name, falling back to its ID, or "" for the null type.
     */
    private String getTypeName(ITypeOpt type) {
        String typeName  = "";
        if (type != null) {
            typeName = type.getName() != null ? type.getName() : type.getId();
        }
        return typeName;
    }

    /**
     * Appends one options row per item, keeping all rows for one key together, in list order.
     */
    private void saveOptions(final String typeValue, final String fieldId, SmlTable optionsTable, List<ListItem> options) {
        for (final ListItem option : options) {
            optionsTable.addRow(new SmlTable.IRowDataProvider() {
                @Override
                public void setCell(SmlCell cell, int tableRowIdx, int tableColumnIdx, String header) {
                    // Cells in columns other than the four known positions are left unwritten.
                    switch (tableColumnIdx) {
                    case TYPE_IDX: 
                        cell.setString(typeValue);
                        break;
                    case LABEL_IDX: 
                        cell.setString(option.getLabel());
                        break;
                    case ID_IDX: 
                        cell.setString(option.getId());
                        break;
                    case FIELD_IDX:
                        cell.setString(fieldId);
                        break;
                    }
                }

                @Override
                public void finishRow() {
                }
            });
        }
    }
}

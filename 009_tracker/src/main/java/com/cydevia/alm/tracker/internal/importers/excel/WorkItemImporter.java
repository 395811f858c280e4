/*
 * Imports the rows of an Excel document as work items of one tracker project and, when the
 * configuration names a document, also builds a new module that holds them. importWorkItems is the
 * entry point. It creates the module first, then reads rows through WorkItemDataReader and fills
 * in project, module and a default type for each row. Each row goes to a lazily built
 * ExcelWorkItemUpdater, and the created item is appended to the module home page with a heading
 * level or an indent. The per-run fields below are filled during that call, so an instance
 * supports a single import and a second call throws.
 */
package com.cydevia.alm.tracker.internal.importers.excel;

import com.cydevia.alm.tracker.IModuleManager;
import com.cydevia.alm.tracker.importer.IImportCommand;
import com.cydevia.alm.tracker.importer.IWorkItemImportResult;
import com.cydevia.alm.tracker.importer.conditions.IConditionsRegistry;
import com.cydevia.alm.tracker.importer.excel.ExcelImportConfiguration;
import com.cydevia.alm.tracker.importer.excel.ExcelImportContext;
import com.cydevia.alm.tracker.importer.excel.IExcelImportService;
import com.cydevia.alm.tracker.internal.importer.WorkItemImportResult;
import com.cydevia.alm.tracker.internal.model.Module;
import com.cydevia.alm.tracker.internal.roundtrip.BasicWorkItemUpdater;
import com.cydevia.alm.tracker.internal.roundtrip.ConflictRoundTripException;
import com.cydevia.alm.tracker.internal.roundtrip.IWorkItemUpdater;
import com.cydevia.alm.tracker.internal.roundtrip.PreviewWorkItemIdGenerator;
import com.cydevia.alm.tracker.internal.roundtrip.WorkItemValueConverter;
import com.cydevia.alm.tracker.internal.roundtrip.excel.ExcelWorkItemUpdater;
import com.cydevia.alm.tracker.internal.roundtrip.excel.importer.ExcelWorkItemData;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IModuleHomePageBuilder;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.MeasureTime;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.ILogger;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.subterra.index.impl.LuceneWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkItemImporter {
    
    // params
    @NotNull
    private IExcelImportService.IExcelDocument excelDocument;
    @NotNull
    private ExcelImportConfiguration configuration;
    @NotNull
    private ITrackerProject project;
    @Nullable
    private IConditionsRegistry conditionsRegistry;
    /**
     * Maximum number of rows to import; any negative value means no limit, and 0 imports nothing.
     */
    private final int limit;
    private IExcelImportService.IImageHandler imageHandler;
    @NotNull
    private IProgressMonitor progress;
    @NotNull
    private ILogger log;
    
    // helpers
    private BasicWorkItemUpdater workItemUpdater;
    @NotNull
    private IFieldNameProvider fieldNameProvider;
    
    // temp
    private List<IWorkItem> workItems;
    private IModule module;
    private IModuleHomePageBuilder moduleHomePageBuilder;
    
    /**
     * Set as soon as any row reports skipped fields; it turns the result into OK with a localized
     * warning message.
     */
    private boolean hasSkippedFields = false;
    /**
     * Non-null only in preview mode; it supplies the id of the document title item and is handed
     * to the updater for every row.
     */
    @Nullable
    private PreviewWorkItemIdGenerator previewIdGenerator;
    
    public WorkItemImporter(
        @NotNull IExcelImportService.IExcelDocument excelDocument,
        @NotNull ExcelImportConfiguration configuration,
        @NotNull ExcelImportContext context,
        @NotNull IFieldNameProvider fieldNameProvider,
        @Nullable IConditionsRegistry conditionsRegistry
    ) {
        this.excelDocument = excelDocument;
        this.configuration = configuration;
        this.project = context.getProject();
        this.fieldNameProvider = fieldNameProvider;
        this.conditionsRegistry = conditionsRegistry;
        
        this.limit = context.getLimit();
        this.imageHandler = context.getImageHandler();
        this.progress = context.getProgressMonitor();
        this.log = context.getLogger();
        
        if (context.isPreview()) {
            previewIdGenerator = new PreviewWorkItemIdGenerator();
        }
    }

    
    
    /**
     * Runs the whole import, times it, and wraps the created items in a result whose status is OK
     * in every case that returns.
     */
    @NotNull
    public IWorkItemImportResult importWorkItems() {
        MeasureTime measureTimer = new MeasureTime();
        importWorkItemsInternal();
        log.info("Imported " + workItems.size() + " work items in " + measureTimer);
        WorkItemImportResult importResult = hasSkippedFields
                ? new WorkItemImportResult(IImportCommand.IImportResult.Status.OK, Localization.getString("dialog.excelImport.importWarning"))
                : new WorkItemImportResult(IImportCommand.IImportResult.Status.OK, null);
        // Each id in the query becomes one search clause, so the query is built only when the item
        // count fits the clause limit; with a limit of 1024 and 1025 items the query is null but
        // the count is still reported.
        int numberToInspect = LuceneWrapper.getMaxClauseCount();
        
        if (!workItems.isEmpty()) {
            String query = workItems.size() <= numberToInspect ? getQuery(workItems) : null;
            if (query != null) {
                log.info("Imported work items query: " + query);
            }
            importResult.setCreatedInfo(workItems.size(), query);
        }
        
        importResult.setCreatedWorkItems(workItems);
        return importResult;
    }
    
    /**
     * Joins one id clause per item with spaces; two items WI-1 and WI-2 in project P give
     * "id:P/WI-1 id:P/WI-2", and the project prefix keeps ids from different projects apart.
     */
    @NotNull
    private String getQuery(@NotNull List<IWorkItem> workItems) {
        StringBuilder query = new StringBuilder();
        for (IWorkItem workItem : workItems) {
            if (query.length() > 0) {
                query.append(" ");
            }
            query.append("id:").append(workItem.getProject().getId() + "/" + workItem.getId());
        }
        return query.toString();
    }
    
    /**
     * Built on first use, so an import with no rows never creates an updater; the preview id
     * generator is already fixed by the constructor at that point.
     */
    @NotNull
    private IWorkItemUpdater getWorkItemUpdater() {
        if (workItemUpdater == null) {
            workItemUpdater = new ExcelWorkItemUpdater(imageHandler);
            workItemUpdater.setTrackerService(project.getTrackerService());
            workItemUpdater.setValueConverter(new WorkItemValueConverter());
            workItemUpdater.setPreviewIdGenerator(previewIdGenerator);
        }
        return workItemUpdater;
    }


    /**
     * Using workItems as the "already run" marker is why it is allocated here and never reset.
     */
    private void importWorkItemsInternal() {
        if (workItems != null) {
            throw new IllegalStateException("importWorkItems was already called");
        }
        // A total of -1 starts the progress with an unknown amount of work, because the row count
        // is not known before reading.
        progress.beginTask(Localization.getString("core.import.excel.progressImporting", new String[]{String.valueOf(0)}), -1);
        workItems = new ArrayList<>();
        // The module must exist before rows are read, because every row is bound to it and its
        // rendering layouts are chosen per row.
        createModule();
        
        WorkItemDataReader reader = new WorkItemDataReader();
        reader.setExcelDocument(excelDocument);
        reader.setConditionsRegistry(conditionsRegistry);
        reader.setConfiguration(configuration);
        reader.setLog(log);
        reader.init();
        
        logColumnsInfo(reader.getColumnsInfo());
        
        ExcelWorkItemData workItemData;
        while ((workItemData = reader.next()) != null) {
            // The check runs after a row has been read, so when the limit is reached one extra row
            // is read and then dropped.
            if (!(limit < 0 || workItems.size() < limit)) {
                break;
            }
            // Cancellation propagates as an exception, so no result is returned for rows already
            // processed.
            if (progress.isCanceled()) {
                throw new UserFriendlyRuntimeException(Localization.getString("core.tracker.message.importCancelled"));
            }
            progress.setTaskName(Localization.getString("core.import.excel.progressImporting", new String[]{String.valueOf(reader.getProgress())}));
            
            workItemData.setFieldNameProvider(fieldNameProvider);
            workItemData.setProjectId(project.getId());
            workItemData.setModule(module);
            // An empty type falls back to the project's default work item type; if no default
            // exists, the empty value is written back unchanged.
            String typeId = (String) workItemData.getValue("type");
            if (ObjectUtils.emptyString(typeId)) {
                IEnumOption workItemType = project.getWorkItemTypeEnum().getDefaultOption(null);
                if (workItemType != null) {
                    typeId = workItemType.getId();
                }
            }
            workItemData.setValue("type", typeId);
            IWorkItem workItem = createWorkItem(workItemData);
            log.info(" - created: " + workItem.getId());
            workItems.add(workItem);
        }
        
        // The home page built row by row is applied only now, and the module is saved a second
        // time to store it.
        if (module != null) {
            moduleHomePageBuilder.set();
            module.save();
        }
    }
    
    /**
     * Writes one log entry listing the column count followed by each column's string form on its
     * own line.
     */
    private void logColumnsInfo(@NotNull List<IExcelImportService.IColumnInfo> columnsInfo) {
        StringBuilder info = new StringBuilder();
        info.append("Found ").append(columnsInfo.size()).append(" columns:\n");
        for (IExcelImportService.IColumnInfo columnInfo : columnsInfo) {
            info.append(" - ").append(columnInfo).append("\n");
        }
        log.info(info.toString());
    }
    
    /**
     * Applies one row through the updater and returns the item it produced; a conflict is logged
     * and rethrown unchecked, which aborts the rest of the import.
     */
    @NotNull
    private IWorkItem createWorkItem(@NotNull ExcelWorkItemData workItemData) {
        try {
            IWorkItemUpdater.IUpdateInfo updateInfo = getWorkItemUpdater().update(workItemData);
            if (!updateInfo.getSkippedFields().isEmpty()) {
                log.info(" - skipped fields: " + updateInfo.getSkippedFieldsMessage());
                hasSkippedFields = true;
            }
            // The updater's result is cast to IWorkItem after the not-null check.
            IWorkItem workItem = (IWorkItem) ObjectUtils.notNull(updateInfo.getWorkItem());
            if (module != null) {
                // The level and type id come from the row data, not from the created item, and
                // drive its indent and rendering layout.
                addToModuleStructure(workItem, workItemData.getLevel(), workItemData.getTypeId());
            }
            return workItem;
        } catch (ConflictRoundTripException e) {
            log.error("Failed to update work item", e);
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Does nothing when no document name is configured, which leaves module null and disables all
     * module handling later on.
     */
    private void createModule() {
        String moduleName = configuration.getDocumentName();
        if (moduleName != null) {
            IModuleManager moduleMgr = project.getTrackerService().getModuleManager();
            ILocation documentSpace = IModuleManager.DEFAULT_SPACE_LOCATION;
            if (configuration.getDocumentSpace() != null) {
                documentSpace = Location.getLocation(configuration.getDocumentSpace());
            }
            // An existing document with the same name in the target space stops the import before
            // anything is created.
            if (moduleMgr.existModule(project, documentSpace.append(moduleName))) {
                throw new UserFriendlyRuntimeException(
                        Localization.getString("core.import.excel.errorDocumentAlreadyExists",
                                new String[]{moduleName, documentSpace.getLastComponent()}));
            }
            
            ILinkRoleOpt parent = (ILinkRoleOpt) project.getWorkItemLinkRoleEnum().wrapOption("parent");
            // The module is created without initial items, with "parent" as its structure link
            // role.
            module = moduleMgr.createModule(project, documentSpace, moduleName, new ArrayList<>(), parent, false);
            module.setTitle(configuration.getDocumentTitle());
            String moduleType = configuration.getDocumentType();
            module.setEnumerationValue("type", moduleType);
            module.setHomePageContent(Text.html(""));
            module.setUsesOutlineNumbering(true);
            createModuleLayouts();
            module.save();
            
            // the title work item becomes the first heading of the document
            IWorkItem titleWorkItem = module.createUnreferencedWorkItem();
            ITypeOpt headingWorkItemType = module.getHeadingWorkItemType();
            titleWorkItem.setType(headingWorkItemType);
            if (previewIdGenerator != null) {
                titleWorkItem.setValue("id", previewIdGenerator.nextId(headingWorkItemType));
            }
            String documentTitle = configuration.getDocumentTitle();
            // Without a configured title the module name is used as the heading text.
            titleWorkItem.setTitle(documentTitle == null ? moduleName : documentTitle);
            titleWorkItem.save();
            
            // The builder stays in a field so rows can append to it; adding the title heading
            // first puts it at the top of the document.
            moduleHomePageBuilder = module.buildHomePage();
            moduleHomePageBuilder.heading(titleWorkItem).add();
            
            
            log.info("Created module: " + module.getModuleNameWithSpace());
        }
    }
    
    // adds a rendering layout for every imported non-heading work item type
    private void createModuleLayouts() {
        // Collects, for each non-heading type, the union of field ids over all rules for that
        // type, and notes which types have any test step field.
        Map<String, Set<String>> typeId2Fields = new HashMap<>();
        Set<String> typeIdSetWithTestSteps = new HashSet<>();
        for (ExcelImportConfiguration.WorkItemRule workItemRule : configuration.getWorkItemRules()) {
            String typeId = workItemRule.getWorkItemTypeId();
            if (isHeadingType(typeId)) {
                continue;
            }
            Set<String> fieldNames = typeId2Fields.get(typeId);
            if (fieldNames == null) {
                fieldNames = new HashSet<>();
                typeId2Fields.put(typeId, fieldNames);
            }
            if (workItemRule.getFieldRules() != null) {
                for (ExcelImportConfiguration.FieldRule fieldRule : workItemRule.getFieldRules()) {
                    String fieldId = fieldRule.getField();
                    fieldNames.add(fieldId);
                    if (ExportField.fromString(fieldId).isTestStepField()) {
                        typeIdSetWithTestSteps.add(typeId);
                    }
                }
            }
        }
        // Existing layouts are cleared so only the imported types have entries; chooseLayout finds
        // a layout by type, so the HashMap's order does not matter.
        module.getRenderingLayouts().clear();
        for (Map.Entry<String, Set<String>> entry : typeId2Fields.entrySet()) {
            String typeId = entry.getKey();
            Set<String> fields = entry.getValue();
            String layouterName;
            // Types with test step fields get "titleDescTestSteps" when a description field is
            // imported and "titleTestSteps" otherwise; other types get "section" when a title
            // field is imported and "paragraph" otherwise.
            if (typeIdSetWithTestSteps.contains(typeId)) {
                boolean hasDescription = fields.contains("description");
                layouterName = hasDescription ? "titleDescTestSteps" : "titleTestSteps";
            } else {
                boolean hasTitle = fields.contains("title");
                layouterName = hasTitle ? "section" : "paragraph";
            }
            IEnumOption type = project.getWorkItemTypeEnum().wrapOption(typeId);
            IModule.IRenderingLayoutStruct layout = module.addRenderingLayout(type.getName(), typeId, layouterName);
            layout.setProperty("fieldsAtStart", "id");
        }
    }
    
    /**
     * True only when the id equals the module's heading type id; a null id gives false.
     */
    private boolean isHeadingType(String typeId) {
        return module.getHeadingWorkItemType().getId().equals(typeId);
    }
    
    /**
     * Indent state carried between rows: baseLevel is the level of the first item after the last
     * heading, and lastWorkItemIndent is the indent given to the previous item.
     */
    private int baseLevel = -1;
    private int lastWorkItemIndent = 0;
    
    /**
     * Headings reset the indent state and are added one level deeper than the row level. After a
     * heading, items at levels 2, 4 and 1 get indents 0, 1 and 0. The first sets baseLevel to 2,
     * the second's difference of 2 is capped at the previous indent plus one, and the third's
     * negative difference clamps to 0.
     */
    private void addToModuleStructure(@NotNull IWorkItem workItem, int level, String typeId) {
        boolean isHeading = module.getHeadingWorkItemType().equals(workItem.getType());
        if (isHeading) {
            baseLevel = -1;
            lastWorkItemIndent = -1;
            
            int headingLevel = level + 1;
            moduleHomePageBuilder.heading(workItem).level(headingLevel).add();
        } else {
            int indent = 0;
            
            if (baseLevel < 0) {
                baseLevel = level;
            } else {
                indent = Math.max(level - baseLevel, 0);
            }
            
            // The cap prevents an item from being nested more than one step below the item before
            // it.
            if (indent > lastWorkItemIndent + 1) {
                indent = lastWorkItemIndent + 1;
            }
            
            moduleHomePageBuilder.workItem(workItem).indent(indent).layout(chooseLayout(typeId)).add();
            lastWorkItemIndent = indent;
        }
    }
    
    /**
     * Returns the position of the first layout registered for the type, or 0 when the type is null
     * or has no layout of its own.
     */
    private int chooseLayout(@Nullable String typeId) {
        int layout = 0;
        if (typeId != null) {
            List<IModule.IRenderingLayoutStruct> renderingLayouts = ((Module) module).getRenderingLayouts();
            IModule.IRenderingLayoutStruct renderingLayout = renderingLayouts.stream().filter(x -> typeId.equals(x.getType())).findAny().orElse(null);
            if (renderingLayout != null) {
                layout = renderingLayouts.indexOf(renderingLayout);
            }
        }
        return layout;
    }
}

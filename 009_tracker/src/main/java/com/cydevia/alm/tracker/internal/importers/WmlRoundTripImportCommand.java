/*
 * Imports an edited Word round-trip document back into a module inside one transaction. It checks
 * the module policy, reads the overwrite and comments-only options, loads the Word file and
 * rejects documents exported from a different module. It then applies changes in three passes:
 * work items, headings and the module home page text. The module as it was at the revision
 * recorded in the document is the base for each pass; it supplies work item locations, heading
 * comparison and the home page conflict check. Per-item updates and conflicts are collected for a
 * summary log, and any skipped field turns the OK result into one carrying a warning message.
 */
package com.cydevia.alm.tracker.internal.importers;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.importer.AbstractImportCommand;
import com.cydevia.alm.tracker.importer.IImportCommand;
import com.cydevia.alm.tracker.importer.IImportConfiguration;
import com.cydevia.alm.tracker.importer.IModuleImportConfiguration;
import com.cydevia.alm.tracker.internal.importer.ImportResult;
import com.cydevia.alm.tracker.internal.model.ModuleReferenceCache;
import com.cydevia.alm.tracker.internal.roundtrip.ConflictRoundTripException;
import com.cydevia.alm.tracker.internal.roundtrip.HeadingUpdater;
import com.cydevia.alm.tracker.internal.roundtrip.IWorkItemUpdater;
import com.cydevia.alm.tracker.internal.roundtrip.ModuleAttachmentCreator;
import com.cydevia.alm.tracker.internal.roundtrip.TextUpdater;
import com.cydevia.alm.tracker.internal.roundtrip.WordRoundTripService;
import com.cydevia.alm.tracker.internal.roundtrip.wml.CommentData;
import com.cydevia.alm.tracker.internal.roundtrip.wml.RoundtripWmlDocument;
import com.cydevia.alm.tracker.internal.roundtrip.wml.WordWorkItemData;
import com.cydevia.alm.tracker.internal.roundtrip.wml.WordWorkItemUpdater;
import com.cydevia.alm.tracker.internal.roundtrip.wml.WordWorkItemValueConverter;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.types.Text;
import com.cydevia.ooxml.RichText;
import com.cydevia.ooxml.internal.FieldReadOnlySettings;
import com.cydevia.ooxml.internal.WorkItemReadOnlySettings;
import com.cydevia.ooxml.util.WorkItemId;
import com.cydevia.ooxml.wml.WmlDocument;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.ILogger;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.WrapperException;
import com.cydevia.platform.persistence.diff.IDiffGenerator;
import com.cydevia.platform.persistence.internal.PObjectHistoryInspector;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.usdp.persistence.document.impl.ModulePageParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An import command for importing Word (OpenXML format) document back to a
 * Cydevia module.
 */
public class WmlRoundTripImportCommand extends AbstractImportCommand {
    /**
     * Keys of the parameters read from a work item reference on the module page; the PARAM_ keys
     * further down are read from the import configuration.
     */
    @NotNull
    private static final String LAYOUT_PARAM = "layout";
    @NotNull
    private static final String REVISION_PARAM = "revision";
    @NotNull
    private static final String PARAM_OVERWRITE_CONFLICTS = "overwrite_conflicts";
    @NotNull
    private static final String PARAM_COMMENTS_ONLY = "comments_only";
    /**
     * Injected through the setters; execute and doImport need both set first.
     */
    private ITrackerService trackerService;
    private ITransactionService txService;
    /**
     * Stays null until execute has returned from doImport without an exception.
     */
    @Nullable
    private IImportResult importResult;
    @Override
    public void execute() throws Exception {
        txService.beginTx();
        // Stays true unless doImport returns, so endTx receives true whenever the import throws.
        boolean fail = true;
        try {
            importResult = doImport(this.config, this.log);
            fail = false;
        } finally {
            try {
                txService.endTx(fail);
            } catch (final Exception e) {
                // Any exception from ending the transaction is rethrown wrapped in
                // WrapperException.
                throw new WrapperException(e);
            }
        }
    } 
    @Override
    public IImportResult getResult() {
        return importResult;
    }
    public void setTrackerService(@NotNull ITrackerService trackerService) {
        this.trackerService = trackerService;
    }
    public void setTransactionService(@NotNull ITransactionService txService) {
        this.txService = txService;
    }
    
    /**
     * Imports data into Cydevia module.
     * 
     * @param cfg
     *            configuration to use
     * @param log
     *            logger
     * @return result of the command execution
     * @throws Exception
     *             if the command is not successful
     */
    @NotNull
    public IImportResult doImport(@NotNull IImportConfiguration cfg,
            @NotNull ILogger log) throws Exception {
        // The policy is checked before the configuration or input is touched.
        if (!trackerService.getTrackerPolicy().canUseModules()) {
            throw new RuntimeException("You are not allowed to use this feature.");
        }

        // Callers must pass a module configuration; any other type fails here with a
        // ClassCastException.
        IModuleImportConfiguration config = (IModuleImportConfiguration)cfg;
        
        // An absent parameter means false; a present one must be a Boolean or the cast fails.
        boolean overwriteConflicts = false;
        if (config.getParameter(PARAM_OVERWRITE_CONFLICTS) != null) {
            overwriteConflicts = (Boolean)config.getParameter(PARAM_OVERWRITE_CONFLICTS);
        }
        boolean commentsOnly = false;
        if (config.getParameter(PARAM_COMMENTS_ONLY) != null) {
            commentsOnly = (Boolean)config.getParameter(PARAM_COMMENTS_ONLY);
        }
        final IModule module = config.getModule();
        final ITrackerProject project = trackerService.getTrackerProject(config.getContextId().getContextName());

        // Loading document from Word file
        final WmlDocument wmlDocument = WmlDocument.fromInputStream(config.getInput());
        // An unsafe format only produces warnings and the import continues; the second warning
        // fires when the round-trip part had to be created because the input lacked it.
        if (!WordRoundTripService.isSafeFormatForImport(wmlDocument)) {
            log.warn("Input document is probably saved by unsupported editor or version!");
            if (wmlDocument.getRoundTripDataManager().isCreated()) {
                log.warn("Input document does not contain round-trip XML part!");
            }
        }
        wmlDocument.prepareForTrackedChangesVisitors();

        // The same creator is later handed to the text updater, so images from work items and from
        // the page text become attachments of the same module.
        ModuleAttachmentCreator attCreator = new ModuleAttachmentCreator(module);

        final RoundtripWmlDocument roundtripDocument = new RoundtripWmlDocument(wmlDocument, project, log);
                
        // A non-null result means the document came from another module and is returned before any
        // change is made.
        IImportResult result = validateTargetModule(roundtripDocument, module);
        if (result != null) {
            return result;
        }
        IDataService dataService = module.getDataSvc();

        // oldModule is the module as exported, read at the revision stored in the document; it is
        // the base for locations, headings and the home page conflict check.
        String moduleRevision = roundtripDocument.getModuleRevision();
        IModule oldModule = (IModule) dataService.getVersionedInstance(module.getObjectId(), moduleRevision);
        roundtripDocument.setWorkItemLocationDataMap(createLocationMap(oldModule));  

        // Both maps are keyed by work item id and hold field ids; the conflicts map is only
        // printed when conflicts are overwritten.
        final Map<String, Set<String>> conflicts = new HashMap<String, Set<String>>();
        final Map<String, Set<String>> updates = new HashMap<String, Set<String>>();
        ModuleReferenceCache<WordWorkItemData> changedWorkItemData = roundtripDocument.getChangedWorkItemData();
        
        final WordWorkItemUpdater workItemUpdater = new WordWorkItemUpdater();
        workItemUpdater.setTrackerService(trackerService);
        workItemUpdater.setAttachmentCreator(attCreator);
        workItemUpdater.setOverwriteConflicts(overwriteConflicts);
        workItemUpdater.setCommentsOnly(commentsOnly);
        workItemUpdater.setValueConverter(new WordWorkItemValueConverter());
        workItemUpdater.setModule(module);
        final FieldReadOnlySettings readOnlySettings = roundtripDocument.getReadOnlySettings();
        final WorkItemReadOnlySettings workItemSettings = roundtripDocument.getWorkItemSettings();
        // Editability is decided per field by the document's read-only settings, keyed by the
        // item's type id and status id; a missing type or status is passed as null.
        workItemUpdater.setEditableFields(new IWorkItemUpdater.IEditableFields() {
            @Override
            public boolean isEditable(String fieldId, IWorkItem workItem) {
                ITypeOpt type = workItem.getType();
                String typeStr = type != null ? type.getId() : null;
                IStatusOpt status = workItem.getStatus();
                String statusStr = status != null ? status.getId() : null;
                return readOnlySettings.isFieldEditable(fieldId, typeStr, statusStr);
            }
        });
        
        log.info("==========");
        log.info("Work items");
        log.info("==========");
        
        // A one-element array serves as a mutable flag because the anonymous visitor below can
        // only capture effectively final locals.
        final boolean skippedFields[] = new boolean[1];

        changedWorkItemData.accept(new ModuleReferenceCache.Visitor<WordWorkItemData>() {

            @Override
            public void visit(String projectId, String id, WordWorkItemData workItemData) throws Exception {
                // Each item is stamped with its project and the exported module revision before
                // the updater compares it with the stored item.
                workItemData.setProjectId(projectId);
                workItemData.setRevision(moduleRevision);

                final WorkItemId workItemId = new WorkItemId(projectId, id);
                // The shared updater is switched to read-only for this item only, and the finally
                // block switches it back so the setting never carries over to the next item, even
                // when update throws.
                boolean isWIReadOnly = workItemSettings.isWorkItemReadOnly(workItemId);
                try {
                    if (isWIReadOnly) {
                        workItemUpdater.setWIReadOnly(true);
                    }
                    log.info("checking " + workItemData.getId());
                    final IWorkItemUpdater.IUpdateInfo updateInfo = workItemUpdater.update(workItemData);
                    if (!updateInfo.getUpdatedFields().isEmpty()) {
                        updates.put(workItemData.getId(), updateInfo.getUpdatedFields());
                    }
                    if (!updateInfo.getConflictedFields().isEmpty()) {
                        conflicts.put(workItemData.getId(), updateInfo.getConflictedFields());
                    }
                    if (!updateInfo.getSkippedFields().isEmpty()) {
                        log.info("Skipped fields: " + updateInfo.getSkippedFieldsMessage());
                        skippedFields[0] = true;
                    }
                } finally {
                    if (isWIReadOnly) {
                        workItemUpdater.setWIReadOnly(false);
                    }
                }
            }
        });
        // Conflicts are passed only when they were overwritten; otherwise the summary reports
        // none.
        logWorkItemUpdateSummary(updates, (overwriteConflicts ? conflicts : null), log);
        
        log.info("========");
        log.info("Headings");
        log.info("========");

        Map<WorkItemId, List<String>> headingCommentsMap = roundtripDocument.getHeadingCommentsMap();

        // Comments-only imports and locked documents leave headings untouched.
        if (commentsOnly || roundtripDocument.isDocumentLocked()) {
            log.info("- no changes");
        } else {
            log.info("- updating headings...");
            // Headings get their own updater, without an attachment creator and with only the
            // title field editable.
            WordWorkItemUpdater headingWorkItemUpdater = new WordWorkItemUpdater();
            headingWorkItemUpdater.setTrackerService(trackerService);
            headingWorkItemUpdater.setOverwriteConflicts(overwriteConflicts);
            headingWorkItemUpdater.setCommentsOnly(commentsOnly);
            headingWorkItemUpdater.setValueConverter(new WordWorkItemValueConverter());
            headingWorkItemUpdater.setModule(module);
            final FieldReadOnlySettings settings = new FieldReadOnlySettings();
            settings.addEditableFields("title");
            headingWorkItemUpdater.setEditableFields(new IWorkItemUpdater.IEditableFields() {
                @Override
                public boolean isEditable(String fieldId, IWorkItem workItem) {
                    ITypeOpt type = workItem.getType();
                    String typeStr = type != null ? type.getId() : null;
                    IStatusOpt status = workItem.getStatus();
                    String statusStr = status != null ? status.getId() : null;
                    return settings.isFieldEditable(fieldId, typeStr, statusStr);
                }
            });

            HeadingUpdater headingUpdater = new HeadingUpdater(roundtripDocument.getChangedHeadingData(),
                    headingWorkItemUpdater, module, oldModule, headingCommentsMap, moduleRevision); 

            List<IWorkItemUpdater.IUpdateInfo> headingUpdates = headingUpdater.updateHeadings();
            if (!headingUpdates.isEmpty()) {
                for (IWorkItemUpdater.IUpdateInfo update : headingUpdates) {
                    // Both new and old item means updated, only new means created, only old means
                    // deleted.
                    if (update.getWorkItem() != null && update.getOldWorkItem() != null) {
                        log.info("  updated " + update.getWorkItem().getId());
                    } else if (update.getWorkItem() != null) {
                        log.info("  created " + update.getWorkItem().getId());
                    } else if (update.getOldWorkItem() != null) {
                        log.info("  deleted " + update.getOldWorkItem().getId());
                    }
                }
            } else {
                log.info("- no changes");
            }
        }
        
        
        log.info("=============");
        log.info("Document text");
        log.info("=============");
        RichText changedDocumentText =  roundtripDocument.getHTMLDocument();

        Text currentText = module.getHomePageContent();
        RichText currentRichText = new RichText(currentText, null);

        Map<String, CommentData> commentDataMap = roundtripDocument.getCommentDataMap();

        TextUpdater textUpdater = new TextUpdater(changedDocumentText, currentRichText, commentDataMap,
                headingCommentsMap, module, null, attCreator);

        // In comments-only or locked mode only new comments are merged into the current text; a
        // null return means nothing to save.
        if (commentsOnly || roundtripDocument.isDocumentLocked()) {
            currentText = textUpdater.createNewComments(false);
        } else {
            // The home page is compared between the exported revision and the module's current
            // data revision; a non-null diff means it changed on the server since export, and
            // without overwrite the ConflictRoundTripException propagates out of execute so the
            // transaction ends with fail set.
            Text oldText = oldModule.getHomePageContent();
            IPrototype moduleProto = dataService.getPrototype("Module");
            IDiffGenerator diffGenerator = dataService.getDiffManager().getDiffGenerator("homePageContent",
                    moduleProto);
            currentText = ((IModule) dataService.getVersionedInstance(module.getObjectId(), module.getDataRevision())).getHomePageContent();
            boolean changedOnServer = diffGenerator.generateDiff("homePageContent", moduleProto, oldText, currentText) != null;
            if (changedOnServer && !overwriteConflicts) {
                if (!overwriteConflicts) {
                    throw new ConflictRoundTripException(Localization.getString("core.tracker.message.conflictDetectedOnModuleHomePage"));
                } else {
                    log.info("Going to overwrite conflicting change of the module home page");
                }
            }
            currentText = textUpdater.createNewText();
        }
        
        // A null text from the updater leaves the module unsaved.
        if (currentText == null) {
            log.info("- no changes");
        } else {
            // The new text is stored as HTML with a newline appended after the converted content.
            currentText = Text.html(currentText.convertToHTML().getContent() + "\n");

            module.setHomePageContent(currentText);
            log.info("- document page updated");

            module.save();
        }

        log.info("Done.");

        // The status is OK in both cases; a message is present only when some work item had
        // skipped fields.
        if (skippedFields[0]) {
            return new ImportResult(IImportResult.Status.OK, Localization.getString("dialog.roundtrip.importWarning"));
        }

        return new ImportResult(IImportResult.Status.OK, null);
    }
    
    /**
     * Validates that given Word document was generated from the same module.
     * 
     * @param roundtripDocument
     *            roundtrip document from which info about original module is obtained
     * @param targetModule
     *            target module which is validated
     * @return result object if the target module is an invalid module or null otherwise
     */
    @Nullable
    public IImportCommand.IImportResult validateTargetModule(@NotNull RoundtripWmlDocument roundtripDocument, @NotNull IModule targetModule) {
        // A document without a module URI is not validated and null is returned.
        SubterraURI exportedModuleUri = roundtripDocument.getModuleUri();
        if (exportedModuleUri != null) {
            PObjectHistoryInspector historyInspector = new PObjectHistoryInspector(this.trackerService.getDataService());
            String originalRevision = roundtripDocument.getModuleRevision();
            // The exported URI is resolved at the exported revision, and isHistoricalId decides
            // whether that id belongs to the target module's history.
            IObjectId exportedId = historyInspector.getObjectId(exportedModuleUri, originalRevision);
            if (!(historyInspector.isHistoricalId(exportedId, targetModule))) {
                String originalSpace = exportedId.getLocalId().getContainerId().getObjectName();
                String originalId = exportedId.getLocalId().getObjectName();
                String originalProject = exportedId.getContextId().getContextName();
                // The message is filled with the exported module's id, the name of its container
                // and its project.
                return new ImportResult(IImportCommand.IImportResult.Status.FAILED, Localization.getString("core.tracker.message.invalidRoundTripTargetDocument", new String[] {originalId, originalSpace, originalProject}));
            }
        }
        return null;
    }
    
    /**
     * Parses the given module's home page and records, for each work item reference, its local
     * level, layout, external flag and revision. The entries are keyed by project and id within
     * the module's project. Every handler callback returns true so parsing runs to the end, but
     * only workItem stores data.
     */
    private ModuleReferenceCache<RoundtripWmlDocument.WorkItemLocationData> createLocationMap(IModule module) {
        Text page = module.getHomePageContent();
        final ModuleReferenceCache<RoundtripWmlDocument.WorkItemLocationData> locationsMap = new ModuleReferenceCache<RoundtripWmlDocument.WorkItemLocationData>(module.getContextId()
                .getContextName());

        final String pageContent = page.getContent();
        final ModulePageParser parser = ModulePageParser.getInstance();
        ModulePageParser.IHandler handler = new ModulePageParser.IHandler() {

            @Override
            public boolean workItem(ModulePageParser.State state) {
                // The layout comes from the id attribute of the reference's own snippet, the text
                // between state.start and state.end.
                int layout = parseLayoutFromSnippet(pageContent.substring(state.start, state.end));
                String revision = (String) state.params.get(REVISION_PARAM);
                // An empty revision is stored as null, the same as an absent one.
                revision = !ObjectUtils.emptyString(revision) ? revision : null;
                locationsMap.put(state.projectId, state.id, new RoundtripWmlDocument.WorkItemLocationData(state.localLevel, layout, state.isExternal, revision));
                return true;
            }

            private int parseLayoutFromSnippet(String snippet) {
                CharSequence idAttrib = parser.extractIdAttrib(snippet);
                CharSequence layoutStr = parser.getParameterFromIdAttrib(idAttrib, LAYOUT_PARAM);
                // A reference without a layout parameter gets layout 0.
                return layoutStr != null ? Integer.parseInt(layoutStr.toString()) : 0;
            }

            @Override
            public boolean levelUp(int pos, int level) {
                return true;
            }

            @Override
            public boolean levelDown(int pos, int level) {
                return true;
            }

            @Override
            public boolean heading(ModulePageParser.State state) {
                return true;
            }
        };

        parser.parsePage(handler, page, false);

        return locationsMap;
    }
    
    /**
     * Builds one multi-line message so the summary is logged as a single entry. Each non-empty map
     * prints one indented line per item using the set's own toString, so an update map holding
     * item WI-1 with field title prints "  WI-1: " followed by that set. An empty map, or a null
     * conflicts map, prints " none" on the heading line instead.
     */
    private void logWorkItemUpdateSummary(Map<String, Set<String>> updates, Map<String, Set<String>> conflicts, ILogger log) {
        StringBuilder summary = new StringBuilder();
        summary.append("Work Item update summary:\n");
        summary.append("--------------------------------------------------\n");
        summary.append("Updated fields:");
        if (!updates.isEmpty()) {
            summary.append("\n");
            for (Map.Entry<String, Set<String>> entry : updates.entrySet()) {
                summary.append("  " + entry.getKey() + ": " + entry.getValue() + "\n");
            }
        } else {
            summary.append(" none\n");
        }
        summary.append("Overwritten conflicts:");
        if (conflicts != null && !conflicts.isEmpty()) {
            summary.append("\n");
            for (Map.Entry<String, Set<String>> entry : conflicts.entrySet()) {
                summary.append("  " + entry.getKey() + ": " + entry.getValue() + "\n");
            }
        } else {
            summary.append(" none\n");
        }
        summary.append("--------------------------------------------------");
        log.info(summary.toString());
    }
}

/*
 * Builds the data a document home page needs and writes the edits the client sends back. Loading
 * resolves an IModule for a scope and an optional revision, then fills a JSModuleHomeData with
 * permissions, field lists, layouts, links to derived-from and branched-from documents, author and
 * language data, and the revision the client loaded from. Saving retries up to three times on
 * ResourceConflictException. Each save compares the client's loaded revision with the folder's
 * last revision, checks home page parts and each work item for conflicts, and only then writes
 * properties, comments, attachments, work items and HTML before a single module.save(). The
 * services and the debug timer are static fields shared by every call.
 */
package com.cydevia.alm.ui.server.tracker;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.alm.shared.api.utils.links.DocumentLinkBuilder;
import com.cydevia.alm.tracker.ITrackerPolicy;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.ModuleUtils;
import com.cydevia.alm.tracker.internal.TypeHelper;
import com.cydevia.alm.tracker.internal.model.ModulePartsMerger;
import com.cydevia.alm.tracker.model.ILanguageDefinition;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IModuleAttachment;
import com.cydevia.alm.tracker.model.IModuleComment;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.IWithAttachments;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.roundtrip.IWordRoundTripService;
import com.cydevia.alm.tracker.web.internal.server.ModulesDataProvider;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.ui.server.wiki.util.DateTimeUtils;
import com.cydevia.alm.ui.shared.tracker.ConflictDetails;
import com.cydevia.alm.ui.shared.tracker.JSModuleHomeData;
import com.cydevia.alm.ui.shared.tracker.JSModuleHomeSaveData;
import com.cydevia.alm.ui.shared.tracker.JSModulePageLayouter;
import com.cydevia.core.util.exceptions.ExceptionUtils;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.xml.HTMLCleaner;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.ICustomFieldsService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IPersistencePolicy;
import com.cydevia.platform.persistence.diff.IChange;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.service.repository.IRevisionMetaData;
import com.cydevia.platform.service.repository.ResourceConflictException;
import com.cydevia.portal.internal.server.navigation.WikiTreeProvider;
import com.cydevia.portal.server.renderers.HistoryRenderer;
import com.cydevia.portal.server.transformer.UserTransformer;
import com.cydevia.portal.shared.JSField;
import com.cydevia.portal.shared.JSObjectId;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.location.ILocation;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ModuleWikiHandler {
    /**
     * Services are looked up once, when the class initializes; every request uses the same
     * instances.
     */
    private static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform()
            .lookupService(ITrackerService.class);
    private static IRepositoryService repoService = (IRepositoryService) PlatformContext.getPlatform()
            .lookupService(IRepositoryService.class);
    /**
     * Static initializers run in source order, so trackerService must be declared above this
     * field, which reads its data service.
     */
    private static IPersistencePolicy policy = trackerService.getDataService()
            .getPersistencePolicy();
    private static final Logger logger = Logger.getLogger(ModuleWikiHandler.class);
    /**
     * Timestamp of the previous logTime call with debug enabled. It is 0 until the first such
     * call.
     */
    private static long start;

    /**
     * Returns null when the module cannot be resolved. For old-style modules it returns early,
     * holding only the name, query, policy flags, field lists and any filter error. Any checked
     * exception is wrapped in a RuntimeException by the outer catch.
     */
    public static JSModuleHomeData getModuleHomePageData(
                                                         IScope scope, String uiRole, boolean isSave, String revision, String userAgent,
                                                         String query, String language) {
        try {
            // An empty revision is turned into null, so later checks on revision == null treat the
            // request as a view of the head.
            if (revision != null && revision.isEmpty()) {
                revision = null;
            }
            JSModuleHomeData result = new JSModuleHomeData();
            IModule module = ModulesDataProvider.getModule(scope,
                    revision);

            // The name is assigned before the unresolvable check, but in that case the whole
            // result is dropped and null is returned.
            result.moduleName = module.getModuleName();
            if (module.isUnresolvable()) {
                return null;
            }
            result.query = query;

            setPolicy(result, module, scope);
            setAvailableFields(result, module);

            // A query that fails to filter does not stop loading when ExceptionUtils can turn the
            // error into a message for the user. Only errors without such a message are rethrown,
            // and the outer catch wraps them again.
            try {
                module.filterWorkItems(query);
            } catch (Throwable e) {
                result.errorMessage = ExceptionUtils.handleUserFriendlyExceptions(e);
                if (result.errorMessage == null) {
                    throw new RuntimeException(e);
                }
            }
            if (module.isOldStyleModule()) {
                result.isOldStyleModule = true;
                return result;
            }
            // The page HTML is rendered only on the save path. It stays an empty string when
            // rendering returns null.
            if (isSave) {
                String html = "";
                Text content = module.renderHomePageContent("html", null,
                        query, language);
                if (content != null) {
                    html = content.convertToHTML().getContent();
                }
                result.renderedPageHTML = html;
            }

            result.isOutlineNumber = module.usesOutlineNumbering();
            result.outlinePrefix = module.getOutlineNumberingPrefix();
            // A value stored on the module takes precedence. Only when "autoSuspect" is absent
            // does the project context's default decide, via isAutoSuspectOn.
            result.isAutoSuspect = (module.getValue("autoSuspect") != null) ? module.isAutoSuspect()
                    : trackerService.isAutoSuspectOn(module.getContextId());
            result.moduleLocation = module.getModuleLocation()
                    .removeRevision()
                    .serialize();
            result.projectId = module.getProjectId();
            result.moduleFolder = module.getModuleFolder();
            // The client returns this value as loadedFromRevision on save, and checkConflicts
            // compares it with the last revision. Inside a baseline it is the baseline revision.
            // For the head it is the folder's last revision. It is null when an explicit revision
            // was requested.
            String baseline = module.getDataSvc().getCurrentBaselineRevision();
            result.loadedFromRevision = (baseline != null) ? baseline : getModuleFolderRevision(scope, revision);

            IWordRoundTripService roundTripService = trackerService.getWordRoundTripService();
            result.hasCustomRoundTripTemplate = roundTripService.hasCustomRoundTripTemplate(module);
            result.hasNonCustomRoundTripTemplate = roundTripService.hasNonCustomRoundTripTemplate(module);

            result.attachments = ModuleHandlerAttachments.getAttachments(module);

            // The layouter map loaded from the result is passed into loadLayouts, so it must be
            // built first.
            Map<String, JSModulePageLayouter> layouters = ModuleHandlerLayouts.loadLayouters(result);
            result.layouts = ModuleHandlerLayouts.loadLayouts(module, layouters, userAgent);
            ModuleHandlerLayouts.loadTypes(result, module.getProject());
            ModuleHandlerLayouts.loadLayoutHelpHTML(result);
            // getUpdatedByData gets the revision as passed here, with null meaning head, and falls
            // back to the module's own revision.
            getUpdatedByData(module, result, revision);
            ModuleHandlerLayouts.loadWITemplates(scope.getProjectId(), uiRole, result);
            // For a derived document the link gets a revision parameter only when the source is
            // pinned to one. The hash is built against the current baseline revision, which is
            // null outside a baseline.
            IModule derivedFrom = module.getDerivedFrom();
            if (derivedFrom != null) {
                result.derivedFromName = derivedFrom.getModuleName();
                LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();
                if (derivedFrom.getRevision() != null) {
                    parameters.put("revision", derivedFrom.getRevision());
                }
                result.derivedFromHash = PortalService.getPortal()
                        .createProjectWikiUrlHash(derivedFrom.getProject()
                                .getId(), derivedFrom.getModuleFolder(), derivedFrom.getModuleName(),
                                trackerService.getDataService()
                                        .getCurrentBaselineRevision(),
                                parameters);
                result.derivedFromProjectId = derivedFrom.getProjectId();
                result.derivedFromSpace = derivedFrom.getModuleFolder();
                result.derivedFromRevision = derivedFrom.getRevision();
                result.derivedFromIsUnresolvable = derivedFrom.isUnresolvable();
            }

            // The branched-from link may carry the source revision and the branching query. The
            // read permission and the resolvability are sent so the client can decide whether to
            // offer the link.
            IModule branchedFrom = module.getBranchedFrom();
            if (branchedFrom != null) {
                result.branchedFrom = branchedFrom.getModuleName();
                result.branchedFromProjectId = branchedFrom.getProjectId();
                result.branchedFromSpace = branchedFrom.getModuleFolder();
                result.branchedFromRevision = branchedFrom.getRevision();
                result.branchedWithQuery = module.getBranchedWithQuery();
                result.branchedFromCanRead = policy.canReadInstance(branchedFrom);
                result.branchedFromIsUnresolvable = branchedFrom.isUnresolvable();

                LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();
                if (branchedFrom.getRevision() != null) {
                    parameters.put("revision", branchedFrom
                            .getRevision());
                }
                if (module.getBranchedWithQuery() != null) {
                    parameters.put("query", module.getBranchedWithQuery());
                }
                result.branchedFromHash = PortalService.getPortal()
                        .createProjectWikiUrlHash(branchedFrom
                                .getProjectId(), branchedFrom
                                        .getModuleFolder(), branchedFrom
                                                .getModuleName(), trackerService.getDataService()
                                                        .getCurrentBaselineRevision(),
                                parameters);
            }

            // True when the module is already shown at the head, meaning its local id has no
            // revision. Otherwise it is true only if the same id without a revision still
            // resolves. For example, revision 120 of a document deleted since then gives false.
            IObjectId oid = module.getObjectId();
            result.showCurrentRevisionPossible = (oid.getLocalId()
                    .getRevision() == null) || !module.getDataSvc()
                            .getInstance(oid.setLocalId(oid.getLocalId()
                                    .removeRevision()))
                            .isUnresolvable();
            result.hasDerived = !module.getDerivedModules()
                    .isEmpty();
            // The author is converted with the field ids JSUser renders, and the result is cast
            // back to JSUser.
            UserTransformer tr = new UserTransformer(module.getAuthor());
            result.moduleAuthor = (JSUser) tr.transformToJS(new JSUser().getFieldIdsForRendering(), false, null, null,
                    true, true, null);
            ITrackerProject trackerProject = trackerService.getTrackerProject(module.getProject());
            // Null when the project defines no languages; see getLanguages.
            result.languageLabels = getLanguages(trackerProject);
            result.defaultLanguageLabel = ModuleUtils.getDefaultLanguageLabel(trackerProject);
            // The id is null when the module has no structure link role.
            result.structureLinkRoleId = (module.getStructureLinkRole() != null)
                    ? module.getStructureLinkRole()
                            .getId()
                    : null;
            // Read-only work items are filled only for the head view, never for a historical
            // revision.
            if (revision == null) {
                ModuleHandlerWorkItems.fillReadOnlyWIs(result, module, uiRole);
            }
            return result;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps language id to label in the provider's order. It returns null rather than an empty map
     * when there are no definitions, so callers must handle null.
     */
    private static LinkedHashMap<String, String> getLanguages(ITrackerProject project) {
        Collection<ILanguageDefinition> languageDefinitions = project.getLanguageDefinitionsProvider()
                .getLanguageDefinitions();

        if (languageDefinitions != null && !languageDefinitions.isEmpty()) {
            LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
            for (ILanguageDefinition languageDefinition : languageDefinitions) {
                result.put(languageDefinition.getId(), languageDefinition.getLabel());
            }
            return result;
        } else {
            return null;
        }
    }

    /**
     * Both lists are computed from the module's context, so they can differ between projects.
     */
    private static void setAvailableFields(JSModuleHomeData moduleHomeData, IModule module) {
        moduleHomeData.availableFields = getAvailableFields(module);
        moduleHomeData.testStepsTypeIds = getTestStepsFieldIds(module);
    }

    @NotNull
    public static Set<String> getTestStepsFieldIds(@NotNull IModule module) {
        ICustomFieldsService customFieldsService = (ICustomFieldsService) PlatformContext.getPlatform()
                .lookupService(ICustomFieldsService.class);

        Set<String> result = new LinkedHashSet<String>();
        for (ICustomField customField : customFieldsService.getAllCustomFields("WorkItem", module.getContextId())) {
            if (TypeHelper.isTestSteps(customField.getType())) {
                result.add(customField.getId());
            }
        }

        return result;
    }

    @NotNull
    public static ArrayList<JSField> getAvailableFields(@NotNull IModule module) {
        IDataService dataService = (IDataService) PlatformContext.getPlatform()
                .lookupService(IDataService.class);
        ArrayList<JSField> fields = new ArrayList<JSField>();
        IPrototype prototype = dataService.getPrototype("WorkItem");
        for (Object key : prototype.getKeyNames()) {
            if (!EDIT_NO_FIELDS.contains(key) && !("attachments"
                    .equals(key))) {
                fields.add(new JSField(key.toString(), JSSharedUtil.getFieldLabel("WorkItem", key.toString())));
            }
        }
        ICustomFieldsService customFieldsService = (ICustomFieldsService) PlatformContext.getPlatform()
                .lookupService(ICustomFieldsService.class);
        for (ICustomField customField : customFieldsService.getAllCustomFields("WorkItem", module.getContextId())) {
            fields.add(new JSField(customField.getId(), customField.getName()));
        }
        return fields;
    }

    /**
     * Fills the permission flags the client uses to enable editing. Viewing a baseline turns off
     * editing and commenting, but not the delete, create or branch flags.
     */
    private static void setPolicy(
                                  JSModuleHomeData moduleHomeData, IModule module,
                                  IScope scope) {
        ITrackerPolicy trackerPolicy = ModuleWikiHandler.trackerService.getTrackerPolicy();
        boolean inBaseline = ModuleWikiHandler.trackerService.getDataService()
                .getCurrentBaselineRevision() != null;

        // Editing needs all four checks: module use, modifying this module, and both modifying and
        // creating work items in its context. One failure makes the page read-only.
        moduleHomeData.editable = trackerPolicy.canUseModules()
                        && policy.canModifyInstance(module)
                        && policy.canModifyInstances("WorkItem", module.getContextId())
                        && policy.canCreateInstances("WorkItem", module.getContextId());
        // The baseline check is applied after the permission checks, so a user with full rights
        // still gets false while a baseline revision is current.
        moduleHomeData.editable = moduleHomeData.editable & !inBaseline;
        moduleHomeData.canDeleteWIs = policy.canDeleteInstances("WorkItem", module.getContextId());
        moduleHomeData.readable = ModuleUtils.canCurrentUserReadModule(module);

        moduleHomeData.canCreateDocument = trackerPolicy.canCreateDocument(module.getContextId());
        moduleHomeData.canDeleteDocument = WikiTreeProvider.userCanDeleteModules(scope);
        moduleHomeData.canBranchDocuments = trackerPolicy.canBranchDocuments();
        moduleHomeData.canComment = trackerPolicy.canCommentDocuments(module.getContextId()) && !inBaseline;
    }

    /**
     * Returns null for an explicit revision. For the head it returns the folder's last revision,
     * which later serves as the baseline for conflict checks.
     */
    private static String getModuleFolderRevision(IScope scope, String requestedRevision) {
        if (requestedRevision != null) {
            return null;
        }
        return ModulesDataProvider.getLastRevision(scope);
    }

    /**
     * The save is retried at most three times, and only when a ResourceConflictException is found
     * in the cause chain. Any other exception is rethrown at once, wrapped. If all three trials
     * hit a conflict, the last exception is thrown wrapped.
     */
    public static void saveModuleHomePage(JSModuleHomeSaveData data,
                                          ConflictDetails result,
                                          Map<JSObjectId, JSObjectId> createdIds) {
        Exception last = null;
        for (int trial = 1; trial <= 3; trial++) {
            last = null;
            try {
                // The part processors rewrite map entries in place. Each trial therefore gets its
                // own defensiveClone() of the data rather than the object an earlier trial already
                // changed.
                saveModuleHomePageImpl(data.defensiveClone(),
                        result,
                        createdIds);
                return;
            } catch (Exception e) {
                last = e;
                ResourceConflictException rce = (ResourceConflictException) ExceptionUtils.findException(e,
                        ResourceConflictException.class);
                if (rce == null) {
                    throw new RuntimeException(e);
                } else {
                    Logger.getLogger(ModuleWikiHandler.class)
                            .info(new StringBuilder("Ignoring exception, trial=").append(trial)
                                    .toString(),
                                    e);
                }
            }
        }
        if (last != null) {
            throw new RuntimeException(last);
        }
        throw new IllegalStateException();
    }

    /**
     * The order of steps matters. New comments and attachments are created first, so their ids can
     * be put into work items and HTML. Work items are updated before savePage, so references to
     * new work items can be rewritten. Deletions run last, and the module is saved only once, at
     * the end.
     */
    private static void saveModuleHomePageImpl(JSModuleHomeSaveData data,
                                               ConflictDetails result,
                                               Map<JSObjectId, JSObjectId> createdIds) throws URISyntaxException {
        IModule module = ModulesDataProvider.getModule(data.scope);
        module.resolve();
        // A comments-only save skips the conflict check and every content write.
        if (data.saveOnlyComments) {
            saveOnlyComments(data, result, module);
            return;
        }
        checkConflicts(data, module, result);
        // On a conflict nothing is written. The client gets a compare link from the revision it
        // loaded to the current last revision, and the data is left to resolve on a later save.
        if (result.hasConflict()) {
            DocumentLinkBuilder documentLink = ServerUiContext.getInstance()
                    .createPortalLink()
                    .project(module.getProjectId())
                    .document(module.getModuleFolder(),
                            module.getModuleName());
            result
                    .setCompareChangesUrl(documentLink
                            .compareView(data.loadedFromRevision,
                                    ModulesDataProvider.getLastRevision(data.scope))
                            .toEncodedRelativeUrl());
            return;
        }
        saveModuleProperties(data, module);
        Map<String, IModuleComment> addedComments = saveComments(data, module);
        Map<String, IModuleAttachment> addedAttachments = ModuleHandlerAttachments.saveAttachments(data.attachments,
                (IWithAttachments) module);
        Map<JSObjectId, JSObjectId> newIds = ModuleHandlerWorkItems.updateWorkItemsAndHeadings(data, module,
                addedComments,
                addedAttachments);
        ModuleHandlerWorkItems.handleUnreferencedWorkItems(module, data.unreferencedWIs);

        savePage(data, module, addedComments, addedAttachments, newIds, result);
        // createdIds is filled only after the page HTML has been rewritten with the same new ids.
        createdIds.putAll(newIds);
        ModuleHandlerComments.mergeCommentsInCommentedOnlyWorkItems(module,
                data.commentedOnlyWorkItems,
                addedComments,
                result);
        ModuleHandlerWorkItems.deleteWorkItems(module, data.deleteWIIds);
        module.save();
    }

    /**
     * Comments are attached to parts and work items the client only commented on, then the module
     * is saved. No conflict check runs on this path.
     */
    private static void saveOnlyComments(JSModuleHomeSaveData data, ConflictDetails result, IModule module) {
        Map<String, IModuleComment> addedComments = saveComments(data, module);
        ModuleHandlerComments.mergeCommentsInCommentedOnlyParts(module,
                data.commentedOnlyParts,
                addedComments,
                result);
        ModuleHandlerComments.mergeCommentsInCommentedOnlyWorkItems(module,
                data.commentedOnlyWorkItems,
                addedComments,
                result);
        module.save();
    }

    private static void saveModuleProperties(JSModuleHomeSaveData data, IModule module) {
        setAutoSuspect(module, data.autoSuspect);
        setOutlineNumbering(module, data.isOutlineNumber, data.outlinePrefix);
        ModuleHandlerLayouts.saveLayouts(module, data.layouts);
    }

    /**
     * Comments are removed, then the references to them cleaned, then new ones created. The
     * returned map is used later to replace client-side comment ids in the HTML and work items.
     */
    private static Map<String, IModuleComment> saveComments(JSModuleHomeSaveData data, IModule module) {
        ModuleHandlerComments.removeComments(data.comments, module);
        ModuleHandlerComments.cleanReferrencedComments(data.comments, module);
        Map<String, IModuleComment> addedComments = ModuleHandlerComments.createNewComments(data, module);
        return addedComments;
    }

    /**
     * The prefix is written only when numbering is enabled, so disabling numbering keeps the
     * prefix already stored.
     */
    private static void setOutlineNumbering(IModule module, boolean enabled,
                                            String prefix) {
        module.setUsesOutlineNumbering(enabled);
        if (enabled) {
            module.setOutlineNumberingPrefix(prefix);
        }
    }

    /**
     * Null leaves the module's setting unchanged. Any string other than "true", such as "false" or
     * "yes", stores false.
     */
    private static void setAutoSuspect(IModule module, String autoSuspect) {
        if (autoSuspect != null) {
            module.setAutoSuspect("true".equals(autoSuspect));
        }
    }

    /**
     * Stores the current revision in the result and returns at once when it equals the loaded
     * revision. Otherwise the full check runs only when result.updatedAfterReview() is true; if it
     * is false, the save goes ahead over the newer changes and only a log line records it.
     */
    private static void checkConflicts(JSModuleHomeSaveData data,
                                       IModule module, ConflictDetails result) {
        String currentRevision = ModulesDataProvider.getLastRevision(data.scope);
        result.setRevision(currentRevision);
        if (currentRevision
                .equals(data.loadedFromRevision)) {
            return;
        }
        // A home page conflict is flagged only when the page content differs between the loaded
        // revision and now. A full-save request always counts as a structural conflict passed
        // false. A part conflict is passed true when ModulePartsMerger can merge the parts.
        if (result.updatedAfterReview()) {
            IModule revisionModule = ModulesDataProvider.getModule(data.scope, data.loadedFromRevision);
            if (wasHomePageModified(module, revisionModule)) {
                if (data.isFullSaveRequested()) {
                    result.structuralConflictDetected(false);
                    logConflictReason(module,
                            new StringBuilder("client requires full save because ")
                                    .append(data.fullSaveReason)
                                    .toString());
                } else if (checkConflictInParts(module, revisionModule, data)) {
                    result.structuralConflictDetected(isSoftStructuralConflict(module, data));
                }
            }
            // The work item check runs whether or not the home page changed. It uses the module
            // loaded at the client's revision, which only serves as the label in log messages.
            new ConflictsInWIChecker(revisionModule, data, result).check();
        } else {
            logger.info("User chose to overwite the changes in Document "
                    + getModuleLabel(module));
        }
    }

    private static String getModuleLabel(IModule module) {
        return new StringBuilder().append(module.getModuleFolder())
                .append("/")
                .append(module.getModuleName())
                .toString();
    }

    /**
     * Builds a merger from the client's part ids and its added, modified and removed parts,
     * together with the server's current home page parts. It returns true only when the merger
     * reports the two can be merged.
     */
    private static boolean isSoftStructuralConflict(IModule module, JSModuleHomeSaveData data) {
        ModulePartsMerger merger = new ModulePartsMerger(data.partIds,
                data.addedParts,
                data.modifiedParts,
                data.removedPartIds,
                module.getHomePageContentParts(),
                module.getProjectId(), getModuleLabel(module));
        return merger.canBeMerged();
    }

    private static void logConflictReason(IModule module, String reason) {
        logger.info(new StringBuilder("Merging of Document parts of ")
                .append(getModuleLabel(module))
                .append(" is not possible, because ")
                .append(reason)
                .toString());
    }

    /**
     * Checks each existing work item the client sent back for changes made after the loaded
     * revision. workItem and changedFieldsOnClient hold the item being checked: checkWIs sets them
     * before checkConflictsInWiFields reads them, so one instance checks one save at a time.
     */
    public static class ConflictsInWIChecker {
        private final IModule module;
        private final JSModuleHomeSaveData data;
        private final int readFromRevision;
        private final ConflictDetails conflictDetails;
        private IWorkItem workItem;
        private Set<?> changedFieldsOnClient;

        public ConflictsInWIChecker(IModule module, JSModuleHomeSaveData data, ConflictDetails conflictDetails) {
            this.module = module;
            this.data = data;
            this.conflictDetails = conflictDetails;
            // A revision that is not a number becomes -1; see parseRevision.
            this.readFromRevision = parseRevision(data.loadedFromRevision);
        }

        public void check() {
            if (data.headings != null) {
                checkWIs(data.headings);
            }
            if (data.workItems != null) {
                checkWIs(data.workItems);
            }
        }

        /**
         * New work items are skipped. A deleted one is a hard conflict. One whose data revision is
         * at or below the loaded revision is unchanged and skipped. For example, loaded revision
         * 100 with a work item at 105 goes on to the field comparison, while one at 100 does not.
         */
        private void checkWIs(LinkedHashMap<JSObjectId, JSWorkItem> workItems) {
            for (Map.Entry<JSObjectId, JSWorkItem> entry : workItems.entrySet()) {
                JSObjectId id = entry.getKey();
                if (ModuleHandlerWorkItems.isNewWI(id, data.wiElementIDs)) {
                    continue;
                }
                workItem = trackerService.getWorkItem(id.getProjectId(), id.getId());
                if (workItem.isUnresolvable()) {
                    log("the Work Item " + id + " was deleted in the mean time.");
                    conflictDetails.addWIwithConflict(id);
                    continue;
                }
                int dataRevision = parseRevision(workItem.getDataRevision());
                if (dataRevision <= readFromRevision) {
                    continue;
                }
                changedFieldsOnClient = entry.getValue()
                        .getFieldIds();
                checkConflictsInWiFields();
            }
        }

        /**
         * If the server-side changes touch none of the fields the client edited, the work item is
         * reported as a conflict that can be merged. Otherwise it is a hard conflict, and the
         * overlapping fields are logged.
         */
        private void checkConflictsInWiFields() {
            String reason = "the Work Item " + getProjectId() + "/" + getWIId()
                    + " was modified in the mean time.";
            Set<String> conflictingFields = computeConflictingFields();
            if (conflictingFields.isEmpty()) {
                log(reason);
                conflictDetails.addWIwithMergableConflict(JSObjectId.fromIds(getProjectId(), getWIId()));
            } else {
                log(reason + " There is a conflict in fields: " + conflictingFields);
                conflictDetails.addWIwithConflict(JSObjectId.fromIds(getProjectId(), getWIId()));
            }
        }

        @SuppressWarnings("unchecked")
        private Set<String> computeConflictingFields() {
            IPObject oldWI = workItem.getDataSvc()
                    .getVersionedInstance(workItem.getObjectId(),
                            String.valueOf(readFromRevision));
            IChange diff = workItem.getDataSvc()
                    .getDiffManager()
                    .generateChange(StringUtils.EMPTY, new Date(), null, oldWI, workItem,
                            IWorkItem.DIFF_IGNORED_FIELDS, IWorkItem.FIELD_ORDER);
            Set<String> changedFieldsOnServer = new HashSet<String>(diff.getChangedFields());
            changedFieldsOnServer.retainAll(changedFieldsOnClient);
            return changedFieldsOnServer;
        }

        private void log(String reason) {
            logger.info("Conflict in Document " + getModuleLabel(module)
                    + " was detected: " + reason);
        }

        private String getWIId() {
            return workItem.getId();
        }

        private String getProjectId() {
            return workItem.getProjectId();
        }

        /**
         * Integer.parseInt throws NumberFormatException for null as well as for non-numeric text,
         * so both return -1.
         */
        private int parseRevision(String revision) {
            try {
                return Integer.parseInt(revision);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
    }

    /**
     * Rewrites one HTML part. processHTMLParts applies it to every added and modified part.
     */
    private interface IHTMLPartProcessor {
        String process(String htmlPart);
    }

    /**
     * Returns false when the client sent whole-page HTML rather than part ids, so part conflicts
     * are only checked in part mode.
     */
    private static boolean checkConflictInParts(IModule module, IModule revisionModule,
                                                final JSModuleHomeSaveData data) {
        if (data.partIds == null) {
            return false;
        }
        return module.checkConflictInParts(data.partIds, data.addedParts
                .keySet(), data.modifiedParts
                        .keySet(), data.removedPartIds, revisionModule);
    }

    /**
     * Compares the current home page content with the content at the client's loaded revision
     * using JSSharedUtil.areEqual.
     */
    private static boolean wasHomePageModified(IModule module, IModule revisionModule) {
        Text content = module.getHomePageContent();
        Text revisionContent = revisionModule.getHomePageContent();
        return !JSSharedUtil.areEqual(content, revisionContent);
    }

    /**
     * Works in one of two modes. With full HTML, the references to new work items, comment images,
     * comment ids and attachment ids are rewritten in order, the result is cleaned by
     * HTMLCleaner.cleanFromWord, and it replaces the whole home page. Without HTML, the same four
     * rewrites run on each added and modified part, the parts are merged, and comments on
     * commented-only parts are merged.
     */
    private static void savePage(final JSModuleHomeSaveData data,
                                 final IModule module,
                                 Map<String, IModuleComment> addedComments,
                                 Map<String, IModuleAttachment> addedAttachments,
                                 Map<JSObjectId, JSObjectId> newIds,
                                 ConflictDetails result) {
        if (data.html != null) {
            String html = ModuleHandlerWorkItems.updateReferencesToNewWis(data.html,
                    data.wiElementIDs.values(),
                    newIds,
                    module.getProjectId());
            logTime("savePage updateReferencesToNewWis: ");
            html = ModuleHandlerComments.transformCommentImagesToSpans(html);
            logTime("savePage transformCommentImagesToSpans: ");
            html = ModuleHandlerComments.updateCommentIds(html, addedComments);
            logTime("savePage updateCommentIds: ");
            html = ModuleHandlerAttachments.updateModuleAttachmentIds(html, addedAttachments, module);
            logTime("savePage updateAttachmentIds: ");
            html = HTMLCleaner.cleanFromWord(html);
            // The content is stored as HTML text with a trailing newline.
            module.setHomePageContent(Text.html(html + "\n"));
            logTime("savePage setHomePageContent: ");
        } else {
            // When there is no HTML and no part ids, no page content is written, but the merge of
            // commented-only parts below still runs.
            if (data.partIds != null) {
                updateReferencesToNewWisParts(data,
                        data.wiElementIDs.values(),
                        newIds,
                        module.getProjectId());
                logTime("savePage updateReferencesToNewWis: ");
                transformCommentImagesToSpans(data);
                logTime("savePage transformCommentImagesToSpans: ");
                updateCommentIds(data, addedComments);
                logTime("savePage updateCommentIds: ");
                updateModuleAttachmentIds(data, addedAttachments, module);
                logTime("savePage updateAttachmentIds: ");
                savePageParts(data, module);
            }
            ModuleHandlerComments.mergeCommentsInCommentedOnlyParts(module, data.commentedOnlyParts, addedComments,
                    result);
        }
    }

    /**
     * The parameters are final because the anonymous processor class captures them.
     */
    private static void updateReferencesToNewWisParts(JSModuleHomeSaveData data,
                                                      final Collection<String> elementIds,
                                                      final Map<JSObjectId, JSObjectId> newIds,
                                                      final String moduleProjectId) {
        processHTMLParts(data, new IHTMLPartProcessor() {
            @Override
            public String process(String htmlPart) {
                return ModuleHandlerWorkItems.updateReferencesToNewWis(htmlPart,
                        elementIds,
                        newIds,
                        moduleProjectId);
            }
        });
    }

    /**
     * Each part goes through the same image-to-span conversion that the full-HTML path applies.
     */
    private static void transformCommentImagesToSpans(JSModuleHomeSaveData data) {
        processHTMLParts(data, new IHTMLPartProcessor() {
            @Override
            public String process(String htmlPart) {
                return ModuleHandlerComments.transformCommentImagesToSpans(htmlPart);
            }
        });
    }

    /**
     * Client-side comment ids in each part are replaced using the map of comments saveComments
     * just created.
     */
    private static void updateCommentIds(final JSModuleHomeSaveData data,
                                         final Map<String, IModuleComment> addedComments) {
        processHTMLParts(data, new IHTMLPartProcessor() {
            @Override
            public String process(String htmlPart) {
                return ModuleHandlerComments.updateCommentIds(htmlPart, addedComments);
            }
        });
    }

    /**
     * Attachment ids in each part are replaced using the attachments created in this save.
     */
    private static void updateModuleAttachmentIds(final JSModuleHomeSaveData data,
                                                  final Map<String, IModuleAttachment> addedAttachments,
                                                  final IModule module) {
        processHTMLParts(data, new IHTMLPartProcessor() {
            @Override
            public String process(String htmlPart) {
                return ModuleHandlerAttachments.updateModuleAttachmentIds(htmlPart, addedAttachments, module);
            }
        });
    }

    /**
     * Merges the processed parts into the module's content parts. The module is saved later, in
     * saveModuleHomePageImpl.
     */
    private static void savePageParts(JSModuleHomeSaveData data, IModule module) {
        module.mergeContentParts(data.partIds, data.addedParts, data.modifiedParts, data.removedPartIds);
        logTime("savePageParts");
    }

    /**
     * Does nothing unless debug logging is on. Then it prints the milliseconds since the previous
     * call to standard output and resets the shared start time.
     */
    private static void logTime(String msg) {
        if (logger.isDebugEnabled()) {
            System.out.println(msg + (System.currentTimeMillis() - start));
            start = System.currentTimeMillis();
        }
    }

    /**
     * Modified parts are processed first, then added parts. Keys stay the same and only values are
     * replaced.
     */
    private static void processHTMLParts(JSModuleHomeSaveData data, IHTMLPartProcessor processor) {
        processHTMLParts2(data.modifiedParts, processor);
        processHTMLParts2(data.addedParts, processor);
    }

    /**
     * Entry.setValue writes the processed HTML back into the map being iterated, which changes no
     * keys and is therefore allowed during iteration.
     */
    private static void processHTMLParts2(Map<String, String> htmlParts, IHTMLPartProcessor processor) {
        for (Map.Entry<String, String> entry : htmlParts.entrySet()) {
            entry.setValue(processor.process(entry.getValue()));
        }
    }

    /**
     * Renders both documents with their queries for the same target and passes the two HTML
     * strings to HistoryRenderer.getDiff.
     */
    public static String compareModuleHome(IModule firstModule,
                                           String firstQuery, IModule secondModule, String secondQuery, ILocalId currentFirstDocumentId,
                                           ILocalId currentSecondDocumentId, String target) {
        return HistoryRenderer.getDiff(getModuleHtml(firstModule, firstQuery, target),
                getModuleHtml(secondModule, secondQuery, target), new int[1], false);
    }

    /**
     * Uses the render overload without a language and returns an empty string when rendering
     * yields null.
     */
    public static String getModuleHtml(IModule module, String query, String target) {
        String html = "";
        Text content = module.renderHomePageContent(target, null, query);
        if (content != null) {
            html = content.convertToHTML().getContent();
        }
        return html;
    }

    /**
     * WorkItem prototype keys that getAvailableFields leaves out. The list is filled in an
     * instance initializer of an anonymous ArrayList subclass.
     */
    public static final List<String> EDIT_NO_FIELDS = new ArrayList<String>() {
        {
            add("comments");
            add("title");
            add("description");
            add("hyperlinks");
            add("linkedRevisions");
            add("linkedRevisionsDerived");
            add("externallyLinkedWorkItems");
            add("autoSuspect");
            add("workRecords");
            add("location");
            add("previousStatus");
            add("votes");
            add("watches");
            add("approvals");
        }
    };

    /**
     * Reads the repository metadata of the module location's parent, pinned to the requested
     * revision or, for the head, to the module's revision. The author's display name is used when
     * the user resolves and has a non-blank name; otherwise the raw author string is used.
     * updatedBy stays unset when there is no author.
     */
    private static void getUpdatedByData(IModule module, JSModuleHomeData result, String revision) {
        ILocation moduleLocation = ((ILocation) module.getValue("location")).getParentLocation();
        if (revision == null) {
            revision = module.getRevision();
        }
        if (revision != null) {
            moduleLocation = moduleLocation.setRevision(revision);
        }

        IRevisionMetaData revisionMetaData = repoService.getReadOnlyConnection(moduleLocation)
                .getRevisionMetaData(moduleLocation, false);
        // updated is the gap between the revision date and the time of this call, as formatted by
        // DateTimeUtils. updatedDate is the absolute date.
        result.updated = DateTimeUtils.getDifferenceTime(revisionMetaData.getDate(), Calendar.getInstance()
                .getTime());
        result.updatedDate = JSSharedUtil.formatDateAndTime(revisionMetaData.getDate());
        String author = revisionMetaData.getAuthor();
        if (author != null) {
            IUser user = trackerService.getProjectsService()
                    .getUser(author);
            if (user == null || user.isUnresolvable() || StringUtils.isBlank(user.getName())) {
                result.updatedBy = author;
            } else {
                result.updatedBy = user.getName();
            }
        }
    }
}

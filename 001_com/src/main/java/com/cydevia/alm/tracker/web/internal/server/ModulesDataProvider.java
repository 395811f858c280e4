/*
 * Serves the web UI's document (module) operations on the server. It finds a module from a scope's
 * DS path and turns modules into JSModule transfer objects. It creates, copies, derives, moves,
 * converts and deletes modules, and places new work items into a module's structure. It also
 * builds revision lists and compare data, and sets round-trip templates. Every member is static
 * and works through platform services looked up once when the class loads. Most entry points start
 * from getModule, which reads the part of the scope's DS path after "modules" as a relative module
 * location. Several mutating paths save the module themselves; others run inside
 * TransactionalExecuter, and some also inside a ModuleReuseDeleteContext that try-with-resources
 * closes once the transaction block returns.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.server.api.transaction.ReadOnlyTransactionImpl;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.space.Space;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.api.model.space.internal.InternalSpace;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.links.DocumentLinkBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.item.SharedModelEntityItem;
import com.cydevia.alm.tracker.IModuleManager;
import com.cydevia.alm.tracker.ITrackerPolicy;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.ModuleUtils;
import com.cydevia.alm.tracker.internal.WorkItemDuplicateContext;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IModuleComment;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.roundtrip.IWordRoundTripService;
import com.cydevia.alm.tracker.web.internal.shared.JSBaseline;
import com.cydevia.alm.tracker.web.internal.shared.JSComment;
import com.cydevia.alm.tracker.web.internal.shared.JSHyperlink;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkRoleOpt;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkedWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSModule;
import com.cydevia.alm.tracker.web.internal.shared.JSModuleMoveReport;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.MoveToModuleCheckResult;
import com.cydevia.alm.tracker.web.internal.shared.ReuseModuleDetails;
import com.cydevia.alm.tracker.web.internal.shared.TypesAndLinkRoles;
import com.cydevia.alm.tracker.web.js.internal.CreateModuleDialog;
import com.cydevia.alm.tracker.web.js.internal.rmw.ReuseModuleSelectorDTO;
import com.cydevia.alm.tracker.web.server.transformer.WorkitemTransformer;
import com.cydevia.alm.ui.server.wiki.WikiDataServiceImpl;
import com.cydevia.alm.ui.server.wiki.util.DateTimeUtils;
import com.cydevia.alm.ui.shared.tracker.JSModuleHomeCompareData;
import com.cydevia.alm.ui.shared.tracker.JSModuleHomeCompareModuleData;
import com.cydevia.alm.ui.shared.tracker.JSModuleHomeCompareModuleRequestData;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.ooxml.wml.WmlDocument;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.WrapperException;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.IRepositoryInfo;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.service.repository.IRevisionMetaData;
import com.cydevia.platform.service.repository.RepositoryException;
import com.cydevia.platform.spi.cache.InternalROTxContext;
import com.cydevia.portal.internal.server.fileupload.FileUploadServlet;
import com.cydevia.portal.internal.server.navigation.DSFolderLister;
import com.cydevia.portal.internal.server.navigation.PortalDataProvider;
import com.cydevia.portal.internal.shared.navigation.DSPathScope;
import com.cydevia.portal.internal.shared.navigation.PortalSite;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.internal.shared.navigation.WikiNavigationHelper;
import com.cydevia.portal.server.IJSObjectTransformer;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSObjectId;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.JSRevision;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.portal.shared.navigation.IPage;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;
import com.cydevia.reina.web.js.util.JSDate;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.rpc.IJSRPCCallback;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.subterra.index.ModuleReuseDeleteContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ModulesDataProvider {

    private static final Logger logger = Logger.getLogger(ModulesDataProvider.class);

    /**
     * Platform services are looked up once, when the class is initialised, and shared by every
     * static method; a service missing at that moment leaves the field null for the life of the
     * class.
     */
    private static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform()
            .lookupService(ITrackerService.class);
    private static ISecurityService securityService = (ISecurityService) PlatformContext.getPlatform()
            .lookupService(ISecurityService.class);
    private static IProjectService projectService = (IProjectService) PlatformContext.getPlatform()
            .lookupService(IProjectService.class);
    protected static IDataService dataService = (IDataService) PlatformContext.getPlatform()
            .lookupService(IDataService.class);

    private static final IRepositoryService repoService = (IRepositoryService) PlatformContext.getPlatform()
            .lookupService(IRepositoryService.class);

    /**
     * Options passed from the two getModulesForMovingWIs entry points to the private builder.
     * alsoOldModules or justOldModules adds the modules under the empty location under a null key.
     * justOldModules skips the per-space listing. justSpaces asks getModules for lightweight
     * entries. documentOperation also requires document-creation rights before the project is
     * shown as modifiable.
     */
    private static class ModulesParams {
        public IModuleManager moduleManager;
        public boolean alsoOldModules;
        public boolean justOldModules;
        public boolean justSpaces;
        public boolean documentOperation;
    }

    /**
     * Key used by the revision-list comparator: an unresolvable revision is ordered by its
     * unresolvable label instead of its name.
     */
    private static String getRevision(JSRevision rev) {
        return rev.isUnresolvable() ? rev.getUnresolvableLabel() : rev.getName();
    }

    public static IModuleManager getModuleManager() {
        return trackerService.getModuleManager();
    }

    public static Collection<String> listDSDirs(String projectId, String dsPath) {
        return new ArrayList<String>();
    }

    /**
     * Converts a portal DS path into a module location relative to the modules root. Example:
     * "modules/space/doc" finds "modules" at 0, so index = 0 + 7 + 1 = 8 and the result is
     * "space/doc". For "modules" alone the length 7 is not above 8, so an empty location is
     * returned. Paths the portal does not treat as module paths give null, and callers such as
     * getModule rely on that null to return no module.
     */
    public static ILocation getRelativeModuleLocationFromDsPath(String dsPath) {
        if (!PortalService.getPortal().isModulesPath(dsPath)) {
            return null;
        }
        // Skips "modules" plus the separator that follows it; the first occurrence of "modules" in
        // the path is the one used.
        int index = dsPath.indexOf("modules") + "modules".length() + 1;
        if (dsPath.length() > index) {
            return Location.getLocation(dsPath.substring(index));
        } else {
            return Location.getLocation("");
        }
    }

    /**
     * Inverse of getRelativeModuleLocationFromDsPath: relative "space/doc" becomes
     * "modules/space/doc". Absolute locations are rejected because appending one would not give a
     * path under the modules root.
     */
    public static String getModulesDSPathFromRelativeLocation(ILocation location) {
        if (!location.isRelative()) {
            throw new IllegalArgumentException("Location must be relative");
        }

        return Location.getLocation("modules").append(location).getLocationPath();
    }

    /**
     * Builds one navigation-tree entry per module found at the DS path's location, each with the
     * module's object name as file name and the same document icon.
     */
    public static Collection<DSFolderLister.DSEntry> listModulesForTree(String projectId, String dsPath) {
        List<DSFolderLister.DSEntry> result = new ArrayList<DSFolderLister.DSEntry>();
        IModuleManager manager = getModuleManager();
        List<IModule> modules = manager.getModules(trackerService.getTrackerProject(projectId),
                getRelativeModuleLocationFromDsPath(dsPath));

        for (IModule module : modules) {
            DSFolderLister.DSEntry entry = new DSFolderLister.DSEntry();
            entry.setFile(module.getLocalId().getObjectName());
            entry.setIcon("/cydevia/ria/images/details/document.png");
            result.add(entry);
        }
        return result;
    }

    /**
     * Creates a module from the create dialog data and returns the portal page that shows it. The
     * allowed types and the structure link role are wrapped from their ids in the project's
     * enumerations. The module is created under the given space, or under the empty location when
     * there is none. Then its document type and outline numbering are set, and it is saved once.
     * The page is found by requesting the portal site for the new module's path, with a context
     * limited to this project and the current baseline revision.
     */
    public static IPage createModule(IScope scope, PortalSiteContext portalSiteContext,
            CreateModuleDialog.ModuleDetails data) {

        IModuleManager manager = getModuleManager();
        ITrackerProject project = trackerService.getTrackerProject(scope.getProjectId());

        List<ITypeOpt> allowedWITypes = new ArrayList<ITypeOpt>();
        IEnumeration workItemTypeEnum = project.getWorkItemTypeEnum();
        for (JSEnumOption type : data.allowedWiTypes) {
            allowedWITypes.add((ITypeOpt) (workItemTypeEnum.wrapOption(type.id)));
        }

        ILinkRoleOpt structureLinkRole = (ILinkRoleOpt) project.getWorkItemLinkRoleEnum()
                .wrapOption(data.linkRole.id);

        IModule module = manager.createModule(project,
                Location.getLocation(data.spaceId != null ? data.spaceId : ""), data.title,
                data.name, allowedWITypes, structureLinkRole, false);

        setDocumentType(module, data.documentType);

        module.setOutlineNumberingPrefix(data.outlineNumbPrefix);
        module.setUsesOutlineNumbering(data.usesOutlineNumbering);

        module.save();

        // With no space the page lives under the scope's DS path (e.g. "modules" + "/" + "Spec");
        // with a space the wiki helper builds the path from space and name.
        String pagePath;

        if (data.spaceId == null) {
            pagePath = scope.getDSPath() + "/" + data.name;
        } else {
            pagePath = WikiNavigationHelper.getWikiPagePath(data.spaceId, data.name);
        }

        // The filtering flag and role are kept from the caller's context, but the scope is
        // narrowed to the project and the baseline is taken from the data service, so the page is
        // resolved in the revision the data service is currently reading.
        PortalSiteContext context = new PortalSiteContext(portalSiteContext.isPDIFilteringChecked(),
                portalSiteContext.getRole(), null, null, new ProjectScope(scope.getProjectId()),
                trackerService.getDataService().getCurrentBaselineRevision());

        PortalSite site = PortalDataProvider.requestPortalSite(context, pagePath, null);
        return site.getRootFolder().getDefaultPage();
    }

    /**
     * A null option clears the "type" enumeration field instead of leaving the old value; callers
     * must save the module afterwards.
     */
    public static void setDocumentType(@NotNull IModule module, @Nullable JSEnumOption documentType) {
        String value = documentType != null ? documentType.getId() : null;
        module.setEnumerationValue("type", value);
    }

    /**
     * Writes only the outline numbering prefix and flag, then saves. An unresolvable module raises
     * a user-facing error instead of saving.
     */
    public static void updateModuleProperties(IScope scope, final String outlineNumbPrefix,
            final boolean usesOutlineNumbering) {
        IModule module = getModule(scope);

        if (module.isUnresolvable()) {
            throw new UserFriendlyRuntimeException(
                    Localization.getString("dialog.editModuleProperties.label.moduleDoesNotExist"));
        }

        module.setOutlineNumberingPrefix(outlineNumbPrefix);
        module.setUsesOutlineNumbering(usesOutlineNumbering);

        module.save();
    }

    public static JSModule transformModule(IModule module) {
        return transformModule(module, new JSModule());
    }

    /**
     * Fills the given JSModule and returns it; a null module gives null. The URI is set only for
     * persisted modules, and titleWithSpace is set even when the caller may not read the module.
     * Without read permission nothing else is filled. For unresolvable modules only the name and
     * space fields are filled. Resolvable modules also get title, author, DS path, structure role,
     * allowed types, numbering, work item count, project and derived/branched sources.
     */
    public static JSModule transformModule(IModule module, JSModule result) {
        if (module == null) {
            return null;
        }

        if (module.isPersisted()) {
            result.setUri(module.getUri().toString());
        }
        result.setTitleWithSpace(module.getTitleWithSpace());
        if (trackerService.getDataService().getPersistencePolicy().canReadInstance(module)) {
            result.unrecognizable = module.isUnresolvable();
            ILocalId moduleId = module.getLocalId();
            result.name = moduleId.getObjectName();

            ILocalId folderId = moduleId.getContainerId();

            result.spaceId = folderId != null ? folderId.getObjectName() : null;

            // The "_default" space is shown with a localized label; any other space id is shown as
            // is.
            result.spaceName = "_default".equals(result.spaceId) ? Localization.getString("definition.defaultSpace")
                    : result.spaceId;
            // First guess from the folder id: no container means an old style module. Resolvable
            // modules overwrite this with the module's own flag below.
            result.oldStyleModule = (result.spaceId == null);

            if (!result.unrecognizable) {
                result.title = module.getTitle();
                IUser author = module.getAuthor();
                // Authors that are missing or unresolvable leave the author field unset.
                if (author != null && !author.isUnresolvable()) {
                    result.author = author.getName();
                }
                result.oldStyleModule = module.isOldStyleModule();
                result.dsPath = getModulesDSPathFromRelativeLocation(module.getModuleLocation());
                result.linkRole = (JSLinkRoleOpt) AbstractTransformer.transformEnumValueToJS(module.getStructureLinkRole());
                result.allowedTypes = AbstractTransformer.transformEnumCollectionToJS(module.getAllowedWITypes());
                result.usesOutlineNumbering = module.usesOutlineNumbering();
                result.outlineNumbPrefix = module.getOutlineNumberingPrefix();
                result.workItemCount = module.getContainedWorkItems().size();
                result.projectId = module.getProject().getId();
                result.projectName = module.getProject().getName();

                IModule derivedFrom = module.getDerivedFrom();
                if (derivedFrom != null) {
                    result.derivedFromModuleId = ModuleUtils.getModuleNameWithSpace(derivedFrom.getLocalId());
                    result.derivedFromModuleTitle = derivedFrom.getTitleWithSpace();
                }
                IModule branchedFrom = module.getBranchedFrom();
                if (branchedFrom != null) {
                    result.branchedFromModuleId = ModuleUtils.getModuleNameWithSpace(branchedFrom.getLocalId());
                    result.branchedFromModuleTitle = branchedFrom.getTitleWithSpace();
                }
            }
        }

        return result;
    }

    /**
     * Creates a work item of the JS item's type in the scope's module, fills it from the JS data
     * and places it in the module structure. Derived modules raise a user-facing error. A missing
     * type, or one not in the module's allowed types, returns null and creates nothing. The module
     * is saved after creation and again after placement. The work item is saved between the two,
     * so the structure node exists before it is moved under its parent or after its sibling.
     */
    public static IWorkItem createWorkItem(final JSWorkItem wi) {
        IModule module = getModule(wi.scope);

        exceptionIfDerived(module, Localization.getString(
                "dialog.editModuleProperties.message.cannotCreateWorkItemToDerivedModule"));

        JSEnumOption wiType = wi.getType();

        if (wiType == null) {
            return null;
        }

        // Linear match of the requested type id against the module's allowed types; null entries
        // in the list are skipped.
        boolean found = false;
        for (ITypeOpt type : module.getAllowedWITypes()) {
            if (type != null && type.getId().equals(wiType.id)) {
                found = true;
                break;
            }
        }

        if (!found) {
            return null;
        }

        final IWorkItem result;

        List<JSLinkedWorkItem> linkedWIs = (List<JSLinkedWorkItem>) wi.getValue("linkedWorkItems");

        result = module.createWorkItem(wiType.id);

        // When duplicating, the author is copied from the original item, but only if the JS item
        // names the same author id as the original. Otherwise the author set by the normal update
        // is kept. A bad duplicate URI is only logged and creation goes on.
        if (WorkItemDuplicateContext.isIn()) {
            try {
                IWorkItem original = (IWorkItem) dataService
                        .getInstance(SubterraURI.getSubterraURI(wi.duplicateWIUri));

                if (original.getAuthor() != null && ((IUser) ObjectUtils.notNull(original.getAuthor()))
                        .getId().equals(((JSUser) wi.getValue("author")).getId())) {
                    original.copyTo(result, Collections.singleton("author"), null, true, null, null);
                }
            } catch (URISyntaxException e) {
                logger.error(e);
            }
        }

        module.save();

        final WorkitemTransformer transformer = (WorkitemTransformer) result.adapt(IJSObjectTransformer.class);

        // Looks for the first added, forward (not back) link whose role is the module's structure
        // role and whose target is already a node in this module. That target becomes the parent
        // node. The link is removed from the list read from the JS item, and the search stops at
        // the first target that resolves to a node.
        IModule.IStructureNode parentNode = null;
        if (linkedWIs != null) {
            for (Iterator<JSLinkedWorkItem> iterator = linkedWIs.iterator(); iterator.hasNext();) {
                JSLinkedWorkItem link = iterator.next();
                if (link != null && link.isAdded() && link.role != null
                        && module.getStructureLinkRole() != null
                        && module.getStructureLinkRole().getId().equals(link.role.id)
                        && !link.backLink) {
                    SubterraURI uri = transformer.getLinkedWIUri(link);
                    if (uri != null) {
                        parentNode = getParentNode(module, uri);
                        if (parentNode != null) {
                            iterator.remove();
                            break;
                        }
                    }
                }
            }
        }

        // During duplication the JS update and save run as the system user, the same way
        // getParentNode resolves the parent in that context.
        if (WorkItemDuplicateContext.isIn()) {
            securityService.doAsSystemUser(new PrivilegedAction<Void>() {
                @Override
                public Void run() {
                    transformer.updateFromJS(wi);
                    result.save();
                    return null;
                }
            });
        } else {
            transformer.updateFromJS(wi);
            result.save();
        }

        // A sibling reference wins over a parent link. The new node is inserted right after the
        // sibling under the sibling's parent: a sibling at child index 2 puts the new item at
        // index 3. A bad sibling URI is only logged and the item stays where the module placed it.
        if (wi.siblingReference != null) {
            try {
                IWorkItem siblingRef = trackerService
                        .getWorkItem(SubterraURI.getSubterraURI(wi.siblingReference.getUri()));

                IModule.IStructureNode structureNodeOfWI = module.getStructureNodeOfWI(siblingRef);
                IModule.IStructureNode childNode = module.getStructureNodeOfWI(result);
                IModule.IStructureNode parent = structureNodeOfWI.getParent();
                parent.addChild(childNode, parent.getChildren().indexOf(structureNodeOfWI) + 1);
            } catch (URISyntaxException e) {
                logger.error(e);
            }

        } else if (parentNode != null) {
            IModule.IStructureNode childNode = module.getStructureNodeOfWI(result);
            parentNode.addChild(childNode);
        }

        module.save();

        return result;
    }

    /**
     * Resolves the would-be parent node, as the system user when inside a work item duplicate
     * context, so parent lookups during duplication run with system rights.
     */
    @Nullable
    private static IModule.IStructureNode getParentNode(@NotNull final IModule module,
            @NotNull final SubterraURI uri) {
        if (WorkItemDuplicateContext.isIn()) {
            return securityService.doAsSystemUser(new PrivilegedAction<IModule.IStructureNode>() {
                @Override
                public IModule.IStructureNode run() {
                    return getParentNodeImpl(module, uri);
                }
            });
        } else {
            return getParentNodeImpl(module, uri);
        }
    }

    /**
     * Returns the parent's structure node only when the parent work item belongs to this same
     * module. A parent in another module gives null, so createWorkItem leaves the new item
     * unplaced and keeps the link.
     */
    @Nullable
    private static IModule.IStructureNode getParentNodeImpl(@NotNull IModule module,
            @NotNull SubterraURI uri) {
        IWorkItem parentWi = trackerService.getWorkItem(uri);
        if (module.equals(parentWi.getModule())) {
            return module.getStructureNodeOfWI(parentWi);
        } else {
            return null;
        }
    }

    /**
     * Throws the given message only for a resolvable module that has a derived-from source; null
     * and unresolvable modules pass silently.
     */
    public static void exceptionIfDerived(IModule module, String message) {
        if (module == null || module.isUnresolvable()) {
            return;
        }

        if (module.getDerivedFrom() != null) {
            throw new UserFriendlyRuntimeException(message);
        }
    }

    @Nullable
    public static IModule getModule(@Nullable IScope scope) {
        return getModule(scope, null);
    }

    /**
     * Resolves a scope to a module, optionally pinned to a revision. Null is returned for a null
     * scope, a blank project id, a null DS path, or a DS path outside the modules root. A blank
     * revision is ignored, so the head module is returned.
     */
    @Nullable
    public static IModule getModule(@Nullable IScope scope, @Nullable String revision) {
        if (scope == null) {
            return null;
        }

        String projectId = scope.getProjectId();

        if (projectId != null && !"".equals(projectId.trim()) && scope.getDSPath() != null) {

            IModuleManager manager = getModuleManager();
            ITrackerProject project = trackerService.getTrackerProject(projectId);

            ILocation location = getRelativeModuleLocationFromDsPath(scope.getDSPath());

            if (location != null && revision != null && revision.trim().length() > 0) {
                location = location.setRevision(revision);
            }

            return location != null ? manager.getModule(project, location) : null;
        } else {
            return null;
        }
    }

    public static boolean isModuleWorkItem(IWorkItem wi) {
        return getModuleManager().isModuleItem(wi);
    }

    public static boolean isExternalModuleItem(IWorkItem wi) {
        return getModuleManager().isExternalModuleItem(wi);
    }

    public static boolean isModuleStructureLink(IWorkItem from, ILinkRoleOpt role, IWorkItem to) {
        return getModuleManager().isModuleStructureLink(from, role, to);
    }

    /**
     * Collects the structure link roles of the resolvable modules that link this work item
     * externally. The set removes duplicates when several modules share a role, and a null module
     * list gives an empty set.
     */
    public static Set<ILinkRoleOpt> getExternalModulesStructureRoles(IWorkItem workItem) {
        Set<ILinkRoleOpt> result = new HashSet<ILinkRoleOpt>();

        IPObjectList externalLinkingModules = workItem.getExternalLinkingModules();

        if (externalLinkingModules == null) {
            return result;
        }

        for (Object object : externalLinkingModules) {
            IModule module = (IModule) object;
            if (!module.isUnresolvable()) {
                result.add(module.getStructureLinkRole());
            }
        }

        return result;
    }

    public static boolean isDerivedFromLink(IWorkItem from, ILinkRoleOpt role, IWorkItem to) {
        return getModuleManager().isDerivedFromLink(from, role, to);
    }

    public static String getContainingModuleUri(IWorkItem wi) {
        IModule module = getModuleManager().getContainingModule(wi);

        if (module == null) {
            return null;
        }

        return module.getUri().toString();
    }

    public static String getContainingModuleDSPath(IWorkItem wi) {
        IModule module = getModuleManager().getContainingModule(wi);

        if (module == null) {
            return null;
        }

        return getModulesDSPathFromRelativeLocation(module.getModuleLocation());
    }

    public static boolean isContainingModuleOld(IWorkItem wi) {
        IModule module = getModuleManager().getContainingModule(wi);

        if (module == null) {
            return false;
        }

        return module.isOldStyleModule();
    }

    /**
     * Returns null when the item is in no module or the module does not use outline numbering.
     * Returns "" when numbering is on but the item has no number, so callers can tell "no
     * numbering" from "no number yet".
     */
    public static String getOutlineNumberOfWI(IWorkItem wi) {
        IModule module = getModuleManager().getContainingModule(wi);

        if (module != null && module.usesOutlineNumbering()) {
            String result = module.getOutlineNumberOfWorkitem(wi);
            if (result == null) {
                result = "";
            }
            return result;
        }

        return null;
    }

    public static String getModuleOutlineNumberPrefix(IWorkItem wi) {
        IModule module = getModuleManager().getContainingModule(wi);

        if (module == null) {
            return null;
        }

        return module.getOutlineNumberingPrefix();
    }

    public static ILinkRoleOpt getContainigModuleStructureRole(IWorkItem wi) {
        IModule module = getModuleManager().getContainingModule(wi);

        if (module == null) {
            return null;
        }

        return module.getStructureLinkRole();
    }

    /**
     * Returns a Boolean object rather than a primitive; TRUE only for a resolvable module with a
     * derived-from source.
     */
    public static Boolean getDerivedFromModuleScope(IScope scope) {
        IModule module = getModule(scope);

        if (module != null && !module.isUnresolvable()) {
            IModule derivedFrom;
            derivedFrom = module.getDerivedFrom();

            if (derivedFrom != null) {
                return Boolean.TRUE;
            }
        }

        return Boolean.FALSE;
    }

    /**
     * Lists modules in the given space, or in the location of the scope's DS path when space is
     * null, as JSModule objects. A scope with no DS path is replaced by one for the modules root.
     * filterDerivedModules drops resolvable derived modules. A non-empty type set keeps only
     * modules whose allowed types contain every requested type.
     */
    public static ArrayList<JSModule> listModules(IScope scope, String space, Set<String> types,
            boolean filterDerivedModules) {
        ArrayList<JSModule> result = new ArrayList<JSModule>();

        IModuleManager manager = getModuleManager();
        ITrackerProject project = trackerService.getTrackerProject(scope.getProjectId());

        if (scope.getDSPath() == null) {
            scope = new DSPathScope(scope.getProjectId(), "modules", true, false);
        }

        List<IModule> modules;

        if (space != null) {
            modules = manager.getModules(project, Location.getLocation(space));
        } else {
            modules = manager.getModules(project, getRelativeModuleLocationFromDsPath(scope.getDSPath()));
        }

        for (IModule module : modules) {
            if (filterDerivedModules && !module.isUnresolvable() && module.getDerivedFrom() != null) {
                continue;
            }

            // Each requested type found among the allowed types is removed from a copy; the module
            // qualifies only if nothing is left. Example: requested {A, B}, allowed [A, C] leaves
            // {B}, so the module is skipped.
            if (types != null && types.size() != 0) {
                List<ITypeOpt> allowedWITypes = module.getAllowedWITypes();
                Set<String> typesCopy = new LinkedHashSet<String>(types);
                for (ITypeOpt type : allowedWITypes) {
                    typesCopy.remove(type.getId());
                }

                if (typesCopy.size() == 0) {
                    result.add(transformModule(module));
                }
            } else {
                result.add(transformModule(module));
            }

        }

        return result;
    }

    public static JSModule loadModule(IScope scope) {
        return transformModule(getModule(scope));
    }

    /**
     * Counts distinct work items outside the module that link to any of its contained items. Query
     * results may include the module's own items, and removeAll drops them before counting. An
     * unresolvable or missing module counts 0.
     */
    public static int getLinkingWICount(IScope scope) {
        IModule module = getModule(scope);

        if (module == null || module.isUnresolvable()) {
            return 0;
        }

        List<IWorkItem> items = module.getContainedWorkItems();

        Set<IWorkItem> result = new HashSet<IWorkItem>();

        if (items.size() > 0) {

            // Builds queries of the form linkedWorkItems:("project/id" OR "project/id" ...) in
            // batches of 1000 items to keep each query bounded. Example: 2500 items run three
            // queries with 1000, 1000 and 500 terms. The batch in progress is closed and run only
            // when the next item starts a new one; the last batch runs after the loop.
            StringBuilder builder = new StringBuilder(30000);

            int i = 0;
            List<IWorkItem> instances;
            for (Iterator iterator = items.iterator(); iterator.hasNext();) {
                IPObject item = (IPObject) iterator.next();
                if (i % 1000 == 0) {
                    if (i != 0) {
                        builder.append(")");
                        instances = trackerService.queryWorkItems(builder.toString(), null);
                        result.addAll(instances);
                        builder = new StringBuilder(30000);
                    }
                    builder.append("linkedWorkItems");
                    builder.append(":(");
                } else {
                    builder.append(" OR ");
                }

                builder.append('\"');

                builder.append(item.getContextId().getContextName());
                builder.append('/');
                builder.append(item.getLocalId().getObjectName());
                builder.append('\"');

                i++;
            }

            builder.append(")");

            String query = builder.toString();

            instances = trackerService.queryWorkItems(query, null);

            result.addAll(instances);
        }

        result.removeAll(items);

        return result.size();
    }

    /**
     * Deletes the scope's module inside a transaction and reports the result through the callback.
     * The delete context marks the work as a module delete, and both contexts are closed by
     * try-with-resources after the transaction returns. SneakyThrows lets checked exceptions from
     * closing propagate undeclared.
     */
    @SneakyThrows
    public static void removeModule(final IScope scope, final AsyncCallback<Boolean> callback) {
        try (ModuleReuseDeleteContext c = new ModuleReuseDeleteContext(ModuleReuseDeleteContext.ModuleAction.DELETE);
                InternalROTxContext ctx = new InternalROTxContext()) {
            TransactionalExecuter.executeInTransaction(new Runnable() {

                @Override
                public void run() {
                    callback.onSuccess(removeModule(scope));

                }
            });
        }
    }

    /**
     * True only when a resolvable module was found and deleted; otherwise nothing is changed and
     * false is returned.
     */
    private static boolean removeModule(IScope scope) {
        IModule module = getModule(scope);

        if (module != null && !module.isUnresolvable()) {
            module.delete();

            return true;
        } else {
            return false;
        }
    }

    /**
     * A module with the entered name exists only if it is persisted, resolvable and its name
     * matches exactly (case-sensitive) in the given space of the project.
     */
    public static boolean checkIfModuleExists(String projectId, String spaceId, String enteredName) {
        IModuleManager manager = getModuleManager();
        ITrackerProject project = trackerService.getTrackerProject(projectId);
        ILocation location = Location.getLocation(StringUtils.getNotNull(spaceId));
        for (IModule module : manager.getModules(project, location)) {
            if (module.isPersisted() && module.getModuleName().equals(enteredName)
                    && !module.isUnresolvable()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Copies one module into the target project and space, either as a derived module or as a
     * plain duplicate. The source is read at the requested revision. The user needs rights to
     * create modules in the target project. Source work items and their copies are recorded in the
     * shared map so reuseModules can update links afterwards. The returned JSModule lists the
     * custom fields that were not copied or were converted, but only when there are any.
     */
    @NotNull
    protected static JSModule reuseModule(@NotNull final ReuseModuleDetails details,
            @Nullable final Map<IWorkItem, IWorkItem> modulesReuseWiMap) {
        IModule originalModule = getModule(details.getModuleScope(), details.revision);

        if (originalModule == null || originalModule.isUnresolvable()) {
            throw new UserFriendlyRuntimeException(
                    Localization.getString("dialog.editModuleProperties.label.moduleDoesNotExist"));
        }

        IModuleManager manager = getModuleManager();
        ITrackerProject project = trackerService.getTrackerProject(details.targetProjectId);

        if (!dataService.getPersistencePolicy().canCreateInstances("Module", project.getContextId())) {
            throw new UserFriendlyRuntimeException(Localization.getString("security.cannotCreate",
                    Localization.getString("definition.documents")));
        }

        IModule resultModule;

        LinkedHashSet<String> notCopiedCustomFields = new LinkedHashSet<String>();
        LinkedHashSet<String> convertedCopiedCustomFields = new LinkedHashSet<String>();

        ILocation location = Location.getLocation(details.targetSpace != null ? details.targetSpace : "");
        if (details.derive) {
            resultModule = manager.createDerivedModule(originalModule, project, location,
                    details.targetName, parseDerivedFields(details.derivedFields), null,
                    notCopiedCustomFields, convertedCopiedCustomFields, modulesReuseWiMap);
        } else {
            // The link role id is wrapped only for a duplicate; a derived module gets its
            // structure from createDerivedModule and ignores it.
            ILinkRoleOpt linkRoleEnum = null;
            if (details.linkRole != null) {
                linkRoleEnum = (ILinkRoleOpt) project.getWorkItemLinkRoleEnum().wrapOption(details.linkRole);
            }
            resultModule = manager.duplicate(originalModule, project, location, details.targetName,
                    linkRoleEnum, null, null, notCopiedCustomFields,
                    convertedCopiedCustomFields, modulesReuseWiMap);
        }

        resultModule.setTitle(details.targetTitle);
        // Rewriting the title heading may return a new heading work item, and the map entry that
        // pointed to the old copy is replaced so later link updates use the current one.
        if (details.updateTitleInDocument) {
            IWorkItem updatedTitle = resultModule.updateTitleHeading(details.targetTitle);
            updateWiInReuseMap(modulesReuseWiMap, updatedTitle);
        }
        resultModule.save();

        JSModule transformModule = transformModule(resultModule);
        if (notCopiedCustomFields.size() > 0) {
            transformModule.notCopiedCustomFields = notCopiedCustomFields;
        }
        if (convertedCopiedCustomFields.size() > 0) {
            transformModule.convertedCopiedCustomFields = convertedCopiedCustomFields;
        }
        return transformModule;
    }

    /**
     * Replaces the first map value equal to the updated heading with the updated instance. Keys,
     * the source items, stay untouched and the loop stops after one replacement.
     */
    private static void updateWiInReuseMap(@Nullable Map<IWorkItem, IWorkItem> modulesReuseWiMap,
            @Nullable IWorkItem updatedTitle) {
        if (updatedTitle != null && modulesReuseWiMap != null) {
            for (Map.Entry<IWorkItem, IWorkItem> entry : modulesReuseWiMap.entrySet()) {
                // update map values only
                if (com.cydevia.alm.shared.util.ObjectUtils.areEqual(updatedTitle, entry.getValue())) {
                    entry.setValue(updatedTitle);
                    break;
                }
            }
        }
    }

    /**
     * Runs reuseModules in a transaction under a REUSE module context and hands the result to the
     * callback from inside the transaction.
     */
    @SneakyThrows
    public static void reuseModules(final List<ReuseModuleDetails> modules, final boolean keepRelative,
            final boolean removeOutgoing, final IJSRPCCallback<List<JSModule>> callback) {
        try (ModuleReuseDeleteContext c = new ModuleReuseDeleteContext(ModuleReuseDeleteContext.ModuleAction.REUSE);) {
            TransactionalExecuter.executeInTransaction(new Runnable() {
                @Override
                public void run() {
                    callback.callback(reuseModules(modules, keepRelative, removeOutgoing));
                }
            });
        }
    }

    /**
     * Copies every listed module outside the current baseline, in list order, sharing one map of
     * source to copied work items. Only after all copies exist are links fixed, and only if
     * keepRelative or removeOutgoing is set and at least one module was copied, so links between
     * copied modules can point at each other's copies.
     */
    public static List<JSModule> reuseModules(final List<ReuseModuleDetails> modules,
            final boolean keepRelative, final boolean removeOutgoing) {
        return dataService.doOutsideBaseline(new RunnableWEx<List<JSModule>>() {

            @Override
            public List<JSModule> runWEx() throws Exception {
                List<JSModule> result = new ArrayList<JSModule>();

                Map<IWorkItem, IWorkItem> modulesReuseWiMap = new LinkedHashMap<>();

                for (ReuseModuleDetails module : modules) {
                    result.add(reuseModule(module, modulesReuseWiMap));
                }
                if (result.size() > 0) {

                    if (keepRelative || removeOutgoing) {
                        IModuleManager manager = getModuleManager();
                        manager.updateWILinksAfterModuleReuse(modulesReuseWiMap, keepRelative, removeOutgoing);
                    }
                }

                return result;
            }

        });

    }

    /**
     * Splits a comma list into trimmed field ids: "title, status ,priority" gives {title, status,
     * priority}. Null stays null rather than becoming an empty set.
     */
    private static Set<String> parseDerivedFields(String str) {
        if (str == null) {
            return null;
        }

        Set<String> result = new HashSet<String>();

        for (String key : str.split(",")) {
            result.add(key.trim());
        }

        return result;
    }

    /**
     * Updates the scope's derived module from its source at the given revision, inside a
     * transaction under a REUSE module context; the scope is resolved to a module inside the
     * transaction.
     */
    @SneakyThrows
    public static void updateDerivedModule(final IScope moduleScope, final String revision,
            final boolean autoSuspect) {
        try (ModuleReuseDeleteContext c = new ModuleReuseDeleteContext(ModuleReuseDeleteContext.ModuleAction.REUSE);) {
            TransactionalExecuter.executeInTransaction(new Runnable() {
                @Override
                public void run() {
                    updateDerivedModule2(moduleScope, revision, autoSuspect);
                }
            });

        }
    }

    protected static void updateDerivedModule2(IScope targetModuleScope, String revision,
            boolean autoSuspect) {

        IModule targetModule = getModule(targetModuleScope);

        updateDerivedModule3(targetModule, revision, autoSuspect);

        return;
    }

    /**
     * Same as the scope variant, but for a module already resolved by the caller.
     */
    @SneakyThrows
    public static void updateDerivedModule(final IModule targetModule, final String revision,
            final boolean autoSuspect) {
        try (ModuleReuseDeleteContext c = new ModuleReuseDeleteContext(ModuleReuseDeleteContext.ModuleAction.REUSE);) {
            TransactionalExecuter.executeInTransaction(new Runnable() {
                @Override
                public void run() {
                    updateDerivedModule3(targetModule, revision, autoSuspect);
                }
            });
        }
    }

    /**
     * Shared step of both updateDerivedModule variants. A missing or unresolvable target raises a
     * user-facing error. Otherwise the module manager applies the source's changes with the
     * auto-suspect flag, and update is called on the target.
     */
    private static void updateDerivedModule3(final IModule targetModule, final String revision,
            final boolean autoSuspect) {
        if (targetModule == null || targetModule.isUnresolvable()) {
            throw new UserFriendlyRuntimeException(
                    Localization.getString("dialog.editModuleProperties.message.targetModuleNotExists"));
        }

        IModuleManager manager = getModuleManager();

        LinkedHashSet<String> notCopiedCustomFields = new LinkedHashSet<String>();
        LinkedHashSet<String> convertedCopiedCustomFields = new LinkedHashSet<String>();

        manager.updateDerivedModule(targetModule, revision, notCopiedCustomFields,
                convertedCopiedCustomFields, autoSuspect);
        targetModule.update();

        return;
    }

    /**
     * Restricts a work item query to the scope. A DS folder scope adds the folder's query, a
     * document scope with a DS path adds the module's query, and the user query is bracketed
     * before combining. Example: "type:task" with suffix S gives "(type:task) AND S". An empty
     * query becomes S alone. A null scope or null suffix leaves the query unchanged.
     */
    public static String handleModuleQuery(IScope scope, String query) {
        if (scope == null) {
            return query;
        }

        IModuleManager manager = getModuleManager();
        ITrackerProject project = trackerService.getTrackerProject(scope.getProjectId());
        ILocation location = getRelativeModuleLocationFromDsPath(scope.getDSPath());

        String suffix = null;

        if (scope.isDSFolder()) {
            suffix = manager.getFolderWorkItemsQuery(project, location);
        } else {
            if (scope.getDSPath() != null) {
                suffix = manager.getModuleWorkItemsQuery(project, location);
            }
        }

        if (suffix != null) {
            if (query != null && query.trim().length() > 0) {
                query = "(" + query + ") AND " + suffix;
            } else {
                query = suffix;
            }
        }

        return query;
    }

    /**
     * Reports the given work items as changed so views reload them. After a move in, each item's
     * whole structure subtree is added as well, because its children moved with it. The visitor
     * returns true so the walk continues into every descendant. Items with no module still have
     * their own URI reported. A malformed URI aborts the whole refresh with a RuntimeException.
     */
    public static void refreshAfterMove(Set<String> workitemUris, boolean afterMoveIn) {

        Set<SubterraURI> uris = new LinkedHashSet<SubterraURI>();

        for (Iterator iterator = workitemUris.iterator(); iterator.hasNext();) {
            String uri = (String) iterator.next();
            try {
                SubterraURI subUri = SubterraURI.getSubterraURI(uri);

                uris.add(subUri);

                if (afterMoveIn) {
                    IWorkItem wi = trackerService.getWorkItem(subUri);

                    if (wi.getModule() == null) {
                        continue;
                    }

                    IModule.IStructureNode node = wi.getModule().getStructureNodeOfWI(wi);

                    if (node != null) {
                        node.accept(new IModule.IStructureNode.IVisitor() {
                            @Override
                            public boolean visit(IModule.IStructureNode node) {
                                uris.add(node.getWorkItem().getUri());
                                return true;
                            }
                        });
                    }

                }

            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }
        }
        trackerService.getDataService().objectsChanged(uris);
    }

    /**
     * Moves the given work items into the scope's module with the requested sorting, saves the
     * module and reports the outcome as portal links. The items keep the order of the URI set, and
     * a malformed URI aborts before anything is moved.
     */
    public static JSModuleMoveReport moveToModule(Set<String> workitemUris, IScope moduleScope,
            String sorting) {
        IModule module = getModule(moduleScope);

        if (module == null) {
            throw new UserFriendlyRuntimeException(
                    Localization.getString("dialog.editModuleProperties.label.moduleDoesNotExist"));
        }

        Set<IWorkItem> wis = new LinkedHashSet<IWorkItem>();
        for (Iterator iterator = workitemUris.iterator(); iterator.hasNext();) {
            String uri = (String) iterator.next();
            try {
                IWorkItem wi = trackerService.getWorkItem(SubterraURI.getSubterraURI(uri));
                wis.add(wi);
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }
        }

        IModule.IMoveReport report = module.moveInWithReport(wis, sorting);

        module.save();

        return convertMoveReprot(report, wis);
    }

    /**
     * Derives the report sets: moved = requested minus skipped, allMoved = moved plus additional.
     * Example: requested {A, B, C}, skipped {B}, additional {D} gives moved {A, C} and allMoved
     * {A, C, D}. Counts come from the report, links from getUrlToWorkItems.
     */
    private static JSModuleMoveReport convertMoveReprot(IModule.IMoveReport report, Collection<IWorkItem> wis) {

        Set<IWorkItem> moved = new LinkedHashSet<IWorkItem>(wis);
        moved.removeAll(report.skippedWorkItems());

        Set<IWorkItem> allMoved = new LinkedHashSet<IWorkItem>(moved);
        allMoved.addAll(report.additionalMovedWorkItems());

        JSModuleMoveReport result = new JSModuleMoveReport();
        result.movedUrl = getUrlToWorkItems(moved);

        result.skippedCount = report.skippedWorkItems().size();
        result.skippedUrl = getUrlToWorkItems(report.skippedWorkItems());

        result.skippedChildCount = report.skippedChildWorkItems().size();
        result.skippedChildUrl = getUrlToWorkItems(report.skippedChildWorkItems());

        result.additionalCount = report.additionalMovedWorkItems().size();
        result.additionalUrl = getUrlToWorkItems(report.additionalMovedWorkItems());

        result.allMovedTableUrl = getUrlToWorkItems(allMoved);

        return result;
    }

    /**
     * Null for an empty or null set; a single item links straight to that work item. Several items
     * link to a tracker table with the query id:(X OR Y ...). The query lists bare ids and uses
     * the first item's project for all of them.
     */
    private static String getUrlToWorkItems(Set<IWorkItem> wis) {

        if (wis == null || wis.size() == 0) {
            return null;
        }

        if (wis.size() == 1) {
            IWorkItem wi = wis.iterator().next();
            return PortalService.getPortal().createWorkItemUrlHash(wi.getContextId().getContextName(),
                    wi.getLocalId().getObjectName(), null);
        }

        IWorkItem wi = wis.iterator().next();
        String allFromProjectId = wi.getContextId().getContextName();
        StringBuilder builder = new StringBuilder(30000);
        builder.append("id:(");

        boolean first = true;
        for (IPObject item : wis) {
            if (first) {
                first = false;
            } else {
                builder.append(" OR ");
            }
            builder.append(item.getLocalId().getObjectName());
        }
        builder.append(")");

        String query = builder.toString();

        return PortalService.getPortal().createTrackerTableUrlHash(allFromProjectId, "all", query, "all", null);

    }

    /**
     * Moves the items out of their modules through the module manager and reports them the same
     * way as moveToModule; no module is saved here.
     */
    public static JSModuleMoveReport moveOutOfModule(Set<String> workitemUris) {
        Set<IWorkItem> wis = new LinkedHashSet<IWorkItem>();
        for (Iterator iterator = workitemUris.iterator(); iterator.hasNext();) {
            String uri = (String) iterator.next();
            try {
                IWorkItem wi = trackerService.getWorkItem(SubterraURI.getSubterraURI(uri));
                wis.add(wi);
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }
        }

        IModule.IMoveReport report = getModuleManager().moveOutFromModulesWithReport(wis);

        return convertMoveReprot(report, wis);
    }

    /**
     * Document types, work item types and link roles are filled only for a non-empty project id.
     * Spaces are read for every call, including one with a null project id.
     */
    @NotNull
    public static TypesAndLinkRoles getTypesAndLinkRoles(@Nullable String projectId) {
        TypesAndLinkRoles result = new TypesAndLinkRoles();

        if (projectId != null && projectId.length() > 0) {
            result.documentTypes = getDocumentTypes(projectId);
            result.wiTypes = getWorkItemTypes(projectId);
            result.linkRoles = getLinkRoles(result.wiTypes, projectId);
        }

        result.spaces = WikiDataServiceImpl
                .getAvailableSpacesOutOfTransaction(new ProjectScope(projectId));

        return result;
    }

    /**
     * Maps each work item type id to the link roles available for that type and allowed from the
     * type to itself, in the order of the given types.
     */
    @NotNull
    private static LinkedHashMap<String, ArrayList<JSLinkRoleOpt>> getLinkRoles(
            @NotNull ArrayList<JSEnumOption> wiTypes, @NotNull String projectId) {

        LinkedHashMap<String, ArrayList<JSLinkRoleOpt>> linkRoles = new LinkedHashMap<String, ArrayList<JSLinkRoleOpt>>();

        ITrackerProject trackerProject = trackerService.getTrackerProject(projectId);

        for (JSEnumOption type : wiTypes) {
            Collection<ILinkRoleOpt> roles = trackerProject.getWorkItemLinkRoleEnum()
                    .getAvailableOptions(type.id);
            linkRoles.put(type.id, transformRolesCollectionToJSForDialog(roles, type.id));
        }

        return linkRoles;
    }

    @NotNull
    public static ArrayList<JSEnumOption> getWorkItemTypes(@NotNull String projectId) {
        ITrackerProject trackerProject = trackerService.getTrackerProject(projectId);

        List<ITypeOpt> wiTypes = trackerProject.getWorkItemTypeEnum().getAllOptions();

        return AbstractTransformer.transformEnumCollectionToJS(wiTypes);
    }

    /**
     * Reads the options of the "type" enumeration of modules. A null project id passes a null
     * context to the enumeration lookup.
     */
    @NotNull
    public static ArrayList<JSEnumOption> getDocumentTypes(@Nullable String projectId) {

        List<IEnumOption> documentTypes = trackerService.getDataService()
                .getEnumerationForKey("Module", "type", getContextId(projectId)).getAllOptions();

        return AbstractTransformer.transformEnumCollectionToJS(documentTypes);
    }

    @Nullable
    public static IContextId getContextId(@Nullable String projectId) {
        return projectId != null ? trackerService.getTrackerProject(projectId).getContextId() : null;
    }

    /**
     * Keeps only roles allowed between two items of the same given type, as a module structure
     * role links items of one type.
     */
    public static ArrayList<JSLinkRoleOpt> transformRolesCollectionToJSForDialog(
            Collection<ILinkRoleOpt> roles, String type) {
        ArrayList<JSLinkRoleOpt> result = new ArrayList<JSLinkRoleOpt>();

        for (ILinkRoleOpt role : roles) {
            if (role.isAllowed(type, type)) {
                JSLinkRoleOpt jsRole = (JSLinkRoleOpt) AbstractTransformer.transformEnumValueToJS(role);
                result.add(jsRole);
            }
        }

        return result;
    }

    /**
     * Builds the revision table for the scope's module, newest first. Rows come from the
     * repository history of the module folder, and matching baselines are merged into them.
     * Baselines at other revisions get rows of their own, unless they are older than the module's
     * first revision. When the module cannot be read at head but a baseline is active, history is
     * read from revision 0 up to the baseline and rows are flagged deletedInHead.
     */
    public static JSUIOTableData getRevisionList(PortalSiteContext context) {

        List<JSBaseline> baselines = getReadableBaselines(context);

        ILocation moduleLocation = getModuleLocation(context.getScope());

        IRepositoryReadOnlyConnection readOnlyConnection = repoService.getReadOnlyConnection(moduleLocation);
        boolean deletedInHead = false;
        List<IRevisionMetaData> revisionsMetaDataList = null;
        String baselineRevision = context.getBaseline();
        // A repository error at head is rethrown outside a baseline; inside one it is taken to
        // mean the module is gone at head, and history is read up to the baseline revision.
        try {
            revisionsMetaDataList = readOnlyConnection.getRevisionsMetaData(moduleLocation, false);
        } catch (RepositoryException rex) {
            if (baselineRevision == null) {
                logger.error(rex.getMessage(), rex);
                throw rex;
            }
            revisionsMetaDataList = readOnlyConnection.getRevisionsMetaData(moduleLocation.setRevision(String.valueOf(0)),
                    baselineRevision, false);
            deletedInHead = true;
        }

        // Inside a baseline, if the baseline revision precedes the first listed revision, the list
        // is reread from revision 0 up to the baseline revision. Example: baseline 50 and first
        // listed revision 80 rereads the range 0 to 50.
        if (!deletedInHead && baselineRevision != null) {

            String firstRev = null;
            IRevisionMetaData revMeta = CollectionsUtil.getFirst(revisionsMetaDataList);
            if (revMeta != null) {
                firstRev = revMeta.getName();
                if (firstRev != null
                        && readOnlyConnection.getRepositoryInfo().compareRevisions(baselineRevision, firstRev) < 0) {
                    revisionsMetaDataList = readOnlyConnection.getRevisionsMetaData(
                            moduleLocation.setRevision(String.valueOf(0)), baselineRevision, false);
                }
            }

        }

        List<JSRevision> result = new ArrayList<JSRevision>();
        Date currentTime = Calendar.getInstance().getTime();

        for (IRevisionMetaData metadata : revisionsMetaDataList) {
            JSRevision rev = getJSRevision(metadata.getName());

            // A revision that a baseline points at is marked as a baseline revision; that baseline
            // is removed from the list so the loop below does not add it twice.
            findAndProcessBaselineRevision(baselines, rev);

            rev.setValue("timeDifference", DateTimeUtils.getDifferenceTime(metadata.getDate(), currentTime));

            if (deletedInHead) {
                rev.setDeletedInHead(String.valueOf(deletedInHead));
            }

            result.add(rev);
        }

        // Revision names are parsed as integers here and for baselines, so this comparison assumes
        // numeric revisions; the first element is taken as the earliest revision.
        int firstExistingRevisionNumber = Integer
                .parseInt(revisionsMetaDataList.get(0).getName());

        // Baselines left over from the merge get their own rows, with the age taken from the
        // revision's creation date when it has one.
        for (JSBaseline baseline : baselines) {
            int revisionNumber = Integer.parseInt(baseline.getBaseRevision());
            if (revisionNumber < firstExistingRevisionNumber) {
                /*
                 * If Baseline revision is lower than first revision of the doc
                 * is, do not show this Baseline revision
                 */
                continue;
            }

            JSRevision rev = getJSRevision(baseline.getBaseRevision());
            rev.setValue("baselineName", baseline.getName());
            rev.setValue("baselineDescription", baseline.getDescription());

            JSDate created = rev.getCreated();
            rev.setValue("timeDifference",
                    DateTimeUtils.getDifferenceTime((created != null ? created.getDate() : null),
                            currentTime));

            result.add(rev);

        }

        IRepositoryInfo ri = readOnlyConnection.getRepositoryInfo();
        // Negates the repository's revision order so the newest revision comes first; unresolvable
        // revisions are compared by their label.
        Comparator<JSRevision> comparator = new Comparator<JSRevision>() {
            @Override
            public int compare(JSRevision o1, JSRevision o2) {
                return -ri.compareRevisions(getRevision(o1), getRevision(o2));
            }

        };

        Collections.sort(result, comparator);

        // The table is handed over fully loaded; no item is left for lazy loading.
        JSUIOTableData data = new JSUIOTableData();
        data.fullLoadedItems = new ArrayList<>(result);
        data.remainingItemUris = new ArrayList<>();

        return data;
    }

    /**
     * Without permission to read baselines in the scope's context, an empty list is returned, and
     * the revision table then shows plain revisions only.
     */
    private static List<JSBaseline> getReadableBaselines(PortalSiteContext context) {
        IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());
        if (!dataService.getPersistencePolicy().canReadInstances("Baseline", contextId)) {
            return Collections.emptyList();
        }

        return BaselinesDataProvider.loadData(context).getBaselines();
    }

    /**
     * Only the first baseline at the revision is merged. Removing it mutates the caller's list,
     * and the method returns at once, so the for-each loop never advances past the removal.
     */
    private static void findAndProcessBaselineRevision(List<JSBaseline> baselines, JSRevision rev) {
        for (JSBaseline baseline : baselines) {
            if (baseline.getBaseRevision().equals(rev.getName())) {
                rev.setValue("baselineName", baseline.getName());
                rev.setValue("baselineDescription", baseline.getDescription());
                rev.setBaselineDocumentRevision(true);
                baselines.remove(baseline);
                return;
            }
        }
    }

    /**
     * Offers link roles for duplicating the given modules into the target project. Allowed types
     * are merged across all source modules, and each source module's structure role is excluded. A
     * role is kept only if it is allowed between items of the same type for every merged type.
     * Null scopes or a blank target project give null rather than an empty list.
     */
    public static List<JSLinkRoleOpt> getLinkRolesForDuplicateModule(List<IScope> moduleScopes,
            String targetProjectId) {

        if (moduleScopes == null || targetProjectId == null || targetProjectId.length() == 0) {
            return null;
        }

        ITrackerProject trackerProject = trackerService.getTrackerProject(targetProjectId);

        Set<ITypeOpt> types = new LinkedHashSet<ITypeOpt>();
        List<IModule> modules = new ArrayList<IModule>();

        for (IScope scope : moduleScopes) {
            IModule module = getModule(scope);
            if (module != null) {
                modules.add(module);
                types.addAll(module.getAllowedWITypes());
            }
        }

        List<ILinkRoleOpt> roles;

        // With exactly one merged type only the roles available for it are candidates; with
        // several types, or none, all roles are candidates and the per-type check below filters
        // them.
        if (types.size() == 1) {
            ITypeOpt type = types.iterator().next();
            roles = trackerProject.getWorkItemLinkRoleEnum().getAvailableOptions(type);
        } else {
            roles = trackerProject.getWorkItemLinkRoleEnum().getAllOptions();
        }

        // Copied into a new list because roles are removed from it below.
        roles = new ArrayList<ILinkRoleOpt>(roles);

        for (IModule module : modules) {
            roles.remove(module.getStructureLinkRole());
        }

        ArrayList<JSLinkRoleOpt> result = new ArrayList<JSLinkRoleOpt>();

        for (ILinkRoleOpt role : roles) {
            boolean allowedForAll = true;
            for (ITypeOpt type : types) {
                if (!role.isAllowed(type, type)) {
                    allowedForAll = false;
                    break;
                }
            }

            if (allowedForAll) {
                JSLinkRoleOpt jsRole = (JSLinkRoleOpt) AbstractTransformer.transformEnumValueToJS(role);
                result.add(jsRole);
            }
        }

        return result;
    }

    /**
     * Checks whether the given work items can be moved to a module together. It stops at the first
     * unresolvable item (unresolvable flag), at the first item from a different project (projectId
     * null), and at the first item without a type (types null). The module is kept only while
     * every item seen shares it, and moduleScope is then filled from that module. A malformed URI
     * becomes a RuntimeException.
     */
    public static MoveToModuleCheckResult checkForBulkMoveToModule(Set<String> uris) {
        try {
            MoveToModuleCheckResult result = new MoveToModuleCheckResult();
            result.types = new LinkedHashSet<String>();

            IModule module = null;

            for (String uri : uris) {
                IWorkItem wi = trackerService.getWorkItem(SubterraURI.getSubterraURI(uri));

                if (wi.isUnresolvable()) {
                    result.unresolvable = true;
                    break;
                }

                String projectId = wi.getProject().getId();

                if (result.projectId == null) {
                    result.projectId = projectId;
                    module = wi.getModule();
                } else {
                    if (!result.projectId.equals(projectId)) {
                        result.projectId = null;
                        break;
                    }

                    if (!JSSharedUtil.areEqual(module, wi.getModule())) {
                        module = null;
                    }
                }

                ITypeOpt type = wi.getType();

                if (type == null || type.getId().trim().length() == 0) {
                    result.types = null;
                    break;
                }

                result.types.add(type.getId());
            }

            if (module != null) {
                String dsPath = getModulesDSPathFromRelativeLocation(module.getModuleLocation());
                result.moduleScope = new DSPathScope(module.getProjectId(), dsPath, false, false);
            }

            return result;

        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lists every project with its module spaces for the reuse dialog, read outside the current
     * baseline. Each project asks for lightweight module entries and for document creation rights.
     * With oldModules set, only the modules under the empty location are listed; otherwise only
     * space contents are. Projects that give no DTO are left out, and forget is called on each
     * project once processed.
     */
    public static List<ReuseModuleSelectorDTO> getProjectsAndSpacesForReuseModules(final boolean oldModules) {

        return dataService.doOutsideBaseline(new RunnableWEx<List<ReuseModuleSelectorDTO>>() {

            @Override
            public List<ReuseModuleSelectorDTO> runWEx() throws Exception {

                List<ReuseModuleSelectorDTO> result = new LinkedList<ReuseModuleSelectorDTO>();
                IModuleManager moduleManager = getModuleManager();

                IPObjectList allProjects = projectService.searchProjects("", "name");
                for (Iterator iter = allProjects.iterator(); iter.hasNext();) {
                    IProject project = (IProject) iter.next();
                    ModulesParams params = new ModulesParams();
                    params.moduleManager = moduleManager;
                    params.alsoOldModules = oldModules;
                    params.justOldModules = oldModules;
                    params.justSpaces = true;
                    params.documentOperation = true;
                    ReuseModuleSelectorDTO dto = getModulesForMovingWIs(project, params);

                    if (dto != null) {
                        result.add(dto);
                    }
                    project.forget();
                }
                return result;
            }
        });
    }

    /**
     * Returns null for projects the user cannot read, and logs then returns null when reading one
     * fails. Otherwise the JS project has no URI and is marked modifiable only when work items,
     * and for document operations documents too, may be created. Modules under the empty location
     * go under a null key; each space's modules go under its space path with its shared folder
     * item.
     */
    private static ReuseModuleSelectorDTO getModulesForMovingWIs(IProject project, ModulesParams params) {
        ITrackerPolicy trackerPolicy = trackerService.getTrackerPolicy();
        IContextId contextId = project.getContextId();
        ReuseModuleSelectorDTO dto = null;

        try {
            if (dataService.getPersistencePolicy().canReadInstance(project)) {
                Map<String, List<JSModule>> spaceModulesMap = new LinkedHashMap<String, List<JSModule>>();
                Map<String, SharedModelEntityItem<SpaceReference>> spaceToFolder = new LinkedHashMap<>();
                JSProject jsProject = (JSProject) PObjectDataProvider.transformInstance(project, null, true,
                        null, null, true, false, null);

                jsProject.setUri(null);

                if (trackerPolicy.canCreateWorkItems(contextId)
                        && (!params.documentOperation || trackerPolicy.canCreateDocument(contextId)))
                    jsProject.resetCannotModify();
                else
                    jsProject.setCannotModify();

                if (params.alsoOldModules || params.justOldModules) {
                    List<JSModule> modules = getModules(params.moduleManager, project, "", params.justSpaces);
                    spaceModulesMap.put(null, modules);
                }
                if (!params.justOldModules) {
                    IterableWithSize<Space> spaces = new ReadOnlyTransactionImpl().spaces().getSpaces()
                            .project(project.getId()).path(null);
                    for (Space space : spaces) {
                        String spacePath = space.getReference().spacePath();
                        List<JSModule> modules = getModules(params.moduleManager, project, spacePath,
                                params.justSpaces);
                        spaceModulesMap.put(spacePath, modules);
                        spaceToFolder.put(spacePath, ((InternalSpace) space).asSharedItem());
                    }
                }
                dto = new ReuseModuleSelectorDTO(jsProject, spaceModulesMap, spaceToFolder);

            }
        } catch (Exception e) {
            logger.error("Error reading project: " + project.getUri(), e);
        }
        return dto;
    }

    /**
     * Lists the modules at the given space location, sorted by title or name case-insensitively.
     * With justSpaces each readable module gets a small entry with name, title, space and project
     * only. Otherwise readable modules that are unresolvable or not derived are fully transformed
     * and derived ones are left out.
     */
    @NotNull
    public static LinkedList<JSModule> getModules(@NotNull IModuleManager moduleManager,
            @NotNull IProject project, @Nullable String space, boolean justSpaces) {
        LinkedList<JSModule> result = new LinkedList<JSModule>();
        List<IModule> modules = moduleManager.getModules(project, Location.getLocation(space));
        for (IModule module : modules) {

            if (justSpaces) {
                JSModule jsmod = new JSModule();

                if (trackerService.getDataService().getPersistencePolicy().canReadInstance(module)) {
                    ILocalId moduleId = module.getLocalId();
                    jsmod.name = moduleId.getObjectName();
                    jsmod.title = module.getTitle();
                    ILocalId folderId = moduleId.getContainerId();
                    jsmod.spaceId = folderId != null ? folderId.getObjectName() : null;
                    jsmod.spaceName = "_default".equals(jsmod.spaceId)
                            ? Localization.getString("definition.defaultSpace")
                            : jsmod.spaceId;
                    jsmod.oldStyleModule = (jsmod.spaceId == null);

                    jsmod.projectId = project.getId();
                    jsmod.projectName = project.getName();

                    result.add(jsmod);
                }

                continue;
            }

            if ((module.isUnresolvable() || module.getDerivedFrom() == null) && module.can().read()) {
                result.add(transformModule(module));
            }
        }
        sortByTitleOrName(result);
        return result;
    }

    /**
     * Compares the lower-cased title-or-name, so "alpha" sorts before "Beta".
     */
    private static void sortByTitleOrName(@NotNull LinkedList<JSModule> result) {
        Collections.sort(result, new Comparator<JSModule>() {

            @Override
            public int compare(JSModule o1, JSModule o2) {
                return o1.getTitleOrName().toLowerCase().compareTo(o2.getTitleOrName().toLowerCase());
            }

        });
    }

    /**
     * Entry point for moving work items: full module entries, no space-only listing and no
     * document-creation check. A null project id gives null.
     */
    public static ReuseModuleSelectorDTO getModulesForMovingWIs(String projectId, boolean alsoOldModules) {
        if (projectId == null) {
            return null;
        }

        ITrackerProject project = trackerService.getTrackerProject(projectId);

        ModulesParams params = new ModulesParams();
        params.moduleManager = getModuleManager();
        params.alsoOldModules = alsoOldModules;
        params.justOldModules = false;
        params.justSpaces = false;
        params.documentOperation = false;

        return getModulesForMovingWIs(project, params);
    }

    /**
     * Transforms the module's root comments at the given revision to JS and adds the referred work
     * item's project and id when a comment refers to one.
     */
    public static ArrayList<JSComment> getComments(IScope scope, String revision) {
        IModule module = ModulesDataProvider.getModule(scope, revision);

        ArrayList<JSComment> result = new ArrayList<JSComment>();

        for (Object object : module.getRootComments()) {
            IModuleComment comment = (IModuleComment) object;
            IJSObjectTransformer transformer = (IJSObjectTransformer) comment.adapt(IJSObjectTransformer.class);

            JSComment jsComment = (JSComment) transformer.transformToJS(null, false, null, null, false,
                    true, null);

            IWorkItem referredWorkItem = comment.getReferredWorkItem();

            if (referredWorkItem != null) {
                jsComment.refferedWorkItemId = JSObjectId.fromIds(referredWorkItem.getProjectId(),
                        referredWorkItem.getId());
            }

            result.add(jsComment);
        }

        return result;
    }

    /**
     * Prepares a same-document compare between two revisions of the scope's module. Both revisions
     * are validated first and an error message stops the method. The revisions are clamped to the
     * module's first and last revisions, then ordered. Example: first 5, last 40, revision1 "HEAD"
     * and revision2 "3" give 40 and 5, which are then swapped to old 5 and new 40.
     */
    public static JSModuleHomeCompareData getCompareData(IScope scope, String revision1, String revision2) {

        JSModuleHomeCompareData compareData = new JSModuleHomeCompareData();

        String lastRevision = getLastRevision(scope);
        String firstRevision = getFirstRevision(scope);

        // Blank or "HEAD" revisions are replaced by the module's last revision before validation.
        String oldRevision = getHEADRevision(revision1, lastRevision);
        String newRevision = getHEADRevision(revision2, lastRevision);

        String errors = validateRevisions(oldRevision, newRevision);
        compareData.errorMessage = errors;
        if (errors != null) {
            return compareData;
        }
        if (Integer.parseInt(firstRevision) > Integer.parseInt(oldRevision)) {
            oldRevision = firstRevision;
        }
        if (Integer.parseInt(firstRevision) > Integer.parseInt(newRevision)) {
            newRevision = firstRevision;
        }
        if (Integer.parseInt(oldRevision) > Integer.parseInt(lastRevision)) {
            oldRevision = lastRevision;
        }
        if (Integer.parseInt(newRevision) > Integer.parseInt(lastRevision)) {
            newRevision = lastRevision;
        }
        if (Integer.parseInt(oldRevision) > Integer.parseInt(newRevision)) { // swap old and new revisions if old greater than new
            String temp = oldRevision;
            oldRevision = newRevision;
            newRevision = temp;
        }

        IModule module = getModule(scope);

        compareData.projectId = scope.getProjectId();
        compareData.moduleRevision = module.getModuleLocation().getRevision();
        compareData.moduleLocation = module.getModuleLocation().removeRevision().serialize();
        compareData.oldRevisionNumber = oldRevision;
        compareData.newRevisionNumber = newRevision;

        compareData.oldRevision = getJSRevision(oldRevision);
        compareData.newRevision = getJSRevision(newRevision);

        return compareData;
    }

    /**
     * Prepares a compare between two documents, possibly in two projects, each at its own
     * revision. Blank or "HEAD" revisions are replaced by the baseline revision inside a baseline
     * and by the repository's last revision outside it. The result carries names, HTML captions
     * with links and filter marks, document references and the reason merge is unavailable.
     */
    public static JSModuleHomeCompareModuleData getCompareModuleData(
            @NotNull JSModuleHomeCompareModuleRequestData requestData,
            @NotNull ReadOnlyTransaction transaction) {

        JSModuleHomeCompareModuleData compareData = new JSModuleHomeCompareModuleData();

        ILocation rootLocation = Location.getLocationWithRepository("default", "/");
        // inside a baseline the baseline revision serves as head
        String headRevision;

        if (transaction.context().baselineRevision() != null) {
            headRevision = transaction.context().baselineRevision();
        } else {
            headRevision = repoService.getReadOnlyConnection(rootLocation).getLastRevision(rootLocation);
        }

        String revision1 = getHEADRevision(requestData.revision1, headRevision);
        String revision2 = getHEADRevision(requestData.revision2, headRevision);

        IModule module = getModule(requestData.scope);

        IModule module2 = trackerService.getModuleManager().getModule(
                trackerService.getTrackerProject(requestData.projectId2),
                Location.deserializeLocation(requestData.moduleLocation2));

        compareData.projectId = requestData.scope.getProjectId();
        compareData.projectId2 = requestData.projectId2;
        compareData.moduleRevision = module.getModuleLocation().getRevision();
        compareData.moduleLocation = module.getModuleLocation().removeRevision().serialize();
        compareData.moduleLocation2 = requestData.moduleLocation2;

        compareData.revision1 = getJSRevision(revision1);
        compareData.revision2 = getJSRevision(revision2);

        compareData.query1 = requestData.query1;
        compareData.query2 = requestData.query2;

        compareData.switchDocuments = requestData.switchDocuments;

        compareData.documentName1 = renderModuleNameAsTextForCompare(module, revision1, false);
        compareData.documentName2 = renderModuleNameAsTextForCompare(module2, revision2, false);

        compareData.compareInfoHTML1 = renderModuleNameForCompare(module, revision1, compareData.query1,
                transaction);
        compareData.compareInfoHTML2 = renderModuleNameForCompare(module2, revision2, compareData.query2,
                transaction);

        // oldFromHead and newFromHead come from the raw request revisions, before HEAD
        // replacement, so only revisions left blank by the caller count as head. switchDocuments
        // swaps which request revision feeds each flag.
        compareData.oldFromHead = StringUtils.isEmptyTrimmed(compareData.switchDocuments
                ? requestData.revision1
                : requestData.revision2);

        compareData.newFromHead = StringUtils.isEmptyTrimmed(compareData.switchDocuments
                ? requestData.revision2
                : requestData.revision1);

        fillDocumentReferences(compareData, module, revision1, module2, revision2);
        fillMergeAvailability(compareData);

        return compareData;
    }

    private static void fillDocumentReferences(JSModuleHomeCompareModuleData compareData,
            IModule module1, String revision1, IModule module2,
            String revision2) {

        // Document references carry the resolved revisions; the scope's module is reference1 and
        // the second module is reference2.
        DocumentReference reference1 = new DocumentReference(new SpaceReference(module1.getProjectId(),
                module1.getModuleFolder()), module1.getModuleName(), revision1, null);

        DocumentReference reference2 = new DocumentReference(new SpaceReference(module2.getProjectId(),
                module2.getModuleFolder()), module2.getModuleName(), revision2, null);

        // shared data holds the values as they are, so switchDocuments must be applied here
        if (compareData.switchDocuments) {
            compareData.oldReference = reference1;
            compareData.newReference = reference2;
        } else {
            compareData.oldReference = reference2;
            compareData.newReference = reference1;
        }
    }

    /**
     * Picks the first reason merge is not possible. If neither side is taken from head, history
     * cannot be modified. If modules are not usable or neither side's document can be modified,
     * the modify hint is used; head sides are checked on their current version. Active filters
     * come last. When no case applies the field is left as it is.
     */
    private static void fillMergeAvailability(@NotNull JSModuleHomeCompareModuleData data) {
        ReadOnlyTransaction transaction = new ReadOnlyTransactionImpl();

        if (!data.oldFromHead && !data.newFromHead) {
            data.whyMergeIsNotAvailable = transaction.context().localization()
                    .getString("form.documentsAndWiki.openMergeSidebar.cannotModifyHistoricalHint");
        } else if (!trackerService.getTrackerPolicy().canUseModules()
                || !((data.oldFromHead ? data.oldReference.getCurrent() : data.oldReference).get(transaction)
                        .can().modifyContent()
                || (data.newFromHead ? data.newReference.getCurrent() : data.newReference).get(transaction)
                        .can().modifyContent())) {
            data.whyMergeIsNotAvailable = transaction.context().localization()
                    .getString("form.documentsAndWiki.openMergeSidebar.cannotModifyHint");
        } else if (data.query1 != null || data.query2 != null) {
            data.whyMergeIsNotAvailable = transaction.context().localization()
                    .getString("form.documentsAndWiki.openMergeSidebar.filteredHint");
        }
    }

    /**
     * Builds "Title #12" from the title-or-name and revision; with shortened set, names over 20
     * characters are cut by StringUtils.getShortened. A null revision gives the name alone.
     */
    @NotNull
    private static String renderModuleNameAsTextForCompare(@NotNull IModule module,
            @Nullable String revision, boolean shortened) {
        StringBuilder builder = new StringBuilder();

        String moduleName = module.getTitleOrName();
        if (shortened && moduleName.length() > 20) {
            moduleName = StringUtils.getShortened(moduleName, 20);
        }
        builder.append(moduleName);
        if (revision != null) {
            builder.append(" #");
            builder.append(revision);
        }

        return builder.toString();
    }

    /**
     * Builds a bold link that opens the document at the revision in a new window, captioned with
     * the shortened name. When a filter query is present a filter icon follows, with a tooltip
     * naming the query.
     */
    private static String renderModuleNameForCompare(@NotNull IModule module, @Nullable String revision,
            @Nullable String filter, @NotNull ReadOnlyTransaction transaction) {

        HtmlFragmentBuilder builder = transaction.context().createHtmlFragmentBuilderFor().gwt();

        String moduleName = module.getTitleOrName();
        HtmlTagBuilder linkTag = builder.tag().a();
        linkTag
                .attributes()
                .style("font-weight:bold; padding-left: 7px; padding-right: 7px;")
                .title(moduleName)
                .href(getModuleLink(module, revision, transaction))
                .target("_blank");
        linkTag
                .append()
                .text(renderModuleNameAsTextForCompare(module, revision, true));

        if (filter != null) {
            linkTag.append().text(" ");
            String tooltip = Localization.getString(
                    "richtext.sidebar.businessRequirements.branchedWithFilterTooltip", filter);
            linkTag.append().tag().img()
                    .attributes()
                    .src(HtmlLinkFactory.fromEncodedRelativeUrl("/cydevia/ria/images/control/filter.gif"))
                    .style("vertical-align: text-bottom; cursor: help;")
                    .title(tooltip);
        }

        return builder.toString();
    }

    /**
     * Portal link to the module by project, folder name and module id at the given revision.
     */
    @NotNull
    private static DocumentLinkBuilder getModuleLink(@NotNull IModule module, @Nullable String revision,
            @NotNull ReadOnlyTransaction transaction) {
        return transaction.context().createPortalLink()
                .project(module.getProjectId())
                .document(module.getFolder().getName(), module.getId())
                .revision(revision);
    }

    /**
     * Null, empty or "HEAD" means the given head revision; any other text is returned unchanged,
     * even if it is not a number.
     */
    private static String getHEADRevision(String revision, String head) {
        String result = revision;
        if (revision == null || revision.isEmpty() || "HEAD".equals(revision)) {
            result = head;
        }
        return result;
    }

    /**
     * Returns the first revision's error if it has one, otherwise the second's, or null when both
     * are valid.
     */
    private static String validateRevisions(String revision1, String revision2) {
        String rev1Error = validateRevision(revision1);
        if (rev1Error != null) {
            return rev1Error;
        }
        String rev2Error = validateRevision(revision2);
        return rev2Error;
    }

    /**
     * A revision must parse as an int and be at least 1: "abc" gives the not-a-number message and
     * "0" gives the non-positive message.
     */
    private static String validateRevision(String revision) {
        int rev1 = 0;
        try {
            rev1 = Integer.parseInt(revision);
        } catch (NumberFormatException e) {
            return Localization.getString("richtext.compare.revisionNotNumberError");
        }
        if (rev1 <= 0) {
            return Localization.getString("richtext.compare.revisionNegativeError");
        }
        return null;
    }

    /**
     * Loads the revision object by its name from the global "default" context and transforms it to
     * a JSRevision.
     */
    private static JSRevision getJSRevision(String revision) {
        ILocalId localId = LocalId.getLocalId("Revision", revision);
        IContextId contextId = ContextId.getGlobalContextId("default");
        IObjectId id = ObjectId.getCrossContextObjectId(contextId, localId);
        IPObject instance = dataService.getInstance(id);

        JSRevision rev = (JSRevision) PObjectDataProvider.transformInstance(instance, null, false, null,
                null, true, false, null);
        return rev;
    }

    public static String getLastRevision(IScope scope) {
        return getLastRevision(getModule(scope));
    }

    /**
     * Last revision of the module folder in the repository. Inside a baseline it is capped at the
     * baseline revision: module last 120 and baseline 100 give "100". Both values are parsed as
     * integers for the comparison.
     */
    public static String getLastRevision(IModule module) {

        ILocation moduleLocation = getModuleLocationImpl(module);
        String currentBaselineRevision = dataService.getCurrentBaselineRevision();
        String lastModuleRevision = repoService.getReadOnlyConnection(moduleLocation)
                .getLastRevision(moduleLocation);
        // inside a baseline, do not go past the baseline revision
        if (!ObjectUtils.emptyString(currentBaselineRevision)) {
            int baselineRevision = Integer.parseInt(currentBaselineRevision);
            int lastModuleRev = Integer.parseInt(lastModuleRevision);
            if (lastModuleRev > baselineRevision) {
                return currentBaselineRevision;
            }
        }

        return lastModuleRevision;
    }

    /**
     * Reads the last revision of a serialized location straight from the repository, with no
     * baseline cap.
     */
    public static String getLastRevision(String moduleLocation) {
        ILocation location = Location.deserializeLocation(moduleLocation);
        return repoService.getReadOnlyConnection(location).getLastRevision(location);
    }

    public static String getFirstRevision(IScope scope) {
        return getFirstRevision(getModuleLocation(scope));
    }

    public static String getFirstRevision(String moduleLocation) {
        return getFirstRevision(Location.deserializeLocation(moduleLocation));
    }

    /**
     * Earliest revision name of the location. As in getRevisionList, a repository error inside a
     * baseline rereads history from revision 0 up to the baseline, and outside a baseline it is
     * logged and rethrown.
     */
    private static String getFirstRevision(ILocation location) {
        IRepositoryReadOnlyConnection conn = repoService.getReadOnlyConnection(location);

        List<IRevisionMetaData> revisionsMetaDataList;
        try {
            revisionsMetaDataList = conn.getRevisionsMetaData(location, false);
        } catch (RepositoryException rex) {
            String baseline = dataService.getCurrentBaselineRevision();
            if (baseline == null) {
                logger.error(rex.getMessage(), rex);
                throw rex;
            }
            revisionsMetaDataList = conn.getRevisionsMetaData(location.setRevision(String.valueOf(0)),
                    baseline, false);

        }

        return revisionsMetaDataList.get(0).getName();
    }

    private static ILocation getModuleLocation(IScope scope) {
        return getModuleLocationImpl(getModule(scope));
    }

    /**
     * The module's "location" value points at its module file; its parent is the module folder
     * whose repository history the revision methods read.
     */
    private static ILocation getModuleLocationImpl(IModule module) {
        ILocation moduleXmlAbsoluteLocation = (ILocation) module.getValue("location");
        ILocation moduleLocation = moduleXmlAbsoluteLocation.getParentLocation();
        return moduleLocation;
    }

    /**
     * Clears the scope's module round-trip template and always reports true.
     */
    public static boolean removeRoundtripTemplate(IScope scope) {
        IModule module = getModule(scope);
        IWordRoundTripService roundTripService = trackerService.getWordRoundTripService();
        roundTripService.setRoundTripTemplate(module, (IWordRoundTripService.IRoundTripTemplate) null);

        return true;
    }

    /**
     * Sets the uploaded file as the module's round-trip template, either converted into a template
     * first or stored as uploaded. The file is read twice: once parsed by WmlDocument with the
     * result discarded, then reopened for the template service.
     */
    public static void uploadRoundtripTemplate(IScope scope, String filePath, boolean transformToTemplate) {
        IModule module = getModule(scope);

        IWordRoundTripService roundTripService = trackerService.getWordRoundTripService();
        WmlDocument.fromInputStream(getContent(filePath));
        InputStream templateStream = getContent(filePath);

        if (transformToTemplate) {
            IWordRoundTripService.IRoundTripTemplate roundTripTemplate = roundTripService
                    .createTemplateFromDocument(templateStream);
            roundTripService.setRoundTripTemplate(module, roundTripTemplate);
        } else {
            roundTripService.setRoundTripTemplate(module, templateStream);
        }
    }

    /**
     * Opens a file under the upload folder. The canonical path must begin with the canonical
     * folder path plus a separator, so names such as "../x" that resolve outside the folder fail
     * with FileNotFoundException. Every IOException is wrapped in WrapperException.
     */
    private static InputStream getContent(String filePath) {
        try {
            File file = new File(FileUploadServlet.getUploadFolder(), filePath);
            String basePath = new File(FileUploadServlet.getUploadFolder(), "").getCanonicalPath();
            String canonicalPath = file.getCanonicalPath();
            String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            if (!canonicalPath.startsWith(basePrefix)) {
                throw new FileNotFoundException(filePath);
            }
            return new FileInputStream(file);
        } catch (IOException e) {
            throw new WrapperException(e);
        }
    }

    /**
     * Turns "project/space.page" into a wiki link. Project and space default to the scope's.
     * Example: "p/s.My Page" gives "/cydevia/#/project/p/wiki/s/My%20Page". The "_default" space
     * is left out of the path.
     */
    public static JSHyperlink getWikiLink(String value, IScope scope) {
        // Defaults come from the scope: its project and its module's folder as space.
        String scopeProjectId = scope.getProjectId();
        String scopeSpace = getModule(scope).getModuleFolder();

        String projectId = scopeProjectId;
        String space = scopeSpace;
        String name = null;

        String subValue = value;

        // Text before the first "/" is the project and text before the first "." is the space;
        // later dots stay in the name, so "s.v1.2" gives space "s" and name "v1.2".
        if (subValue.contains("/")) {
            projectId = subValue.substring(0, subValue.indexOf("/"));
            subValue = subValue.substring(subValue.indexOf("/") + 1);
        }

        if (subValue.contains(".")) {
            space = subValue.substring(0, subValue.indexOf("."));
            subValue = subValue.substring(subValue.indexOf(".") + 1);
        }

        JSHyperlink result = new JSHyperlink();
        result.label = subValue;
        // Only spaces are encoded, as %20; the label keeps the plain name.
        name = subValue.replaceAll(" ", "%20");

        if ("_default".equals(space)) {
            space = null;
        }

        // A missing or empty project gives a wiki path without a project part; an empty space is
        // left out of the path as well.
        if (projectId != null && !"".equals(projectId)) {
            result.uri = "/cydevia/#/project/"
                    + projectId
                    + "/wiki/"
                    + ((space == null || "".equals(space)) ? "" : space + "/") + name;
        } else {
            result.uri = "/cydevia/#/wiki/" + ((space == null || "".equals(space)) ? "" : space + "/")
                    + name;
        }

        return result;

    }

    /**
     * Converts the scope's module to a document named documentName in targetSpace, with or without
     * its home page. Conversion runs in its own transactional execution. Only when it reports no
     * errors do attaching the page, adjusting derived modules and deleting the source module
     * follow, each in its own execution and in that order. The converter is returned so callers
     * can read its conversion errors.
     */
    public static ModuleConverter convertToDocument(IScope scope, final String documentName,
            final String targetSpace, final boolean includeHome) {

        final ModuleConverter converter = new ModuleConverter(scope, documentName, targetSpace,
                getModuleManager(), repoService, dataService);

        new TransactionalExecuter<Void>() {

            @Override
            public Void executeImpl() {
                if (includeHome) {
                    converter.convertWithHome();
                } else {
                    converter.convertWithoutHome();
                }
                return null;
            }
        }.execute();

        if (converter.getConversionErrors().isEmpty()) {

            new TransactionalExecuter<Void>() {

                @Override
                public Void executeImpl() {
                    converter.attachPage();

                    return null;
                }
            }.execute();

            new TransactionalExecuter<Void>() {
                @Override
                public Void executeImpl() {
                    converter.adjustDerivedModules();

                    return null;
                }
            }.execute();

            new TransactionalExecuter<Void>() {
                @Override
                public Void executeImpl() {
                    converter.deleteSourceModule();

                    return null;
                }
            }.execute();
        }

        return converter;
    }

    /**
     * Returns {first, last} for updating a derived module. First is the earliest history revision
     * of the scope's source module at head; last is the current state of the "default" repository.
     * The scope must name a derived module, because getDerivedFrom is dereferenced without a
     * check.
     */
    public static int[] getRevisionRange(IScope scope, String revision) {
        IModule module = getModule(scope);

        IObjectId derivedFromId = module.getDerivedFrom().getObjectId();

        // Clearing the revision makes the lookup load the source module at head, so its full
        // history is read.
        derivedFromId = derivedFromId.setLocalId(derivedFromId.getLocalId().setRevision(null));

        IPObject derivedFrom = dataService.getInstance(derivedFromId);

        @SuppressWarnings("unchecked")
        List<IPObject> history = (List<IPObject>) dataService.getObjectHistory(derivedFrom);

        IPObject first = history.get(0);

        String firstRevision = first.getRevision();

        String lastRevision = repoService.getReadOnlyConnection("default").getCurrentRepositoryState();

        return new int[] { Integer.valueOf(firstRevision), Integer.valueOf(lastRevision) };
    }

    /**
     * Moves or renames the scope's module to the given space and name; unresolvable modules are
     * left alone and give false.
     */
    public static boolean moveModule(IScope sourceScope, String space, String name) {
        IModule module = getModule(sourceScope);

        if (module.isUnresolvable()) {
            return false;
        }

        module.move(space, name);

        return true;
    }
}

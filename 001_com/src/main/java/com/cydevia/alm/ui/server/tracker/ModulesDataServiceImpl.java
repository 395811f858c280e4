/*
 * Serves the module (document) RPC calls from the browser client by forwarding each request to
 * server-side providers such as ModulesDataProvider, ModuleHandlerWorkItems, ModuleHandlerLayouts
 * and BaselinesDataProvider, many of them wrapped in a TransactionalExecuter whose executeImpl
 * result is handed back by execute. The repository and tracker services are looked up once in a
 * static block and shared by every call. Several operations split their work into consecutive
 * transactions, such as move then refresh or delete then generate, and values produced inside
 * anonymous executors leave them through one-element arrays. The compare methods build HTML diffs,
 * and the structure methods turn a document's node tree into a DocumentNode tree or reorder nodes
 * inside it.
 */
package com.cydevia.alm.ui.server.tracker;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.RunnableInReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.TransactionalExecutor;
import com.cydevia.alm.shared.postcommit.PostCommitActionResultShared;
import com.cydevia.alm.shared.postcommit.PostCommitContextShared;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.IModuleBrancher;
import com.cydevia.alm.tracker.IModuleManager;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.importer.docanalysis.rules.InvalidArgumentException;
import com.cydevia.alm.tracker.internal.modules.SetUpTypesCommand;
import com.cydevia.alm.tracker.model.IBaselineDiff;
import com.cydevia.alm.tracker.model.IModificationDiff;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.server.BaselinesDataProvider;
import com.cydevia.alm.tracker.web.internal.server.ModuleConverter;
import com.cydevia.alm.tracker.web.internal.server.ModuleHomeServlet;
import com.cydevia.alm.tracker.web.internal.server.ModulesDataProvider;
import com.cydevia.alm.tracker.web.internal.server.VariantManagementDataProvider;
import com.cydevia.alm.tracker.web.internal.shared.JSComment;
import com.cydevia.alm.tracker.web.internal.shared.JSConversionResult;
import com.cydevia.alm.tracker.web.internal.shared.JSHyperlink;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkRoleOpt;
import com.cydevia.alm.tracker.web.internal.shared.JSModule;
import com.cydevia.alm.tracker.web.internal.shared.JSModuleMoveReport;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.ModulesDuplicationResult;
import com.cydevia.alm.tracker.web.internal.shared.MoveToModuleCheckResult;
import com.cydevia.alm.tracker.web.internal.shared.ReuseModuleDetails;
import com.cydevia.alm.tracker.web.internal.shared.TypesAndLinkRoles;
import com.cydevia.alm.tracker.web.js.internal.CreateModuleDialog;
import com.cydevia.alm.tracker.web.js.internal.forms.GenerateDocumentsDetails;
import com.cydevia.alm.tracker.web.js.internal.rmw.ReuseModuleSelectorDTO;
import com.cydevia.alm.tracker.web.server.transformer.WorkitemTransformer;
import com.cydevia.alm.ui.client.tracker.BranchModuleParameters;
import com.cydevia.alm.ui.client.tracker.ModuleOperation;
import com.cydevia.alm.ui.client.tracker.ModulesDataService;
import com.cydevia.alm.ui.client.tracker.MoveInStructureType;
import com.cydevia.alm.ui.server.rpc.RPCServlet;
import com.cydevia.alm.ui.shared.DocumentNode;
import com.cydevia.alm.ui.shared.tracker.JSModuleHomeCompareData;
import com.cydevia.alm.ui.shared.tracker.JSModuleHomeCompareModuleData;
import com.cydevia.alm.ui.shared.tracker.JSModuleHomeCompareModuleRequestData;
import com.cydevia.alm.ui.shared.tracker.JSModuleHomeData;
import com.cydevia.alm.ui.shared.tracker.JSModuleRenderingLayout;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.core.util.exceptions.ExceptionUtils;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.types.ConversionHelper;
import com.cydevia.core.util.xml.HTMLHelper;
import com.cydevia.ooxml.InvalidDocumentException;
import com.cydevia.platform.TransactionExecuter;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.UnresolvableObjectException;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.service.repository.driver.DriverException;
import com.cydevia.portal.internal.server.navigation.PortalDataProvider;
import com.cydevia.portal.internal.server.navigation.WikiTreeProvider;
import com.cydevia.portal.internal.shared.navigation.DSPathScope;
import com.cydevia.portal.internal.shared.navigation.PortalSite;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.internal.shared.navigation.WikiNavigationHelper;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.portal.server.renderers.HistoryRenderer;
import com.cydevia.portal.shared.JSObjectId;
import com.cydevia.portal.shared.navigation.IPage;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.subterra.index.ModuleReuseDeleteContext;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ModulesDataServiceImpl extends RPCServlet implements
        ModulesDataService {

    /**
     * Repository service, read by validateWorkItemRevision for the current repository state and
     * handed to SetUpTypesCommand in setUpTypes.
     */
    private static IRepositoryService repoService;
    /**
     * Tracker service behind most direct lookups in this class: projects, work items, the module
     * manager and the data service used for baseline-free comparisons and change notifications.
     */
    private static ITrackerService trackerService;

    static {
        repoService = (IRepositoryService) PlatformContext.getPlatform().lookupService(IRepositoryService.class);
        trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
    }

    @Override
    public TypesAndLinkRoles getTypesAndLinkRoles(final String projectId) {
        return new TransactionalExecuter<TypesAndLinkRoles>() {
            @Override
            public TypesAndLinkRoles executeImpl() {
                return ModulesDataProvider.getTypesAndLinkRoles(projectId);
            }
        }.execute();
    }

    @Override
    public IPage createModule(final IScope scope, final PortalSiteContext portalSiteContext,
            final CreateModuleDialog.ModuleDetails data) {
        return new TransactionalExecuter<IPage>() {
            @Override
            public IPage executeImpl() {
                return ModulesDataProvider.createModule(scope, portalSiteContext, data);
            }
        }.execute();
    }

    @Override
    public int getLinkingWICount(final IScope scope) {
        // The executor boxes the count as an Integer and intValue unboxes it for the int the RPC
        // interface returns.
        return new TransactionalExecuter<Integer>() {
            @Override
            public Integer executeImpl() {
                return ModulesDataProvider.getLinkingWICount(scope);
            }
        }.execute().intValue();
    }

    @Override
    public boolean removeModule(final IScope scope) {
        // A one-element array, because the anonymous callback can only write to a final variable;
        // it starts as false.
        final boolean[] result = new boolean[1];
        ModulesDataProvider.removeModule(scope, new AsyncCallback<Boolean>() {

            @Override
            public void onFailure(Throwable caught) {
            }

            @Override
            public void onSuccess(Boolean data) {
                result[0] = data;
            }
        });
        // Read right after removeModule returns, so it holds the callback's value only if
        // onSuccess ran before that return; if it did not run, or onFailure ran instead, the
        // method answers false.
        return result[0];
    }

    @Override
    public void updateDerivedModule(IScope scope, String revision, boolean autoSuspect) {
        ModulesDataProvider.updateDerivedModule(scope, revision, autoSuspect);
    }

    @Override
    public ArrayList<JSModule> listModules(final IScope scope, final String space,
            final HashSet<String> types,
            final boolean filterDerivedModules) {
        return new TransactionalExecuter<ArrayList<JSModule>>() {
            @Override
            public ArrayList<JSModule> executeImpl() {
                return ModulesDataProvider.listModules(scope, space, types, filterDerivedModules);
            }
        }.execute();
    }

    @Override
    public JSModule loadModule(final IScope scope) {
        return new TransactionalExecuter<JSModule>() {
            @Override
            public JSModule executeImpl() {
                return ModulesDataProvider.loadModule(scope);
            }
        }.execute();
    }

    @Override
    public boolean moduleExists(final IScope scope, final String revision) {
        // Resolves to true only when the module exists at the given revision: a resolvable module
        // gives true, and an unresolvable one, either returned or signalled by
        // UnresolvableObjectException, gives false.
        return new TransactionalExecuter<Boolean>() {
            @Override
            public Boolean executeImpl() {
                try {
                    IModule module = ModulesDataProvider.getModule(scope, revision);
                    return Boolean.valueOf(!module.isUnresolvable());
                } catch (UnresolvableObjectException e) {
                    return Boolean.FALSE;
                }
            }
        }.execute().booleanValue();
    }

    @Override
    public JSModule updateModuleProperties(final IScope scope, final String outlineNumbPrefix,
            final boolean usesOutlineNumbering) {
        return new TransactionalExecuter<JSModule>() {
            @Override
            public JSModule executeImpl() {
                ModulesDataProvider.updateModuleProperties(scope, outlineNumbPrefix,
                        usesOutlineNumbering);
                return null;
            }
        }.execute();
    }

    @Override
    public MoveToModuleCheckResult checkForBulkMoveToModule(final HashSet<String> uris) {
        return new TransactionalExecuter<MoveToModuleCheckResult>() {
            @Override
            public MoveToModuleCheckResult executeImpl() {
                return ModulesDataProvider.checkForBulkMoveToModule(uris);
            }
        }.execute();
    }

    @Override
    public JSModuleMoveReport moveToModule(final HashSet<String> workitemUris,
            final IScope moduleScope, final String sorting) {
        // Carries the report out of the first anonymous executor into the second, which returns
        // it.
        final JSModuleMoveReport[] report = new JSModuleMoveReport[1];
        // The move itself runs in its own transaction; refreshAfterMove runs in a second
        // transaction that starts only after this one has finished.
        new TransactionalExecuter<Void>() {
            @Override
            public Void executeImpl() {
                report[0] = ModulesDataProvider.moveToModule(workitemUris, moduleScope, sorting);
                return null;
            }
        }.execute();
        return new TransactionalExecuter<JSModuleMoveReport>() {
            @Override
            public JSModuleMoveReport executeImpl() {
                // The flag true marks a move into a module; moveOutOfModule passes false for the
                // same refresh step.
                ModulesDataProvider.refreshAfterMove(workitemUris, true);
                return report[0];
            }
        }.execute();
    }

    @Override
    public JSModuleMoveReport moveOutOfModule(final HashSet<String> workitemUris) {
        // Same two-transaction pattern as moveToModule: the move first, then the refresh with the
        // flag false, and the report captured in between.
        final JSModuleMoveReport[] report = new JSModuleMoveReport[1];
        new TransactionalExecuter<Void>() {
            @Override
            public Void executeImpl() {
                report[0] = ModulesDataProvider.moveOutOfModule(workitemUris);
                return null;
            }
        }.execute();
        return new TransactionalExecuter<JSModuleMoveReport>() {
            @Override
            public JSModuleMoveReport executeImpl() {
                ModulesDataProvider.refreshAfterMove(workitemUris, false);
                return report[0];
            }
        }.execute();
    }

    @Override
    public List<ReuseModuleSelectorDTO> getProjectsAndSpacesForReuseModules(final boolean oldModules) {
        return new TransactionalExecuter<List<ReuseModuleSelectorDTO>>() {
            @Override
            public List<ReuseModuleSelectorDTO> executeImpl() {
                return ModulesDataProvider.getProjectsAndSpacesForReuseModules(oldModules);
            }
        }.execute();
    }

    @Override
    public PostCommitActionResultShared<ModulesDuplicationResult> reuseModules(
            final ArrayList<ReuseModuleDetails> modules, final boolean keepRelative,
            final boolean removeOutgoing) {
        // Runs the reuse through the shared post-commit context, so the client gets a
        // PostCommitActionResultShared that wraps the duplication result.
        return PostCommitContextShared.getInstance().execute(new RunnableWEx<ModulesDuplicationResult>() {

            @Override
            public ModulesDuplicationResult runWEx() throws Exception {
                return reuseModulesImpl(modules, keepRelative, removeOutgoing);
            }
        });
    }

    @Nullable
    @SneakyThrows
    private ModulesDuplicationResult reuseModulesImpl(
            final ArrayList<ReuseModuleDetails> modules, final boolean keepRelative,
            final boolean removeOutgoing) {
        String errors = null;
        // Starts as an empty list, so a failed reuse still returns a non-null module list next to
        // the error text.
        ArrayList<JSModule> result = new ArrayList<JSModule>();
        // The REUSE context stays open for the whole transaction and is closed after it, whether
        // the transaction succeeds or throws.
        try(ModuleReuseDeleteContext moduleReuseDeleteContext = new ModuleReuseDeleteContext(ModuleReuseDeleteContext.ModuleAction.REUSE)) {
            result = new TransactionalExecuter<ArrayList<JSModule>>() {
                @Override
                public ArrayList<JSModule> executeImpl() {
                    return (ArrayList<JSModule>) ModulesDataProvider.reuseModules(modules, keepRelative, removeOutgoing);
                }
            }.execute();
        } catch (UserFriendlyRuntimeException ex) {
            // Only user-facing errors are turned into a message for the client; any other
            // exception propagates to the RPC layer.
            errors = ex.getMessage();
        }
        // On success errors is null; on a UserFriendlyRuntimeException the list is empty and
        // errors holds its message.
        return new ModulesDuplicationResult(result, errors);
    }

    @Override
    public ArrayList<JSLinkRoleOpt> getLinkRolesForDuplicateModule(
            final ArrayList<IScope> moduleScopes, final String targetProjectId) {
        return new TransactionalExecuter<ArrayList<JSLinkRoleOpt>>() {
            @Override
            public ArrayList<JSLinkRoleOpt> executeImpl() {
                // The provider's result is cast to ArrayList to match the RPC signature.
                return (ArrayList<JSLinkRoleOpt>) ModulesDataProvider.getLinkRolesForDuplicateModule(moduleScopes,
                        targetProjectId);
            }
        }.execute();
    }

    @Override
    public String compareModuleHome(final IScope scope, final String firstRevision,
            final String secondRevision) {
        return new TransactionalExecuter<String>() {

            @Override
            public String executeImpl() {
                return null;
            }
        }.execute();
    }

    @Override
    public String compareClientChanges(final IScope scope, String clientData,
            final String revision) {
        // Runs outside any TransactionalExecuter and loads the module at the requested revision as
        // the base of the comparison.
        final IModule module = ModulesDataProvider.getModule(scope, revision);

        // first extract HTML from the document storage
        String beforeHTML = ModuleWikiHandler.getModuleHtml(module, null, "compare");
        // Both sides pass through the same normalization, so HTML blocks are represented alike
        // before diffing.
        beforeHTML = processHtmlBlocks(beforeHTML);
        clientData = processHtmlBlocks(clientData);
        // then compare with client data and generate result
        final int reused[] = new int[1];
        // HistoryRenderer.getDiff takes the int array as an extra argument; the false flag is
        // forwarded unchanged.
        String result = HistoryRenderer.getDiff(beforeHTML, clientData, reused, false);
        // add static header and footer

        return ModuleHomeServlet.getDefaultHtml(result,
                Localization.getString("form.modules.designer.documentCompare"), true, true, true, false, false, null, null);
    }
    
    /**
     * Returns the input unchanged when it is null, holds no HTML block content marker, or cannot
     * be parsed or serialized; otherwise returns the re-serialized document after each top-level
     * body element has passed through cleanUpHtmlBlock.
     */
    private String processHtmlBlocks(String data) {
        // A plain substring check skips the DOM parse for HTML that has no editor HTML blocks.
        if (data == null || !data.contains("cydevia_editor_html_block_content")) {
            return data;
        }
        
        Document doc = null;
        // A parse failure falls back to the original text rather than failing the comparison.
        try {
            doc = HTMLHelper.parseHTMLAsDOM(data);
        } catch (Exception e) {
            return data;
        }
        
        // Only direct children of the body are visited, so a merged HTML block nested deeper is
        // left as it is.
        for (Node node = HTMLHelper.getBody(doc).getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                cleanUpHtmlBlock(doc, node);
            }
        }
        
        try {
            // Serializes from the document element, so the result is a whole HTML document and not
            // only the body.
            return HTMLHelper.convertToHTMLString(doc.getDocumentElement());
        } catch (Exception e) {
            return data;
        }
    }

    /**
     * Only acts on elements whose id starts with "cydevia_editor_html_block_merged". In such an
     * element, the content child is replaced with an empty non-editable div, and the inline style
     * is removed from the source child.
     */
    private void cleanUpHtmlBlock(Document doc, Node node) {
        Element element = (Element) node;
        String id = element.getAttribute("id");
        if (id == null || !id.startsWith("cydevia_editor_html_block_merged")) {
            return;
        }
        
        NodeList children = element.getChildNodes();
        // Walks the live NodeList from the end, so replacing or removing a child does not shift
        // the indexes of children not yet visited.
        for (int i = children.getLength() - 1; i >= 0; i--) {
            Node child = children.item(i);
            if (child instanceof Element) {
                element = (Element) child;
                id = element.getAttribute("id");
                // The old content element is kept until the new empty div has been inserted right
                // after it, so the replacement takes exactly its position.
                if ("cydevia_editor_html_block_content".equals(id)) {
                    Element div = doc.createElement("div");
                    div.setAttribute("id", "cydevia_editor_html_block_content");
                    div.setAttribute("contenteditable", String.valueOf(false));
                    node.insertBefore(div, element.getNextSibling());
                    node.removeChild(element);
                }
                // This check also runs on an element already handled above; since an id matches
                // only one of the two constants, at most one branch acts on each child.
                if ("cydevia_editor_html_block_source".equals(id)) {
                    element.removeAttribute("style");
                }
            }
        }
    }

    @Override
    public JSUIOTableData getRevisionList(final PortalSiteContext context) {
        return new TransactionalExecuter<JSUIOTableData>() {
            @Override
            public JSUIOTableData executeImpl() {
                return ModulesDataProvider.getRevisionList(context);
            }
        }.execute();
    }

    @Override
    public ArrayList<JSComment> getComments(final IScope scope, final String revision) {
        return new TransactionalExecuter<ArrayList<JSComment>>() {

            @Override
            public ArrayList<JSComment> executeImpl() {
                return ModulesDataProvider.getComments(scope, revision);
            }
        }.execute();
    }

    @Override
    public JSModuleHomeData getWorkItemTemplatesFor(final IScope scope, final String uiRole,
            final ArrayList<JSModuleRenderingLayout> jsLayouts) {
        return new TransactionalExecuter<JSModuleHomeData>() {

            @Override
            public JSModuleHomeData executeImpl() {
                // getUserAgent comes from the RPC servlet base class and lets the layout handler
                // adapt the templates to the requesting browser.
                return ModuleHandlerLayouts.getWorkItemTemplatesFor(scope, uiRole, jsLayouts, getUserAgent());
            }
        }.execute();
    }

    @Override
    public JSWorkItem loadWorkItemForEdit(final JSObjectId id, final String uiRole,
            final IScope scope, final String revision, final boolean readOnly) {
        return new TransactionalExecuter<JSWorkItem>() {

            @Override
            public JSWorkItem executeImpl() {
                return ModuleHandlerWorkItems.loadWorkItemForEdit(id, uiRole, scope, revision, readOnly);
            }
        }.execute();
    }

    @NotNull
    @Override
    public JSWorkItem loadEditorDataForTypeChange(@NotNull final JSObjectId id, final int layout, final String uiRole) {
        return new TransactionalExecuter<JSWorkItem>() {

            @Override
            public JSWorkItem executeImpl() {
                return ModuleHandlerWorkItems.loadEditorDataForTypeChange(id, layout, uiRole);
            }
        }.execute();
    }

    @Override
    public JSModuleHomeCompareData getCompareData(final IScope scope, final String revision1,
            final String revision2) {
        return new TransactionalExecuter<JSModuleHomeCompareData>() {
            @Override
            public JSModuleHomeCompareData executeImpl() {
                return ModulesDataProvider.getCompareData(scope, revision1, revision2);
            }
        }.execute();
    }
    
    @Override
    public JSModuleHomeCompareModuleData getCompareModuleData(
            final JSModuleHomeCompareModuleRequestData requestData) {
        // Uses the read-only transaction API instead of TransactionalExecuter and passes the
        // transaction object on to the provider.
        return TransactionalExecutor
                .executeInReadOnlyTransaction(new RunnableInReadOnlyTransaction<JSModuleHomeCompareModuleData>() {

                    @Override
                    @Nullable
                    public JSModuleHomeCompareModuleData run(@NotNull ReadOnlyTransaction transaction) {
                        return ModulesDataProvider.getCompareModuleData(requestData, transaction);
                    }
                });
    }

    @Override
    public String getWICompare(final IScope scope, final String revisionBefore,
            final String revisionAfter) {

        return new TransactionalExecuter<String>() {
            @Override
            public String executeImpl() {
                // The data service runs the comparison through doOutsideBaseline; the two
                // revisions to compare come only from the arguments.
                return (String) trackerService.getDataService().doOutsideBaseline(new RunnableWEx<String>() {
                    @Override
                    public String runWEx() throws Exception {
                        // Compares the module with itself across two revisions and renders only
                        // the work item part of the diff.
                        IBaselineDiff compareNode = ModulesDataProvider.getModule(scope).compareRevisions(revisionBefore, revisionAfter);
                        return BaselinesDataProvider.getCompareHTML(compareNode.getWorkItemDiff(), revisionBefore, revisionAfter, false); 
                    }
                });
            }
        }.execute();
    }

    @Override
    @NotNull
    public String getFieldsCompare(@NotNull final IScope scope, @Nullable final String revisionBefore,
            @Nullable final String revisionAfter) {

        return new TransactionalExecuter<String>() {
            @Override
            public String executeImpl() {
                return (String) trackerService.getDataService().doOutsideBaseline(new RunnableWEx<String>() {
                    @Override
                    public String runWEx() throws Exception {
                        // Field-level comparison of one module between two revisions, rendered as
                        // a two-column HTML table.
                        IModificationDiff fieldsDiff = ModulesDataProvider.getModule(scope).compareFields(revisionBefore,
                                revisionAfter);

                        // Each column label is the localized revision word, the localized colon, a
                        // space and the revision, e.g. revision 120 gives a label ending in ":
                        // 120"; a null revision is passed through getNotNull first.
                        String leftColumnLabel = Localization.getString("definition.revision")
                                + Localization.getString("definition.colon")
                                + " " + StringUtils.getNotNull(revisionBefore);
                        String rightColumnLabel = Localization.getString("definition.revision")
                                + Localization.getString("definition.colon")
                                + " " + StringUtils.getNotNull(revisionAfter);

                        return BaselinesDataProvider.getFieldsCompareHTML(fieldsDiff, revisionBefore, revisionAfter,
                                leftColumnLabel, rightColumnLabel);
                    }
                });
            }
        }.execute();
    }
    
    @Override
    @NotNull
    public String getFieldsCompare(@NotNull final JSModuleHomeCompareModuleData requestData) {
        
        return new TransactionalExecuter<String>() {
            @Override
            public String executeImpl() {
                return (String) trackerService.getDataService().doOutsideBaseline(new RunnableWEx<String>() {
                    @Override
                    public String runWEx() throws Exception {
                        
                        // Both modules are resolved from project ids and serialized locations sent
                        // by the client, so the two sides may lie in different projects.
                        IModule firstModule = trackerService.getModuleManager().getModule(
                                trackerService.getTrackerProject(requestData.projectId),
                                Location.deserializeLocation(requestData.moduleLocation));
                        IModule secondModule = trackerService.getModuleManager().getModule(
                                trackerService.getTrackerProject(requestData.projectId2),
                                Location.deserializeLocation(requestData.moduleLocation2));
                        // When switchDocuments is true the second module becomes the base of the
                        // comparison, and the revisions and labels swap with it.
                        boolean switchDocs = requestData.switchDocuments;
                        String firstRevision = requestData.revision1.getName();
                        String secondRevision = requestData.revision2.getName();
                        IModificationDiff fieldsDiff = null;
                        String leftColumnLabel;
                        String rightColumnLabel;
                        // Example: revision1 "100", revision2 "120" and switchDocuments true give
                        // a diff of the second module at 120 against the first at 100, with the
                        // second module's label on the left.
                        if (switchDocs) {
                            fieldsDiff = secondModule.compareFieldsWith(firstModule, secondRevision, firstRevision);
                            leftColumnLabel = Localization.getString(
                                    "form.documentsAndWiki.label.documentInRevision", secondModule.getTitleOrName(), secondRevision);
                            rightColumnLabel = Localization.getString("form.documentsAndWiki.label.documentInRevision",
                                    firstModule.getTitleOrName(), firstRevision);
                        } else {
                            fieldsDiff = firstModule.compareFieldsWith(secondModule, firstRevision, secondRevision);
                            leftColumnLabel = Localization.getString(
                                    "form.documentsAndWiki.label.documentInRevision", firstModule.getTitleOrName(), firstRevision);
                            rightColumnLabel = Localization.getString("form.documentsAndWiki.label.documentInRevision",
                                    secondModule.getTitleOrName(), secondRevision);
                        }

                        // The revision order passed here follows the same switch, so the revisions
                        // shown match the column labels.
                        return BaselinesDataProvider.getFieldsCompareHTML(fieldsDiff,
                                switchDocs ? secondRevision : firstRevision, 
                                        switchDocs ? firstRevision : secondRevision, leftColumnLabel, rightColumnLabel);
                    }
                });
            }
        }.execute();
    }

    @Override
    public String getWIDocumentCompare(final JSModuleHomeCompareModuleData requestData) {
        return new TransactionalExecuter<String>() {
            @Override
            public String executeImpl() {
                return (String) trackerService.getDataService().doOutsideBaseline(new RunnableWEx<String>() {
                    @Override
                    public String runWEx() throws Exception {
                        
                        IModule firstModule = trackerService.getModuleManager().getModule(
                                trackerService.getTrackerProject(requestData.projectId),
                                Location.deserializeLocation(requestData.moduleLocation));
                        IModule secondModule = trackerService.getModuleManager().getModule(
                                trackerService.getTrackerProject(requestData.projectId2),
                                Location.deserializeLocation(requestData.moduleLocation2));
                        // The flag is inverted here: switchDocuments false makes the second module
                        // the base, the opposite of getFieldsCompare for the same request data.
                        boolean switchDocs = !requestData.switchDocuments;
                        String firstRevision = requestData.revision1.getName();
                        String secondRevision = requestData.revision2.getName();
                        IBaselineDiff diff;
                        // Each module's query travels with it, so query2 filters the second module
                        // and query1 the first, whichever side is the base.
                        if (switchDocs) {
                            diff = secondModule.compareWith(firstModule, secondRevision, firstRevision, 
                                    requestData.query2, requestData.query1);
                        } else {
                            diff = firstModule.compareWith(secondModule, firstRevision, secondRevision, 
                                    requestData.query1, requestData.query2);
                        }
                        // Only the work item part of the diff is rendered, with the revisions in
                        // the same order as the chosen base.
                        return BaselinesDataProvider.getCompareHTML(diff.getWorkItemDiff(), 
                                switchDocs ? secondRevision : firstRevision, 
                                        switchDocs ? firstRevision : secondRevision, false);
                    }
                });
            }
        }.execute();
    }

    @Override
    public JSWorkItem getWorkItemFromClipboard(final String clipboard, final IScope scope) {
        return new TransactionalExecuter<JSWorkItem>() {

            @Override
            public JSWorkItem executeImpl() {
                return ModuleHandlerWorkItems.getWorkItemFromClipboard(clipboard, scope);
            }
        }.execute();
    }

    @Override
    public JSWorkItem getWorkItemForInserting(final String workItemId, final String projectId,
            final String revision) {
        return new TransactionalExecuter<JSWorkItem>() {

            @Override
            public JSWorkItem executeImpl() {
                return ModuleHandlerWorkItems.getWorkItemForInserting(workItemId, projectId, revision);
            }
        }.execute();
    }

    @Override
    public List<String> getSpaces(final String projectId) {
        return new TransactionalExecuter<List<String>>() {
            @Override
            public List<String> executeImpl() {
                return WikiTreeProvider.getSpaces(projectId);
            }
        }.execute();
    }

    @Override
    public List<JSWorkItem> getUnreferencedWIs(final IScope scope, final String revision) {
        return new TransactionalExecuter<List<JSWorkItem>>() {

            @Override
            public List<JSWorkItem> executeImpl() {
                return ModuleHandlerWorkItems.getUnreferencedWIs(scope, revision);
            }
        }.execute();
    }

    @Override
    public List<JSWorkItem> allModuleWIs(final IScope scope, final String revision) {
        return new TransactionalExecuter<List<JSWorkItem>>() {

            @Override
            public List<JSWorkItem> executeImpl() {
                return ModuleHandlerWorkItems.getAllModuleWIs(scope, revision);
            }
        }.execute();
    }

    @Override
    public ReuseModuleSelectorDTO getModulesForMovingWIs(final String projectId,
            final boolean alsoOldModules) {
        return new TransactionalExecuter<ReuseModuleSelectorDTO>() {
            @Override
            public ReuseModuleSelectorDTO executeImpl() {
                return ModulesDataProvider.getModulesForMovingWIs(projectId, alsoOldModules);
            }
        }.execute();
    }

    @Override
    public boolean moduleOperationPermitted(final ModuleOperation moduleOperation,
            final IScope scope,
            final String spaceId) {
        // Answers the permission question in a read-only transaction; the space reference combines
        // the scope's project with the given space id.
        return TransactionalExecutor.executeInReadOnlyTransaction(new RunnableInReadOnlyTransaction<Boolean>() {

            @Override
            @Nullable
            public Boolean run(ReadOnlyTransaction transaction) {
                SpaceReference spaceReference = new SpaceReference(scope.getProjectId(), spaceId);
                switch (moduleOperation) {
                    case READ:
                        return Boolean.valueOf(transaction.documents().can().inSpace().reference(spaceReference).read());
                    case CREATE:
                        return Boolean.valueOf(transaction.documents().can().inSpace().reference(spaceReference).create());
                    // Only READ and CREATE are supported; any other operation fails with
                    // InvalidArgumentException instead of answering false.
                    default:
                        throw new InvalidArgumentException("Unexpected module operation: " + moduleOperation.toString());
                }                
            }
        }).booleanValue();
    }

    @Override
    public JSConversionResult convertToDocument(final IScope scope, final String documentName,
            final String targetSpace) {
        // The conversion runs outside a TransactionalExecuter, with the flag true;
        // convertToDocumentAndUpdate calls the same method with false.
        final ModuleConverter converter = ModulesDataProvider.convertToDocument(scope, documentName,
                targetSpace, true);
        return getConversionResult(scope, converter);
    }
    
    /**
     * Builds the client result from a finished conversion: without errors it points at the created
     * document's default page, otherwise it carries the error list.
     */
    private JSConversionResult getConversionResult(IScope scope, ModuleConverter converter) {
        // An empty error list is the only sign of success; the created document is read only in
        // this branch.
        if (converter.getConversionErrors().isEmpty()) {
            IModule createdDocument = converter.getCreatedDocument();
            String pagePath = WikiNavigationHelper.getWikiPagePath(createdDocument.getModuleFolder(), createdDocument.getModuleName());
            // The portal site is requested for the project scope at the data service's current
            // baseline revision, so the page path resolves in the same baseline the user is
            // working in.
            PortalSiteContext context = new PortalSiteContext(false, null, null, null, new ProjectScope(scope.getProjectId()), trackerService.getDataService().getCurrentBaselineRevision());
            PortalSite site = PortalDataProvider.requestPortalSite(context, pagePath, null);
            return new JSConversionResult(site.getRootFolder().getDefaultPage());
        }
        return new JSConversionResult(converter.getConversionErrors());
    }

    @Override
    public boolean uploadRoundtripTemplate(final IScope scope, final String filePath, final boolean transformToTemplate) {
        // The module is captured inside the transaction so that the catch block can still name the
        // templates location after the transaction has failed.
        final IModule[] module = new IModule[1];
        try {
            return new TransactionalExecuter<Boolean>() {
                @Override
                public Boolean executeImpl() {
                    module[0] = ModulesDataProvider.getModule(scope);
                    ModulesDataProvider.uploadRoundtripTemplate(scope, filePath, transformToTemplate);
                    return true;
                }
            }.execute().booleanValue();
        } catch (InvalidDocumentException e) {
            // A malformed Word document is reported with a localized import error instead of the
            // raw exception.
            throw new UserFriendlyRuntimeException(Localization.getString("dialog.import.importWordDocumentError"));
        } catch (RuntimeException e) {
            // Searches the whole cause chain for a DriverException, since the authorization
            // failure may be wrapped by other runtime exceptions.
            DriverException driverEx = ExceptionUtils.findException(e, DriverException.class);
            if (driverEx != null && driverEx.getErrorCode() == DriverException.ErrorCode.AUTHORIZATION_FAILED) {
                // If the failure came before module[0] was set, the location falls back to the
                // plain templates location.
                ILocation location = getModuleTemplateLocation(module[0]);
                throw new UserFriendlyRuntimeException(Localization.getString(
                        "richtext.sidebar.templateProperties.writeNotAllowed",
                        Collections.singletonList(location.getLocationPath())));
            }
            // Every other runtime failure is rethrown unchanged.
            throw e;
        }
    }

    /**
     * Gives the folder that holds round-trip templates for the module, e.g. a module at Specs/Req
     * gives Specs/templates; a missing or unresolvable module gives just templates.
     */
    private ILocation getModuleTemplateLocation(IModule module) {
        if (module == null || module.isUnresolvable()) {
            return Location.getLocation("templates");
        }
        ILocation moduleLocation = (ILocation) module.getValue("location");
        // Reads the raw location field and appends templates to its parent, so the templates
        // folder sits beside the module.
        return moduleLocation.getParentLocation().append("templates");
    }

    @Override
    public boolean removeRoundtripTemplate(final IScope scope) {
        // Same capture-and-translate pattern as uploadRoundtripTemplate, but with no special
        // handling for invalid documents.
        final IModule[] module = new IModule[1];
        try {
            return new TransactionalExecuter<Boolean>() {
                @Override
                public Boolean executeImpl() {
                    module[0] = ModulesDataProvider.getModule(scope);
                    return ModulesDataProvider.removeRoundtripTemplate(scope);
                }
            }.execute().booleanValue();
        } catch (RuntimeException e) {
            DriverException driverEx = ExceptionUtils.findException(e, DriverException.class);
            if (driverEx != null && driverEx.getErrorCode() == DriverException.ErrorCode.AUTHORIZATION_FAILED) {
                ILocation location = getModuleTemplateLocation(module[0]);
                throw new UserFriendlyRuntimeException(Localization.getString(
                        "richtext.sidebar.templateProperties.writeNotAllowed",
                        Collections.singletonList(location.getLocationPath())));
            }
            throw e;
        }
    }

    @Override
    public JSHyperlink getWikiLink(final String value, final IScope scope) {
        return new TransactionalExecuter<JSHyperlink>() {
            @Override
            public JSHyperlink executeImpl() {
                return ModulesDataProvider.getWikiLink(value, scope);
            }
        }.execute();
    }

    @Override
    public boolean isConversionRequiredForUpdate(IScope scope, String revision) {
        return new TransactionalExecuter<Boolean>() {
            @Override
            public Boolean executeImpl() {
                IModule module = ModulesDataProvider.getModule(scope);
                IModule derivedFrom = module.getDerivedFrom();
                // True only when this module is old-style and the module it was derived from is
                // not; every other combination gives false.
                if (module.isOldStyleModule() && !derivedFrom.isOldStyleModule()) {
                    return true;
                }
                return false;
            }
        }.execute().booleanValue();
    }

    @Override
    public JSConversionResult convertToDocumentAndUpdate(IScope scope, String documentName, String targetSpace, String revision,
            boolean autoSuspect) {
        // The false flag sets this path apart from convertToDocument; the created document is then
        // updated as a derived module.
        ModuleConverter converter = ModulesDataProvider.convertToDocument(scope, documentName, targetSpace, false);
        IModule createdDocument = converter.getCreatedDocument();
        createdDocument.forget();
        // Updates the newly created document, not the original scope, to the requested revision.
        ModulesDataProvider.updateDerivedModule(createdDocument, revision, autoSuspect);
        // The result is built from the same converter, so conversion errors are reported after the
        // update step has already run.
        return getConversionResult(scope, converter);
    }

    @Override
    public int[] getRevisionRange(final IScope scope, final String revision) {
        return new TransactionalExecuter<int[]>() {
            @Override
            public int[] executeImpl() {
                return ModulesDataProvider.getRevisionRange(scope, revision);
            }
        }.execute();
    }

    @Override
    public boolean moveModule(@NotNull final IScope sourceScope, @Nullable final String space, @Nullable final String name,
            @Nullable final String targetTitle, final boolean updateTitleInDocumentContent) {
        return new TransactionalExecuter<Boolean>() {
            @Override
            public Boolean executeImpl() {
                return moveModuleInternal(sourceScope, space, name, targetTitle, updateTitleInDocumentContent);
            }
        }.execute().booleanValue();
    }

    /**
     * Renames, moves or retitles a module inside the caller's transaction and returns what
     * ModulesDataProvider.moveModule reports.
     */
    private boolean moveModuleInternal(IScope sourceScope, String space, String name, String targetTitle, boolean updateTitleInDocumentContent) {
        IModule sourceModule = ModulesDataProvider.getModule(sourceScope);
        // A null space or name keeps the module's current folder or name, so the caller can change
        // only one of them.
        if (space == null) {
            space = sourceModule.getModuleFolder();
        }
        if (name == null) {
            name = sourceModule.getModuleName();
        }
        // Builds the object id the module would have at the target space and name, in the same
        // context as the source.
        IObjectId newoid = ObjectId.getCrossContextObjectId(sourceModule.getContextId(),
                LocalId.getLocalIdWithContainer("Module",
                        LocalId.getLocalId("moduleFolder", space), name));
        // True when the title changes but the target id equals the current one, e.g. same space
        // and name with title A becoming B; a real move gives false.
        boolean justTitleChange = !JSSharedUtil.areEqual(targetTitle, sourceModule.getTitle()) && JSSharedUtil.areEqual(newoid, sourceModule.getObjectId());

        // The title is set and saved before the move, so a moved module carries the new title.
        updateTitle(sourceModule, targetTitle, updateTitleInDocumentContent);
        boolean moveModule = ModulesDataProvider.moveModule(sourceScope, space, name);
        if (justTitleChange) {
            // The module's own work items are all work items minus the external ones; only these
            // are reported as changed.
            List<IWorkItem> workItems = new ArrayList<IWorkItem>(sourceModule.getAllWorkItems());
            workItems.removeAll(sourceModule.getExternalWorkItems());
            List<SubterraURI> uris = new ArrayList<SubterraURI>();
            for (IWorkItem wi : workItems) {
                uris.add(wi.getUri());
            }
            // mark the document's own work items as changed
            trackerService.getDataService().objectsChanged(uris);
        }
        return moveModule;
    }

    /**
     * Sets the title, optionally rewrites the title heading in the content, and saves;
     * branchModule uses it too.
     */
    private void updateTitle(@NotNull IModule document, @Nullable String title, boolean updateTitleInDocumentContent) {
        document.setTitle(title);
        if (updateTitleInDocumentContent) {
            document.updateTitleHeading(title);
        }
        document.save();
    }

    @Override
    public String validateWorkItemRevision(final ArrayList<JSObjectId> ids, final long revision) {
        // The current repository state of the default connection is converted to a long, with -1
        // when it cannot be converted.
        long latestRevision = ConversionHelper.getLong(repoService.getReadOnlyConnection("default").getCurrentRepositoryState(), -1);
        // Example: latest revision 120 and requested revision 150 gives the not-yet-existing error
        // without checking any work item.
        if (latestRevision < revision) {
            return Localization.getString("dialog.freezeUnfreeze.errorRevisionDoesNotExistYet");
        }            
        // Stops at the first work item that did not exist in the revision and returns its
        // localized error.
        for (JSObjectId id : ids) {
            IWorkItem workItem = trackerService.getWorkItem(id.getProjectId(), id.getId());
            // The revision number is turned into a string to request the versioned instance of the
            // same object.
            workItem = (IWorkItem) trackerService.getDataService().getVersionedInstance(workItem.getObjectId(), ""+revision);
            if (workItem.isUnresolvable()) {
                return Localization.getString("dialog.freezeUnfreeze.errorWorkItemDidNotExistInRevision");
            }
        }
        // Null means the revision exists and every listed work item existed in it.
        return null;
    }

    @Override
    @NotNull
    public ModulesDuplicationResult branchModule(final BranchModuleParameters parameters) {
        try {
            // The whole branch, from checks to conversion, happens in one transaction; user-facing
            // errors thrown inside it are caught below.
            JSModule jsModul = new TransactionalExecuter<JSModule>() {
                @Override
                public JSModule executeImpl() {
                    IModule sourceModule = ModulesDataProvider.getModule(parameters.sourceModuleScope);
                    // The source module is switched to the requested revision before any check, so
                    // the branch copies the document as it was then.
                    sourceModule = (IModule) PObjectDataProvider.getRevisionObject(sourceModule, parameters.revision);
                    if (sourceModule.isUnresolvable()) {
                        throw new UserFriendlyRuntimeException(Localization.getString(
                                "dialog.branchDocument.message.selectValidRevision",
                                parameters.revision));
                    }
                    IProject project = trackerService.getTrackerProject(parameters.targetProjectId);
                    // Permission to create Module instances is checked in the target project's
                    // context before anything is branched.
                    if (!project.getDataSvc().getPersistencePolicy().canCreateInstances("Module",
                            project.getContextId())) {
                        throw new UserFriendlyRuntimeException(
                                Localization.getString("security.cannotCreate",
                                        Localization.getString("definition.documents")));
                    }
                    // A null target space becomes an empty location string.
                    ILocation location = Location
                            .getLocation(parameters.targetSpace != null ? parameters.targetSpace : "");
                    // The brancher is configured in steps: status and signature copying, then the
                    // query filter, then execute produces the target module.
                    IModuleBrancher brancher = trackerService.getModuleManager().branchModule(sourceModule, project,
                            location, parameters.targetName);
                    brancher.copyWorkflowStatusAndSignatures(parameters.copyStatusAndSignaturesChecked);
                    IModule targetModule = brancher.filterBy(parameters.query).execute();
                    // The title is applied and saved on the new branch after it has been created.
                    updateTitle(targetModule, parameters.targetTitle, parameters.updateTitleInDocument);
                    return ModulesDataProvider.transformModule(targetModule);
                }
            }.execute();
            ArrayList<JSModule> result = new ArrayList<JSModule>();
            result.add(jsModul);
            return new ModulesDuplicationResult(result, null);
        } catch (UserFriendlyRuntimeException ex) {
            // On a user-facing error the result holds an empty module list and the message instead
            // of throwing.
            return new ModulesDuplicationResult(new ArrayList<JSModule>(), ex.getMessage());
        }
    }

    @Override
    public String moveInsideDocument(final LinkedHashSet<String> uris,
            final String referenceWorkItemId, final DSPathScope moduleScope,
            final MoveInStructureType type) {
        // Validation runs outside a transaction; only the move itself runs in the executor below.
        final IModule module = ModulesDataProvider.getModule(moduleScope);
        IWorkItem referenceWorkItem = null;
        try {
            // Any failure looking up the reference work item is reported as a reference that is
            // not allowed.
            referenceWorkItem = trackerService.findWorkItem(module.getProjectId(), referenceWorkItemId);
        } catch (Exception e) {
            return Localization.getString("dialog.moveWorkItems.message.wiReferenceNotAllowed");
        }
        // The reference must exist, be resolvable and have a node in this document's structure.
        if (referenceWorkItem == null || referenceWorkItem.isUnresolvable()) {
            return Localization.getString("dialog.moveWorkItems.message.wiReferenceNotAllowed");
        } else {
            if (module.getStructureNodeOfWI(referenceWorkItem) == null) {
                return Localization.getString("dialog.moveWorkItems.message.wiReferenceNotAllowed");
            }
            // Collects the URIs of the moved items and their descendants; a reference among them
            // would mean moving items relative to themselves or their own children.
            ArrayList<String> disabledUris = new ArrayList<String>();
            getDocumentStructureImpl(moduleScope, uris, disabledUris);
            if (disabledUris.contains(referenceWorkItem.getUri().toString())) {
                return Localization.getString("dialog.moveWorkItems.message.wiReferenceNotAllowed");
            }
        }
        // Final copy so the anonymous executor can use it.
        final IWorkItem referenceWorkItemFinal = referenceWorkItem;
        // Returns null when the move succeeded and a localized message when the request was
        // rejected above.
        return new TransactionalExecuter<String>() {

            @Override
            public String executeImpl() {
                moveInsideDocumentImpl(uris, type, module, referenceWorkItemFinal);
                return null;
            }

        }.execute();
    }

    /**
     * Moves each item relative to the reference node in document order and saves the module once
     * at the end.
     */
    private void moveInsideDocumentImpl(@NotNull LinkedHashSet<String> uris,
            @NotNull MoveInStructureType type, @NotNull IModule module,
            @NotNull IWorkItem referenceWorkItem) {
        ITypeOpt referenceWorkItemType = referenceWorkItem.getType();
        // Moving after a heading is turned into inserting as the heading's first child.
        if (type == MoveInStructureType.After && referenceWorkItemType != null && "heading".equals(referenceWorkItemType.getId())) {
            type = MoveInStructureType.AsFirstChild;
        }
        // After and AsFirstChild both insert right next to the reference, so each later item lands
        // before earlier ones; processing in reverse keeps the moved items in their document
        // order.
        boolean reversed = type == MoveInStructureType.After
                || type == MoveInStructureType.AsFirstChild;

        // Example: reference R and items A, C in that document order, moved After: the reversed
        // list is C, A; moving C gives R, C, then moving A gives R, A, C.
        ArrayList<String> uriList = sortUrisByDocumentOrder(uris, module, reversed);

        for (int i = 0; i < uriList.size(); i++) {
            String uri = uriList.get(i);
            IWorkItem workItemToMove = null;
            try {
                workItemToMove = trackerService.getWorkItem(SubterraURI.getSubterraURI(uri));
            } catch (URISyntaxException e1) {
            }
            IModule.IStructureNode structureNode = module.getStructureNodeOfWI(workItemToMove);
            if (structureNode == null) {
                throw new UserFriendlyRuntimeException(
                        "Sorry, Work Item " + (workItemToMove != null ? workItemToMove.getId() : "")
                        + " is not part of document page. The content of document page has been probably modified.");
            }
            // Looked up again on each pass so every move uses the reference node as it stands
            // after the previous move.
            IModule.IStructureNode referenceStructureNode = module.getStructureNodeOfWI(referenceWorkItem);
            switch (type) {
            case After:
                referenceStructureNode.moveNodeAfter(structureNode);
                break;
            case Before:
                referenceStructureNode.moveNodeBefore(structureNode);
                break;
            case AsFirstChild:
                referenceStructureNode.moveNodeAsFirstChild(structureNode);
                break;
            case AsLastChild:
                referenceStructureNode.moveNodeAsLastChild(structureNode);
                break;
            default:
                break;
            }
        }
        // A single save after all moves.
        module.save();
    }

    /**
     * Orders the URIs by their position in the document and removes every URI found in the tree
     * from the caller's set, so the caller's set is changed.
     */
    @NotNull
    private ArrayList<String> sortUrisByDocumentOrder(@NotNull final LinkedHashSet<String> uris,
            @NotNull IModule module, final boolean reversed) {

        final ArrayList<String> result = new ArrayList<String>();
        module.getRootNode().accept(new IModule.IStructureNode.IVisitor() {

            @Override
            public boolean visit(IModule.IStructureNode node) {
                IWorkItem workItem = node.getWorkItem();
                if (workItem != null) {
                    String uri = workItem.getUri().toString();
                    if (uris.contains(uri)) {
                        // In reverse mode each found URI is inserted at the front, building the
                        // list in reverse document order.
                        if (reversed) {
                            result.add(0, uri);
                        } else {
                            result.add(uri);
                        }
                        // Removing found URIs leaves only those not in the document for the step
                        // below.
                        uris.remove(uri);
                    }
                }
                return true;
            }
        });

        // URIs not found in the tree go to the end in normal mode and to the front in reverse
        // mode. Example: document A, B, C and set C, A, X give A, C, X, or reversed X, C, A.
        if (reversed) {
            result.addAll(0, uris);
        } else {
            result.addAll(uris);
        }

        return result;
    }

    @Override
    public DocumentNode getDocumentStructure(IScope moduleScope, HashSet<String> urisToMove) {
        return getDocumentStructureImpl(moduleScope, urisToMove, null);
    }

    /**
     * Builds a DocumentNode tree from the module's root children; when disabledUris is not null it
     * also collects the URI of every disabled node.
     */
    private DocumentNode getDocumentStructureImpl(IScope moduleScope, HashSet<String> urisToMove, ArrayList<String> disabledUris) {
        // Always reads the module with a null revision, whatever revision the client is viewing.
        IModule module = ModulesDataProvider.getModule(moduleScope, null);
        IModule.IStructureNode rootNode = module.getRootNode();
        DocumentNode root = new DocumentNode();
        convertStructureNodes(root, rootNode.getChildren(), urisToMove, disabledUris);
        return root;
    }

    /**
     * Recurses only into nodes that converted to a non-null node, so a skipped node's whole
     * subtree is left out.
     */
    private void convertStructureNodes(DocumentNode parent, List<IModule.IStructureNode> children, HashSet<String> urisToMove, ArrayList<String> disabledUris) {
        parent.children = new ArrayList<DocumentNode>();
        for (IModule.IStructureNode structureNode : children) {
            DocumentNode convertStructureNode = convertStructureNode(parent, structureNode, urisToMove, disabledUris);
            if (convertStructureNode != null) {
                parent.children.add(convertStructureNode);
                convertStructureNodes(convertStructureNode, structureNode.getChildren(), urisToMove, disabledUris);
            }
        }
    }

    /**
     * Gives null for a structure node with no work item or an unresolvable one, which drops it and
     * its subtree from the tree.
     */
    private DocumentNode convertStructureNode(DocumentNode parent, IModule.IStructureNode structureNode, HashSet<String> urisToMove, ArrayList<String> disabledUris) {
        DocumentNode result = new DocumentNode();

        IWorkItem workItem = structureNode.getWorkItem();
        if (workItem != null && !workItem.isUnresolvable()) {
            // Disabled state passes down from the parent, so every descendant of an item being
            // moved is disabled too.
            if (parent != null && parent.isDisabled()) {
                result.setDisabled(true);
                if (disabledUris != null) {
                    disabledUris.add(workItem.getUri().toString());
                }
            }
            // An item that is itself being moved is disabled; a URI may be added twice when both
            // conditions hold.
            if (urisToMove != null && urisToMove.contains(workItem.getUri().toString())) {
                result.setDisabled(true);
                if (disabledUris != null) {
                    disabledUris.add(workItem.getUri().toString());
                }
            }
            // Only id, title, type, project and outline number are transformed, which keeps the
            // tree sent to the client small.
            WorkitemTransformer tr = new WorkitemTransformer(workItem);
            List<String> fields = new ArrayList<String>();
            fields.add("id");
            fields.add("title");
            fields.add("type");
            fields.add("project");
            fields.add("outlineNumber");
            result.wi = (JSWorkItem) tr.transformToJS(fields, true, null, null, true, true, null);
            return result;
        } else {
            return null;
        }
    }

    @Override
    @NotNull
    public List<String> setUpTypes(@NotNull final IScope scope) {
        return new TransactionalExecuter<List<String>>() {
            @Override
            public List<String> executeImpl() {
                // The command is wired with the projects and repository services and bound to the
                // scope's context before execute runs it.
                IContextId contextId = PObjectDataProvider.scopeToContextId(scope);
                SetUpTypesCommand command = new SetUpTypesCommand();
                command.setProjectService(trackerService.getProjectsService());
                command.setRepositoryService(repoService);
                List<String> messages = command.setContextId(contextId).execute();
                // The command's messages are copied into a new ArrayList for the RPC response.
                return new ArrayList<String>(messages);
            }
        }.execute();
    }

    @Override
    public void startSpecificationsGeneration(
            @NotNull final String projectId,
            @NotNull final String variantId,
            @NotNull final List<ReuseModuleDetails> selectedDocuments) {
        // The variant is looked up once and shared by all selected documents.
        IWorkItem variant = trackerService.findWorkItem(projectId, variantId);
        // Each document gets its own pair of transactions, so a failure on one document does not
        // roll back documents already handled.
        for (ReuseModuleDetails documentDetails : selectedDocuments) {
            startSpecificationsGenerationInTx(variant, documentDetails);
        }
    }

    /**
     * First deletes an existing generated document with the target title, then starts the
     * generation job; the deletion transaction has completed before the job starts.
     */
    private void startSpecificationsGenerationInTx(@NotNull final IWorkItem variant, @NotNull final ReuseModuleDetails documentDetails) {
        final IModuleManager manager = trackerService.getModuleManager();
        TransactionExecuter.execute(new RunnableWEx<Void>() {
            @Override
            public Void runWEx() throws Exception {
                IProject targetProject = trackerService.getTrackerProject(documentDetails.targetProjectId);
                List<IModule> modules = trackerService.getModuleManager().getModules(targetProject, Location.getLocation(documentDetails.targetSpace));
                // Only the first module in the target space whose title or name equals the target
                // title is deleted.
                for (IModule module : modules) {
                    if (documentDetails.targetTitle.equals(module.getTitleOrName())) {
                        module.delete();
                        break;
                    }
                }
                return null;
            }
        });

        // Looks up the source document by space and name in its own project, separate from the
        // target project used above.
        TransactionExecuter.execute(new RunnableWEx<Void>() {
            @Override
            public Void runWEx() throws Exception {
                String space = documentDetails.moduleSpace;
                String name = documentDetails.moduleName;
                String projectId = documentDetails.projectId;

                ILocation moduleLocation = Location.getLocation(space).append(name);
                IProject project = trackerService.getProjectsService().getProject(projectId);
                IModule module = manager.getModule(project, moduleLocation);

                // Without a source document no job starts and only an error is logged, so the
                // caller gets no exception.
                if (module != null) {
                    VariantManagementDataProvider.startSpecificationsGenerationJob(
                            variant, module, documentDetails.targetSpace,
                            documentDetails.targetTitle);
                } else {
                    Logger.getLogger(ModulesDataServiceImpl.class).error(
                            "Could not invoke job for starting generation of document. No document in space " +
                                    space + " with name " + name + " was found in project " + projectId);
                }
                return null;
            }
        });
    }

    @Override
    @NotNull
    public List<GenerateDocumentsDetails> getAlreadyGeneratedSpecificationsInfo(
            @NotNull final String projectId,
            @NotNull final String variantId,
            @NotNull final List<ReuseModuleDetails> selectedDocuments) {
        // Delegates directly, with no TransactionalExecuter here.
        return VariantManagementDataProvider.getAlreadyGeneratedSpecificationsInfo(projectId, variantId, selectedDocuments);
    }
}

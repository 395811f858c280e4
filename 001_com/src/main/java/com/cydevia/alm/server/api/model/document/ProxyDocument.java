/*
 * Wraps a single tracker module (the old-API `IModule` held in `object`) behind the `Document` and
 * `InternalUpdatableDocument` interfaces, for use inside one transaction. Most public methods
 * first call `transaction.checkNotFinished()`. They then either read or write the module directly
 * or hand it to helpers for layouts, attachments, work items and wiki handling. Enum options and
 * users are turned into shared UI items through two static converters at the bottom, which the
 * type, status, verdict, signature and transition methods all share. Workflow signatures flow the
 * other way too: shared signatures from callers are rebuilt as module structures to compute a
 * state, and stored signatures are read back into shared objects with transition and branch
 * details. The instance holds services captured at construction, a Guice-injected test management
 * service and, in read-only transactions only, a cached layout resolver.
 */
package com.cydevia.alm.server.api.model.document;

import com.google.inject.Inject;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.server.api.model.PObjectRevisionHandler;
import com.cydevia.alm.server.api.model.ProxyModelObject;
import com.cydevia.alm.server.api.model.wi.ProxyWorkItem;
import com.cydevia.alm.server.html.HtmlFragmentParser;
import com.cydevia.alm.server.html.ServerHtmlNodeFactory;
import com.cydevia.alm.shared.api.model.document.Document;
import com.cydevia.alm.shared.api.model.document.DocumentAttachmentReference;
import com.cydevia.alm.shared.api.model.document.DocumentPermissions;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.document.DocumentRenderer;
import com.cydevia.alm.shared.api.model.document.UpdatableDocument;
import com.cydevia.alm.shared.api.model.document.UpdatableDocumentFields;
import com.cydevia.alm.shared.api.model.document.UpdatableDocumentWorkItems;
import com.cydevia.alm.shared.api.model.document.internal.DocumentComment;
import com.cydevia.alm.shared.api.model.document.internal.DocumentCommentCreator;
import com.cydevia.alm.shared.api.model.document.internal.InternalUpdatableDocument;
import com.cydevia.alm.shared.api.model.document.internal.LanguagesDefinition;
import com.cydevia.alm.shared.api.model.document.internal.LanguagesDefinitionImpl;
import com.cydevia.alm.shared.api.model.document.internal.SharedDocumentItem;
import com.cydevia.alm.shared.api.model.document.internal.UpdatableDocumentComment;
import com.cydevia.alm.shared.api.model.signatures.internal.SharedSignature;
import com.cydevia.alm.shared.api.model.signatures.internal.SharedWorkflowSignature;
import com.cydevia.alm.shared.api.model.signatures.internal.WorkflowSignatureState;
import com.cydevia.alm.shared.api.model.space.Space;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.model.workflow.internal.SharedWorkflowAction;
import com.cydevia.alm.shared.api.model.workflow.internal.SharedWorkflowTransition;
import com.cydevia.alm.shared.api.transaction.WriteTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.dle.parts.WorkItemLayoutResolver;
import com.cydevia.alm.shared.dle.parts.impl.DlePartFactory;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemLayoutResolverImpl;
import com.cydevia.alm.shared.dle.persist.DleSaveReport;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.item.SharedEnumOptionImpl;
import com.cydevia.alm.shared.widget.item.SharedItemImplWithId;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.ITrackerPolicy;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.ModuleUtils;
import com.cydevia.alm.tracker.internal.model.Module;
import com.cydevia.alm.tracker.model.ILanguageDefinition;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IModuleAttachment;
import com.cydevia.alm.tracker.model.IModuleComment;
import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.model.IWorkflowAction;
import com.cydevia.alm.tracker.model.signatures.IDocumentWorkflowSignature;
import com.cydevia.alm.tracker.model.signatures.IDocumentWorkflowSignaturesManager;
import com.cydevia.alm.tracker.model.signatures.ISignature;
import com.cydevia.alm.tracker.model.signatures.ISignatureStateOpt;
import com.cydevia.alm.tracker.model.signatures.ISignatureVerdictOpt;
import com.cydevia.alm.tracker.roundtrip.IWordRoundTripService;
import com.cydevia.alm.tracker.web.internal.server.ModulesDataProvider;
import com.cydevia.alm.tracker.web.internal.server.WorkItemDataProvider;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;
import com.cydevia.alm.tracker.web.internal.shared.JSModule;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.workflow.IWorkflowManager;
import com.cydevia.alm.tracker.workflow.config.IAction;
import com.cydevia.alm.tracker.workflow.config.ITransition;
import com.cydevia.alm.tracker.workflow.config.IWorkflowConfig;
import com.cydevia.alm.ui.server.tracker.ConflictsInAttachmentsChecker;
import com.cydevia.alm.ui.server.tracker.ModuleHandlerAttachments;
import com.cydevia.alm.ui.server.tracker.ModuleHandlerLayouts;
import com.cydevia.alm.ui.server.tracker.ModuleHandlerWorkItems;
import com.cydevia.alm.ui.server.tracker.ModuleWikiHandler;
import com.cydevia.alm.ui.server.wiki.util.DateTimeUtils;
import com.cydevia.alm.ui.shared.tracker.ConflictDetails;
import com.cydevia.alm.ui.shared.tracker.JSModuleHomeData;
import com.cydevia.alm.ui.shared.tracker.JSModuleHomeSaveData;
import com.cydevia.alm.ui.shared.tracker.JSModulePageLayouter;
import com.cydevia.alm.ui.shared.tracker.JSModuleRenderingLayout;
import com.cydevia.core.util.exceptions.ExceptionUtils;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.IPersistencePolicy;
import com.cydevia.platform.persistence.diff.IChange;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.portal.js.editors.richtext.sidebar.UnreferencedItemDescriptor;
import com.cydevia.portal.server.IJSObjectTransformer;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSField;
import com.cydevia.portal.shared.JSObjectId;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.subterra.base.data.model.ICustomField;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProxyDocument
        extends ProxyModelObject<Document, DocumentReference, IModule>
        implements InternalUpdatableDocument {

    /**
     * Area and operation names passed to the transaction log's begin and end calls that bracket
     * the HTML conversion in `getHomePageContentHtml`.
     */
    private static final String TX_LOG_AREA = "document";
    private static final String TX_LOG_PAGE_CONTENT_HTML = "getHomePageContentHtml";

    /**
     * Taken from the wrapped module in the constructor. It supplies the tracker policy, data
     * service, project service, workflow manager and round-trip service used throughout.
     */
    private final ITrackerService trackerService;
    private final ITrackerPolicy trackerPolicy;
    private final IPersistencePolicy persistencePolicy;
    private final IRepositoryService repoService;

    private ITestManagementService testManagementService;

    /**
     * Created once per proxy with this proxy as its owner, and returned as is by `fields()`, so
     * every caller shares the same fields view.
     */
    @NotNull
    private final ProxyDocumentFields fields;
    /**
     * Holds a resolver only while the transaction is read-only. Write transactions build a new one
     * on each request, so this stays null there.
     */
    private WorkItemLayoutResolver layoutResolver;

    /**
     * Order matters: `super` must run first so `object` and `transaction` are set before the
     * fields view and services are derived from them. Member injection comes last, after every
     * final field has been assigned.
     */
    public ProxyDocument(@NotNull IModule object, @NotNull InternalReadOnlyTransaction transaction) {
        super(object, transaction);
        this.fields = new ProxyDocumentFields(this, transaction);
        this.trackerService = object.getTrackerService();
        this.trackerPolicy = trackerService.getTrackerPolicy();
        this.persistencePolicy = trackerService.getDataService().getPersistencePolicy();
        // Looked up by type from the platform's service registry. It is used only in
        // `fillTransition` to open a read-only repository connection.
        this.repoService = (IRepositoryService) PlatformContext.getPlatform().lookupService(IRepositoryService.class);

        // Guice injects the members of this already built instance, which is how
        // `setTestManagementService` gets called. The service stays null if this line is removed.
        GuicePlatform.getGlobalInjector().injectMembers(this);
    }

    @Override
    @NotNull
    protected Document createModelObject(@NotNull IModule object) {
        // Each model object built by the base class is a fresh proxy over the given module that
        // shares this proxy's transaction.
        return new ProxyDocument(object, transaction);
    }

    /**
     * Setter injection target, called by the injector during the constructor's `injectMembers`.
     */
    @Inject
    public void setTestManagementService(ITestManagementService testManagementService) {
        this.testManagementService = testManagementService;
    }

    @NotNull
    public IModule getModule() {
        // Exposes the raw module so other proxies and signature code can pass it to old-API
        // services. `checkConflictsInAttachments` reaches another document's module this way.
        return getOldApi();
    }

    @Override
    @NotNull
    public DocumentReference getReferenceToCurrent() {
        // Builds a reference with both revision slots null, so it names the current state of the
        // document rather than a revision. The module name is forced non-null through `notNull`.
        transaction.checkNotFinished();
        return new DocumentReference(
                new SpaceReference(object.getProjectId(), object.getModuleFolder()),
                ObjectUtils.notNull(object.getModuleName()),
                null,
                null
        );
    }

    @Override
    @NotNull
    protected DocumentReference getReferenceImpl() {
        // The anonymous handler decides the "last revision". An unresolvable module has no stored
        // history to ask, so the requested revision is reused. Otherwise the data provider
        // supplies the module's last revision, and the handler derives the requested and actual
        // revisions placed in the reference.
        PObjectRevisionHandler revisionHandler = new PObjectRevisionHandler(object, transaction.context()) {
            @Nullable
            @Override
            protected String getLastRevision() {
                return object.isUnresolvable() ? getRequestedRevision() : ModulesDataProvider.getLastRevision((IModule) object);
            }
        };
        return new DocumentReference(
                new SpaceReference(object.getProjectId(), object.getModuleFolder()),
                object.getModuleName(),
                revisionHandler.getRequestedRevision(),
                revisionHandler.getActualRevision());
    }

// Content

    @Nullable
    @Override
    public String getHomePageContentHtml() {
        // Returns null when the module has no home page content; otherwise the stored text is
        // converted to HTML.
        transaction.checkNotFinished();
        // The matching `txLogEnded` sits in the `finally` block, so every begin entry gets an end
        // entry even when the conversion throws.
        transaction.utils().txLogBegan(TX_LOG_AREA, TX_LOG_PAGE_CONTENT_HTML);
        try {
            Text content = object.getHomePageContent();
            return content != null ? content.convertToHTML().getContent() : null;
        } finally {
            transaction.utils().txLogEnded(TX_LOG_AREA, TX_LOG_PAGE_CONTENT_HTML);
        }
    }

    @Override
    public void setHomePageContentHtml(@Nullable String content) {
        transaction.checkNotFinished();
        // A null argument clears the content; otherwise the string is wrapped as HTML text for
        // comparison with the stored value.
        final Text value = content != null ? Text.html(content) : null;
        // getHomePageContent may return null, which the comparison below allows for. The nodes are
        // restructured only when the content really changes,
        // which avoids needless rework when the same HTML is set again.
        if (!Objects.equals(object.getHomePageContent(), value)) {
            // Writes the new text into the `homePageContent` field, and the module then rebuilds
            // its node structure from it. The cast assumes the wrapped object is the `Module`
            // implementation class.
            object.setValue("homePageContent", value);
            ((Module) object).restructureNodes(value != null ? value : Text.html(content));
        }
    }

// Layout Resolver

    @Override
    @NotNull
    public WorkItemLayoutResolver getLayoutResolver() {
        transaction.checkNotFinished();
        // In a write transaction the layouts can change through `addLayout` or `saveLayouts`, so a
        // resolver is rebuilt on each call and reflects what was saved earlier in the same
        // transaction.
        if (transaction.isReadOnly()) {
            // cached only within read-only transactions
            if (this.layoutResolver == null) {
                this.layoutResolver = createLayoutResolver();
            }
            return this.layoutResolver;
        } else {
            return createLayoutResolver();
        }
    }

    @Override
    public void addLayout(@NotNull JSModuleRenderingLayout newLayout) {
        // Loads the saved layouts and appends the new one only if no existing layout has the same
        // type id, then saves the list in either case. Example: saved layouts of types requirement
        // and task; adding task leaves the list at two, adding defect makes it three.
        JSModuleHomeData data = new JSModuleHomeData();
        Map<String, JSModulePageLayouter> layouters = ModuleHandlerLayouts.loadLayouters(data);
        ArrayList<JSModuleRenderingLayout> currentLayouts = ModuleHandlerLayouts.loadLayouts(object, layouters, null);
        boolean contains = false;
        for (JSModuleRenderingLayout layout : currentLayouts) {
            // Matching is by type id only, so a new layout whose type is already present is
            // dropped even if its other settings differ.
            if (layout.type.getId().equals(newLayout.type.id)) {
                contains = true;
                break;
            }
        }
        if (!contains) {
            currentLayouts.add(newLayout);
        }
        // Saving runs even when nothing was appended, which writes back the list exactly as
        // loaded.
        ModuleHandlerLayouts.saveLayouts(object, currentLayouts);
    }

    private WorkItemLayoutResolver createLayoutResolver() {
        // A fresh data holder with the project id set is handed to `loadLayouters`. The same
        // holder's `layouters` list is read afterwards to build the resolver, so that call must
        // come before the resolver is created.
        JSModuleHomeData data = new JSModuleHomeData();
        data.projectId = object.getProjectId();
        Map<String, JSModulePageLayouter> layouters = ModuleHandlerLayouts.loadLayouters(data);
        // Layouts are copied into a strict list and made immutable, so the resolver sees a fixed
        // snapshot even if the module's layouts change later.
        StrictListImpl<JSModuleRenderingLayout> layouts = new StrictListImpl<>(ModuleHandlerLayouts.loadLayouts(object, layouters, null));
        // The heading configuration is loaded separately from the regular layouts and given to the
        // resolver as its own argument.
        JSModuleRenderingLayout headingLayouter = ModuleHandlerLayouts.loadHeadingConfiguration(object);
        // The transaction's localization is passed in as well, so the resolver works with the
        // current context's locale.
        return new WorkItemLayoutResolverImpl(layouts.toImmutable(), new ImmutableStrictList<>(data.layouters), headingLayouter, transaction.context().localization());
    }
// save

    @Override
    public void save() {
        transaction.checkNotFinished();
        // Persists all pending changes on the module, including those from the plain setters here,
        // which only set values and do not save by themselves.
        object.save();
    }

    @Override
    @NotNull
    public UpdatableDocument getUpdatable(@NotNull WriteTransaction transaction) {
        // Returns this same proxy as the updatable view. Only this proxy's own transaction is
        // checked, and the write transaction argument is not used.
        this.transaction.checkNotFinished();
        return this;
    }

// Attachments

    @Override
    @Deprecated
    @NotNull
    public List<JSAttachment> getAttachments() {
        transaction.checkNotFinished();
        // Deprecated path that returns the module's attachments in the JS transfer form through
        // the attachments handler.
        return ModuleHandlerAttachments.getAttachments(object);
    }

    @Override
    @Deprecated
    public void saveAttachments(@NotNull List<JSAttachment> attachments) {
        transaction.checkNotFinished();
        // Deprecated counterpart of `getAttachments` that writes the given JS attachments back to
        // the module.
        ModuleHandlerAttachments.saveAttachments(attachments, object);
    }

// Comments

    @Override
    @NotNull
    public ImmutableStrictList<DocumentComment> getRootComments() {
        // Wraps each top-level comment in module order and skips null entries, with no parent
        // comment set. The list is frozen before it is returned.
        transaction.checkNotFinished();
        StrictListImpl<DocumentComment> result = new StrictListImpl<>();
        List<IModuleComment> rootComments = object.getRootComments();
        for (IModuleComment c : rootComments) {
            if (c != null) {
                result.add(new ProxyDocumentComment(c, this, null));
            }
        }
        return result.toImmutable();
    }

    @Override
    @NotNull
    public ImmutableStrictList<DocumentComment> findCommentsReferencingWorkItem(@NotNull WorkItemReference reference) {
        transaction.checkNotFinished();
        StrictListImpl<DocumentComment> result = new StrictListImpl<>();
        // The reference is resolved in this transaction and cast to the work item proxy to reach
        // the old-API work item the module's search needs.
        ProxyWorkItem workItem = (ProxyWorkItem) reference.getOriginal(transaction);
        // Unlike `getRootComments`, the entries here are not filtered for null before wrapping.
        List<IModuleComment> comments = object.findCommentsReferencingWorkItem(workItem.getIWorkItem());
        for (IModuleComment c : comments) {
            result.add(new ProxyDocumentComment(c, this, null));
        }
        return result.toImmutable();
    }

    @Override
    @Nullable
    public DocumentComment getCommentById(@NotNull String id) {
        transaction.checkNotFinished();
        // Scans every comment of the module, not only root ones, and returns the first whose id
        // equals the argument, or null if none does.
        List<IModuleComment> comments = object.getComments();
        for (IModuleComment comment : comments) {
            if (id.equals(comment.getId())) {
                return new ProxyDocumentComment(comment, this, null);
            }
        }
        return null;
    }

    @Override
    @NotNull
    public DocumentCommentCreator createComment() {
        transaction.checkNotFinished();
        // Returns a one-shot builder: the comment is created on the module only when `finished()`
        // is called. A second `finished()` throws `IllegalStateException`, so one builder yields
        // at most one comment.
        return new DocumentCommentCreator() {
            private Text text;
            private boolean finished;

            @Override
            public void setPlainText(@Nullable String value) {
                // Each call replaces the text set before. If this is never called, `finished()`
                // creates the comment with null text.
                this.text = Text.plain(value);
            }

            @Override
            @NotNull
            public UpdatableDocumentComment finished() {
                if (this.finished)
                    throw new IllegalStateException();
                this.finished = true;
                // The new comment is wrapped with the outer proxy as its document, reached through
                // `ProxyDocument.this` from the anonymous class.
                return new ProxyDocumentComment(object.createComment(this.text), ProxyDocument.this, null);
            }
        };
    }

// Utils
    @Override
    @Deprecated
    @NotNull
    public ArrayList<JSField> getAvailableFields() {
        transaction.checkNotFinished();
        // Deprecated helpers that delegate field discovery and test-step field lookup to the wiki
        // handler for this module.
        return ModuleWikiHandler.getAvailableFields(object);
    }

    @Override
    @Deprecated
    @NotNull
    public Set<String> getTestStepsFieldIds() {
        transaction.checkNotFinished();
        return ModuleWikiHandler.getTestStepsFieldIds(object);
    }

    @Override
    public boolean isAutosuspectOn() {
        transaction.checkNotFinished();
        // The module's own `autoSuspect` value wins when set; otherwise the tracker-wide setting
        // for the module's context applies. Example: field unset and context enabled gives true,
        // while field set to false gives false whatever the context says.
        return object.getValue("autoSuspect") != null ? object.isAutoSuspect() : trackerService.isAutoSuspectOn(object.getContextId());
    }

    @Override
    public void setAutoSuspect(boolean value) {
        transaction.checkNotFinished();
        // Writes the per-document flag, which `isAutosuspectOn` consults before the context
        // default.
        object.setAutoSuspect(value);
    }

    @Deprecated
    @Override
    public LinkedHashMap<String, JSWorkItem> getWITemplates(@Nullable String uiRole) {
        transaction.checkNotFinished();
        // Insertion order is kept, so the heading template is always the first entry when
        // templates are produced.
        LinkedHashMap<String, JSWorkItem> templates = new LinkedHashMap<String, JSWorkItem>();
        // A module opened at a specific revision is historical, and it gets an empty template map.
        if (object.getRevision() != null) {
            return templates;
        }

        String projectId = object.getProjectId();
        String headingType = "heading";
        List<String> headingNoEditFields = ModuleHandlerWorkItems.getNoEditFields(projectId, headingType);
        // The heading template is always added, with the fields the heading type may not edit.
        templates.put(headingType, WorkItemDataProvider.getWorkitemTemplate(projectId, headingType, null, null, headingNoEditFields, true, uiRole));

        List<IModule.IRenderingLayoutStruct> layouts = object.getRenderingLayouts();
        for (IModule.IRenderingLayoutStruct layout : layouts) {
            String type = layout.getType();
            // Null layout types are skipped, and a type already present, including `heading`, is
            // not added twice. Example: layouts requirement, heading, requirement give the keys
            // heading and requirement.
            if (type != null && !templates.containsKey(type)) {
                List<String> noEditFields = ModuleHandlerWorkItems.getNoEditFields(projectId, type);
                templates.put(type, WorkItemDataProvider.getWorkitemTemplate(projectId, type, null, null, noEditFields, true, uiRole));
            }
        }

        return templates;
    }

    @Deprecated
    @Override
    public void checkMergeableConflictsInWorkItem(@NotNull WorkItemReference workItem, int layout, @NotNull DleSaveReport report) {
        transaction.checkNotFinished();

        // `oldWI` is the work item as it stood at the document's requested revision, and
        // `currentWI` is its current state; the two are compared below.
        IWorkItem oldWI = ((ProxyWorkItem) workItem.getFromRevision(transaction, getReference().requestedRevision())).getIWorkItem();
        IWorkItem currentWI = ((ProxyWorkItem) workItem.getOriginal(transaction)).getIWorkItem();

        // Either side being unresolvable means there is nothing stored to compare, so no conflict
        // is reported.
        if (oldWI.isUnresolvable() || currentWI.isUnresolvable()) {
            // ignore objects that are not already in the DB
            return;
        }
        // When the document revision is at least the work item's data revision, the work item
        // cannot have changed since the document was loaded.
        if (isDocumentIsNewer(getReference().requestedRevision(), currentWI.getDataRevision())) {
            // no need to run this check if the document is not older than the workitem
            return;
        }

        // The diff between the two states skips the work item's ignored fields and uses its field
        // order. The empty string and current date fill the change's descriptive arguments.
        IChange diff = object.getDataSvc().getDiffManager().generateChange(
                "",
                new Date(),
                null,
                oldWI,
                currentWI,
                IWorkItem.DIFF_IGNORED_FIELDS,
                IWorkItem.FIELD_ORDER);
        Set<String> changedFields = new HashSet<String>(diff.getChangedFields());
        // Title and description changes are removed from the set, so they alone never mark the
        // work item as a mergeable conflict here.
        changedFields.remove("title");
        changedFields.remove("description");
        // The test steps field is removed only when the layout at the given index has a content
        // type with test steps, and only if the work item has such a custom field.
        if (getLayoutResolver().getLayout(layout).getContentType().hasTestSteps()) {
            ICustomField testStepsField = testManagementService.getTestStepsCustomField(currentWI);
            if (testStepsField != null) {
                changedFields.remove(testStepsField.getId());
            }
        }
        // Any other changed field marks the work item as having a mergeable conflict in the
        // report.
        if (!changedFields.isEmpty()) {
            report.addWIwithMergableConflict(workItem);
        }
    }

    /**
     * Returns true only when both revisions parse as integers and the document's is greater or
     * equal. Example: document "120" and work item "118" give true; document "115" gives false; a
     * null or non-numeric revision gives false, so the conflict check then runs.
     */
    private boolean isDocumentIsNewer(@Nullable String documentRevision, @Nullable String workitemRevision) {
        Integer documentRevisionNumber = parseRevision(documentRevision);
        Integer workitemRevisionNumber = parseRevision(workitemRevision);
        if (documentRevisionNumber != null && workitemRevisionNumber != null) {
            if (documentRevisionNumber.intValue() >= workitemRevisionNumber.intValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * `Integer.parseInt` throws `NumberFormatException` for null as well as for non-numeric text,
     * so both cases map to null.
     */
    private static Integer parseRevision(String revision) {
        try {
            return Integer.parseInt(revision);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Checks if there are any conflicts in given work items in data
     */
    @Deprecated
    @Override
    public void checkConflictsInWorkItems(@NotNull JSModuleHomeSaveData data, @NotNull DleSaveReport report) {
        transaction.checkNotFinished();
        // The checker reports conflicts as JS object ids. This adapter turns each id into a
        // reference and forwards it to the matching report method.
        new ModuleWikiHandler.ConflictsInWIChecker(object, data, new ConflictDetails() {
            @Override
            public void addWIwithConflict(JSObjectId id) {
                report.addWIwithConflict(id.toReference());
            }

            @Override
            public void addWIwithMergableConflict(JSObjectId id) {
                report.addWIwithMergableConflict(id.toReference());
            }
        }).check();
    }

    @Deprecated
    @Override
    public void saveWorkItems(@NotNull JSModuleHomeSaveData data) {
        transaction.checkNotFinished();
        // Updates and headings are applied first, with two fresh empty maps, and only then are the
        // listed work items deleted.
        ModuleHandlerWorkItems.updateWorkItemsAndHeadings(data, object, new LinkedHashMap<>(), new LinkedHashMap<>());
        ModuleHandlerWorkItems.deleteWorkItems(object, data.deleteWIIds);
    }

    @Deprecated
    @Override
    public void saveLayouts(@NotNull List<JSModuleRenderingLayout> layouts) {
        transaction.checkNotFinished();
        // Deprecated layout saves that pass straight to the layouts handler, for the regular
        // layouts and the heading layout.
        ModuleHandlerLayouts.saveLayouts(object, layouts);
    }

    @Deprecated
    @Override
    public void saveHeadingLayout(@Nullable JSModuleRenderingLayout headingLayout) {
        transaction.checkNotFinished();
        ModuleHandlerLayouts.saveHeadingLayout(object, headingLayout);
    }

    @Deprecated
    @Override
    public void handleUnreferencedWorkItems(List<UnreferencedItemDescriptor> descriptors) {
        transaction.checkNotFinished();
        // The checked `URISyntaxException` from the handler is rethrown unchecked, because the
        // interface method declares no checked exceptions.
        try {
            ModuleHandlerWorkItems.handleUnreferencedWorkItems(object, descriptors);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean isOutlineNumberEnabled() {
        transaction.checkNotFinished();
        // The outline numbering getters and setters map one-to-one onto the module's numbering
        // flag and prefix, and they are persisted only by `save()`.
        return object.usesOutlineNumbering();
    }

    @Nullable
    @Override
    public String getOutlineNumberPrefix() {
        transaction.checkNotFinished();
        return object.getOutlineNumberingPrefix();
    }

    @Override
    public void setOutlineNumberPrefix(@Nullable String value) {
        transaction.checkNotFinished();
        object.setOutlineNumberingPrefix(value);
    }

    @Override
    public void setOutlineNumberEnabled(boolean value) {
        transaction.checkNotFinished();
        object.setUsesOutlineNumbering(value);
    }

    @Override
    public boolean areDocumentTypesUsed() {
        // A document that already has a type counts as using types. Otherwise the answer depends
        // on whether the module type enumeration for this context has any option at all.
        transaction.checkNotFinished();

        // check document type is set
        if (object.getType() != null) {
            return true;
        }
        // check that there is any user defined document type
        IEnumeration typesEnum = object.getDataSvc().getEnumerationForKey("Module", "type", object.getContextId());
        return !typesEnum.getAllOptions().isEmpty();
    }

    @Nullable
    @Override
    public SharedItemImplWithId getType() {
        transaction.checkNotFinished();
        // Null when the document has no type; otherwise the type option is converted with its
        // label, color and icon.
        return optionToSharedItem(object.getType());
    }

    @Nullable
    @Override
    public SharedItemImplWithId getStatus() {
        transaction.checkNotFinished();
        // The status is looked up again by id through the status field's enumeration before
        // conversion, the same path `getTransitions` uses for its states.
        IStatusOpt status = object.getStatus();
        return status != null ? getStatus(status.getId()) : null;
    }

    @NotNull
    @Override
    public String getAuthorName() {
        transaction.checkNotFinished();
        IUser author = object.getAuthor();
        // An author that cannot be resolved is shown by id, since no name is available.
        return author.isUnresolvable() ? author.getId() : author.getName();
    }

    @NotNull
    @Override
    public String getTitleOrName() {
        transaction.checkNotFinished();
        return object.getTitleOrName();
    }

    @NotNull
    @Override
    public String getName() {
        transaction.checkNotFinished();
        return object.getModuleName();
    }

    @NotNull
    @Override
    public String getUpdatedBy() {
        transaction.checkNotFinished();

        // Same id-or-name rule as the author, with an empty string when no updater is recorded.
        IUser updatedBy = object.getUpdatedBy();
        if (updatedBy != null) {
            return updatedBy.isUnresolvable() ? updatedBy.getId() : updatedBy.getName();
        }

        return "";
    }

    @NotNull
    @Override
    public String getUpdatedDiff() {
        transaction.checkNotFinished();
        // Describes the time between the last update and now through the date utilities.
        return DateTimeUtils.getDifferenceTime(getUpdated(), Calendar.getInstance().getTime());
    }

    @Nullable
    @Override
    public Date getUpdated() {
        transaction.checkNotFinished();
        return object.getUpdated();
    }

    @NotNull
    @Override
    public String getLocation() {
        transaction.checkNotFinished();
        // The revision is stripped from the location before serialising, so the string names the
        // document regardless of the revision opened.
        return object.getModuleLocation().removeRevision().serialize();
    }

    @Nullable
    @Override
    public Document getDerivedFrom() {
        transaction.checkNotFinished();
        IModule from = object.getDerivedFrom();
        // Both origins are wrapped in new proxies in the same transaction, and null when the
        // document was not derived or branched.
        return from != null ? new ProxyDocument(from, transaction) : null;
    }

    @Nullable
    @Override
    public Document getBranchedFrom() {
        transaction.checkNotFinished();
        IModule from = object.getBranchedFrom();
        return from != null ? new ProxyDocument(from, transaction) : null;
    }

    @Nullable
    @Override
    public String getBranchedWithQuery() {
        transaction.checkNotFinished();
        return object.getBranchedWithQuery();
    }

    @Override
    public boolean hasNonCustomRoundTripTemplate() {
        transaction.checkNotFinished();
        // The round-trip template checks and removal delegate to the tracker's round-trip service
        // for this module.
        return trackerService.getWordRoundTripService().hasNonCustomRoundTripTemplate(object);
    }

    @Override
    public boolean hasCustomRoundTripTemplate() {
        transaction.checkNotFinished();
        return trackerService.getWordRoundTripService().hasCustomRoundTripTemplate(object);
    }

    @Override
    public void removeRoundtripTemplate() {
        transaction.checkNotFinished();
        // Setting a null template removes it. The cast picks the overload that takes a template
        // object.
        trackerService.getWordRoundTripService().setRoundTripTemplate(object, (IWordRoundTripService.IRoundTripTemplate) null);
    }

    @Override
    public boolean isOldStyleModule() {
        transaction.checkNotFinished();
        return object.isOldStyleModule();
    }

    @Nullable
    @Override
    public String checkQuery(@Nullable String query) {
        transaction.checkNotFinished();

        // Runs the query against the module only to see whether it fails, and discards the result;
        // null means the query was accepted.
        try {
            object.filterWorkItems(query);
            return null;
        } catch (Throwable e) {
            // A failure with a user-friendly message is returned as the answer. A blank message
            // means the error is not meant for users, so it is rethrown wrapped.
            String errorMessage = ExceptionUtils.handleUserFriendlyExceptions(e);
            if (StringUtils.isEmptyTrimmed(errorMessage)) {
                throw new RuntimeException(e);
            } else {
                return errorMessage;
            }
        }
    }

    @NotNull
    @Override
    public LanguagesDefinition getLanguagesDefinition() {
        transaction.checkNotFinished();

        ITrackerProject trackerProject = trackerService.getTrackerProject(object.getProject());
        List<LanguagesDefinition.Language> languages = new ArrayList<>();
        // The first entry has a null id and the project's default language label. Defined
        // languages follow in provider order. Example: a project defining de and fr yields three
        // entries: default, de, fr.
        languages.add(new LanguagesDefinitionImpl.LanguageImp(null, ModuleUtils.getDefaultLanguageLabel(trackerProject)));
        for (ILanguageDefinition def : trackerProject.getLanguageDefinitionsProvider().getLanguageDefinitions()) {
            languages.add(new LanguagesDefinitionImpl.LanguageImp(def.getId(), def.getLabel()));
        }
        return new LanguagesDefinitionImpl(languages);
    }

    @Nullable
    @Override
    public DocumentAttachmentReference copyAttachment(@NotNull final DocumentAttachmentReference sourceAttachmentReference,
                                                      @NotNull final String newAttachmentName) {
        transaction.checkNotFinished();

        // Locate source Attachment.
        final IModule sourceModule = ((ProxyDocument) sourceAttachmentReference.containerReference().getOriginal(transaction)).object;
        final IModuleAttachment srcAttachment = sourceModule.getAttachment(sourceAttachmentReference.name());
        // A missing source attachment yields null and creates nothing.
        if (srcAttachment != null) {
            final IModuleAttachment destAttachment = object.createAttachment(
                    newAttachmentName, srcAttachment.getTitle(), srcAttachment.getDataStream());
            // The copy is saved at once, with the source title and data, under the new name. The
            // returned reference points to this document with that name.
            destAttachment.save();
            return new DocumentAttachmentReference(getReference(), newAttachmentName);
        }
        return null;
    }

    @Deprecated
    @Override
    public void checkConflictsInAttachments(@NotNull List<JSAttachment> attachments, @NotNull Document originalDocument, @NotNull DleSaveReport report) {
        transaction.checkNotFinished();
        // The original document must be a `ProxyDocument`, since its module is read directly for
        // the comparison.
        IModule originalModule = ((ProxyDocument) originalDocument).getModule();
        new ConflictsInAttachmentsChecker(object, originalModule, attachments, report).check();
    }

    @Deprecated
    @NotNull
    @Override
    public IJSUIObject getInstanceForFields() {
        transaction.checkNotFinished();
        // Type and status are included only when the document has a type; custom fields follow in
        // the module's order. The adapted transformer then builds the UI object from this list.
        IJSObjectTransformer transformer = (IJSObjectTransformer) object.adapt(IJSObjectTransformer.class);
        ArrayList<String> fields = new ArrayList<String>();
        if (object.getType() != null) {
            fields.add("type");
            fields.add("status");
        }
        fields.addAll(object.getCustomFieldsList());
        return transformer.transformToJS(fields, false, null, null, false, true, null);
    }

    @Deprecated
    @Override
    public void saveCustomFields(@NotNull Map<String, Object> fieldsForUpdate) {
        transaction.checkNotFinished();
        // The update map is wrapped with the module's URI so the adapted transformer can apply the
        // values to this module.
        JSModule jsModule = new JSModule(object.getUri().toString(), fieldsForUpdate);
        IJSObjectTransformer transformer = (IJSObjectTransformer) object.adapt(IJSObjectTransformer.class);
        transformer.updateFromJS(jsModule);
    }

    @Nullable
    @Override
    public String getCannotUseReqIfReason(boolean forImport) {
        transaction.checkNotFinished();

        // Delegates to the tracker policy for this context; the flag tells import apart from
        // export.
        return trackerPolicy.getCannotUseReqIfReason(object.getContextId(), forImport);
    }

    @Override
    public void setType(@Nullable String typeId) {
        transaction.checkNotFinished();

        // Unlike the plain setters, this saves at once when permitted. Without the change-type
        // permission it throws a user-facing exception and changes nothing.
        if (can().changeType()) {
            object.setEnumerationValue("type", typeId);
            object.save();
        } else {
            throw new UserFriendlyRuntimeException("You do not have permission to change document type");
        }
    }

    @Override
    public void setSignatureVerdict(@NotNull String targetStatusId,
                                    @NotNull final String userId,
                                    @Nullable final String verdictId,
                                    @Nullable final String revision,
                                    @Nullable final String commentId) {
        transaction.checkNotFinished();

        // Both the user and the target status option are resolved from ids, and all later steps
        // work on these resolved objects.
        IUser user = trackerService.getProjectsService().getUser(userId);
        IStatusOpt targetStatus = (IStatusOpt) object.getEnumerationOptionForField("status", targetStatusId);
        IDocumentWorkflowSignaturesManager signaturesManager = object.getWorkflowSignaturesManager();
        IDocumentWorkflowSignature workflowSignature;

        // A non-null verdict creates or fetches the workflow signature for the target status and
        // records the user's signature with that verdict. A null verdict removes the user's
        // signature if a workflow signature exists.
        if (verdictId != null) {
            workflowSignature = signaturesManager.addWorkflowSignature(targetStatus);
            ISignature signature = workflowSignature.addSignature(user).sign(verdictId);
            if (commentId != null) {
                signature.setVerdictComment(object.getCommentById(commentId));
            }
            // The signed revision is cleared for the "invited" verdict and stored as given for any
            // other verdict.
            String signedRevision = "invited".equals(verdictId) ? null : revision;
            signature.setSignedRevision(signedRevision);
        } else {
            workflowSignature = signaturesManager.getWorkflowSignature(targetStatus);
            if (workflowSignature != null) {
                workflowSignature.removeSignature(user);
            }
        }
        // Saved only when a workflow signature exists. Removing from a status that has none saves
        // nothing.
        if (workflowSignature != null) {
            workflowSignature.save();
        }
    }

    @Override
    public void setSignatureSignerRole(@NotNull String targetStatusId, @NotNull String userId, @Nullable String signerRole) {
        transaction.checkNotFinished();

        IUser user = trackerService.getProjectsService().getUser(userId);
        IStatusOpt targetStatus = (IStatusOpt) object.getEnumerationOptionForField("status", targetStatusId);
        IDocumentWorkflowSignaturesManager signaturesManager = object.getWorkflowSignaturesManager();
        // Adds (or fetches) the workflow signature for the status and the user's signature in it
        // before setting the role, so a role can be given to a user who has not signed yet.
        IDocumentWorkflowSignature workflowSignature = signaturesManager.addWorkflowSignature(targetStatus);
        workflowSignature
                .addSignature(user)
                .setSignerRole(signerRole);
        workflowSignature.save();
    }

    @NotNull
    @Override
    public List<SharedEnumOptionImpl> getSignatureVerdicts() {
        transaction.checkNotFinished();

        List<SharedEnumOptionImpl> result = new ArrayList<>();
        // Converts each verdict option of the signatures manager's enumeration, in the
        // enumeration's order.
        IEnumeration<ISignatureVerdictOpt> verdictEnumeration = object.getWorkflowSignaturesManager().getVerdictEnumeration();
        for (ISignatureVerdictOpt option : verdictEnumeration.getAllOptions()) {
            result.add(optionToSharedItem(option));
        }
        return result;
    }

    @Override
    @NotNull
    public WorkflowSignatureState getWorkflowSignatureState(@NotNull String targetStatusId, @NotNull List<SharedSignature> signatures) {
        transaction.checkNotFinished();

        IProjectService projectService = trackerService.getProjectsService();
        IWorkflowManager workflowManager = trackerService.getWorkflowManager();
        // The state is computed from the caller's signatures, rebuilt as module structures, rather
        // than from stored ones, so unsaved verdicts can be previewed.
        ISignatureStateOpt state = workflowManager.calculateSignatureState(getModule(), targetStatusId, asSignatureStructures(targetStatusId, signatures, projectService));
        String stateMessage = workflowManager.getSignatureStateMessage(getModule(), targetStatusId, state);
        // The state must not be null, because its transition and obsolete flags are read directly
        // here.
        return new WorkflowSignatureState(ObjectUtils.notNull(optionToSharedItem(state)), stateMessage, state.canPerformTransition(), state.isObsolete());
    }

    /**
     * Builds one signature structure per shared signature, in input order, from a map of the
     * signer's user URI, role, verdict id and verdict time. Each is created under the workflow
     * signature for the target status, and an empty input gives an empty list.
     */
    protected List<ISignature> asSignatureStructures(@NotNull String targetStatusId,
                                                   @NotNull List<SharedSignature> signatures,
                                                   @NotNull IProjectService projectService) {
        List<ISignature> result = new ArrayList<>();
        for (SharedSignature signature : signatures) {
            Map<String, Object> data = new HashMap<>();
            data.put("signedBy", projectService.getUser(signature.getSignedBy().getId()).getUri());
            data.put("signerRole", signature.getSignerRole());
            data.put("verdict", signature.getVerdict().getId());
            data.put("verdictTime", signature.getVerdictTime());
            IStatusOpt targetStatus = (IStatusOpt) object.getEnumerationOptionForField("status", targetStatusId);
            // The status lookup and `addWorkflowSignature` are repeated for every signature, so
            // each structure gets the workflow signature for the same status as its parent.
            IPObject workflowSignature = object.getWorkflowSignaturesManager().addWorkflowSignature(targetStatus);
            result.add((ISignature) projectService.getDataService().createStructureForTypeId(workflowSignature, "Signature", data));
        }
        return result;
    }

    @NotNull
    @Override
    public List<SharedWorkflowSignature> getWorkflowSignatures() {
        transaction.checkNotFinished();

        List<SharedWorkflowSignature> result = new ArrayList<>();
        // Walks the workflow signatures in the manager's sorted order and skips any whose target
        // status cannot be converted. Each kept entry carries its state, message, transition and
        // branch origin.
        for (IDocumentWorkflowSignature signatureContext : object.getWorkflowSignaturesManager().getSortedWorkflowSignatures()) {
            SharedItemImplWithId targetStatus = optionToSharedItem(signatureContext.getTargetStatus());
            if (targetStatus != null) {
                String uri = signatureContext.getUri().toString();
                String label = signatureContext.getLabel();
                List<SharedSignature> sharedSignatures = prepareSignatures(signatureContext);
                ISignatureStateOpt state = signatureContext.getSignatureState();
                String stateMessage = trackerService.getWorkflowManager().getSignatureStateMessage(getModule(), targetStatus.getId(), state);
                WorkflowSignatureState sharedState = new WorkflowSignatureState(ObjectUtils.notNull(optionToSharedItem(state)), stateMessage, state.canPerformTransition(), state.isObsolete());
                SharedWorkflowSignature sharedSignature = new SharedWorkflowSignature(uri, targetStatus, sharedState, label, sharedSignatures);
                fillTransition(signatureContext, sharedSignature);
                fillBranchedFrom(signatureContext, sharedSignature);
                result.add(sharedSignature);
            }
        }
        return result;
    }

    @NotNull
    private List<SharedSignature> prepareSignatures(@NotNull final IDocumentWorkflowSignature signatureContext) {
        // Signatures with no signer or no convertible verdict are left out of the shared list.
        List<SharedSignature> sharedSignatures = new ArrayList<>();
        for (ISignature signature : signatureContext.getSignatures()) {
            final SharedItemImplWithId sharedVerdict = optionToSharedItem(signature.getVerdict());
            final IUser user = signature.getSignedBy();
            if (user != null && sharedVerdict != null) {
                final SharedItemImplWithId sharedUser = userToSharedItem(user);
                sharedSignatures.add(new SharedSignature(
                        sharedUser,
                        sharedVerdict,
                        signature.getVerdictTime(),
                        signature.getSignerRole()));
            }
        }
        return sharedSignatures;
    }

    private void fillTransition(@NotNull IDocumentWorkflowSignature signatureContext, SharedWorkflowSignature sharedSignature) {
        // A transition revision is turned into its repository date through the "default" read-only
        // connection. Without a revision, both values set on the shared signature stay null.
        IRepositoryReadOnlyConnection repoConnection = repoService.getReadOnlyConnection("default");
        String transitionRevision = signatureContext.getTransitionRevision();
        Date transitionTime = null;
        if (transitionRevision != null) {
            transitionTime = repoConnection.getRepositoryStateDate(transitionRevision);
        }
        sharedSignature.setTransition(transitionRevision, transitionTime);
    }

    private void fillBranchedFrom(@NotNull IDocumentWorkflowSignature signatureContext,
                                  @NotNull SharedWorkflowSignature sharedSignature) {
        // Only branched workflow signatures get a reference, built from the origin module's
        // project and its revision-free location.
        IDocumentWorkflowSignature branchedFrom = signatureContext.getBranchedFrom();
        if (branchedFrom != null) {
            IModule module = branchedFrom.getWorkflowObject();
            DocumentReference branchedReference = DocumentReference.fromModuleLocation(
                    module.getProjectId(),
                    module.getModuleLocation().removeRevision().serialize(),
                    null);
            sharedSignature.setBranchedReference(branchedReference);
        }
    }

    @NotNull
    @Override
    public List<SharedWorkflowTransition> getTransitions() {
        transaction.checkNotFinished();

        List<SharedWorkflowTransition> result = new ArrayList<>();

        // No workflow configuration gives an empty list. Otherwise each transition whose action id
        // resolves to an action is listed with converted states and a flag for whether the action
        // requires signatures.
        IWorkflowConfig config = trackerService.getWorkflowManager().getWorkflowConfig(object);
        if (config != null) {
            for (ITransition t : config.getTransitions()) {
                IAction action = config.getAction(t.getActionId());
                if (action != null) {
                    // The from and to states are looked up by id in the status enumeration, so
                    // they come out null when an id has no option.
                    SharedItemImplWithId statusFrom = getStatus(t.getFromState());
                    SharedItemImplWithId statusTo = getStatus(t.getToState());
                    SharedWorkflowAction transformedAction = new SharedWorkflowAction(action.getId(), action.getName());
                    transformedAction.setRequiresSignature(action.getSignaturesConfiguration().areSignaturesEnabled());
                    result.add(new SharedWorkflowTransition(statusFrom, statusTo, transformedAction));
                }
            }
            return result;
        }
        return result;
    }

    private SharedItemImplWithId getStatus(String statusId) {
        IEnumOption statusOption = object.getEnumerationOptionForField("status", statusId);
        return optionToSharedItem(statusOption);
    }

// type conversion to JavaScript helper methods

    @Nullable
    /* package */ static SharedEnumOptionImpl optionToSharedItem(@Nullable IEnumOption enumOption) {
        // Null options map to null. When the option's name is blank the id is used as the label,
        // e.g. id "draft" with an empty name becomes label "draft".
        if (enumOption == null) {
            return null;
        }
        String id = enumOption.getId();
        String label = enumOption.getName();
        // fall back to the id when the option has no name
        if (JSSharedUtil.isEmptyStringTrimmed(label)) {
            label = id;
        }
        SharedEnumOptionImpl sharedItem = new SharedEnumOptionImpl(id, label);
        // The color comes from the option's `color` property, and the icon URL from the
        // transformer helper.
        sharedItem.setColor(enumOption.getProperty("color"));
        sharedItem.setIcon(AbstractTransformer.getEnumIconUrl(enumOption));
        return sharedItem;
    }

    @NotNull
    public static SharedItemImplWithId userToSharedItem(@NotNull IUser user) {
        // The user's id and label become the item, with the avatar URL as its icon.
        SharedItemImplWithId sharedItem = new SharedItemImplWithId<>(user.getId(), user.getLabel());
        sharedItem.setIcon(user.getAvatarURL());
        return sharedItem;
    }

    @NotNull
    @Override
    public UpdatableDocumentFields fields() {
        // Returns the single fields view built in the constructor, without a transaction check.
        return fields;
    }

    @Override
    @NotNull
    public DocumentRenderer render() {
        transaction.checkNotFinished();
        // A new renderer is built on each call with this document and the transaction's context.
        return new DocumentRendererImpl(transaction.context(), this);
    }

    @NotNull
    @Override
    public List<SharedItemImplWithId> getWorkflowStatuses() {
        transaction.checkNotFinished();
        IEnumeration enumeration = object.getDataSvc().getEnumerationForKey(
                "Module",
                "status",
                object.getContextId());
        // Only the status options available for the document's current type are returned,
        // converted in enumeration order.
        List<IStatusOpt> statusOptions = enumeration.getAvailableOptions(object.getType());
        List<SharedItemImplWithId> workflowStatuses = new ArrayList<>();
        for (IStatusOpt statusOption : statusOptions) {
            workflowStatuses.add(optionToSharedItem(statusOption));
        }
        return workflowStatuses;
    }

    @NotNull
    @Override
    public SharedDocumentItem asSharedItem() {
        transaction.checkNotFinished();
        // An unresolvable document has no title to read, so its reference name is used and the
        // item is flagged as unresolvable.
        if (isUnresolvable()) {
            return new SharedDocumentItem(getReference(), getReference().name()).setUnresolvable(true);
        } else {
            final SharedDocumentItem result = new SharedDocumentItem(getReference(), getTitleOrName());
            return result;
        }
    }

    @NotNull
    @Override
    public Set<String> getAvailableActionIds() {
        transaction.checkNotFinished();
        // Native action ids are collected into a hash set, so duplicates collapse and no order is
        // kept.
        Set<String> availableActionIds = new HashSet<String>();
        for (IWorkflowAction availableAction : object.getAvailableActions()) {
            availableActionIds.add(availableAction.getNativeActionId());
        }

        return availableActionIds;
    }

    @NotNull
    @Override
    public UpdatableDocumentWorkItems items() {
        transaction.checkNotFinished();
        // A new work items view over the same module and transaction on each call.
        return new ProxyDocumentWorkItems(object, transaction);
    }

    @Override
    @Nullable
    public WorkItem getVariant() {
        transaction.checkNotFinished();
        IWorkItem variant = object.getVariant();
        // Null when the module has no variant work item; otherwise the variant is wrapped in this
        // transaction.
        return variant != null ? new ProxyWorkItem(variant, transaction) : null;
    }

    @Override
    @NotNull
    public Space space() {
        // The space is resolved from this document's space reference within the same transaction
        // on each call.
        return getReference().spaceReference().get(transaction);
    }

    @NotNull
    @Override
    public DocumentPermissions can() {
        // A new permissions object is built on each call, so each use rereads the current rights.
        return new ProxyDocumentPermissions(object, transaction);
    }

    @NotNull
    @Override
    public String label() {
        transaction.checkNotFinished();

        // The title is read only when permitted. A title that is empty or only whitespace falls
        // back to the document's reference name.
        final String title = fields().title().getIfCan();
        return StringUtils.isEmptyTrimmed(title) ? getReference().name() : title;
    }

    @Override
    public void setNotOnlyCommentsChanged() {
        // Marks the module as having changes beyond comments. The cast again assumes the `Module`
        // implementation class.
        Module module = (Module) getOldApi();
        module.setNotOnlyCommentsChanged();

    }

    @Override
    public int getVisibleWorkItemsCount(boolean includeHeadings) {
        // Counts work item elements in the current home page HTML; a document without content
        // counts 0.
        return getWorkItemsCountIn(this.getHomePageContentHtml(), includeHeadings);
    }

    /**
     * Parses passed {@code html} and returns number of work items (and headings, if requested) in this html fragment
     */
    public static int getWorkItemsCountIn(@Nullable String html, boolean includeHeadings) {
        // Null HTML counts as zero work items without parsing.
        if (html == null) {
            return 0;
        }

        int workItemCount = 0;
        HtmlFragmentParser htmlParser = new HtmlFragmentParser(html);
        StrictList<HtmlNode> htmlNodes = htmlParser.getHtmlNodes(new ServerHtmlNodeFactory());
        for (HtmlNode htmlNode : htmlNodes) {
            // Nodes that are not elements, such as text, are skipped. The heading flag is passed
            // on to the work item test for each element, so it decides whether headings count.
            // Example: a fragment whose nodes are one text node and two elements that pass the
            // test counts 2.
            if (htmlNode.isElement()) {
                if (DlePartFactory.isWorkItemElement(htmlNode.asElement(), includeHeadings)) {
                    workItemCount++;
                }
            }
        }
        return workItemCount;
    }

}

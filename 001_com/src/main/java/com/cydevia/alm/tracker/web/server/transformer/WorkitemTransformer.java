/*
 * Converts a tracker work item to and from the client-side JSWorkItem used by forms, and applies
 * edits back to the work item. On the read path, transformToJS lets the superclass build the field
 * values. It then calls the field, list, enum and struct hooks here, which add links, module data,
 * permissions and editor info. On the write path, updateFromJS first takes out the values that
 * need special handling: type, votes, watches, status, assignees, attachments and rich text. It
 * hands the rest to the superclass, then applies assignees, the workflow action and suspect
 * marking, in that order. All methods share the wrapped work item in the superclass field object,
 * the tracker and data services, and the comment and attachment savers made in the constructor.
 */
package com.cydevia.alm.tracker.web.server.transformer;

import com.google.inject.Inject;
import com.cydevia.alm.oslc.configuration.IFriendServerConfiguration;
import com.cydevia.alm.oslc.configuration.IOslcConfiguration;
import com.cydevia.alm.oslc.configuration.IOslcLinkRoleMapping;
import com.cydevia.alm.oslc.configuration.IOslcSemanticConfiguration;
import com.cydevia.alm.oslc.internal.IOslcService;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.projects.web.server.HatService;
import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.alm.server.api.model.document.ProxyDocument;
import com.cydevia.alm.server.api.model.wi.ReadOnlyFieldsImpl;
import com.cydevia.alm.server.api.transaction.ReadOnlyTransactionImpl;
import com.cydevia.alm.server.rt.ServerRichTextUtils;
import com.cydevia.alm.server.rt.parts.ServerFieldRichTextRenderer;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.oslc.OslcLink;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.attachments.SingleModelObjectAttachments;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextFragment;
import com.cydevia.alm.shared.rt.parts.FieldRichTextRenderer;
import com.cydevia.alm.shared.tracker.sidebar.variant.impl.VariantConstants;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.IDocument;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.ITrackerPolicy;
import com.cydevia.alm.tracker.internal.TestStepsUtils;
import com.cydevia.alm.tracker.internal.TypeHelper;
import com.cydevia.alm.tracker.model.IApprovalStruct;
import com.cydevia.alm.tracker.model.IAttachment;
import com.cydevia.alm.tracker.model.IAttachmentBase;
import com.cydevia.alm.tracker.model.ICommentBase;
import com.cydevia.alm.tracker.model.IExternalWorkItemURI;
import com.cydevia.alm.tracker.model.IExternallyLinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.IFeatureSelection;
import com.cydevia.alm.tracker.model.IFeatureSelectionItem;
import com.cydevia.alm.tracker.model.IHyperlinkStruct;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.ILinkedOslcResourceStruct;
import com.cydevia.alm.tracker.model.ILinkedRevisionStruct;
import com.cydevia.alm.tracker.model.ILinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.tracker.model.IPlanRecord;
import com.cydevia.alm.tracker.model.IPlanningConstraintStruct;
import com.cydevia.alm.tracker.model.ITestSteps;
import com.cydevia.alm.tracker.model.ITrackerUser;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWithAttachments;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.model.IWorkRecord;
import com.cydevia.alm.tracker.model.IWorkRecordTypeOpt;
import com.cydevia.alm.tracker.web.internal.server.EnumerationDataProvider;
import com.cydevia.alm.tracker.web.internal.server.LiveDocDataProvider;
import com.cydevia.alm.tracker.web.internal.server.ModulesDataProvider;
import com.cydevia.alm.tracker.web.internal.shared.ApprovalsAllowedValues;
import com.cydevia.alm.tracker.web.internal.shared.JSApproval;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;
import com.cydevia.alm.tracker.web.internal.shared.JSComment;
import com.cydevia.alm.tracker.web.internal.shared.JSHyperlink;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkRoleOpt;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkedOslcItem;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkedWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSPlan;
import com.cydevia.alm.tracker.web.internal.shared.JSPlanningConstraint;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkRecord;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkflowAction;
import com.cydevia.alm.tracker.web.internal.shared.WorkRecordsAllowedValues;
import com.cydevia.alm.ui.server.tracker.ModuleHandlerAttachments;
import com.cydevia.alm.ui.shared.JSEditorEnum;
import com.cydevia.alm.ui.shared.wiki.plans.PlanRequestUtil;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.ReadOnlyException;
import com.cydevia.platform.persistence.internal.ModifyDocumentContentPermission;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.model.IRevision;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.platform.persistence.spi.EnumOption;
import com.cydevia.platform.repository.external.IExternalRepositoryProvider;
import com.cydevia.platform.repository.external.IExternalRepositoryProviderRegistry;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.portal.internal.server.navigation.InitDataProvider;
import com.cydevia.portal.internal.server.navigation.TestManagementServiceAccessor;
import com.cydevia.portal.internal.shared.navigation.DSPathScope;
import com.cydevia.portal.server.NotificationHTMLBuilder;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.TransformerContext;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSDateOnly;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSFeatureSelection;
import com.cydevia.portal.shared.JSRevision;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.portal.shared.ListAllowedValues;
import com.cydevia.portal.shared.forms.condition.ConditionFieldNotEmpty;
import com.cydevia.portal.shared.forms.condition.ConditionOR;
import com.cydevia.portal.shared.forms.condition.ICondition;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.reina.web.js.util.JSDate;
import com.cydevia.reina.web.shared.DynURL;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.JSText;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IPrimitiveType;
import com.cydevia.subterra.base.data.model.IReferenceType;
import com.cydevia.subterra.base.data.model.IStructType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.internal.ReferenceType;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The work item is held in the superclass field object, and getWorkitem casts it back. One
 * instance serves both the rendering methods and the update methods for that single item.
 */
public class WorkitemTransformer extends WorkflowObjectTransformer {

    /**
     * Id of the pseudo user built by getAutoassignFakeUser. updateFromJS strips every assignee
     * entry with this id. If any of those entries is not marked removed, it calls doAutoAssign
     * instead of storing the pseudo user.
     */
    private static final String AUTOASSIGN_ID = "_autoassign";
    private static final Logger logger = Logger.getLogger(WorkitemTransformer.class);

    /**
     * Both services are looked up once, when the class is initialised, and are shared by every
     * instance. The platform therefore has to be available before this class is first loaded.
     */
    private static ISecurityService securityService = (ISecurityService) PlatformContext.getPlatform().lookupService(ISecurityService.class);
    private static IProjectService projectService = (IProjectService) PlatformContext.getPlatform().lookupService(IProjectService.class);

    /**
     * Filled by the injectMembers call in the constructor. It is used when building link-role
     * allowed values for linkedWorkItems.
     */
    @Inject
    private IOslcService oslcService;

    /**
     * Created lazily by getTestingService. It is read only by transformTestSteps, which uses it
     * when the work item has no test steps of its own.
     */
    private ITestManagementService testingService;

    /**
     * Built in the constructor. addElementToList sends every new "comments" entry through it, and
     * it creates a plain-text comment on the wrapped work item.
     */
    @NotNull
    private CommentSaver commentSaver;
    /**
     * Shared by addElementToList for "attachments" entries and by the attachment loop in
     * updateFromJS.
     */
    @NotNull
    private AttachmentSaver attachmentSaver;

    /**
     * Sorts work records by date, ascending, with records that are null or have no date placed
     * last. Example: records dated d2, none, d1 with d1 before d2 come out as d1, d2, none. Two
     * undated records compare as 0, so Collections.sort, which is stable, keeps their order.
     */
    private static final Comparator WORKRECORDS_COMPARATOR = new Comparator() {
        @Override
        public int compare(final Object o1, final Object o2) {
            final JSWorkRecord a1 = (JSWorkRecord) o1;
            final JSWorkRecord a2 = (JSWorkRecord) o2;
            Date u1 = a1 != null && a1.getDate() != null ? a1.getDate().getDate() : null;
            Date u2 = a2 != null && a2.getDate() != null ? a2.getDate().getDate() : null;
            if (u1 == null) {
                return u2 == null ? 0 : 1;
            }
            return u2 == null ? -1 : u1.compareTo(u2);
        }
    };

    /**
     * The fields rendered for each linked work item in transformStructValueToJS. The static block
     * fills it once, and every instance shares the same list.
     */
    public static final List LINKED_WI_FIELDS = new ArrayList();
    static {
        LINKED_WI_FIELDS.add("id");
        LINKED_WI_FIELDS.add("type");
        LINKED_WI_FIELDS.add("title");
        LINKED_WI_FIELDS.add("status");
        LINKED_WI_FIELDS.add("assignee");
        LINKED_WI_FIELDS.add("severity");
        LINKED_WI_FIELDS.add("resolution");
        LINKED_WI_FIELDS.add("project");
    }

    // DPP8737: automatic detection
    private static final boolean DPP8737_DETECTION_ENABLED = Boolean.getBoolean("dpp8737.detection.enabled");

    public static final Set<String> fieldsToHideWhenCannotUseLiveplan = new HashSet<String>(Arrays.asList(new String[] { "planningConstraints",
            "plannedStart", "plannedEnd", "plannedTo" }));

    /**
     * Passes the item to the superclass, then runs Guice member injection so oslcService is set
     * before any transform call. The comment saver calls getWorkitem when a comment is created, so
     * it always writes to this transformer's wrapped item.
     */
    public WorkitemTransformer(@NotNull IWorkItem workItem) {
        super(workItem);
        GuicePlatform.getGlobalInjector().injectMembers(this);

        commentSaver = new CommentSaver(workItem.getTrackerService()) {
            @Override
            @NotNull
            ICommentBase createComment(@NotNull JSComment jsComment) {
                // The comment text is wrapped with Text.plain, so it is stored as plain text.
                // Title and visibility are copied unchanged from the JS comment.
                return getWorkitem().createComment(Text.plain(jsComment.getText()), jsComment.getTitle(), jsComment.getVisibleTo());
            }
        };
        attachmentSaver = new AttachmentSaver();
    }

    /**
     * The accessor is created on the first call only, and later calls return the cached service.
     */
    private ITestManagementService getTestingService() {
        if (testingService == null) {
            testingService = (new TestManagementServiceAccessor()).getTestingService();
        }
        return testingService;
    }

    /**
     * The constructor accepts only an IWorkItem, so this cast holds for the object it stores.
     */
    protected IWorkItem getWorkitem() {
        return (IWorkItem) object;
    }

    /**
     * Fills id and projectId only for a persisted, resolvable item. New or unresolvable items get
     * an empty JSWorkItem. Space and document name are set only when the user can read the item
     * and it belongs to a module. A module folder of "_default" is shown with the localized
     * default-space label instead of its folder name.
     */
    @Override
    protected IJSUIObject createJSInstance() {
        JSWorkItem workItem = new JSWorkItem();
        if (!getWorkitem().isUnresolvable() && getWorkitem().isPersisted()) {
            workItem.id = getWorkitem().getLocalId().getObjectName();
            workItem.projectId = getWorkitem().getContextId().getContextName();

            if (canReadInstance(getWorkitem())) {

                IModule module = getWorkitem().getModule();

                if (module != null) {
                    String space = module.getModuleFolder();
                    if ("_default".equals(space)) {
                        space = Localization.getString("definition.defaultSpace");
                    }

                    workItem.setValue("_space", space);
                    workItem.setValue("_document", module.getModuleName());
                }
            }
        }
        return workItem;
    }

    /**
     * The id field is never reported as required, whatever the superclass decides for it.
     */
    @Override
    protected boolean isFieldRequired(String fieldId) {
        if ("id".equals(fieldId)) {
            return false;
        }
        return super.isFieldRequired(fieldId);
    }

    /**
     * Renders the work item for the client. The superclass builds the field values first. Each
     * later step then adjusts or adds to that result: revision locking, sorting, module and
     * document data, repository names, derived read-only fields and create permission. The
     * optional consistency check at the start can reload the cached item before anything is read
     * from it.
     */
    @Override
    public IJSUIObject transformToJS(List fieldIds, boolean onlyFieldsForRendering, List notFieldIds, List noValueFieldIds, boolean readOnly, boolean addLabels, String uiRole) {

        // Runs only when the system property is set and the object is the current, non-revision
        // version of a persisted item. If detectDPP8737 reports a mismatch, the cache entry for
        // its URI is cleared. An item with no unsaved modifications is then reloaded with update()
        // and checked again. A second failure is not logged separately.
        if (DPP8737_DETECTION_ENABLED) {
            if (!object.isUnresolvable() && object.isPersisted() && object.getRevision() == null) {
                IWorkItem wi = getWorkitem();
                boolean success = detectDPP8737(wi);
                if (!success) {
                    logger.info("Work item " + wi.getUri() + " will be removed from cache and refreshed");
                    trackerService.getDataService().clearCaches(Collections.singleton(wi.getUri()));
                    if (!wi.isModified()) {
                        wi.update();
                        if (detectDPP8737(wi)) {
                            logger.info("Work item " + wi.getUri() + " has been recovered successfully");
                        }
                    }
                }
            }
        }

        JSWorkItem result = (JSWorkItem) super.transformToJS(fieldIds, onlyFieldsForRendering, notFieldIds, noValueFieldIds, readOnly, addLabels, uiRole);

        // Adds the title-or-description constraint unless both fields are excluded. Example:
        // notFieldIds = [title] still adds it, while [title, description] skips it.
        if (notFieldIds == null || (notFieldIds != null && (!notFieldIds.contains("title") || !notFieldIds.contains("description")))) {
            addTitleAndDescConstraint(result, readOnly);
        }

        // A historical revision is shown locked. It exposes its revision id, is marked
        // cannot-modify, and has voting disabled.
        if (object.isPersisted() && object.getRevision() != null) {
            result.revision = object.getLocalId().getRevision();
            result.setCannotModify();
            result.isVotingEnabled = false;
        }

        if (!getWorkitem().isUnresolvable()) {
            // The flag is sent as the string "autoSuspect" or null. updateFromJS treats any
            // non-null value coming back as a request to run doAutoSuspect.
            result.setValue("autoSuspect", getWorkitem().isAutoSuspectOn() ? "autoSuspect" : null);
            // These helpers work on the lists super.transformToJS has just put into the result.
            // Running them earlier would find no values to sort or format.
            sortAttachments(result);
            calculateFormattedLengthForAttachments(result);
            sortWorkRecords(result);
            // The update time is sent as epoch milliseconds in a string, and only when the user
            // can read the item.
            if (getWorkitem().isPersisted() && canReadInstance(getWorkitem()) && getWorkitem().getUpdated() != null) {
                result.updated = "" + getWorkitem().getUpdated().getTime();
            }

            // Builds an absolute link from NotificationHTMLBuilder.BASE_URL plus the result's
            // encoded relative URL. The first "#" is replaced by "redirect". Any exception is
            // swallowed and leaves safeUrl unset, so a failure here never stops the rendering.
            try {
                DynURL dUrl = new DynURL(NotificationHTMLBuilder.BASE_URL);
                dUrl.setSubPath(result.linkCreator(ServerUiContext.getInstance()).create().toEncodedRelativeUrl());
                String url = dUrl.getCompletePath();
                url = url.replaceFirst("#", "redirect");
                result.safeUrl = url;
            } catch (Exception e) {
                //do nothing
            }
        }
        // Module data needs a persisted item and permission to read documents. External linking
        // modules are added only when labels are requested, which is the full form rendering.
        if (object.isPersisted() && trackerService.getTrackerPolicy().canReadDocuments()) {
            addModuleProperties(result);
            if (addLabels) {
                addExternalLinkingModulesProperties(result);
            }
        }

        // Maps each external repository's unique id to its configured name. The LinkedHashMap
        // keeps the registry's order for display.
        if (addLabels) {
            result.repositories = new LinkedHashMap();
            List repositories = dataService.getExternalRepositoryProviderRegistry().getRepositories(object.getContextId());
            for (Object element : repositories) {
                IExternalRepositoryProvider.IExternalRepository iExternalRepository = (IExternalRepositoryProvider.IExternalRepository) element;
                String uniqueId = dataService.getExternalRepositoryProviderRegistry().getRepositoryUniqueId(iExternalRepository);
                result.repositories.put(uniqueId, iExternalRepository.getConfiguration().getName());
            }
        }

        // Reached only when addModuleProperties left moduleURI null, meaning the item was not
        // found in a module. It then looks for a containing live document. Any Throwable is logged
        // and not rethrown, so the rest of the rendering continues.
        if (addLabels && result.moduleURI == null && object.isPersisted()) {
            try {
                IDocument document = trackerService.getDocumentsManager().getContainingDocument(object);
                if (document != null) {
                    // The WebDAV URL, the location relative to the project and the document format
                    // are exposed only when the policy allows live document buttons.
                    if (trackerService.getTrackerPolicy().canUseLiveDocsButtons()) {
                        result.liveDocWebDavURL = LiveDocDataProvider.getWebDavUrl(document.getLocation());
                        result.liveDocURL = document.getLocation().getRelativeLocation(trackerService.getProjectsService().getProject(result.projectId).getLocation()).serialize();
                        result.liveDocType = document.getDocumentFormat();
                    }

                    ILocalId localId = getWorkitem().getLocalId();
                    // Only temporary local ids are exposed, in their prototype-less normalized
                    // form.
                    if (localId.isTemporary()) {
                        result.localId = localId.toPrototypeLessNormalizedString();
                    }
                    // For items inside a document, the attachments list is sent empty and
                    // read-only, and work records cannot be removed.
                    result.setReadOnly("attachments");
                    result.setCannotRemove("workRecords");
                    result.setValue("attachments", new ArrayList());
                }
            } catch (Throwable e) {
                logger.error("Error getting containing document: " + e.getMessage(), e);
            }
        }

        // Every field listed as derived by the module is made read-only. fromDerivedModule marks
        // items whose module is itself derived from another. An unresolvable module is only
        // logged, and no fields are locked for it.
        if (!getWorkitem().isUnresolvable() && getWorkitem().can().read()) {
            IModule module = getWorkitem().getModule();
            if (module != null) {
                if (!module.isUnresolvable()) {
                    for (String field : module.getDerivedFields()) {
                        result.setReadOnly(field);
                    }
                    if (module.getDerivedFrom() != null) {
                        result.fromDerivedModule = true;
                    }

                } else {
                    logger.warn("Workitem:" + object.getUri() + " is derived from unresolvable module:" + module.getUri());
                }
            }
        }

        if (object.isPersisted() && object.getRevision() != null) {
            //URI of revision WI should be without revision to match the URI of related WI
            ILocalId idWithoutRev = object.getLocalId().removeRevision();
            SubterraURI uriWithoutRev = dataService.getSubterraURIForObjectId(ObjectId.getCrossContextObjectId(object.getContextId(), idWithoutRev));
            result.setUri(uriWithoutRev.toString());
        }

        // canCreate is computed only for results the user can read, so unreadable items keep the
        // default value.
        if (!result.cannotRead()) {
            result.canCreate = object.getDataSvc().getPersistencePolicy().canCreateInstance(object);
        }

        if (addLabels) {
            result.projectHats = HatService.getHatsAvailableToCurrentUser(object.getContextId());
        }
        return result;
    }

    /**
     * Sets a human-readable size on each JSAttachment using
     * ModuleHandlerAttachments.readableFileSize. Entries of other types are left alone, and the
     * same list is stored back.
     */
    private void calculateFormattedLengthForAttachments(@NotNull JSWorkItem result) {
        List attachments = (List) result.getValue("attachments");
        if (attachments != null && attachments.size() > 0) {
            for (Object attachment : attachments) {
                if (attachment instanceof JSAttachment) {
                    JSAttachment jsAttachment = (JSAttachment) attachment;
                    jsAttachment.formatedLength = ModuleHandlerAttachments.readableFileSize(jsAttachment.getLength());
                }
            }
            result.setValue("attachments", attachments);
        }
    }

    /**
     * Requires at least one of title or description to be non-empty, combined with ConditionOR and
     * a localized message. Read-only renderings get no constraint.
     */
    private static void addTitleAndDescConstraint(JSWorkItem result, boolean readOnly) {
        if (!readOnly) {
            ConditionFieldNotEmpty titleCondition = new ConditionFieldNotEmpty("title");
            ConditionFieldNotEmpty descCondition = new ConditionFieldNotEmpty("description");
            List<ICondition> list = new ArrayList<ICondition>();
            list.add(titleCondition);
            list.add(descCondition);
            result.addConstraint(new ConditionOR(list, Localization.getString("form.fillTitleOrDescription.message")));
        }
    }

    /**
     * Returns true when the cached item looks consistent with its stored history. Items that
     * belong to a live document are accepted without checks. A missing updated date or an empty
     * history fails at once. Otherwise the timestamp and the three count checks all run, so every
     * mismatch is logged before false is returned.
     */
    private boolean detectDPP8737(IWorkItem wi) {
        if (trackerService.getDocumentsManager().isDocumentObject(wi)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Work item " + wi.getUri() + " is from live document");
            }
            return true;
        }
        Date updated = wi.getUpdated();
        if (updated == null) {
            logger.error("Work item " + wi.getUri() + " has no updated field");
            return false;
        }

        List<IWorkItem> history = trackerService.getDataService().getObjectHistory(wi);
        if (history.isEmpty()) {
            logger.error("Work item " + wi.getUri() + " has no history");
            return false;
        }

        boolean success = true;

        // The newest version is taken as the last history entry. getLastChangeRevision reads
        // history the same way.
        IWorkItem newestVersion = history.get(history.size() - 1);
        String revision = newestVersion.getRevision();

        IRevision revisionObj = trackerService.getDataService().getRevision(newestVersion.getContextId(), revision);
        Date revisionDate = revisionObj.getCreated();

        // Allows 10 seconds of difference between the cached updated date and the creation time of
        // the newest revision. Example: updated at T, newest revision created at T+5s passes;
        // created at T+11s fails.
        if (revisionDate.after(addSeconds(updated, 10))) {
            logger.error("Work item " + wi.getUri() + " is older than its newest version " + newestVersion.getUri() + ": " + updated.getTime() + " < " + revisionDate.getTime());
            success = false;
        }

        if (wi.getComments().size() != newestVersion.getComments().size()) {
            logger.error("Work item " + wi.getUri() + " has different number of comments than its newest version " + newestVersion.getUri());
            success = false;
        }

        if (wi.getWorkRecords().size() != newestVersion.getWorkRecords().size()) {
            logger.error("Work item " + wi.getUri() + " has different number of work records than its newest version " + newestVersion.getUri());
            success = false;
        }

        if (wi.getAttachments().size() != newestVersion.getAttachments().size()) {
            logger.error("Work item " + wi.getUri() + " has different number of attachments than its newest version " + newestVersion.getUri());
            success = false;
        }
        return success;
    }

    /**
     * Returns a new Date shifted by seconds * 1000 milliseconds. For 10 that is 10000 ms; the
     * input Date is not changed.
     */
    private static Date addSeconds(Date d, int seconds) {
        return new Date(d.getTime() + seconds * 1000);
    }

    /**
     * Fills the module fields of the result when the item is readable and resolvable. moduleURI
     * decides the rest: when it is null, nothing else is set. Any Throwable is logged with the
     * item and project id, and fields already set stay filled.
     */
    protected void addModuleProperties(JSWorkItem result) {
        if ((getWorkitem() != null) && canReadInstance(getWorkitem()) && !getWorkitem().isUnresolvable()) {
            try {
                result.moduleURI = ModulesDataProvider.getContainingModuleUri(getWorkitem());

                if (result.moduleURI != null) {
                    result.moduleDSPath = ModulesDataProvider.getContainingModuleDSPath(getWorkitem());
                    IModule module = trackerService.getModuleManager().getContainingModule(getWorkitem());
                    if (!module.isUnresolvable()) {
                        result.moduleTitle = module.getTitleOrName();
                        result.canModifyModule = module.can().modify();

                        // Module attachments are attached only for the current version of the item
                        // and only when the module has a folder.
                        if (isNotRevisionObject() && module.getModuleFolder() != null) {

                            // The document reference uses the module location with its revision
                            // removed, paired with the work item's own revision.
                            DocumentReference documentReference = DocumentReference.fromModuleLocation(getWorkitem().getProjectId(), module.getModuleLocation().removeRevision().serialize(),
                                    getWorkitem().getRevision());
                            result.moduleAttachemnts = new SingleModelObjectAttachments<DocumentReference>(documentReference, ModuleHandlerAttachments.getAttachments(module));
                        }
                    }

                    result.isOldModule = ModulesDataProvider.isContainingModuleOld(getWorkitem());
                    ILinkRoleOpt role = ModulesDataProvider.getContainigModuleStructureRole(getWorkitem());
                    result.moduleRoleId = role != null ? role.getId() : null;
                    result.setValue("outlineNumber", ModulesDataProvider.getOutlineNumberOfWI(getWorkitem()));
                }

            } catch (Throwable e) {
                logger.error("Error getting containing module for WI " + result.getId() + " in project " + result.getProjectId() + ": " + e.getMessage(), e);
            }
        }
    }

    /**
     * Lists the modules that reference this item from outside. The three collections are cleared
     * first, so repeated calls do not pile up entries. For each readable module, its scope and
     * title are recorded. If the module holds this item at a revision that differs, after
     * trimming, from the current baseline revision, that revision is recorded too. Example: module
     * M pins revision r while the baseline differs, so M maps to r.
     */
    private void addExternalLinkingModulesProperties(JSWorkItem result) {
        if ((getWorkitem() != null) && canReadInstance(getWorkitem()) && !getWorkitem().isUnresolvable()) {

            result.externalLinkingModules.clear();
            result.externalLinkingModulesWIRevision.clear();
            result.externalLinkingModulesTitle.clear();
            String currentBaselineRevision = dataService.getCurrentBaselineRevision();

            IPObjectList externalLinkingModules = getWorkitem().getExternalLinkingModules();
            Iterator iterator = externalLinkingModules.iterator();
            while (iterator.hasNext()) {
                IModule module = (IModule) iterator.next();
                if (canReadInstance(module)) {
                    String dsPath = ModulesDataProvider.getModulesDSPathFromRelativeLocation(module.getModuleLocation());
                    DSPathScope scope = new DSPathScope(module.getProjectId(), dsPath, false, false);
                    result.externalLinkingModules.add(scope);
                    result.externalLinkingModulesTitle.put(scope, module.getTitleOrName());
                    List<IWorkItem> wis = module.getContainedWorkItems();
                    for (IWorkItem wi : wis) {
                        if (wi.getId().equals(result.getId())) {
                            String revision = wi.getRevision();
                            if ((revision != null) && !StringUtils.areEqualTrimmed(revision, currentBaselineRevision)) {
                                result.externalLinkingModulesWIRevision.put(scope, revision);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sorts only when there are at least two attachments, using
     * JSAttachment.ATTACHMENTS_UPDATED_COMPARATOR, and stores the sorted list back.
     */
    protected void sortAttachments(JSWorkItem result) {
        List attachments = (List) result.getValue("attachments");
        if ((attachments != null) && (attachments.size() > 1)) {
            Collections.sort(attachments, JSAttachment.ATTACHMENTS_UPDATED_COMPARATOR);
            result.setValue("attachments", attachments);
        }
    }

    /**
     * Sorts work records in place with WORKRECORDS_COMPARATOR when there are at least two, and
     * stores them back.
     */
    private void sortWorkRecords(JSWorkItem result) {
        List wrs = (List) result.getValue("workRecords");
        if ((wrs != null) && (wrs.size() > 1)) {
            Collections.sort(wrs, WORKRECORDS_COMPARATOR);
            result.setValue("workRecords", wrs);
        }
    }

    /**
     * After the default primitive handling, description is switched to the rich text editor
     * whenever editor info is requested.
     */
    @Override
    protected void transformPrimitiveToJS(IJSUIObject jsObject, String fieldId, boolean addEditorInfo, IPrimitiveType type, Object value) {
        super.transformPrimitiveToJS(jsObject, fieldId, addEditorInfo, type, value);
        if (addEditorInfo && "description".equals(fieldId)) {
            jsObject.setEditorEnum(fieldId, getRichTextEditorEnum());
        }
    }

    /**
     * Handles votes, watches, module and the document and space keys here, and hands the other
     * fields to the superclass. externallyLinkedWorkItems is delegated only when external linking
     * is enabled for the item's context, and is otherwise left out.
     */
    @Override
    protected void transformFieldToJS(IJSUIObject jsObject, String fieldId, boolean addEditorInfo, boolean addAllowedValues, boolean addLabels, boolean addValue, String uiRole) {

        final boolean votes = "votes".equals(fieldId);
        final boolean watches = "watches".equals(fieldId);
        if (votes || watches) {

            IWorkItem wi = getWorkitem();
            JSWorkItem jsWI = (JSWorkItem) jsObject;

            List transformedList = new ArrayList();

            // The user list is filled only for a persisted, readable item when a value is
            // requested. Otherwise an empty list is still set, so the field is always present.
            if (object.isPersisted() && canReadField(fieldId) && addValue) {
                boolean forEdit = addEditorInfo && canModifyField(fieldId);
                transformedList = transformPObjectListToJS(votes ? wi.getVotes() : wi.getWatchingUsers(), true, !forEdit);
            }
            jsObject.setValue(fieldId, transformedList);

            // Per-user flags are set only when someone is logged in and their tracker user
            // resolves. Revision objects can never vote, unvote or watch. The field is made
            // read-only when the current user cannot vote or watch.
            if (securityService.getCurrentUser() != null) {
                ITrackerPolicy trackerPolicy = trackerService.getTrackerPolicy();
                ITrackerUser trackerUser = trackerService.getTrackerUser(securityService.getCurrentUser());
                if (!trackerUser.isUnresolvable()) {
                    if (votes) {
                        jsWI.isVotingEnabled = wi.isVotingEnabled();
                        jsWI.hasVoted = trackerUser.hasVoted(wi);
                        jsWI.canVote = isNotRevisionObject() && trackerUser.canVote(wi) && trackerPolicy.canVote(wi);
                        jsWI.canUnvote = isNotRevisionObject() && trackerPolicy.canUnvote(wi);
                        if (!jsWI.canVote) {
                            jsObject.setReadOnly(fieldId);
                        }
                    } else {
                        jsWI.hasWatched = trackerUser.isWatching(wi);
                        jsWI.canWatch = isNotRevisionObject() && trackerPolicy.canWatch(wi);
                        if (!jsWI.canWatch) {
                            jsObject.setReadOnly(fieldId);
                        }
                    }
                }
            }

            // Offers the user list editor. Allowed users are computed only when the field is still
            // editable. They are built from a "User" reference type, which no branch of
            // getReferenceAllowedValues matches, so the superclass supplies them.
            if (addEditorInfo) {
                jsObject.setEditorEnum(fieldId, JSEditorEnum.JSUserListEditor);
                if (!jsObject.isReadOnly(fieldId)) {
                    jsWI.setAllowedValues(fieldId, getReferenceAllowedValues(fieldId, new ReferenceType("User"), true, false));
                }
            }

        } else if ("module".equals(fieldId)) {
            // Shows the module title with its space, or leaves the value unset when the item is
            // not in a module.
            IModule module = getWorkitem().getModule();
            if (module != null) {
                jsObject.setValue("module", module.getTitleWithSpace());
            }
        } else if (JSWorkItem.KEY_DOCUMENT.equals(fieldId) || JSWorkItem.KEY_SPACE.equals(fieldId)) {
            // no fields of the work item: createJSInstance has set their values
        } else if ("externallyLinkedWorkItems".equals(fieldId)) {
            if (trackerService.isExternalLinkingEnabled(getWorkitem().getContextId())) {
                super.transformFieldToJS(jsObject, fieldId, addEditorInfo, addAllowedValues, addLabels, addValue, uiRole);
            }
        } else {
            super.transformFieldToJS(jsObject, fieldId, addEditorInfo, addAllowedValues, addLabels, addValue, uiRole);
        }
    }

    /**
     * Renders list fields. planningConstraints, comments, linkedWorkItems, linkedRevisions,
     * linkedOslcResources and hyperlinks have their own handling; other lists go to the
     * superclass. The linkedWorkItems list is then extended with back links, external links and
     * OSLC links. The last block picks the editor and allowed values from the list's item type.
     */
    @Override
    protected void transformListToJS(IJSUIObject jsObject, String fieldId, boolean addEditorInfo, boolean addAllowedValues, IListType type, Collection collection) {

        IWorkItem workitem = getWorkitem();
        if ("planningConstraints".equals(fieldId)) {
            // Shows a constraint only when there is exactly one. Zero or several constraints give
            // a null value. Example: two stored constraints render as null.
            Iterator it = null;
            // at most one value is shown
            if ((collection == null) || (collection.size() != 1) || !(it = collection.iterator()).hasNext()) {
                jsObject.setValue(fieldId, null);
            } else {
                IPlanningConstraintStruct constraint = (IPlanningConstraintStruct) it.next();
                JSPlanningConstraint result = new JSPlanningConstraint();
                result.date = constraint.getDate() != null ? new JSDate(constraint.getDate()) : null;
                result.constraint = transformEnumValueToJS(constraint.getConstraint());
                jsObject.setValue(fieldId, result);
            }
        } else {

            if ("comments".equals(fieldId)) {
                // The root comments of the work item replace the incoming collection. Commenting
                // needs a non-revision item and comment permission; without it the list is locked
                // against edit, add and remove.
                collection = workitem.getRootComments();
                if (!canCommentWorkItems()) {
                    jsObject.setReadOnly(fieldId);
                    jsObject.setCannotAdd(fieldId);
                    jsObject.setCannotRemove(fieldId);
                } else {
                    jsObject.removeReadOnly(fieldId);
                }
            }

            // Sorted before the superclass transforms the list, so the rendered order follows
            // sortLinkedItems.
            if ("linkedWorkItems".equals(fieldId)) {
                collection = sortLinkedItems(collection);
            }
            if ("linkedRevisions".equals(fieldId)) {
                transformLinkedRevisionsToJS(jsObject, fieldId, addEditorInfo, addAllowedValues, type, collection);
            } else if ("linkedOslcResources".equals(fieldId)) {
                // ignore oslc resources widget by default
            } else {
                // Copies the hyperlinks before dropping entries with an empty URI, so only the
                // rendered list loses them and the work item's own list is unchanged.
                if ((collection != null) && ("hyperlinks".equals(fieldId))) {
                    collection = new ArrayList<IStructure>(collection);
                    Iterator iterator = collection.iterator();
                    while (iterator.hasNext()) {
                        IHyperlinkStruct link = (IHyperlinkStruct) iterator.next();
                        if (JSSharedUtil.isEmptyString(link.getUri())) {
                            iterator.remove();
                        }
                    }
                }

                super.transformListToJS(jsObject, fieldId, addEditorInfo, addAllowedValues, type, collection);
            }

            if ("linkedWorkItems".equals(fieldId)) {
                List<JSLinkedWorkItem> result = (List<JSLinkedWorkItem>) jsObject.getValue(fieldId);
                if (result == null) {
                    result = new ArrayList<JSLinkedWorkItem>();
                }
                // Module structure and derived-from flags for direct links are worked out only for
                // editing renderings.
                if (addEditorInfo) {
                    fillModuleLinksInfo(workitem, result);
                }

                // Back links come from other items pointing at this one. Each is marked backLink.
                // It can be modified only if the user may modify the other item and its
                // linkedWorkItems key. Module flags are computed from the other item's side, with
                // it as the source and this item as the target.
                if (addBackLinks()) {
                    for (Object element : sortLinkedItems(workitem.getLinkedWorkItemsStructsBack())) {
                        ILinkedWorkItemStruct struct = (ILinkedWorkItemStruct) element;
                        JSLinkedWorkItem linkedWI = (JSLinkedWorkItem) transformStructValueToJS(struct);
                        linkedWI.backLink = true;
                        if (canReadInstance(struct.getLinkedItem())) {
                            linkedWI.canModifyBackLink = canModifyInstance(struct.getLinkedItem()) &&
                                    dataService.getPersistencePolicy().canModifyKey(struct.getLinkedItem(), "linkedWorkItems");

                            if (struct.getLinkRole() != null) {
                                fillModuleLinkInfo(linkedWI, struct.getLinkedItem(), struct.getLinkRole(), workitem);
                            }
                        }

                        result.add(linkedWI);
                    }
                }

                // External links are appended after back links, in the order given by
                // sortExternallyLinkedItems, and the item is flagged as allowing external linking.
                if (trackerService.isExternalLinkingEnabled(workitem.getContextId())) {
                    ((JSWorkItem) jsObject).isExternalLinkingEnabled = true;
                    IListType listType = (IListType) workitem.getPrototype().getKeyType("externallyLinkedWorkItems");
                    IStructType itemType = (IStructType) listType.getItemType();

                    for (Iterator iterator1 = sortExternallyLinkedItems(workitem.getExternallyLinkedWorkItemsStructsDirect()).iterator(); iterator1.hasNext();) {
                        IExternallyLinkedWorkItemStruct extLink = (IExternallyLinkedWorkItemStruct) iterator1.next();

                        JSLinkedWorkItem linkedWI = (JSLinkedWorkItem) transformStructValueToJS(extLink);
                        result.add(linkedWI);
                    }
                }

                // OSLC links are copied, sorted by their natural ordering, and appended last.
                List<ILinkedOslcResourceStruct> listOslc = new ArrayList(workitem.getLinkedOslcResourcesStructs());
                Collections.sort(listOslc);
                for (ILinkedOslcResourceStruct oslcLink : listOslc) {
                    JSLinkedOslcItem itemOslc = (JSLinkedOslcItem) transformStructValueToJS(oslcLink);
                    result.add(itemOslc);
                }
            }
        }

        if (addEditorInfo) {
            IType itemType = type.getItemType();
            if (itemType instanceof IReferenceType) {
                IReferenceType referenceType = (IReferenceType) itemType;
                String refPrototype = referenceType.getPrototype();
                boolean sharedValues = true;

                // assignee uses the assignee selector, and its allowed values are requested with
                // shared values off.
                if ("assignee".equals(fieldId)) {
                    sharedValues = false;
                    jsObject.setEditorEnum(fieldId, JSEditorEnum.AssigneeSelector);

                } else if ("Category".equals(refPrototype) || "Plan".equals(refPrototype)) {
                    jsObject.setEditorEnum(fieldId, JSEditorEnum.MultiSelector);

                } else if ("WorkRecord".equals(refPrototype)) {
                    jsObject.setEditorEnum(fieldId, JSEditorEnum.JSWorkRecordsEditor);
                    JSWorkItem jsWI = (JSWorkItem) jsObject;
                    // When the project has a lock date, every work record dated on or before it is
                    // flagged closed. Example: with lock date D, a record on D is closed and one
                    // on the day after D is open.
                    DateOnly lockWorkRecordsDate = getWorkitem().getProject().getLockWorkRecordsDate();
                    if ((lockWorkRecordsDate != null)) {
                        JSDateOnly closeDate = JSDateOnly.parseDate(lockWorkRecordsDate.getDate());
                        jsWI.lockWorkRecordsDate = closeDate;
                        Collection<JSWorkRecord> records = (Collection<JSWorkRecord>) jsWI.getValue("workRecords");
                        for (JSWorkRecord record : records) {
                            JSDateOnly date = record.getDate();
                            record.closed = date != null && closeDate.compareTo(date) >= 0;
                        }
                    }
                }

                // Reference fields get allowed values only when requested, computed by
                // getReferenceAllowedValues with lazy loading on.
                if (addAllowedValues) {
                    IAllowedValues allowed = getReferenceAllowedValues(fieldId, referenceType, true, sharedValues);
                    jsObject.setAllowedValues(fieldId, allowed);
                }

            } else if (itemType instanceof IStructType) {
                ITypeOpt wiType = workitem.getType();
                if ("linkedWorkItems".equals(fieldId)) {
                    jsObject.setEditorEnum(fieldId, JSEditorEnum.JSLinkedWIEditor);
                    if (addAllowedValues) {
                        // Allowed link roles come from WorkItemLinkRolesTransformer, which uses
                        // the injected OSLC service and this work item.
                        WorkItemLinkRolesTransformer linksTransformer = new WorkItemLinkRolesTransformer(oslcService, workitem);
                        jsObject.setAllowedValues(fieldId, linksTransformer.transformAvailableRolesToJS());
                    }
                } else if ("planningConstraints".equals(fieldId)) {
                    jsObject.setEditorEnum(fieldId, JSEditorEnum.JSPlanningConstraintEditor);
                    if (addAllowedValues) {
                        // Planning constraint and hyperlink role options are both filtered to
                        // those available for the item's type.
                        jsObject.setAllowedValues(fieldId, new ListAllowedValues(transformEnumCollectionToJS(workitem.getProject().getPlanningConstraintsSet().getAvailableOptions(wiType))));
                    }
                } else if ("hyperlinks".equals(fieldId)) {
                    jsObject.setEditorEnum(fieldId, JSEditorEnum.JSHyperlinksEditor);
                    if (addAllowedValues) {
                        jsObject.setAllowedValues(fieldId, new ListAllowedValues(transformEnumCollectionToJS(
                                workitem.getProject().getHyperlinkRoleEnum().getAvailableOptions(wiType))));
                    }
                } else if ("approvals".equals(fieldId)) {
                    jsObject.setEditorEnum(fieldId, JSEditorEnum.JSApprovalEditor);
                    if (addAllowedValues) {
                        jsObject.setAllowedValues(fieldId, getReferenceAllowedValues(fieldId, null, true, true));
                    }
                }
            }
        }
    }

    /**
     * Sets module structure and derived-from flags on direct links, for items in a module or
     * external module only. The work runs through doAsSystemUser, so link roles and target items
     * are resolved under the system user.
     */
    private void fillModuleLinksInfo(final IWorkItem workitem, final List<JSLinkedWorkItem> result) {
        if (!result.isEmpty() && (ModulesDataProvider.isModuleWorkItem(workitem) || ModulesDataProvider.isExternalModuleItem(workitem))) {

            securityService.doAsSystemUser(new PrivilegedAction<Void>() {
                @Override
                public Void run() {
                    IEnumeration roleEnum = getWorkitem().getProject().getWorkItemLinkRoleEnum();
                    for (JSLinkedWorkItem linkedWorkItem : result) {
                        try {
                            String roleId = linkedWorkItem.role != null ? linkedWorkItem.role.id : null;
                            ILinkRoleOpt role = (ILinkRoleOpt) roleEnum.wrapOption(roleId);

                            // A link URI that cannot be parsed is logged, and that entry is
                            // skipped while the others are still processed.
                            SubterraURI subterraURI = SubterraURI.getSubterraURI(linkedWorkItem.workitemURI);
                            IWorkItem targetWorkItem = trackerService.getWorkItem(subterraURI);
                            fillModuleLinkInfo(linkedWorkItem, workitem, role, targetWorkItem);
                        } catch (URISyntaxException e) {
                            logger.error(e.getMessage(), e);
                        }
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Both flags are worked out by ModulesDataProvider from the source item, the role and the
     * target item. Callers choose which item is the source; back links pass the other item as
     * source.
     */
    public void fillModuleLinkInfo(JSLinkedWorkItem linkedWorkItem, IWorkItem workItemFrom, ILinkRoleOpt role, IWorkItem workItemTo) {
        linkedWorkItem.isModuleStructureLink = ModulesDataProvider.isModuleStructureLink(workItemFrom, role, workItemTo);
        linkedWorkItem.isDerivedFromLink = ModulesDataProvider.isDerivedFromLink(workItemFrom, role, workItemTo);
    }

    /**
     * Comments are never allowed on a revision object; otherwise the item's own comment permission
     * decides.
     */
    private boolean canCommentWorkItems() {
        if (!isNotRevisionObject()) {
            return false;
        }
        return getWorkitem().can().comment();
    }

    /**
     * Ignores the incoming collection and reads the linked revisions directly from the work item.
     * The revisions editor is set whether or not editor info was requested.
     */
    private void transformLinkedRevisionsToJS(IJSUIObject jsObject, String fieldId, boolean addEditorInfo, boolean addAllowedValues, IListType type, Collection collection) {
        ArrayList<JSRevision> result = new ArrayList<JSRevision>();
        IWorkItem workitem = getWorkitem();
        jsObject.setEditorEnum(fieldId, JSEditorEnum.JSRevisionsEditor);

        for (Object element : workitem.getLinkedRevisions()) {
            IRevision revision = (IRevision) element;
            JSRevision jsRevision = (JSRevision) transformToJS(revision, null, true, false, true);
            result.add(jsRevision);
        }

        jsObject.setValue(fieldId, result);
    }

    /**
     * Orders direct links for display. Readable, resolvable targets are sorted. Module structure
     * and derived-from links taken out by sortModuleLinks go first, and unresolved or unreadable
     * links keep their original order at the end. A null input returns null.
     */
    public List<ILinkedWorkItemStruct> sortLinkedItems(Collection<ILinkedWorkItemStruct> list) {

        if (list == null) {
            return null;
        }

        List<ILinkedWorkItemStruct> result = new ArrayList<ILinkedWorkItemStruct>();
        List<ILinkedWorkItemStruct> unresolved = new ArrayList<ILinkedWorkItemStruct>();

        for (ILinkedWorkItemStruct linkedWorkItemStruct : list) {
            if (linkedWorkItemStruct.getLinkedItem() != null &&
                    canReadInstance(linkedWorkItemStruct.getLinkedItem()) &&
                    !linkedWorkItemStruct.getLinkedItem().isUnresolvable()) {
                result.add(linkedWorkItemStruct);
            } else {
                unresolved.add(linkedWorkItemStruct);
            }
        }

        // Must run before the sort. sortModuleLinks removes the module links from result, so they
        // are not sorted a second time.
        List<ILinkedWorkItemStruct> moduleLinks = sortModuleLinks(result);

        // Sorts by link role sequence number, then target type sequence number, then id prefix,
        // then numeric id. Example: PRJ-9 comes before PRJ-10 because 9 - 10 < 0, and ABC-5 comes
        // before PRJ-1 because "ABC" sorts before "PRJ". If either role is missing, the pair
        // compares as 0.
        Collections.sort(result, new Comparator<ILinkedWorkItemStruct>() {
            public int compare(ILinkedWorkItemStruct o1, ILinkedWorkItemStruct o2) {
                int order1 = 0;
                int order2 = 0;

                if (o1 != null && o2 != null) {
                    ILinkRoleOpt linkRole1 = o1.getLinkRole();
                    ILinkRoleOpt linkRole2 = o2.getLinkRole();

                    if (linkRole1 != null && linkRole2 != null) {
                        order1 = linkRole1.getSequenceNumber();
                        order2 = linkRole2.getSequenceNumber();

                        if (order1 == order2) {

                            int itemType1 = 0;
                            int itemType2 = 0;

                            if (o1 != null && o1.getLinkedItem() != null && !o1.getLinkedItem().isUnresolvable() && o1.getLinkedItem().getType() != null) {
                                itemType1 = o1.getLinkedItem().getType().getSequenceNumber();
                            }

                            if (o2 != null && o2.getLinkedItem() != null && !o2.getLinkedItem().isUnresolvable() && o2.getLinkedItem().getType() != null) {
                                itemType2 = o2.getLinkedItem().getType().getSequenceNumber();
                            }

                            if (itemType1 == itemType2 && o1 != null && o2 != null) {

                                String prefix1 = getWIIdPrefix(o1.getLinkedItem().getId());
                                String prefix2 = getWIIdPrefix(o2.getLinkedItem().getId());
                                if (prefix1.equals(prefix2)) {
                                    int wiNumber1 = getWIIdNumber(o1.getLinkedItem().getId());
                                    int wiNumber2 = getWIIdNumber(o2.getLinkedItem().getId());
                                    return wiNumber1 - wiNumber2;
                                } else {
                                    return prefix1.compareTo(prefix2);
                                }
                            } else {
                                return itemType1 - itemType2;
                            }
                        } else {
                            return order1 - order2;
                        }
                    }
                }
                return order1 - order2;
            }
        });
        // Final order is module links, sorted links, then unresolved ones. Without a module, only
        // the sorted links and the unresolved ones are returned.
        if (moduleLinks != null) {
            moduleLinks.addAll(result);
            moduleLinks.addAll(unresolved);
            return moduleLinks;
        } else {
            result.addAll(unresolved);
            return result;
        }
    }

    /**
     * Returns null when the item is not in a module. Otherwise it removes the structure and
     * derived-from links from the given list. Those whose target is a direct child of this item's
     * structure node are returned first, in child order. The remaining ones follow in their
     * original order, which the LinkedHashMap keeps.
     */
    private List<ILinkedWorkItemStruct> sortModuleLinks(List<ILinkedWorkItemStruct> result) {
        IModule module = getWorkitem().getModule();
        List<ILinkedWorkItemStruct> moduleLinks = null;

        if (module != null) {
            final Map<IWorkItem, ILinkedWorkItemStruct> map = new LinkedHashMap<IWorkItem, ILinkedWorkItemStruct>();

            Iterator<ILinkedWorkItemStruct> iterator = result.iterator();
            while (iterator.hasNext()) {
                ILinkedWorkItemStruct link = iterator.next();

                if (link != null) {
                    IWorkItem linkedItem = link.getLinkedItem();
                    ILinkRoleOpt linkRole = link.getLinkRole();

                    if (linkedItem != null && (linkRole != null) &&
                            (ModulesDataProvider.isModuleStructureLink(getWorkitem(), linkRole, linkedItem) ||
                                    ModulesDataProvider.isDerivedFromLink(getWorkitem(), linkRole, linkedItem))) {

                        map.put(linkedItem, link);
                        iterator.remove();
                    }
                }
            }

            // Finds the structure node that holds this work item. When none is found, the module
            // links are returned only in their original order.
            IModule.IStructureNode structureNode = module.getRootNode().select(new IModule.IStructureNode.ISelector() {
                @Override
                public boolean select(IModule.IStructureNode node) {
                    if (node != null && (getWorkitem().equals(node.getWorkItem()))) {
                        return true;
                    }
                    return false;
                }
            });

            moduleLinks = new ArrayList<ILinkedWorkItemStruct>();
            if (structureNode != null) {
                List<IModule.IStructureNode> children = new ArrayList<IModule.IStructureNode>(structureNode.getChildren());
                if (children != null) {
                    for (IModule.IStructureNode child : children) {
                        if (child != null) {
                            ILinkedWorkItemStruct struct = map.remove(child.getWorkItem());
                            if (struct != null) {
                                moduleLinks.add(struct);
                            }
                        }
                    }
                }
            }

            moduleLinks.addAll(map.values());
        }

        return moduleLinks;
    }

    /**
     * Returns a sorted copy of the external links, or null for null input. Order is role sequence
     * number (0 when no role), then server name ignoring case, then id prefix and number as in
     * sortLinkedItems.
     */
    public List<IExternallyLinkedWorkItemStruct> sortExternallyLinkedItems(Collection<IExternallyLinkedWorkItemStruct> list) {

        if (list == null) {
            return null;
        }

        List<IExternallyLinkedWorkItemStruct> result = new ArrayList<IExternallyLinkedWorkItemStruct>();
        result.addAll(list);

        Collections.sort(result, new Comparator<IExternallyLinkedWorkItemStruct>() {
            public int compare(IExternallyLinkedWorkItemStruct o1, IExternallyLinkedWorkItemStruct o2) {

                if (o1 != null && o2 != null) {
                    ILinkRoleOpt linkRole1 = o1.getLinkRole();
                    ILinkRoleOpt linkRole2 = o2.getLinkRole();

                    int order1 = 0;
                    int order2 = 0;

                    if (linkRole1 != null) {
                        order1 = linkRole1.getSequenceNumber();
                    }
                    if (linkRole2 != null) {
                        order2 = linkRole2.getSequenceNumber();
                    }

                    if (order1 != order2) {
                        return order1 - order2;
                    }

                    IExternalWorkItemURI extLink1 = o1.getLinkedWorkItemURI();
                    IExternalWorkItemURI extLink2 = o2.getLinkedWorkItemURI();

                    // Server names are compared only when both are present; otherwise the
                    // comparison moves on to the work item id.
                    String server1 = extLink1.getServer();
                    String server2 = extLink2.getServer();

                    if (server1 != null && server2 != null) {
                        int comparison = server1.compareToIgnoreCase(server2);
                        if (comparison != 0) {
                            return comparison;
                        }
                    }

                    String prefix1 = getWIIdPrefix(extLink1.getWorkItemId());
                    String prefix2 = getWIIdPrefix(extLink2.getWorkItemId());
                    if (prefix1.equals(prefix2)) {
                        int wiNumber1 = getWIIdNumber(extLink1.getWorkItemId());
                        int wiNumber2 = getWIIdNumber(extLink2.getWorkItemId());
                        return wiNumber1 - wiNumber2;
                    } else {
                        return prefix1.compareTo(prefix2);
                    }

                }

                return 0;
            }
        });

        return result;
    }

    /**
     * Back links are added only for persisted items. Subclasses can override this to change that.
     */
    protected boolean addBackLinks() {
        return object.isPersisted();
    }

    /**
     * Test steps are rendered as HTML. A null FeatureSelection on an item with a type becomes an
     * empty selection object, marked as a variant when the type id equals
     * VariantConstants.VARIANT. All other structures go to the single-argument overload.
     */
    @Override
    protected Object transformStructValueToJS(IStructure structure, IStructType type) {
        if (type.getStructTypeId().equals("TestSteps")) {
            ITestSteps ts = (ITestSteps) structure;
            return transformTestSteps(ts);
        } else if (type.getStructTypeId().equals("FeatureSelection") && (structure == null) && (getWorkitem().getType() != null)) {
            // Variant
            String defProjectId = getDefinitionProjectId();
            return new JSFeatureSelection(getWorkitem().getProjectId(), defProjectId, getWorkitem().getId(),
                    VariantConstants.VARIANT.equals(ObjectUtils.notNull(getWorkitem().getType()).getId()));
        } else {
            return transformStructValueToJS(structure);
        }
    }

    /**
     * Builds the client object for each kind of structure a work item holds: work item links,
     * external links, OSLC links, hyperlinks, revisions, approvals, planning constraints, test
     * steps and feature selections. Anything else is passed to the superclass.
     */
    @Override
    public Object transformStructValueToJS(IStructure structure) {
        if (structure instanceof ILinkedWorkItemStruct) {
            ILinkedWorkItemStruct linkedWi = (ILinkedWorkItemStruct) structure;
            JSLinkRoleOpt role = (JSLinkRoleOpt) transformEnumValueToJS(linkedWi.getLinkRole());
            IWorkItem linkedItem = linkedWi.getLinkedItem();
            // The URI is read before the item may be swapped for a versioned instance, so the JS
            // link always carries the unversioned URI.
            String uri = linkedItem.getUri().toString();

            String revision = linkedWi.getRevision();
            if (revision != null && revision.trim().length() > 0) {
                linkedItem = (IWorkItem) dataService.getVersionedInstance(linkedItem.getUri(), revision);
            }
            // The linked item is rendered with only the LINKED_WI_FIELDS fields. Its autoSuspect
            // value is dropped, and assignee and status are replaced by rendered display values.
            JSWorkItem wi = (JSWorkItem) transformToJS(linkedItem, LINKED_WI_FIELDS, false, false, true);
            wi.removeValue("autoSuspect");

            replaceWithRenderedValue(wi, "assignee", false, false);
            replaceWithRenderedValue(wi, "status", false, true);
            return new JSLinkedWorkItem(role, uri, wi, linkedWi.isSuspect(), revision, false);
        } else if (structure instanceof IExternallyLinkedWorkItemStruct) {
            IExternallyLinkedWorkItemStruct linkedWi = (IExternallyLinkedWorkItemStruct) structure;
            JSLinkRoleOpt role = (JSLinkRoleOpt) transformEnumValueToJS(linkedWi.getLinkRole());
            IExternalWorkItemURI linkedWorkItemURI = linkedWi.getLinkedWorkItemURI();
            return new JSLinkedWorkItem(role, linkedWorkItemURI.getURI().toASCIIString(), linkedWorkItemURI.getWorkItemId(), linkedWorkItemURI.getServer());
        } else if (structure instanceof ILinkedOslcResourceStruct) {
            ILinkedOslcResourceStruct linkedWi = (ILinkedOslcResourceStruct) structure;

            // OSLC configuration is read through a new read-only transaction, not through the
            // injected service.
            IOslcService oslcServiceReadOnly = new ReadOnlyTransactionImpl().oslc();
            IOslcSemanticConfiguration oslcSemanticConfiguration = oslcServiceReadOnly.loadOslcSemanticConfiguration();
            IEnumOption linkRole = linkedWi.getLinkRole();

            // The source OSLC type is the mapping for this work item's type. Together with the
            // role id, it decides whether the stored link is a back link.
            QName sourceType = oslcServiceReadOnly.loadOslcMappingConfiguration(getWorkitem().getProject().getContextId())
                    .getTypeMappingByCydeviaType(ObjectUtils.notNull(getWorkitem().getType()).getId()).getOslcType();
            boolean isBackLink = oslcSemanticConfiguration.isBackLink(linkRole.getId(), sourceType);

            String oppositeName = null;

            Collection<IOslcLinkRoleMapping> linkRoleMappings = oslcServiceReadOnly.loadOslcMappingConfiguration(object.getContextId()).getLinkRoleMappings();
            IEnumeration enumeration = dataService.getEnumerationForKey("WorkItem", "linkedWorkItems.LIST.role", ContextId.getGlobalContextId("default"));

            // Takes the first mapping whose link property, formed from namespace and local part,
            // or whose reverse name equals the role id. Mappings that do not match are skipped;
            // without any match, the original role is kept.
            for (IOslcLinkRoleMapping oslcLinkRoleMapping : linkRoleMappings) {
                String fullyQualifiedOSLCLinkRole = oslcLinkRoleMapping.getOslcLinkProperty().getNamespaceURI() + oslcLinkRoleMapping.getOslcLinkProperty().getLocalPart();
                String fullyQualifiedOSLCLinkRoleReverseName = oslcSemanticConfiguration.getReverseNameForLinkName(fullyQualifiedOSLCLinkRole);
                if (!(linkRole.getId().equals(fullyQualifiedOSLCLinkRole) || linkRole.getId().equals(fullyQualifiedOSLCLinkRoleReverseName))) {
                    continue;
                }
                IEnumOption enumOption = enumeration.wrapOption(oslcLinkRoleMapping.getLinkRole());
                // The label is the mapped enum option's name. Without a name, back links use the
                // reverse OSLC name and other links use the forward name. For back links, an
                // oppositeName property on the option overrides both.
                String linkRoleName = enumOption.getName() != null ? enumOption.getName() : (isBackLink ? fullyQualifiedOSLCLinkRoleReverseName : fullyQualifiedOSLCLinkRole);

                oppositeName = enumOption.getProperty("oppositeName");
                if (isBackLink && (oppositeName != null)) {
                    linkRoleName = oppositeName;
                }
                // A new option replaces the raw role so that transformEnumValueToJS uses the
                // computed label, with the original role id kept.
                linkRole = new EnumOption("oslc-link-role", linkRole.getId(), linkRoleName, 0, false);
                break;
            }

            JSEnumOption role = transformEnumValueToJS(linkRole);
            JSLinkRoleOpt roleOpt = new JSLinkRoleOpt(role.getId(), role.getLabel(), role.getIconUrl());

            if (isBackLink && (oppositeName != null)) {
                roleOpt.setOppositeName(oppositeName);
            }

            IOslcConfiguration oslcConfiguration = oslcServiceReadOnly.loadConfiguration();
            // The server name comes from the friend server configured for the resource URL, and
            // stays null when none matches.
            IFriendServerConfiguration friendServerConfiguration = oslcConfiguration.getFriendServerConfigurationByResourceUrl(linkedWi.getURI().toASCIIString());
            OslcLink oslcLink = new OslcLink(linkedWi.getURI().toASCIIString(), linkedWi.getLabel());
            String server = friendServerConfiguration != null ? friendServerConfiguration.getName() : null;
            return new JSLinkedOslcItem(roleOpt, linkedWi.getURI().toASCIIString(), linkedWi.getLabel(), server, oslcLink, isBackLink);
        } else if (structure instanceof IHyperlinkStruct) {
            IHyperlinkStruct hyperlink = (IHyperlinkStruct) structure;
            JSHyperlink result = new JSHyperlink();

            result.role = transformEnumValueToJS(hyperlink.getRole());

            // originalUri keeps the stored value. uri has repeated slashes removed and is
            // converted for the UI, falling back to the cleaned path if that throws. The
            // repository path is then derived from the repository URLs in the init data.
            if (hyperlink.getUri() != null) {
                result.originalUri = hyperlink.getUri().toString();
                String path = JSSharedUtil.removeMultipleSlashesFromUrl(hyperlink.getUri());
                try {
                    result.uri = getUrlForUi(path);
                } catch (Exception e) {
                    result.uri = path;
                }
                result.repositoryPath = JSHyperlink.findRepositoryPath(result.uri, InitDataProvider.getInitData().repositoryUrl, InitDataProvider.getInitData().repositoryUrlUI);
            }

            return result;
        } else if (structure instanceof ILinkedRevisionStruct) {
            ILinkedRevisionStruct revision = (ILinkedRevisionStruct) structure;
            JSRevision result = null;

            // A resolvable revision is fully rendered with its view URL, repository id and
            // repository name. An unresolvable one keeps only its name. The message is set in both
            // cases when it is non-blank.
            IRevision revisionObj = dataService.getRevision(revision.getRepositoryName(), revision.getRevision());
            if (!revisionObj.isUnresolvable()) {
                result = (JSRevision) this.transformToJS(revisionObj, true);
                result.viewURL = revisionObj.getViewURL();
                result.repoId = revision.getRepositoryName();
                IExternalRepositoryProviderRegistry registry = (IExternalRepositoryProviderRegistry) PlatformContext.getPlatform().lookupService(IExternalRepositoryProviderRegistry.class);
                IExternalRepositoryProvider.IExternalRepository repo = registry.getRepositoryByUniqueId(result.repoId);

                if (repo != null) {
                    result.repoLabel = repo.getConfiguration().getName();
                }
            } else {
                result = new JSRevision();
                result.setName(revision.getRevision());
            }
            if (revision.getMessage() != null && revision.getMessage().trim().length() > 0) {
                result.setMessage(revision.getMessage());
            }
            return result;
        } else if (structure instanceof IApprovalStruct) {
            IApprovalStruct approval = (IApprovalStruct) structure;
            JSEnumOption state = transformEnumValueToJS(approval.getStatus());
            JSUser user = (JSUser) transformToJS(approval.getUser(), true);
            return new JSApproval(state, user);
        } else if (structure instanceof IPlanningConstraintStruct) {
            IPlanningConstraintStruct constraint = (IPlanningConstraintStruct) structure;
            JSPlanningConstraint result = new JSPlanningConstraint();
            result.date = constraint.getDate() != null ? new JSDate(constraint.getDate()) : null;
            result.constraint = transformEnumValueToJS(constraint.getConstraint());
            return result;
        } else if (structure instanceof ITestSteps) {
            return transformTestSteps((ITestSteps) structure);
        } else if (structure instanceof IFeatureSelection) {
            IFeatureSelection featureSelection = (IFeatureSelection) structure;
            // Only selections with both a linked feature and a selection type are added, keyed by
            // the feature's URI and the type id.
            boolean isVariantItem = getWorkitem().getType() != null &&
                    VariantConstants.VARIANT.equals(ObjectUtils.notNull(getWorkitem().getType()).getId());
            String defProjectId = getDefinitionProjectId();
            JSFeatureSelection result = new JSFeatureSelection(getWorkitem().getProjectId(), defProjectId, getWorkitem().getId(), isVariantItem);
            result.setRevisionNumber(getWorkitem().getRevision());

            for (IFeatureSelectionItem link : featureSelection.getSelections()) {
                if (link.getLinkedFeature() != null && link.getSelectionType() != null) {
                    IWorkItem linkedFeature = ObjectUtils.notNull(link.getLinkedFeature());
                    IEnumOption type = ObjectUtils.notNull(link.getSelectionType());
                    result.addLink(linkedFeature.getUri().toString(), type.getId());
                }
            }
            return result;
        } else {
            return super.transformStructValueToJS(structure);
        }
    }

    /**
     * Renders test steps as JSText. Whether the steps are read-only is decided from the current UI
     * role. When the item has no steps, the project's test step keys are used to build the table.
     * The HTML then goes through renderDescription before being wrapped.
     */
    public Object transformTestSteps(ITestSteps testSteps) {
        IWorkItem wi = getWorkitem();
        String uiRole = ServerUiContext.getInstance().currentUiRole();
        boolean readOnlyTestSteps = new ReadOnlyFieldsImpl(wi, uiRole).hasReadOnlyTestSteps();
        String html;
        if (testSteps != null) {
            html = TestStepsUtils.toHtml(testSteps, readOnlyTestSteps);
        } else {
            html = TestStepsUtils.toHtml(getTestingService().getTestStepsKeys(wi.getProjectId()), readOnlyTestSteps);
        }
        return new JSText(wi.renderDescription(Text.html(html), null).getContent(), true, false);
    }

    /**
     * Chooses the allowed values list by reference prototype or field id, checked in that order.
     * Approvals and work records return combined objects directly. Other matches pass their list
     * to handleReferenceAllowedValues, and anything unmatched goes to the superclass.
     */
    @Override
    public IAllowedValues getReferenceAllowedValues(String fieldId, IReferenceType type, boolean allowLazyLoading, boolean sharedValues) {
        String referencePrototype = type != null ? type.getPrototype() : null;
        List list = null;
        if ("TimePoint".equals(referencePrototype)) {
            // For TimePoint and Category the field id is cleared before the list is handled, and
            // for assignee the prototype is cleared.
            fieldId = null;
            list = getWorkitem().getProject().getNotClosedTimePoints();
        } else if ("assignee".equals(fieldId)) {
            referencePrototype = null;
            fieldId = "assignee";
            list = getWorkitem().getAllowedAssignees();
        } else if ("Category".equals(referencePrototype)) {
            fieldId = null;
            list = getWorkitem().getProject().getCategories();
        } else if ("approvals".equals(fieldId)) {
            // Approvers become the user part, with the current user added if missing. Status
            // options come from the full approval status enumeration. When there is no approver
            // list, the user part stays null.
            IAllowedValues users = null;
            IPObjectList userList = getWorkitem().getAllowedApprovers();
            if (userList != null) {
                users = handleReferenceAllowedValues(fieldId, referencePrototype, userList, allowLazyLoading, sharedValues);
                addCurrentUserIfNotIn(users);
            }

            IEnumeration enumeration = getWorkitem().getProject().getApprovalStatusEnum();
            List allOptions = enumeration.getAllOptions();

            return new ApprovalsAllowedValues((ArrayList) transformEnumCollectionToJS(allOptions), users);
        } else if ("workRecords".equals(fieldId)) {
            IAllowedValues users = null;
            // Work record users are the allowed assignees. The types are those available for the
            // item's type, and the work records configuration is attached.
            IPObjectList userList = getWorkitem().getAllowedAssignees();
            if (userList != null) {
                users = handleReferenceAllowedValues(fieldId, referencePrototype, userList, allowLazyLoading, sharedValues);
            }

            IEnumeration enumerationForKey = getWorkitem().getProject().getWorkRecordTypeEnum();
            List allOptions = enumerationForKey.getAvailableOptions(getWorkitem().getType());

            return new WorkRecordsAllowedValues((ArrayList) transformEnumCollectionToJS(allOptions), users, EnumerationDataProvider.getJSWorkRecordsConfig(getWorkitem()));
        } else if ("Plan".equals(referencePrototype)) {
            // Searches the open plans allowed for this project and type, sorted by due date and
            // then created.
            String query = PlanRequestUtil.getOpenAndAllowedTypePlansIncludeProjectSpanQuery(getWorkitem().getProjectId(), getWorkitem().getType().getId());
            list = trackerService.getPlanningManager().searchPlans(query, "dueDate created", -1);
        }
        if (list != null) {
            return handleReferenceAllowedValues(fieldId, referencePrototype, list, allowLazyLoading, sharedValues);
        }

        return super.getReferenceAllowedValues(fieldId, type, allowLazyLoading, sharedValues);
    }

    /**
     * Appends the current user to the allowed approvers unless a JSUser with the same id is
     * already there. A null container or null list is left unchanged.
     */
    private void addCurrentUserIfNotIn(@Nullable IAllowedValues users) {
        if (users == null || users.get() == null) {
            return;
        }
        JSUser currentUser = (JSUser) PObjectDataProvider.transformInstance(trackerService.getTrackerUser(securityService.getCurrentUser()), null, false, null, null, true, false, null);
        String currentUserId = currentUser.getId();
        for (IJSUIValue user : users.get()) {
            if (user instanceof JSUser) {
                String userId = ((JSUser) user).getId();
                if (userId != null && userId.equals(currentUserId)) {
                    return;
                }
            }

        }
        users.get().add(currentUser);
    }

    /**
     * Builds the pseudo user shown for automatic assignment, with AUTOASSIGN_ID and a localized
     * name. A new instance is returned on every call.
     */
    public static JSUser getAutoassignFakeUser() {
        JSUser autoassign = new JSUser();
        autoassign.setId(AUTOASSIGN_ID);
        autoassign.setName(Localization.getString("definition.automatic"));
        return autoassign;
    }

    // falls back to the work item's own project
    @Override
    protected SubterraURI resolveLinkedWIURI(JSLinkedWorkItem linkedWI, String projectId) {
        projectId = (projectId != null) ? projectId : getWorkitem().getProject().getId();
        return super.resolveLinkedWIURI(linkedWI, projectId);
    }

    /**
     * Adds one new element from the client to the work item, choosing the handler by field.
     * External OSLC items, other external links and internal links take different paths.
     * Approvals, hyperlinks and work records are checked before they are stored.
     */
    @Override
    protected void addElementToList(String fieldId, IType itemType, IJSListItem element) {
        if ("linkedWorkItems".equals(fieldId)) {
            JSLinkedWorkItem jsItem = (JSLinkedWorkItem) element;
            if (jsItem.isExternalLink) {
                if (element instanceof JSLinkedOslcItem) {
                    addLinkedOslcItem(jsItem);
                } else {
                    addExternallyLinkedWI(jsItem);
                }
            } else {
                addLinkedWI(jsItem);
            }

        } else if ("linkedRevisions".equals(fieldId)) {
            addLinkedRevision((JSRevision) element, itemType, fieldId);
        } else if ("externallyLinkedWorkItems".equals(fieldId)) {
            addExternallyLinkedWI((JSLinkedWorkItem) element);
        } else if ("linkedOslcResources".equals(fieldId)) {
            // ignore Oslc resources widget
        } else if ("comments".equals(fieldId)) {
            commentSaver.addComment((JSComment) element);
        } else if ("attachments".equals(fieldId)) {
            JSAttachment jsAtt = (JSAttachment) element;
            IWorkItem workitem = getWorkitem();
            attachmentSaver.save(jsAtt, (IWithAttachments) workitem, false);
        } else if ("approvals".equals(fieldId)) {
            JSApproval jsApp = (JSApproval) element;
            // Approvals without a user are ignored. Otherwise the struct is converted and its user
            // and status are set through setApprovalStatus.
            if (jsApp.user != null) {
                IApprovalStruct transformStructValueFromJS = (IApprovalStruct) transformStructValueFromJS(null, jsApp);
                getWorkitem().setApprovalStatus(transformStructValueFromJS.getUser(), transformStructValueFromJS.getStatus());
            }
        } else if ("hyperlinks".equals(fieldId)) {
            JSHyperlink jsHyp = (JSHyperlink) element;
            // A hyperlink is added only with a role and a non-empty URI.
            if (jsHyp.role != null && !JSSharedUtil.isEmptyString(jsHyp.uri)) {
                super.addElementToList(fieldId, itemType, element);
            }
        } else if ("workRecords".equals(fieldId)) {
            addWorkRecord((JSWorkRecord) element);
        } else {
            super.addElementToList(fieldId, itemType, element);
        }
    }

    /**
     * Only named revisions are linked, with the name trimmed.
     */
    private void addLinkedRevision(JSRevision element, IType itemType, String fieldId) {
        if (element.getName() != null) {
            getWorkitem().addLinkedRevision(element.repoId, element.getName().trim());
        }
    }

    /**
     * Incomplete records are ignored without an error: those missing user, date or time spent, and
     * those with zero time. The lock date is checked before the other values are converted. The
     * new record is saved right away, apart from the work item.
     */
    private void addWorkRecord(JSWorkRecord jsWorkRecord) {
        if (jsWorkRecord.getUser() != null && jsWorkRecord.getDate() != null && jsWorkRecord.getTimeSpent() != null &&
                !jsWorkRecord.getTimeSpent().isZero()) {

            IPrototype proto = dataService.getPrototype("WorkRecord");
            DateOnly date = (DateOnly) transformValueFromJS(proto.getKeyType("date"), jsWorkRecord.getDate());
            checkWorkRecordClosedDate(date);

            IUser user = (IUser) transformValueFromJS(proto.getKeyType("user"), jsWorkRecord.getUser());
            DurationTime timeSpent = (DurationTime) transformValueFromJS(proto.getKeyType("timeSpent"), jsWorkRecord.getTimeSpent());
            IWorkRecordTypeOpt type = (IWorkRecordTypeOpt) transformValueFromJS(proto.getKeyType("type"), jsWorkRecord.getType());
            String comment = (String) transformValueFromJS(proto.getKeyType("comment"), jsWorkRecord.getComment());

            IWorkRecord workRecord = getWorkitem().createWorkRecord(user, date, type, timeSpent, comment);
            workRecord.save();
        }
    }

    /**
     * Structure and derived-from links are skipped. A back link is stored on the other item,
     * pointing here, and that item is saved at once. A direct link is added to this item and saved
     * with it. A revision of "current" becomes the last change revision of the item the link
     * points to.
     */
    private void addLinkedWI(JSLinkedWorkItem linkedWI) {
        if (linkedWI.isModuleStructureLink || linkedWI.isDerivedFromLink) {
            // module structure and derived-from links are not added here
            return;
        }

        SubterraURI wiURI = getLinkedWIUri(linkedWI);
        if (wiURI != null) {
            IListType listType = (IListType) object.getPrototype().getKeyType("linkedWorkItems");
            IStructType structType = (IStructType) listType.getItemType();
            IEnumOption role = transformEnumValueFromJS((IEnumType) structType.getKeyType("role"), linkedWI.role);

            if (linkedWI.backLink) {
                IWorkItem wi = (IWorkItem) dataService.getInstance(wiURI);
                String revision = linkedWI.revision;
                if ("current".equals(linkedWI.revision)) {
                    revision = getLastChangeRevision(getWorkitem());
                }

                wi.addLinkedItem(getWorkitem(), (ILinkRoleOpt) role, revision, linkedWI.suspect);
                wi.save();
            } else {
                IPObject instance = dataService.getInstance(wiURI);
                if (instance != null) {
                    IWorkItem linkedWorkItem = (IWorkItem) instance;
                    String revision = linkedWI.revision;
                    if ("current".equals(linkedWI.revision)) {
                        revision = getLastChangeRevision(linkedWorkItem);
                    }
                    getWorkitem().addLinkedItem(linkedWorkItem, (ILinkRoleOpt) role, revision, linkedWI.suspect);
                }
            }
        }
    }

    /**
     * The entered id takes precedence over workitemURI as the source of the URI. A parse failure
     * throws a RuntimeException.
     */
    private void addExternallyLinkedWI(JSLinkedWorkItem linkedWI) {
        IListType listType = (IListType) object.getPrototype().getKeyType("externallyLinkedWorkItems");
        IStructType structType = (IStructType) listType.getItemType();
        IEnumOption role = transformEnumValueFromJS((IEnumType) structType.getKeyType("role"), linkedWI.role);
        URI uri;
        try {
            String uriStr = linkedWI.enteredWIID;
            if (ObjectUtils.emptyString(uriStr)) {
                uriStr = linkedWI.workitemURI;
            }
            uri = new URI(uriStr);
        } catch (URISyntaxException e) {
            throw new RuntimeException("Error parsing uri: " + linkedWI.workitemURI);
        }
        getWorkitem().addExternallyLinkedItem(uri, role);
    }

    /**
     * Adds a link to the OSLC resource described by the JS object.
     */
    private void addLinkedOslcItem(@NotNull JSLinkedWorkItem linkedWI) {
        IListType listType = (IListType) object.getPrototype().getKeyType("linkedOslcResources");
        IStructType structType = (IStructType) listType.getItemType();
        IEnumOption role = transformEnumValueFromJS((IEnumType) structType.getKeyType("role"), linkedWI.role);
        URI uri;
        try {
            // The same precedence as addExternallyLinkedWI applies. The work item id is passed
            // along with the URI and role.
            String uriStr = linkedWI.enteredWIID;
            if (ObjectUtils.emptyString(uriStr)) {
                uriStr = linkedWI.workitemURI;
            }
            uri = new URI(uriStr);
        } catch (URISyntaxException e) {
            throw new RuntimeException("Error parsing uri: " + linkedWI.workitemURI);
        }

        getWorkitem().addLinkedOslcResource(uri, role, linkedWI.workItemId);
    }

    /**
     * Removes the link to the OSLC resource described by the JS object and returns whether it was removed.
     */
    private boolean removeLinkedOslcItem(@NotNull JSLinkedWorkItem linkedWI) {
        IListType listType = (IListType) object.getPrototype().getKeyType("linkedOslcResources");
        IStructType structType = (IStructType) listType.getItemType();
        IEnumOption role = transformEnumValueFromJS((IEnumType) structType.getKeyType("role"), linkedWI.role);
        URI uri;
        try {
            String uriStr = linkedWI.enteredWIID;
            if (ObjectUtils.emptyString(uriStr)) {
                uriStr = linkedWI.workitemURI;
            }
            uri = new URI(uriStr);
        } catch (URISyntaxException e) {
            throw new RuntimeException("Error parsing uri: " + linkedWI.workitemURI);
        }

        // The boolean result is returned straight from removeElementFromList to the caller.
        return getWorkitem().removeLinkedOslcResource(uri, role);
    }

    /**
     * Resolves the target URI in order: the entered id, then workitemURI, then the nested work
     * item's URI. It returns null when none is set. An entered id that cannot be resolved throws a
     * localized user-facing error, and bad URIs throw RuntimeException.
     */
    public SubterraURI getLinkedWIUri(JSLinkedWorkItem linkedWI) {
        SubterraURI wiURI = null;
        if (linkedWI.enteredWIID != null && linkedWI.enteredWIID.length() > 0) {
            wiURI = resolveLinkedWIURI(linkedWI, getWorkitem().getProjectId());
            if (wiURI == null) {
                // the entered work item can't be resolved
                throw new UserFriendlyRuntimeException(Localization.getString("richtext.validationbar.message.linkedItemDoesNotExist", linkedWI.enteredWIID));
            }
        } else if (linkedWI.workitemURI != null) {
            try {
                wiURI = SubterraURI.getSubterraURI(linkedWI.workitemURI);
            } catch (URISyntaxException e) {
                throw new RuntimeException("Error parsing uri: " + linkedWI.workitemURI);
            }
        } else if (linkedWI.workitem != null && linkedWI.workitem.getUri() != null) {
            try {
                wiURI = SubterraURI.getSubterraURI(linkedWI.workitem.getUri());
            } catch (URISyntaxException e) {
                throw new RuntimeException("Error parsing uri: " + linkedWI.workitem.getUri());
            }
        }
        return wiURI;
    }

    /**
     * OSLC links and back links are removed here. External non-OSLC links are redirected to the
     * externallyLinkedWorkItems field before the back-link check. Linked revisions, work records
     * and attachments have their own handling, and other fields go to the superclass.
     */
    @Override
    protected boolean removeElementFromList(String fieldId, IType itemType, IJSListItem element) {

        if ("linkedWorkItems".equals(fieldId)) {
            JSLinkedWorkItem jsLinkedWorkItem = (JSLinkedWorkItem) element;

            if (jsLinkedWorkItem.isExternalLink) {
                if (jsLinkedWorkItem instanceof JSLinkedOslcItem) {
                    return removeLinkedOslcItem(jsLinkedWorkItem);
                } else {
                    fieldId = "externallyLinkedWorkItems";
                }
            }

            if (jsLinkedWorkItem.backLink) {
                return removeBackLink(jsLinkedWorkItem);
            }
        }

        // Uses the revision name, or its unresolvable label when there is no name. It returns true
        // even when neither is set and nothing is removed.
        if ("linkedRevisions".equals(fieldId)) {
            JSRevision revision = (JSRevision) element;
            String rev = revision.getName();
            if (rev == null) {
                rev = revision.getUnresolvableLabel();
            }
            if (rev != null) {
                getWorkitem().removeLinkedRevision(revision.repoId, rev);
            }
            return true;
        } else if ("workRecords".equals(fieldId)) {
            JSWorkRecord jsWorkRecord = (JSWorkRecord) element;
            // The record is resolved before its date is read, so the lock check sees the stored
            // date. A locked record throws before deletion.
            IWorkRecord workRecord = (IWorkRecord) transformValueFromJS(itemType, jsWorkRecord);
            workRecord.resolve();
            checkWorkRecordClosedDate(workRecord.getDate());
            getWorkitem().deleteWorkRecord(workRecord);
            return true;
        } else if ("attachments".equals(fieldId)) {
            // The attachment object itself is deleted through the data service. Both checked
            // exceptions are wrapped in RuntimeException.
            JSAttachment att = (JSAttachment) element;
            try {
                dataService.delete((IPObject) dataService.getInstance(SubterraURI.getSubterraURI(att.getUri())));
                return true;
            } catch (ReadOnlyException e) {
                throw new RuntimeException(e);
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }
        } else {
            return super.removeElementFromList(fieldId, itemType, element);
        }
    }

    /**
     * Loads the other item of a back link from the nested work item's URI, or returns null when
     * there is no nested work item.
     */
    private IWorkItem getBackLinkedWI(JSLinkedWorkItem jsLinkedWorkItem) {
        if (jsLinkedWorkItem.workitem != null) {
            String uri = jsLinkedWorkItem.workitem.getUri();
            try {
                SubterraURI subterraURI = SubterraURI.getSubterraURI(uri);
                return (IWorkItem) dataService.getInstance(subterraURI);
            } catch (URISyntaxException e) {
                throw new RuntimeException(uri, e);
            }
        }
        return null;
    }

    /**
     * Removes the matching direct link on the other item and saves that item only when something
     * was removed. Returns false when the item cannot be found or no match exists.
     */
    private boolean removeBackLink(JSLinkedWorkItem jsLinkedWorkItem) {
        IWorkItem wi = getBackLinkedWI(jsLinkedWorkItem);
        if (wi != null) {
            JSLinkedWorkItem oposite = getOpositeJSLinkedWorkItem(jsLinkedWorkItem, wi);
            if (removeElementFromList(oposite, wi.getLinkedWorkItemsStructsDirect())) {
                wi.save();
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the direct-link view of a back link. The clone points at this work item and has
     * backLink cleared, so it matches entries in the other item's direct list.
     */
    protected JSLinkedWorkItem getOpositeJSLinkedWorkItem(JSLinkedWorkItem jsLinkedWorkItem, IWorkItem wi) {
        JSLinkedWorkItem clone = null;
        clone = jsLinkedWorkItem.myClone();
        clone.workitemURI = object.getUri().toString();
        clone.backLink = false;
        return clone;
    }

    /**
     * Throws a localized error when the date falls on or before the project's lock date. Example:
     * with lock date D, dates D and earlier are rejected and D+1 is accepted. A missing date or
     * lock date passes.
     */
    private void checkWorkRecordClosedDate(DateOnly date) {
        DateOnly closeDate = getWorkitem().getProject().getLockWorkRecordsDate();
        if ((closeDate != null) && (date != null)) {
            if (closeDate.compareTo(date) >= 0) {
                throw new UserFriendlyRuntimeException(Localization.getString("form.workitem.message.workRecordsLocked", closeDate.toString()));
            }
        }
    }

    @Override
    protected void modifyElementInList(String fieldId, IType itemType, IJSListItem element) {
        if ("linkedWorkItems".equals(fieldId)) {
            JSLinkedWorkItem linkedWI = (JSLinkedWorkItem) element;

            modifyLinkedWIInList(fieldId, itemType, linkedWI);

        } else if ("approvals".equals(fieldId)) {

            // Updates only the status of the first approval that matches; user and other fields
            // are left as they are.
            JSApproval approval = (JSApproval) element;
            List list = (List) object.getValue(fieldId);
            if (list != null) {
                for (Object item : list) {
                    if (isTheSameListItem(item, element)) {
                        IApprovalStruct struct = (IApprovalStruct) item;
                        IApprovalStruct transformStructValueFromJS = (IApprovalStruct) transformStructValueFromJS(null, approval);
                        struct.setStatus(transformStructValueFromJS.getStatus());
                        break;
                    }
                }
            }

        } else {
            super.modifyElementInList(fieldId, itemType, element);
        }
    }

    /**
     * When the role is unchanged, suspect and revision are updated in place. For back links this
     * is done on the other item, which is saved only if a match is found. When the role has
     * changed, the link is removed and added again, and external links are redirected to their own
     * field first.
     */
    protected void modifyLinkedWIInList(String fieldId, IType itemType, JSLinkedWorkItem linkedWI) {
        if (JSSharedUtil.areEqual(linkedWI.role, linkedWI.oldRole)) {
            if (linkedWI.backLink) {
                IWorkItem wi = getBackLinkedWI(linkedWI);
                if (wi != null) {
                    JSLinkedWorkItem oposite = getOpositeJSLinkedWorkItem(linkedWI, wi);
                    if (modifyLinkedWIInList(oposite, (List) wi.getLinkedWorkItemsStructsDirect())) {
                        wi.save();
                    }
                }
            } else {
                modifyLinkedWIInList(linkedWI, (List) object.getValue(fieldId));
            }
        } else {
            if (linkedWI.isExternalLink) {
                fieldId = "externallyLinkedWorkItems";
            }
            // For back links the add runs even if the removal found nothing, so a role change
            // always results in a new link.
            if (removeElementFromList(fieldId, itemType, linkedWI) || linkedWI.backLink) {
                addElementToList(fieldId, itemType, linkedWI);
            }
        }
    }

    /**
     * Updates the first struct that matches and returns true. Returns false for a null list or
     * when nothing matches.
     */
    protected boolean modifyLinkedWIInList(JSLinkedWorkItem linkedWI, List list) {
        if (list != null) {
            for (Object item : list) {
                if (isTheSameListItem(item, linkedWI)) {
                    updateLinkedWI(linkedWI, (ILinkedWorkItemStruct) item);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies suspect and revision from the client. "current" is turned into the target's last
     * change revision.
     */
    protected void updateLinkedWI(JSLinkedWorkItem linkedWI, ILinkedWorkItemStruct struct) {
        struct.setSuspect(linkedWI.suspect);
        String revision = linkedWI.revision;
        if ("current".equals(revision)) {
            IWorkItem wi = struct.getLinkedItem();
            revision = getLastChangeRevision(wi);
        }
        struct.setRevision(revision);
    }

    /**
     * Returns the revision of the last history entry. When history is null or empty, it falls back
     * to the item's data revision.
     */
    private String getLastChangeRevision(IWorkItem wi) {
        IPObjectList history = wi.getDataSvc().getObjectHistory(wi);
        if (history != null && history.size() > 0) {
            IPObject lastChanged = (IPObject) history.get(history.size() - 1);
            return lastChanged.getRevision();
        }
        return wi.getDataRevision();
    }

    @Override
    public List getAvailableTableColumns() {
        // we do not support tables in WorkItems now
        return null;
    }

    /**
     * Handles votes, watches, planningConstraints and plannedIn, and passes other fields to the
     * superclass. Vote and watch entries are matched to users by id. Each entry with an id saves
     * its tracker user, even when it is marked neither added nor removed.
     */
    @Override
    protected void updateFieldFromJS(String fieldId, IType keyType, Object value) {

        boolean votes = "votes".equals(fieldId);
        if (votes || "watches".equals(fieldId)) {
            List list = (List) value;
            IWorkItem wi = getWorkitem();
            for (Iterator iter = list.iterator(); iter.hasNext();) {
                JSUser element = (JSUser) iter.next();
                if ((element != null) && (element.getId() != null)) {
                    IUser user = projectService.getUser(element.getId());
                    ITrackerUser trackerUser = trackerService.getTrackerUser(user);

                    if (element.isAdded()) {
                        if (votes) {
                            trackerUser.vote(wi);
                        } else {
                            trackerUser.doWatchItem(wi);
                        }
                    } else if (element.isRemoved()) {
                        if (votes) {
                            trackerUser.unvote(wi);
                        } else {
                            trackerUser.stopWatchingItem(wi);
                        }
                    }
                    trackerUser.save();
                }
            }

        } else if ("planningConstraints".equals(fieldId)) {
            // Empties the stored list, then adds one constraint only when both the constraint and
            // the date are set. Example: a client value without a date leaves the list empty.
            IListType listType = (IListType) keyType;
            List list = (List) object.getValue(fieldId);

            // at most one value is kept
            while (!list.isEmpty()) {
                list.remove(0);
            }

            JSPlanningConstraint constraint = (JSPlanningConstraint) value;
            if (constraint != null && constraint.constraint != null && constraint.date != null) {
                list.add(transformValueFromJS(listType.getItemType(), value));
            }
        } else if ("plannedIn".equals(fieldId)) {
            updatePlannedIn(value);
        } else {
            super.updateFieldFromJS(fieldId, keyType, value);
        }
    }

    /**
     * Null input is ignored. For each plan marked added, a record for this item is added. For each
     * plan marked only removed, every record of this item is removed. Each changed plan is saved
     * separately, and an entry marked both added and removed is treated as added.
     */
    private void updatePlannedIn(Object value) {
        if (value == null) {
            return;
        }

        //if record removed - remove it, if added - add
        List<JSPlan> jsPlans = (List<JSPlan>) value;
        for (JSPlan jsPlan : jsPlans) {
            if (jsPlan != null && (jsPlan.isAdded() || jsPlan.isRemoved())) {
                IPlan plan = (IPlan) dataService.getInstance(SubterraURI.fromString(jsPlan.getUri()));

                if (!jsPlan.isAdded()) {
                    List<IPlanRecord> records = plan.getRecords();
                    for (Iterator iterator = records.iterator(); iterator.hasNext();) {
                        IPlanRecord record = (IPlanRecord) iterator.next();
                        if (getWorkitem().equals(record.getItem())) {
                            iterator.remove();
                        }
                    }
                } else {
                    plan.addRecord(getWorkitem());
                }
                plan.save();
            }
        }
    }

    /**
     * Only for the default field list (no explicit ids, not limited to rendering): votes and
     * watches are added, and module and externallyLinkedWorkItems are taken out.
     */
    @Override
    protected List getActualFieldIds(List fieldIds, boolean onlyFieldsForRendering, boolean readOnly) {
        List result = super.getActualFieldIds(fieldIds, onlyFieldsForRendering, readOnly);
        if ((fieldIds == null) && !onlyFieldsForRendering) {
            result.add("votes");
            result.add("watches");
            result.remove("module");
            result.remove("externallyLinkedWorkItems");
        }
        return result;
    }

    /**
     * Calls removeDuplicateItems with JSUser ids and unresolvable flags, and passes the ids of the
     * item's current assignees.
     */
    @Nullable
    private List<IJSListItem> removeDuplicateUsers(@Nullable List<IJSListItem> list) {
        return removeDuplicateItems(list, new AbstractTransformer.IListItemDataProvider() {
            @Override
            @NotNull
            public String getId(@NotNull IJSListItem object) {
                return ((JSUser) object).getId();
            }

            @Override
            public boolean isUnresolvable(@NotNull IJSListItem object) {
                return ((JSUser) object).isUnresolvable();
            }
        }, getExistingAssigneeIds());
    }

    /**
     * Collects the ids of the current assignees, giving an empty set when there are none.
     */
    @NotNull
    private Set<String> getExistingAssigneeIds() {
        IPObjectList assignees = getWorkitem().getAssignees();
        Set<String> assigneeIds = new HashSet<String>();
        if (assignees != null) {
            for (Object object : assignees) {
                IUser user = (IUser) object;
                assigneeIds.add(user.getId());
            }
        }
        return assigneeIds;
    }

    /**
     * Resolution is always shown read-only in renderings that request editor info or allowed
     * values.
     */
    @Override
    protected void transformEnumToJS(IJSUIObject jsObject, String fieldId, boolean addEditorInfo, boolean addAllowedValues, IEnumType type, IEnumOption value, String uiRole) {
        super.transformEnumToJS(jsObject, fieldId, addEditorInfo, addAllowedValues, type, value, uiRole);
        if ("resolution".equals(fieldId)) {
            if (addEditorInfo || addAllowedValues) {
                jsObject.setReadOnly("resolution");
            }
        }
    }

    /**
     * Applies a client edit. The order of steps matters for several fields. Project and type are
     * set before the generic update. Watches, votes, status, assignees, attachments and rich text
     * are taken out of jsObject so the superclass does not process them. Assignees, the workflow
     * action and suspect handling run after the superclass update.
     */
    @Override
    public void updateFromJS(IJSUIObject jsObject) {
        TransformerContext transformerContext = TransformerContext.getLocalInstance();
        if (transformerContext != null && jsObject instanceof JSWorkItem) {
            // carry the restricted bulk edit mode of the work item into the transformer context
            transformerContext.restrictedBulkEditMode = ((JSWorkItem) jsObject).restrictedBulkEditMode;
        }
        jsObject.removeValue("location");

        // For a new item, project and type are applied first and removed from the JS object.
        if (!object.isPersisted()) {
            updateFieldFromJS("project", object.getPrototype().getKeyType("project"), jsObject.removeValue("project"));
            updateFieldFromJS("type", object.getPrototype().getKeyType("type"), jsObject.removeValue("type"));

        } else {
            // For a stored item, a changed type also updates its document node. The node gets the
            // index of the first rendering layout whose type equals the new type id, and the
            // module is saved.
            JSEnumOption newType = (JSEnumOption) jsObject.removeValue("type");
            if (newType != null) {
                updateFieldFromJS("type", object.getPrototype().getKeyType("type"), newType);
                if (getWorkitem().isPersisted()) {
                    IModule module = getWorkitem().getModule();
                    if (module != null) {
                        IModule.IStructureNode structureNodeOfWI = module.getStructureNodeOfWI(getWorkitem());
                        if (structureNodeOfWI != null) {
                            List<IModule.IRenderingLayoutStruct> layouts = module.getRenderingLayouts();
                            for (IModule.IRenderingLayoutStruct layout : layouts) {
                                if (layout.getType().equals(newType.getId())) {
                                    structureNodeOfWI.updateWorkItemLayout(layouts.indexOf(layout));
                                    module.save();
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Vote and watch changes are applied here. Their values are removed inside the helpers.
        if (jsObject.getValue("watches") != null) {
            updateWatches(jsObject);
        }
        if (jsObject.getValue("votes") != null) {
            updateVotes(jsObject);
        }

        Object autoSuspect = jsObject.removeValue("autoSuspect");
        Integer wfAction = null;
        // An Integer status, or a JSWorkflowAction that is not a plain status, is taken as a
        // workflow action id and removed. The action runs only after every field is updated.
        Object status = jsObject.getValue("status");
        if (status instanceof Integer) {
            wfAction = (Integer) jsObject.removeValue("status");
        } else if (status instanceof JSWorkflowAction && !((JSWorkflowAction) status).isStatus()) {
            jsObject.removeValue("status"); // do not transform to enum option.
            wfAction = ((JSWorkflowAction) status).actionId;
        }

        // Assignees are kept back until after the superclass update so the autoassign pseudo user
        // can be handled.
        List<IJSListItem> assignees = (List<IJSListItem>) jsObject.removeValue("assignee");

        List attachements = (List) jsObject.removeValue("attachments");
        List attachements2 = new ArrayList();
        Map attachementsNotPersisted = new HashMap();

        if (attachements != null) {
            for (Iterator iter = attachements.iterator(); iter.hasNext();) {
                JSAttachment att = (JSAttachment) iter.next();
                IDocument containingDocument = trackerService.getDocumentsManager().getContainingDocument(getWorkitem());
                // Marks the edit as coming from a live document when the form scope has a DS path
                // that is not a modules path. Both this and a containing document switch the
                // saver's third argument on.
                boolean liveDoc = ((JSWorkItem) jsObject).scope != null && ((JSWorkItem) jsObject).scope.getDSPath() != null &&
                        !PortalService.getPortal().isModulesPath(((JSWorkItem) jsObject).scope.getDSPath());
                // Newly added attachments are saved and recorded by uploadedFileId so rich text
                // can map temporary file names. They are left out of the list passed on.
                if (att.isAdded()) {
                    IAttachmentBase attachment = attachmentSaver.save(att, (IWithAttachments) getWorkitem(), containingDocument != null || liveDoc);
                    if (attachment != null) {
                        attachementsNotPersisted.put(att.uploadedFileId, attachment);
                    }
                } else if (att.uploadedFileId != null) {
                    attachmentSaver.save(att, (IWithAttachments) getWorkitem(), containingDocument != null || liveDoc);
                    attachements2.add(att);

                } else if (att.getValue("isTitleUpdate") != null) {
                    attachmentSaver.save(att, (IWithAttachments) getWorkitem(), containingDocument != null || liveDoc);
                    attachements2.add(att);
                } else {
                    attachements2.add(att);
                }
            }
        }
        jsObject.setValue("attachments", attachements2);

        JSWorkItem jsWorkItem = (JSWorkItem) jsObject;
        // Changed attachments of the containing module are saved to that module.
        SingleModelObjectAttachments<DocumentReference> moduleAttachments = jsWorkItem.moduleAttachemnts;
        if (moduleAttachments != null) {
            ModuleHandlerAttachments.saveAttachments(moduleAttachments.changedAttachments(), ((IWithAttachments) trackerService.getModuleManager().getContainingModule(getWorkitem())));
        }

        Object testStepsValue = null;
        // The field ids are copied because the loop removes values from jsObject while iterating.
        List<String> fieldIds = new ArrayList<String>(jsObject.getFieldIds());
        for (Object element : fieldIds) {
            String key = (String) element;

            if ("_internal_testSteps".equals(key)) {
                testStepsValue = jsObject.removeValue(key);
            } else {
                Object value = jsObject.getValue(key);
                if (value instanceof JSText) {
                    JSText richCustomField = (JSText) value;
                    if (richCustomField.isHtml()) {
                        // HTML rich text fields are saved before the superclass update, using the
                        // map of attachments saved above, and are removed so the superclass skips
                        // them.
                        updateRichTextField(key, jsObject.removeValue(key), getWorkitem(), attachementsNotPersisted, (JSWorkItem) jsObject);
                    }
                }
            }
        }

        super.updateFromJS(jsObject);

        // Test steps are written only after the superclass update.
        if (testStepsValue != null) {
            updateRichTextField("_internal_testSteps", testStepsValue, getWorkitem(), attachementsNotPersisted, (JSWorkItem) jsObject);
        }

        // Every autoassign entry is removed. Auto-assignment runs if any of them is not marked
        // removed, after the remaining assignees are deduplicated and stored.
        if (assignees != null) {
            boolean doAutoassign = false;
            for (Iterator iter = assignees.iterator(); iter.hasNext();) {
                JSUser user = (JSUser) iter.next();
                if ((user == null) || !AUTOASSIGN_ID.equals(user.getId())) {
                    continue;
                }
                doAutoassign = doAutoassign || !user.isRemoved();
                iter.remove();
            }
            super.updateFieldFromJS("assignee", object.getPrototype().getKeyType("assignee"), removeDuplicateUsers(assignees));
            if (doAutoassign) {
                getWorkitem().doAutoAssign();
            }
        }

        if (wfAction != null) {
            getWorkitem().performAction(wfAction);
        }
        // doAutoSuspect runs only when the flag came back and the JS item has a URI. Otherwise
        // derived items are marked suspect.
        if ((autoSuspect != null) && (((JSWorkItem) jsObject).getUri() != null)) {
            getWorkitem().doAutoSuspect();
        } else {
            getWorkitem().doSuspectDerivedItems();
        }
    }

    /**
     * Saves one rich text value after turning its HTML into the saved form. "_internal_testSteps"
     * is mapped to the project's test steps custom field when one exists. Custom fields of test
     * steps type are parsed from HTML; every other key is stored as HTML text.
     */
    public static void updateRichTextField(String key, Object value, IWorkItem workItem, Map notPersistedAttachements, JSWorkItem jsWorkItem) {
        if (value instanceof JSText) {
            JSText desc = (JSText) value;
            String htmlToSave = transfromRichTextForSave(desc, workItem, notPersistedAttachements, jsWorkItem);

            if ("_internal_testSteps".equals(key)) {
                ICustomField testSteps = TestStepsUtils.getTestStepsCustomField(workItem);
                if (testSteps != null) {
                    key = testSteps.getId();
                }
            }
            if (workItem.getCustomFieldsList().contains(key) && TypeHelper.isTestSteps(workItem.getCustomFieldPrototype(key).getType())) {
                workItem.setCustomField(key, TestStepsUtils.fromHtml(workItem, htmlToSave));
            } else {
                workItem.setValue(key, Text.html(htmlToSave));
            }
        }
    }

    /**
     * Creates the rendering context used when saving rich text of a work item.
     *
     * @param workItem                source work item
     * @param notPersistedAttachments attachments not persisted yet, keyed by their temporary file name
     * @return rendering context for save
     */
    public static @NotNull
    RichTextRenderingContext createRenderingContextForSave(final @NotNull IWorkItem workItem, final @NotNull Map<String, IAttachment> notPersistedAttachments) {
        // A new read-only transaction backs both the field renderer and the work item reference.
        final ReadOnlyTransactionImpl transaction = new ReadOnlyTransactionImpl();
        FieldRichTextRenderer renderer = new ServerFieldRichTextRenderer(transaction);

        DocumentReference documentReference = null;
        WorkItemReference workItemReference = transaction.workItems().getBy().oldApiObject(workItem).getReference();
        IModule module = workItem.getModule();
        // A document reference is set as the main object only when the item's module resolves;
        // otherwise it stays null.
        if (module != null && !module.isUnresolvable()) {
            documentReference = new ProxyDocument(module, transaction).getReference();
        }

        RichTextRenderingContext context = new RichTextRenderingContext(ServerUiContext.getInstance(), RichTextRenderTarget.SAVE)
                .setMainObjectReference(documentReference);
        context.dle().setFieldRenderer(renderer);
        context.setTransaction(transaction);
        context.dle().setCurrentWorkItemReference(workItemReference);
        // Each temporary file name is mapped to the stored attachment's object name. Example: temp
        // name t saved as attachment n lets references to t be rendered as n.
        for (String tempFileName : notPersistedAttachments.keySet()) {
            IAttachment attachment = notPersistedAttachments.get(tempFileName);
            context.addAttachmentName(tempFileName, attachment.getLocalId().getObjectName());
        }
        return context;
    }

    /**
     * Returns "" for null or blank HTML. Otherwise it parses the HTML, cleans the tree and renders
     * it with the SAVE target.
     */
    @NotNull
    private static String transfromRichTextForSave(@NotNull JSText value, @NotNull IWorkItem workItem, @NotNull Map notPersistedAttachements, @NotNull JSWorkItem jsWorkItem) {
        String html = value.getText();

        if (html == null || StringUtils.isEmptyTrimmed(html)) {
            return "";
        }

        // parse html to tree of nodes
        RichTextFragment fragment = ServerRichTextUtils.parseHtmlToRichTextFragment(html);

        // clean up the parsed tree before saving
        fragment.cleanUp();

        RichTextRenderingContext renderingContext = createRenderingContextForSave(workItem, notPersistedAttachements);

        // render to string using the save target
        HtmlBuilder builder = renderingContext.getRenderTarget().selectBuilderTarget(ServerUiContext.getInstance().createHtmlBuilderFor());
        HtmlFragmentBuilder fragmentBuilder = builder.appendFragment();
        fragment.render(fragmentBuilder, renderingContext);
        fragmentBuilder.finished();

        return builder.toString();
    }

    /**
     * Users are matched by URI and entries without one are skipped. A tracker user is saved only
     * when its entry is marked added or removed.
     */
    private void updateVotes(IJSUIObject jsObject) {
        List values = (List) jsObject.removeValue("votes");
        for (Iterator iter = values.iterator(); iter.hasNext();) {
            JSUser item = (JSUser) iter.next();
            if ((item == null) || (item.getUri() == null)) {
                continue;
            }

            ITrackerUser user = null;
            try {
                user = trackerService.getTrackerUser((IUser) dataService.getInstance(SubterraURI.getSubterraURI(item.getUri())));
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }

            if (user != null) {
                if (item.isAdded()) {
                    user.vote(getWorkitem());
                    user.save();
                } else if (item.isRemoved()) {
                    user.unvote(getWorkitem());
                    user.save();
                }
            }
        }
    }

    /**
     * Same pattern as updateVotes, using doWatchItem and stopWatchingItem.
     */
    private void updateWatches(IJSUIObject jsObject) {
        List values = (List) jsObject.removeValue("watches");
        for (Iterator iter = values.iterator(); iter.hasNext();) {
            JSUser item = (JSUser) iter.next();
            if ((item == null) || (item.getUri() == null)) {
                continue;
            }

            ITrackerUser user = null;
            try {
                user = trackerService.getTrackerUser((IUser) dataService.getInstance(SubterraURI.getSubterraURI(item.getUri())));
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }
            if (user != null) {
                if (item.isAdded()) {
                    user.doWatchItem(getWorkitem());
                    user.save();
                } else if (item.isRemoved()) {
                    user.stopWatchingItem(getWorkitem());
                    user.save();
                }
            }
        }
    }

    /**
     * No id constraints are added to work item forms.
     */
    @Override
    protected boolean addIdConstraints() {
        return false;
    }

    /**
     * plannedIn follows plan modify permission. created, updated, project and author are always
     * read-only.
     */
    @Override
    protected boolean isFieldReadOnly(final String fieldId, boolean isCalculated) {
        if ("plannedIn".equals(fieldId)) {
            return !canModifyPlans();
        } else if ("created".equals(fieldId) ||
                "updated".equals(fieldId) || "project".equals(fieldId) || "author".equals(fieldId)) {
            return true;
        }
        return super.isFieldReadOnly(fieldId, isCalculated);
    }

    /**
     * Comments, approvals and the document-content keys count as modifiable special fields; other
     * fields are decided by the superclass.
     */
    @Override
    protected boolean isCanModifySpecialField(String fieldId) {
        if ("comments".equals(fieldId) || "approvals".equals(fieldId) ||
                ModifyDocumentContentPermission.RELEVANT_KEYS_OF_WORKITEM.contains(fieldId)) {
            return true;
        }
        return super.isCanModifySpecialField(fieldId);
    }

    /**
     * Plans can be changed only on a non-revision item by users allowed to modify Plan instances
     * in this context.
     */
    private boolean canModifyPlans() {
        if (isNotRevisionObject() && dataService.getPersistencePolicy().canModifyInstances("Plan", object.getContextId())) {
            return true;
        }
        return false;
    }

    /**
     * plannedIn follows plan permission. Approvals need a non-revision item and field modify
     * permission.
     */
    @Override
    protected boolean canAddElemToField(String fieldId) {
        if ("plannedIn".equals(fieldId)) {
            return canModifyPlans();
        }

        if ("approvals".equals(fieldId)) {
            if (isNotRevisionObject() && canModifyField(fieldId)) {
                return true;
            }
            return false;
        }
        return super.canAddElemToField(fieldId);
    }

    /**
     * Removing from plannedIn needs the same plan permission as adding to it.
     */
    @Override
    protected boolean canRemoveElemFromField(String fieldId) {
        if ("plannedIn".equals(fieldId)) {
            return canModifyPlans();
        }
        return super.canRemoveElemFromField(fieldId);
    }

    /**
     * Returns the part before the last dash, or "" when there is none. Example: "PRJ-A-12" gives
     * "PRJ-A".
     */
    private String getWIIdPrefix(String id) {
        int prefixLength = id.lastIndexOf("-");
        String prefix = "";
        if (prefixLength != -1) {
            prefix = id.substring(0, prefixLength);
        }
        return prefix;
    }

    /**
     * Parses the part after the last dash, or the whole id when there is no dash, and returns -1
     * if that is not an integer. Example: "PRJ-12" gives 12, "PRJ-x" gives -1.
     */
    private int getWIIdNumber(String id) {
        int prefixLength = id.lastIndexOf("-");
        String suffix = id.substring(prefixLength + 1);
        try {
            return Integer.parseInt(suffix);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Reads the definitionProject value, taking the first option of a list or the single option,
     * and returns null when it is unset or empty.
     */
    @Nullable
    private String getDefinitionProjectId() {
        String defProjectId = null;
        Object defProjectEnum = getWorkitem().getValue("definitionProject");
        if (defProjectEnum != null) {
            if (defProjectEnum instanceof List && !((List) defProjectEnum).isEmpty()) {
                defProjectId = ((EnumOption) ((List) defProjectEnum).get(0)).getId();
            } else if (defProjectEnum instanceof EnumOption) {
                defProjectId = ((EnumOption) defProjectEnum).getId();
            }
        }
        return defProjectId;
    }
}

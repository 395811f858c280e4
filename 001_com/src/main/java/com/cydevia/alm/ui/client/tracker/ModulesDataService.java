/*
 * Declares the synchronous GWT RPC contract for modules: creating, listing, loading, moving,
 * removing, comparing, converting, reusing and branching modules, plus loading, moving and
 * comparing the work items inside them. Client code does not call it directly. It calls
 * ModulesDataServiceAsync, whose methods must mirror these by name and argument types with a
 * trailing AsyncCallback, and GWT generates the proxy that links the two. The interface also holds
 * the macro name, the macro parameter keys and the editor element id strings.
 */
package com.cydevia.alm.ui.client.tracker;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.cydevia.alm.shared.postcommit.PostCommitActionResultShared;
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
import com.cydevia.alm.ui.shared.DocumentNode;
import com.cydevia.alm.ui.shared.tracker.JSModuleHomeCompareData;
import com.cydevia.alm.ui.shared.tracker.JSModuleHomeCompareModuleData;
import com.cydevia.alm.ui.shared.tracker.JSModuleHomeCompareModuleRequestData;
import com.cydevia.alm.ui.shared.tracker.JSModuleHomeData;
import com.cydevia.alm.ui.shared.tracker.JSModuleRenderingLayout;
import com.cydevia.portal.internal.shared.navigation.DSPathScope;
import com.cydevia.portal.shared.JSObjectId;
import com.cydevia.portal.shared.navigation.IPage;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * GWT appends this path to the module base URL to reach the servlet, so the server mapping must
 * use the same name or every call fails.
 */
@RemoteServiceRelativePath("ModulesDataService")
public interface ModulesDataService extends RemoteService {
    
    public static final String MACRO_NAME = "module-workitem";
    public static final String PARAM_ID = "id";
    public static final String PARAM_NEW = "new";
    public static final String PARAM_LEVEL = "level";
    public static final String PARAM_LAYOUT = "layout";
    public static final String PARAM_PROJECT = "project";
    public static final String PARAM_MODULE = "module";
    /**
     * Holds the same string as PARAM_PROJECT, so both constants read or write one and the same
     * parameter.
     */
    public static final String PARAM_EXTERNAL_PROJECT = "project";
    public static final String PARAM_IS_EXTERNAL = "external";
    public static final String PARAM_REVISION = "revision";
    public static final String PARAM_LAYOUT_TYPE = "layout_type";
    public static final String PARAM_DOCUMENT_REVISION = "document_revision";
    public static final String PARAM_COPY = "copy";

    public static final String MACRO_TAG = "DIV";
    /**
     * Changing this prefix also changes the start and end marker ids, since they are concatenated
     * from it.
     */
    public static final String EDITOR_FIELDS_CONTAINER_ID_PREFIX = "cydevia_editor_fields_container";
    /**
     * Evaluates to "cydevia_editor_fields_container_start", built from the prefix so the start
     * and end markers stay in sync.
     */
    public static final String EDITOR_FIELDS_CONTAINER_ID_START = EDITOR_FIELDS_CONTAINER_ID_PREFIX + "_start";
    public static final String EDITOR_FIELDS_CONTAINER_ID_END = EDITOR_FIELDS_CONTAINER_ID_PREFIX + "_end";
    public static final String DIV_CLEAR_BOTH_ID = "cydevia_editor_clear_both";
    /**
     * Ends in "=", so the field identifier is appended straight after it, e.g.
     * "cydevia_editor_field=" followed by the id.
     */
    public static final String EDITOR_FIELD_ID_PREFIX = "cydevia_editor_field=";
    /**
     * Ends in "=" like EDITOR_FIELD_ID_PREFIX, but an id built from this prefix never starts with
     * that one, because the text after "cydevia_editor_" differs; a startsWith test therefore
     * tells field ids and insert markers apart.
     */
    public static final String EDITOR_FIELD_INSERT_MARKER_ID_PREFIX = "cydevia_editor_insert_field=";
    public static final String CYDEVIA_TYPE_ICON = "cydevia_type_icon";
    public static final String CYDEVIA_TESTSTEPS_SEPARATOR = "cydevia_teststeps_separator";
    public static final String CYDEVIA_ICON_CONTAINER = "cydevia_icon_container";
    public static final String CYDEVIA_ADD_ROW_BUTTON = "cydevia_add_row_button";
    
    public TypesAndLinkRoles getTypesAndLinkRoles(String projectId);
    
    public IPage createModule(IScope scope, PortalSiteContext context, CreateModuleDialog.ModuleDetails moduleDetails);

    /**
     * The async counterpart delivers this int boxed as an Integer, because AsyncCallback needs an
     * object type.
     */
    public int getLinkingWICount(IScope scope);

    public boolean removeModule(IScope scope);
    
    /**
     * Only scope is marked non-null; document, space and parent may each be null. The async
     * version delivers the boolean as a Boolean.
     */
    public boolean moveModule(@NotNull IScope scope, @Nullable String document, @Nullable String space, @Nullable String parent, boolean keepRevision);

    /**
     * Returns nothing, so the async callback is typed Void and receives null on success.
     */
    public void updateDerivedModule(IScope scope, String baseRevision, boolean overwriteLocalChanges);
    
    /**
     * The concrete ArrayList and HashSet types used across these signatures tell GWT exactly which
     * collection classes to generate serializers for. Widening them to interfaces would make it
     * compile serializers for every known implementation.
     */
    public ArrayList<JSModule> listModules(IScope scope, String space, HashSet<String> docHomeTypes, boolean sticky);
    
    public JSModule loadModule(IScope scope);
    
    public JSModule updateModuleProperties(IScope scope, String revision, boolean derivedEditing);

    public MoveToModuleCheckResult checkForBulkMoveToModule(HashSet<String> ids);
    
    public JSModuleMoveReport moveToModule(HashSet<String> ids, IScope scope, String fromDocument);
    
    public JSModuleMoveReport moveOutOfModule(HashSet<String> ids);

    public JSConversionResult convertToDocument(IScope scope, String consolidated, String revision);

    public List<ReuseModuleSelectorDTO> getProjectsAndSpacesForReuseModules(boolean deep);
    
    /**
     * The duplication result comes wrapped in the generic PostCommitActionResultShared rather than
     * returned bare.
     */
    public PostCommitActionResultShared<ModulesDuplicationResult> reuseModules(ArrayList<ReuseModuleDetails> reuseModuleDetails, boolean overwriteLinks, boolean includeLinks);
    
    public ArrayList<JSLinkRoleOpt> getLinkRolesForDuplicateModule(ArrayList<IScope> list, String projectId);

    public String compareModuleHome(IScope scope, String left, String right);

    public String compareClientChanges(IScope scope, String left, String right);

    public JSUIOTableData getRevisionList(PortalSiteContext parameters);

    public JSModuleHomeCompareData getCompareData(IScope scope, String leftRevision, String rightRevision);

    public JSModuleHomeCompareModuleData getCompareModuleData(JSModuleHomeCompareModuleRequestData requestData);
    
    public String getWICompare(IScope scope, String left, String right);

    public String getWIDocumentCompare(JSModuleHomeCompareModuleData moduleData);
    
    public JSModuleHomeData getWorkItemTemplatesFor(IScope scope, String project, ArrayList<JSModuleRenderingLayout> existingWorkItems);

    public JSWorkItem loadWorkItemForEdit(JSObjectId wiObjectId, String projectId, IScope scope, String layoutId, boolean needFieldInfo);
    
    public JSWorkItem getWorkItemFromClipboard(String id, IScope scope);
    
    public JSWorkItem getWorkItemForInserting(String key, String projectId, String targetLayoutType);

    public ArrayList<JSComment> getComments(IScope scope, String id);
    
    public List<String> getSpaces(String projectId);
    
    public List<JSWorkItem> getUnreferencedWIs(IScope scope, String projectId);
    
    public List<JSWorkItem> allModuleWIs(IScope scope, String query);

    public ReuseModuleSelectorDTO getModulesForMovingWIs(String projectId, boolean showDuplication);

    /**
     * The first argument may be any ModuleOperation value: READ, CREATE or DELETE.
     */
    public boolean moduleOperationPermitted(ModuleOperation createModule, IScope scope, String projectId);

    public boolean uploadRoundtripTemplate(IScope scope, String typeId, boolean exported);
    public boolean removeRoundtripTemplate(IScope scope);
    public JSHyperlink getWikiLink(String moduleUri, IScope scope);
    
    public boolean isConversionRequiredForUpdate(IScope scope, String revision);
    public JSConversionResult convertToDocumentAndUpdate(IScope scope, String consolidated, String revision, String moduleRevision, boolean overwriteLocalChanges);

    /**
     * A primitive int array is serializable by GWT RPC as it is, so no wrapper type is needed.
     */
    public int[] getRevisionRange(IScope scope, String revision);

    /**
     * The revision travels as a Java long, which GWT RPC carries in full; the result comes back as
     * a String.
     */
    public String validateWorkItemRevision(ArrayList<JSObjectId> ids, long revision);

    public ModulesDuplicationResult branchModule(BranchModuleParameters parameters);
    
    public boolean moduleExists(IScope scope, String revision);
    
    /**
     * Takes a LinkedHashSet, unlike the HashSet id parameters elsewhere, so the ids keep their
     * insertion order. The MoveInStructureType value chooses where they are placed relative to
     * target.
     */
    public String moveInsideDocument(LinkedHashSet<String> ids, String target, DSPathScope pathScope, MoveInStructureType type);

    public DocumentNode getDocumentStructure(IScope scope, HashSet<String> ids);

    /**
     * Overloaded with the next method. The async interface repeats both overloads, each with a
     * trailing callback, and GWT tells them apart by their parameter types.
     */
    public @NotNull
    String getFieldsCompare(@NotNull IScope scope, @Nullable String left, @Nullable String right);

    public @NotNull
    String getFieldsCompare(@NotNull JSModuleHomeCompareModuleData data);

    public @NotNull
    List<String> setUpTypes(@NotNull IScope scope);
    
    public @NotNull
    JSWorkItem loadEditorDataForTypeChange(@NotNull JSObjectId id, int typeIndex, String typeId);

    /**
     * Returns nothing, so the async side gets a Void callback; success there only means the call
     * returned without an exception.
     */
    public void startSpecificationsGeneration(@NotNull String projectId, @NotNull String documentTypeId, @NotNull List<ReuseModuleDetails> documentScopes);

    /**
     * Takes the same three arguments as startSpecificationsGeneration.
     */
    public @NotNull List<GenerateDocumentsDetails> getAlreadyGeneratedSpecificationsInfo(@NotNull String projectId, @NotNull String documentTypeId, @NotNull List<ReuseModuleDetails> documentScopes);

}

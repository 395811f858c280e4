/*
 * Client-side asynchronous mirror of ModulesDataService, implemented by a proxy that GWT
 * generates. The proxy sends each call to the server and returns at once. Every method keeps the
 * name and argument types of its sync counterpart, returns void and adds an AsyncCallback last.
 * That callback is typed with the sync return type, boxed when it is a primitive. Declaration
 * order differs from the sync interface, which does not matter because GWT matches methods by
 * signature.
 */
package com.cydevia.alm.ui.client.tracker;

import com.google.gwt.user.client.rpc.AsyncCallback;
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

public interface ModulesDataServiceAsync {

    public void getTypesAndLinkRoles(String projectId, AsyncCallback<TypesAndLinkRoles> callback);
    
    public void createModule(IScope scope, PortalSiteContext context, CreateModuleDialog.ModuleDetails moduleDetails, AsyncCallback<IPage> callback);

    /**
     * The callback gets an Integer because the sync method returns a primitive int.
     */
    public void getLinkingWICount(IScope scope, AsyncCallback<Integer> callback);

    public void removeModule(IScope scope, AsyncCallback<Boolean> callback);
    
    /**
     * The callback is typed Void because the sync method returns nothing, so onSuccess receives
     * null.
     */
    public void updateDerivedModule(IScope scope, String baseRevision, boolean overwriteLocalChanges, AsyncCallback<Void> callback);

    /**
     * Arguments pair with the sync method by position, so this fourth boolean is the one the sync
     * interface names sticky.
     */
    public void listModules(IScope scope, String space, HashSet<String> docHomeTypes, boolean includeNewModule, AsyncCallback<ArrayList<JSModule>> callback);
    
    public void loadModule(IScope scope, AsyncCallback<JSModule> callback);

    public void moduleExists(IScope scope, String revision, AsyncCallback<Boolean> callback);
    
    public void updateModuleProperties(IScope scope, String revision, boolean derivedEditing, AsyncCallback<JSModule> callback);

    public void checkForBulkMoveToModule(HashSet<String> ids, AsyncCallback<MoveToModuleCheckResult> callback);

    public void moveToModule(HashSet<String> ids, IScope scope, String fromDocument, AsyncCallback<JSModuleMoveReport> callback);
    
    public void moveOutOfModule(HashSet<String> ids, AsyncCallback<JSModuleMoveReport> callback);

    public void getProjectsAndSpacesForReuseModules(boolean deep, AsyncCallback<List<ReuseModuleSelectorDTO>> callback);

    public void reuseModules(ArrayList<ReuseModuleDetails> reuseModuleDetails, boolean overwriteLinks, boolean includeLinks, AsyncCallback<PostCommitActionResultShared<ModulesDuplicationResult>> callback);
    
    public void getLinkRolesForDuplicateModule(ArrayList<IScope> list, String projectId, AsyncCallback<ArrayList<JSLinkRoleOpt>> callback);

    public void compareModuleHome(IScope scope, String left, String right, AsyncCallback<String> callback);

    public void getRevisionList(PortalSiteContext parameters, AsyncCallback<JSUIOTableData> callback);

    public void getComments(IScope scope, String id, AsyncCallback<ArrayList<JSComment>> callback);

    public void getWorkItemTemplatesFor(IScope scope, String project, ArrayList<JSModuleRenderingLayout> existingWorkItems, AsyncCallback<JSModuleHomeData> callback);

    public void loadWorkItemForEdit(JSObjectId wiObjectId, String projectId, IScope scope, String layoutId, boolean needFieldInfo, AsyncCallback<JSWorkItem> callback);

    public void getCompareData(IScope scope, String leftRevision, String rightRevision, AsyncCallback<JSModuleHomeCompareData> moduleHomeCompareDataAsyncCallback);

    public void getCompareModuleData(JSModuleHomeCompareModuleRequestData requestData, AsyncCallback<JSModuleHomeCompareModuleData> callback);
    
    public void getWICompare(IScope scope, String left, String right, AsyncCallback<String> callback);

    public void getSpaces(String projectId, AsyncCallback<List<String>> callback);

    /**
     * The second String reaches the server as the sync method's projectId parameter, because
     * pairing goes by position, not by name.
     */
    public void getUnreferencedWIs(IScope scope, String searchQuery, AsyncCallback<List<JSWorkItem>> callback);

    public void allModuleWIs(IScope scope, String query, AsyncCallback<List<JSWorkItem>> callback);

    /**
     * The boolean pairs with the sync parameter named showDuplication.
     */
    public void getModulesForMovingWIs(String projectId, boolean deep, AsyncCallback<ReuseModuleSelectorDTO> callback);

    public void moduleOperationPermitted(ModuleOperation createModule, IScope scope, String projectId, AsyncCallback<Boolean> callback);

    /**
     * The boolean is the sync method's exported parameter.
     */
    public void uploadRoundtripTemplate(IScope scope, String typeId, boolean override, AsyncCallback<Boolean> callback);
    public void removeRoundtripTemplate(IScope scope, AsyncCallback<Boolean> callback);
    public void getWikiLink(String moduleUri, IScope scope, AsyncCallback<JSHyperlink> callback);
    /**
     * The two String arguments after scope reach the sync convertToDocument as its consolidated
     * and revision parameters, in that order.
     */
    public void convertToDocument(IScope scope, String lastTable, String fileName, AsyncCallback<JSConversionResult> callback);
    public void isConversionRequiredForUpdate(IScope scope, String revision, AsyncCallback<Boolean> callback);
    public void convertToDocumentAndUpdate(IScope scope, String consolidated, String revision, String moduleRevision, boolean overwriteLocalChanges, AsyncCallback<JSConversionResult> callback);

    /**
     * The callback gets the int array the server returns; arrays need no boxing.
     */
    public void getRevisionRange(IScope scope, String revision, AsyncCallback<int[]> callback);

    public void moveModule(@NotNull IScope scope, @Nullable String document, @Nullable String space, @Nullable String parent, boolean keepRevision, AsyncCallback<Boolean> callback);

    public void getWorkItemFromClipboard(String id, IScope scope, AsyncCallback<JSWorkItem> callback);
    
    /**
     * id and targetLayout pair by position with the sync key and targetLayoutType parameters.
     */
    public void getWorkItemForInserting(String id, String projectId, String targetLayout, AsyncCallback<JSWorkItem> callback);

    /**
     * The long revision goes over GWT RPC unchanged, and the callback receives the server's
     * String.
     */
    public void validateWorkItemRevision(ArrayList<JSObjectId> requestObjectsList, long revision, AsyncCallback<String> callback);
    
    public void branchModule(BranchModuleParameters parameters, AsyncCallback<ModulesDuplicationResult> callback);

    public void getWIDocumentCompare(JSModuleHomeCompareModuleData data, AsyncCallback<String> callback);

    public void compareClientChanges(IScope scope, String left, String right, AsyncCallback<String> callback);

    /**
     * The LinkedHashSet keeps the ids in insertion order; type picks the placement from
     * MoveInStructureType.
     */
    public void moveInsideDocument(LinkedHashSet<String> ids, String target, DSPathScope pathScope, MoveInStructureType type, AsyncCallback<String> callback);

    public void getDocumentStructure(IScope scope, HashSet<String> ids, AsyncCallback<DocumentNode> callback);

    /**
     * This and the next method are two overloads of getFieldsCompare, matched to the two sync
     * overloads by their parameter types.
     */
    public void getFieldsCompare(@NotNull IScope scope, @Nullable String left, @Nullable String right, AsyncCallback<String> callback);

    public void getFieldsCompare(@NotNull JSModuleHomeCompareModuleData data, AsyncCallback<String> callback);

    public void setUpTypes(@NotNull IScope scope, @NotNull AsyncCallback<List<String>> callback);

    /**
     * wiIndex is the sync method's typeIndex; in both it is the int second argument.
     */
    public void loadEditorDataForTypeChange(@NotNull JSObjectId id, int wiIndex, String typeId, AsyncCallback<JSWorkItem> callback);

    /**
     * The Void callback means success only signals that the server call returned, with no result
     * value.
     */
    public void startSpecificationsGeneration(@NotNull String projectId, @NotNull String documentTypeId, @NotNull List<ReuseModuleDetails> documentScopes, @NotNull AsyncCallback<Void> callback);

    public void getAlreadyGeneratedSpecificationsInfo(@NotNull String projectId, @NotNull String documentTypeId, @NotNull List<ReuseModuleDetails> documentScopes,
            @NotNull AsyncCallback<List<GenerateDocumentsDetails>> callback);
}

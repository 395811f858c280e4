/*
 * Moves work items between documents and within a document's structure from the work item form,
 * for one item or a bulk selection, through asynchronous ModulesDataService calls. Public entry
 * points check preconditions, confirm with the user and open a dialog; the dialog callbacks then
 * run the server call, and the reply is shown through report pages or a refresh on the shared
 * preview. The moveDialog and selectModuleDialog fields hold the currently open dialogs, so an
 * earlier dialog is unregistered from the preview before a new one replaces it. The optional
 * sortingAccessor supplies the display order and sort expression used when items are moved.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptException;
import com.cydevia.alm.tracker.web.internal.shared.JSModuleMoveReport;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.MoveToModuleCheckResult;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.tracker.ModulesDataService;
import com.cydevia.alm.ui.client.tracker.ModulesDataServiceAsync;
import com.cydevia.alm.ui.client.tracker.MoveInStructureType;
import com.cydevia.portal.internal.shared.navigation.DSPathScope;
import com.cydevia.portal.js.editors.richtext.sidebar.SelectDocumentDialogPage;
import com.cydevia.portal.js.internal.SelectModuleDialog;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.BulkEditData;
import com.cydevia.portal.shared.JSObjectId;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class WorkItemFormActionsDelegate {
    
    /**
     * Gives access to view state: the URIs of the rows in display order, used to order a bulk
     * selection, and the active sort expression sent to the server. getSorting may return null, in
     * which case the default "~created ~id" sort is used.
     */
    public interface SortingAccessor {
        
        List<String> getVisibleRows();
        String getSorting();
        
    }
    
    /**
     * Orders URIs by their position in a reference list, so a bulk selection reaches the server in
     * the order the user sees it.
     */
    private class PositionComparator implements Comparator<String> {

        public PositionComparator(@NotNull final List<String> referenceUris) {
            this.referenceUris = referenceUris;
        }
        
        @NotNull
        private List<String> referenceUris = new ArrayList<String>();

        public int compare(final String o1, final String o2) {
            // indexOf returns -1 for a URI absent from the list, and that case falls through to 0.
            int i1 = referenceUris.indexOf(o1);
            int i2 = referenceUris.indexOf(o2);

            // Items that are not in the reference list compare as equal.
            if ((i1 > -1) && (i2 > -1)) {
                // Only the sign of the index difference is returned; for example, o1 at index 4
                // and o2 at index 1 give 3, hence 1, so o1 sorts after o2.
                return (i1 - i2 > 0) ? 1 : ((i1 - i2 < 0) ? -1 : 0);
            }
            return 0;

        }
        
    }
    
    /**
     * Single RPC proxy through which every server call in this class is made; it is created with
     * GWT.create and passed through CydeviaRPCRB.setTo before use.
     */
    private final ModulesDataServiceAsync service = (ModulesDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(ModulesDataService.class));
    
    /**
     * The open move dialog, kept so its callbacks can close it and so it can be unregistered from
     * the preview when the next one is opened.
     */
    private Dialog<SelectDocumentDialogPage> moveDialog;
    private WorkItemPreview preview;
    /**
     * Non-null only from moveToModule3 until that dialog is finished or canceled, when cleanUp
     * clears it.
     */
    private SelectModuleDialog selectModuleDialog;
    /**
     * Optional; when null, moves use the default sort. The bulk branch of moveWorkItems() calls it
     * without a null check, so it must be set before that path runs.
     */
    private SortingAccessor sortingAccessor;
    
    protected WorkItemFormActionsDelegate(WorkItemPreview preview) {
        this.preview = preview;
    }
    
    public void setSortingAccessor(SortingAccessor sortingAccessor) {
        this.sortingAccessor = sortingAccessor;
    }

    /**
     * Move action for the form: in bulk mode it orders the selection and checks types; for a
     * single item it checks the type itself. It returns without a message when there is no data or
     * the user keeps unsaved changes.
     */
    public void moveWorkItems() {
        if (preview.isBulkMode()) {
            BulkEditData data = preview.getBulkData();
            if (data == null) {
                return;
            }
            
            // A false result means the user chose to keep unsaved edits, so the move stops here.
            if (!preview.checkDiscardChanges()) {
                return;
            }
            
            String projectId = preview.getScope().getProjectId();
            
            LinkedHashSet<String> typesOfEditableItems = data.typesOfEditableItems;
            
            // Sorts the selection by display order; for example, visible rows [C, A, B] and
            // selection {A, C} give [C, A], and the LinkedHashSet keeps that order.
            PositionComparator comp = new PositionComparator(sortingAccessor.getVisibleRows());
            List<String> temp = new ArrayList<String>(data.uris);
            Collections.sort(temp, comp);
            LinkedHashSet<String> uris = new LinkedHashSet<String>(temp);
            
            moveWorkItems2(projectId, preview.getModuleScope(), preview.areItemsFromSameDocument(), typesOfEditableItems, uris);
        } else {
            JSWorkItem data = preview.getData();
            if (data == null) {
                return;
            }
            
            if (!preview.checkDiscardChanges()) {
                return;
            }
            
            String projectId = data.projectId;
            
            // An item without a type or of type "heading" cannot be moved; each case ends with an
            // alert and no dialog.
            String type = data.getType() != null ? data.getType().id : null;
            if(type == null) {
                JSSharedUtil.alert(Localization.getString("form.workitem.message.cannotMoveToModuleNoType")); //$NON-NLS-1$
            } else if("heading".equals(type)) { //$NON-NLS-1$
                JSSharedUtil.alert(Localization.getString("form.workitem.message.cannotMoveToModuleHeading")); //$NON-NLS-1$
            } else {
                Set<String> uris = new LinkedHashSet<String>();
                uris.add(data.getUri());

                List<String> types = new ArrayList<String>();
                if (data.getType() != null) {
                    types.add(data.getType().getId());
                }
                // The last argument is true only when the item is not in a document, since
                // moduleDSPath is null.
                showMoveDialog(projectId,
                        preview.getModuleScope(),
                        preview.areItemsFromSameDocument(),
                        types, 
                        uris,
                        data.moduleDSPath == null);
            }
        }
    }

    /**
     * Rejects the whole batch if any type is "heading": the first one found triggers a single
     * alert and a return. Otherwise it opens the dialog with singleAndNormalStorage false.
     */
    private void moveWorkItems2(String projectId, DSPathScope moduleScope, boolean itemsFromSameDocument, LinkedHashSet<String> typesOfEditableItems, LinkedHashSet<String> uris) {
        for (String type: typesOfEditableItems) {
            if("heading".equals(type)) { //$NON-NLS-1$
                JSSharedUtil.alert(Localization.getString("form.workitem.message.cannotMoveToModuleHeading")); //$NON-NLS-1$
                return;
            }
        }
        
        List<String> types = new ArrayList<String>(typesOfEditableItems);
        showMoveDialog(projectId,
                moduleScope,
                itemsFromSameDocument,
                types, 
                uris,
                false);
    }
    
    /**
     * Builds a new dialog on every call. finished runs executeMove and closes it; canceled only
     * closes it; moveItemInsideDocument runs executeMoveInsideDocument and leaves the dialog open
     * until the server reports success.
     */
    private void showMoveDialog(final String projectId, final DSPathScope moduleScope, final boolean itemsFromSameDocument, final List<String> types, final Set<String> uris, final boolean singleAndNormalStorage) {
        if (moveDialog != null) {
            preview.unRegisterChild(moveDialog);
        }
        
        final SelectDocumentDialogPage page = new SelectDocumentDialogPage(
                projectId,
                moduleScope,
                new HashSet<String>(uris),
                true, 
                types, 
                singleAndNormalStorage,
                itemsFromSameDocument,
                new SelectModuleDialog.ICallback() {

                    public void finished(String selectedModuleDSPath) {
                        executeMove(projectId, selectedModuleDSPath, uris);
                        moveDialog.close();
                    }

            public void canceled() {
                moveDialog.close();                
            }
            
            @Override
            public void moveItemInsideDocument(String referenceItemId, @NotNull MoveInStructureType type) {
                executeMoveInsideDocument(referenceItemId, type, moduleScope, uris);
            }            
        });
        
        moveDialog = new Dialog<SelectDocumentDialogPage>(page, Localization.getString("form.workitem.message.moveWorkItems"), true);  //$NON-NLS-1$
        

        moveDialog.setWidth(400);
        moveDialog.setHeight(420);
        // Closing the window frame goes through the page's cancel callback, the same path as the
        // Cancel button.
        moveDialog.setCloseCallback(new IJSCallback() {
            
            @SuppressWarnings("synthetic-access")
            public void callBack() {
                page.getCancelCallBack().callBack();
            }
        });
        // Registered with the preview so it can be unregistered when the next move dialog is
        // opened.
        preview.registerChild(moveDialog);
        moveDialog.show();
    }
    
    /**
     * The server returns null on success or a message on failure. On failure the preview content
     * is restored, the message is alerted and the dialog stays open. On success the dialog closes;
     * one item is refreshed in place, and more than one gets a WIReportPage.
     */
    protected void executeMoveInsideDocument(String referenceItemId, MoveInStructureType type, final DSPathScope moduleScope, final Set<String> uris) {
        preview.startProgress();
        service.moveInsideDocument(new LinkedHashSet<String>(uris), referenceItemId, moduleScope, type, new RPCRegisteredCallback<String>() {
            @Override
            public void callback(String result) {
                if (result != null) {
                    preview.showContent(true, true);
                    JSSharedUtil.alert(result);
                } else {
                    moveDialog.close();
                    if (uris.size() <= 1) {
                        preview.refresh();
                    } else {
                        new WIReportPage(preview, uris).display();
                    }
                }
            }
        });
    }
    
    protected void executeMove(String projectId, String selectedModuleDSPath, Set<String> uris) {
        // A null selection means no target document, so the items are moved out of their document
        // instead.
        if (selectedModuleDSPath == null) {
            preview.startProgress();
            moveOutOfModule2(uris, preview.isBulkMode());
        } else {
            String sorting = null;
            String msgKey = Localization.getString("form.workitem.message.confirmMoveToModule"); //$NON-NLS-1$
            
            if (sortingAccessor != null) {
                sorting = sortingAccessor.getSorting();
            }
            // The default sort applies both when there is no accessor and when the accessor
            // returns null.
            if (sorting == null) {
                sorting = "~created ~id"; //$NON-NLS-1$
                msgKey = Localization.getString("form.workitem.message.confirmMoveToModuleDefaultSort"); //$NON-NLS-1$
            }
            // When the current page has a document scope (a DSPath) and its "tab" parameter is
            // "tree", the outline number is forced to be the primary sort key.
            boolean isDocument = NavigationControler.getInstance().getCurrentPage().getPortalSite().getContext().getScope().getDSPath() != null;
            String tab = NavigationControler.getInstance().getCurrentPage().getParameters().get("tab");
            boolean isTree = ((tab != null) && (tab.equals("tree")));
            if (isDocument && isTree) {
                sorting = applySortOutlineNumber(sorting);
            }
            executeMoveToModule(projectId, selectedModuleDSPath, sorting, uris);
        }
    }

    /**
     * Removes any outlineNumber key, ascending or descending, and puts an ascending one in front.
     * For example, "~outlineNumber ~created" becomes " ~created" and then "outlineNumber
     * ~created"; the default "~created ~id" becomes "outlineNumber ~created ~id".
     */
    @NotNull
    private String applySortOutlineNumber(@NotNull String sorting) {
        String descOutline = "~outlineNumber";
        // The "~" form is removed first; removing the bare name first would leave a stray "~"
        // behind.
        if (sorting.contains(descOutline)) {
            sorting = sorting.replace(descOutline, "").replace("  ", " ");
        }
        if (sorting.contains(descOutline.replace("~", ""))) {
            sorting = sorting.replace(descOutline.replace("~", ""), "").replace("  ", " ");
        }
        // Trimming the rest avoids a double space after the new leading key.
        sorting = new StringBuilder(descOutline.replace("~", "")).append(" ").append(sorting.trim()).toString();
        return sorting.trim();
    }

    /**
     * Checks whether the current item or bulk selection can be moved and collects its types. It
     * alerts when a bulk selection has no single project, that is when getProject returns null, or
     * when a single item has no type.
     */
    public void moveToModule() {
        JSWorkItem data = preview.getData();
        if (data == null) {
            return;
        }
        
        if (!preview.checkDiscardChanges()) {
            return;
        }
        
        LinkedHashSet<String> types = new LinkedHashSet<String>();
        
        if (preview.isBulkMode()) {
            BulkEditData bulkData = preview.getBulkData();
            types.addAll(bulkData.typesOfEditableItems);
            
            JSProject project = data.getProject();
            if (project == null) {
                JSSharedUtil.alert(Localization.getString("form.workitem.message.cannotMoveToModuleDifferentProjects")); //$NON-NLS-1$
                return;
            }
        } else {
            String type = data.getType() != null ? data.getType().id : null;
            if(type == null) {
                JSSharedUtil.alert(Localization.getString("form.workitem.message.cannotMoveToModuleNoType")); //$NON-NLS-1$
                return;
            }
            types.add(type);
        }
    }
    
    /**
     * Runs a server-side check of an arbitrary URI set before the move dialog opens. The cast
     * requires callers to pass a HashSet; a LinkedHashSet qualifies.
     */
    public void moveWorkItems(final Set<String> uris) {
        preview.cleanUpBulkWizardPage();
        preview.startProgress();
        service.checkForBulkMoveToModule((HashSet<String>) uris, new RPCCallback<MoveToModuleCheckResult>(preview.loadErrorCallback) {
            
            @Override
            public void callback(final MoveToModuleCheckResult data) {
                // Drops a reply that arrives after the preview has been detached.
                if (!preview.isRegisteredWithParents()) {
                    return;
                }
                
                // Checks run in a fixed order: unresolvable items first, then a null project
                // meaning mixed projects, then null types.
                if (data.unresolvable) {
                    JSSharedUtil.alert(Localization.getString("form.workitem.message.cannotMoveToModuleUnresolvable")); //$NON-NLS-1$
                } else if (data.projectId == null) {
                    JSSharedUtil.alert(Localization.getString("form.workitem.message.cannotMoveToModuleDifferentProjects")); //$NON-NLS-1$
                } else if (data.types == null) {
                    JSSharedUtil.alert(Localization.getString("form.workitem.message.cannotMoveToModuleNoType")); //$NON-NLS-1$
                } else {
                    // The items count as coming from one document exactly when the check returned
                    // a module scope.
                    moveWorkItems2(data.projectId, data.moduleScope, data.moduleScope != null, new LinkedHashSet<String>(data.types), new LinkedHashSet<String>(uris));
                }
                
                // Content is restored in every branch, whether an alert was shown or the dialog
                // was opened.
                preview.showContent(true, true);
                
                executeParentCallback(data);
            }
        });
    }
    
    /**
     * Asks for confirmation, using the default-sort message when no sort expression was available,
     * and stops if the user declines. It then unregisters any earlier select dialog and opens a
     * new one.
     */
    public void moveToModule2(String projectId, Set<String> types, String moduleDSPath, Set<String> uris) {
        String sorting = null;
        String msgKey = Localization.getString("form.workitem.message.confirmMoveToModule"); //$NON-NLS-1$
        
        if (sortingAccessor != null) {
            sorting = sortingAccessor.getSorting();
        }
        if (sorting == null) {
            sorting = "~created ~id"; //$NON-NLS-1$
            msgKey = Localization.getString("form.workitem.message.confirmMoveToModuleDefaultSort"); //$NON-NLS-1$
        }
        if (!JSSharedUtil.confirm(msgKey, true)) {
            return;
        }
        
        if (selectModuleDialog != null) {
            preview.unRegisterChild(selectModuleDialog);
        }
        
        moveToModule3(projectId, types, moduleDSPath, sorting, uris);
    }
    
    /**
     * finished moves, closes and cleans up; canceled only cleans up. Moving inside a document is
     * ignored here.
     */
    private void moveToModule3(final String projectId, Set<String> types, String moduleDSPath, final String sorting, final Set<String> uris) {
        selectModuleDialog = new SelectModuleDialog(projectId, types, moduleDSPath, new SelectModuleDialog.ICallback() {

            public void finished(String selectedModuleDSPath) {
                executeMoveToModule(projectId, selectedModuleDSPath, sorting, uris);
                selectModuleDialog.close();
                cleanUp();
            }

            public void canceled() {
                cleanUp();
            }

            // Clearing the field stops moveToModule2 from unregistering this dialog a second time.
            private void cleanUp() {
                preview.unRegisterChild(selectModuleDialog);
                selectModuleDialog = null;
            }
            
            @Override
            public void moveItemInsideDocument(String referenceItemId, @NotNull MoveInStructureType type) {
                // not supported by this dialog
            }
        });
        preview.registerChild(selectModuleDialog);
        selectModuleDialog.show();
    }
    
    private void executeMoveToModule(final String projectId, final String selectedModuleDSPath, String sorting, final Set<String> uris) {
        preview.startProgress();
        
        // URIs come from the explicit set, else from the bulk editable URIs, else from the current
        // item. Only the single-item case takes idToSelect from the item itself.
        final Set<String> workitemUris = new LinkedHashSet<String>();
        String idToSelect = null;
        if (uris != null) {
            workitemUris.addAll(uris);
        } else if (preview.isBulkMode()) {
            BulkEditData bulkData = preview.getBulkData();
            workitemUris.addAll(bulkData.editableUris);
        } else {
            workitemUris.add(preview.getData().getUri());
            idToSelect = preview.getData().getId();
        }
        
        // Without an id, the first URI in iteration order is parsed for one; a parse failure
        // leaves idToSelect null.
        if((idToSelect == null) && (workitemUris.size() > 0)) {
            String uri = workitemUris.iterator().next();
            try {
                idToSelect = JSWorkItem.getIDFromSubteraURI(uri);
            } catch (JavaScriptException e) {
            }
        }
        IScope moduleScope = new DSPathScope(projectId, selectedModuleDSPath, false, false);
        
        executeMoveToModule2(projectId, selectedModuleDSPath, workitemUris, sorting, moduleScope, preview.isBulkMode(), idToSelect);
    }
    
    /**
     * On reply, builds a navigation hash, a plain one when the target is a new module scope and a
     * multi-edit one otherwise, and shows it on a WIMoveReportPage with the move report.
     */
    private void executeMoveToModule2(final String projectId, final String selectedModuleDSPath, final Set<String> workitemUris, final String sorting, final IScope moduleScope, final boolean bulk, final String idToSelect) {
        service.moveToModule((HashSet<String>) workitemUris, moduleScope, sorting, new RPCCallback<JSModuleMoveReport>(preview.loadErrorCallback) {
            
            @Override
            public void callback(final JSModuleMoveReport data) {
                if (!preview.isRegisteredWithParents()) {
                    return;
                }
                
                boolean newModule = PortalService.getPortal().isNewModuleScope(new DSPathScope(projectId, selectedModuleDSPath, false, false));
                
                String hash;
                if (newModule) {
                    hash = PortalService.getPortal().createWorkItemInModuleHash(projectId, selectedModuleDSPath, JSObjectId.fromIds(projectId, idToSelect), null, null, null, false);
                } else {
                    hash = PortalService.getPortal().createWorkItemInModuleMultieditHash(projectId, selectedModuleDSPath, idToSelect);
                }
                
                new WIMoveReportPage(preview, false, bulk, workitemUris, data, hash, newModule).display();
            }
        });
    }
    
    /**
     * Given URIs, it clears the bulk wizard page; given null, it needs current item data. After
     * the unsaved-changes check and a confirmation, it sends every collected URI and makes no
     * server call if none were collected.
     */
    public void moveOutOfModule(final Set<String> uris) {
        if (uris != null) {
            preview.cleanUpBulkWizardPage();
        } else {
            if (preview.getData() == null) {
                return;
            }
        }

        if (!preview.checkDiscardChanges()) {
            return;
        }

        if (!JSSharedUtil.confirm(Localization.getString("form.workitem.message.confirmMoveFromModule"), true)) { //$NON-NLS-1$
            return;
        }

        preview.startProgress();

        final Set<String> workitemUris = new LinkedHashSet<String>();
        
        // bulk stays true for explicit URIs and for bulk mode; only the single-item branch sets it
        // to false.
        boolean bulk = true;
        
        if (uris != null) {
            workitemUris.addAll(uris);
        } else if (preview.isBulkMode()) {
            if (preview.getBulkData() != null) {
                workitemUris.addAll(preview.getBulkData().editableUris);
            }
        } else {
            bulk = false;
            if (preview.getData() != null) {
                workitemUris.add(preview.getData().getUri());
            }
        }

        if (workitemUris.size() == 0) {
            return;
        }

        moveOutOfModule2(workitemUris, bulk);
    }
    
    /**
     * The report page gets a null hash and newModule false, since there is no target document to
     * navigate to.
     */
    private void moveOutOfModule2(final Set<String> workitemUris, final boolean bulk) {
        service.moveOutOfModule((HashSet<String>) workitemUris, new RPCCallback<JSModuleMoveReport>(preview.loadErrorCallback) {
            
            @Override
            public void callback(final JSModuleMoveReport data) {
                if (!preview.isRegisteredWithParents()) {
                    return;
                }
                
                new WIMoveReportPage(preview, true, bulk, workitemUris, data, null, false).display();
            }
        });
    }
    
}

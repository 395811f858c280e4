/*
 * Preview form for permission entries, loaded and saved through the permissions service. It uses
 * one of two layouters, chosen by whether the shown perm can be set. Extra toolbar buttons move
 * the shown item up or down through a MovePermCallback supplied by the owner, and positionMarker
 * counts the moves that are not yet saved. That count, pending field edits, edit mode and the
 * canModifyPermissions flag together decide which buttons are enabled. save() either saves field
 * changes through executeSave or commits a pending move through the callback, while revert and
 * discard undo the moves with moveItemBack. setPermMovedCallback must be called before the move
 * buttons are used or before button states are computed for a custom-set node.
 */
package com.cydevia.alm.projects.web.js.internal.forms;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.ui.client.model.IPermsService;
import com.cydevia.alm.ui.client.model.IPermsServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.viewers.forms.FormModel;
import com.cydevia.portal.js.viewers.forms.PreviewForm;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSPerm;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarSplitter;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PermForm extends PreviewForm<JSPerm, FormModel, PermFormLayouter> {

    private final IPermsServiceAsync service = CydeviaRPCRB.setTo(GWT.create(IPermsService.class));

    /**
     * lay1 serves perms that can be set and lay2 serves query-based entries; isRightInstance
     * switches between them.
     */
    private final PermFormLayouter lay1;
    private final PermFormLayouter lay2;

    private JButton moveUp;
    private JButton moveDown;
    private ToolbarSplitter splitter;
    private MovePermCallback permMovedCallback;
    /**
     * Net number of unsaved moves: each move up subtracts one and each move down adds one. For
     * example, up, up, down leaves -1, and one more move down brings it back to 0.
     */
    private int positionMarker = 0;
    /**
     * URI of the most recently moved item; areThereUnsavedChanges compares it with selectedItem.
     */
    private String lastMovedItem;
    @Nullable
    private String selectedItem;
    /**
     * Stays false until the canModifyPerms reply arrives, so editing, deleting and moving stay
     * disabled until then.
     */
    private boolean canModifyPermissions;

    public PermForm(boolean underTable) {
        super(underTable, false);
        createToolbarButtons(true, true);
        createSimpleRefreshButton();
        addPrioritizationButtons();

        lay1 = new PermFormLayouter(this, true);
        lay2 = new PermFormLayouter(this, false);
        // Starts with lay2; the first loaded object's getCanBeSet decides the layouter from then
        // on.
        layouter = lay2;
        registerChild(layouter);

        setHistoryVisible(false);
    }

    @Override
    public void setParameters(PortalSiteContext siteContext, String path, Map<String, String> parameters) {
        super.setParameters(siteContext, path, parameters);
        // Asynchronous call; the flag is written only when the reply arrives.
        service.canModifyPerms(scope, NavigationControler.getInstance().getCurrentUser().getId(), new RPCCallback<Boolean>() {
            @Override
            public void callback(Boolean result) {
                canModifyPermissions = result;
            }
        });
    }

    private void addPrioritizationButtons() {
        // The splitter and the move buttons follow the standard toolbar buttons; showButtons
        // controls whether they are visible.
        splitter = new ToolbarSplitter();
        toolbar.addControl(splitter);
        moveUp = new ToolbarButton(Localization.getString("definition.up"), "/cydevia/ria/images/control/arrow_up.gif", null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                moveUp(true);
            }
        }, false);
        toolbar.addControl(moveUp);
        moveDown = new ToolbarButton(Localization.getString("definition.down"), "/cydevia/ria/images/control/arrow_down.gif", null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                moveDown(true);
            }
        }, false);
        toolbar.addControl(moveDown);
    }

    /**
     * Moves the shown item one place up through the callback and decrements the marker, so save
     * and cancel are enabled only while moves are pending. moveItemBack passes false to avoid a
     * refresh after every step.
     */
    private void moveUp(boolean withRefresh) {
        if (data != null) {
            lastMovedItem = data.getUri();
            permMovedCallback.moveUp(data.getUri());
            positionMarker--;
            saveButton.setEnabled(positionMarker != 0);
            cancelButton.setEnabled(positionMarker != 0);
            if (withRefresh) {
                refresh();
            }
        }
    }

    /**
     * Mirror of moveUp: moves one place down and increments the marker.
     */
    private void moveDown(boolean withRefresh) {
        if (data != null) {
            lastMovedItem = data.getUri();
            permMovedCallback.moveDown(data.getUri());
            positionMarker++;
            saveButton.setEnabled(positionMarker != 0);
            cancelButton.setEnabled(positionMarker != 0);
            if (withRefresh) {
                refresh();
            }
        }
    }

    @Override
    protected FormModel createFormModel() {
        return new FormModel();
    }

    @Override
    protected boolean isRightInstance(IJSUIObject object) {
        if (!(object instanceof JSPerm)) {
            // Any object that is not a JSPerm is rejected, and an error text is shown in place of
            // the form.
            displayAuxContent(HTMLBuilder.escape2("Error: object is not a Perm."), true);
            return false;
        }

        boolean should = ((JSPerm) object).getCanBeSet();
        boolean is = layouter == lay1;
        // The layouter is swapped only when the perm's getCanBeSet differs from the current
        // choice. registerChild then runs in every case, including when no swap happened.
        if (should != is) {
            unRegisterChild(layouter);
            layouter = should ? lay1 : lay2;
        }
        registerChild(layouter);
        return true;

    }

    @Override
    public String getPrototypeName() {
        return "Perm";
    }

    @Override
    protected boolean firstLoadReadOnly() {
        return false;
    }

    @Override
    protected void executeSave(@NotNull SaveChanges changes, final RPCCallback saveCallback) {
        RPCCallback callback = new RPCRegisteredCallback<ArrayList<JSPerm>>(saveCallback) {

            @Override
            public void callback(ArrayList<JSPerm> r) {

                // An empty result list is reported as null.
                JSPerm res = !r.isEmpty() ? r.get(0) : null;
                saveCallback.callback(res);

                PermForm.this.refresh();

            }
        };
        Map<String, Object> changedValues = changes.getChangedValues();
        // The query, prototype and id are always copied from the model into the changed values,
        // whether or not they were edited, so the JSPerm carries them on every save.
        changedValues.put("query", model.getFieldModel("query").getData());
        changedValues.put("prototype", model.getFieldModel("prototype").getData());
        changedValues.put("id", model.getFieldModel("id").getData());

        final JSPerm perm = new JSPerm(model.getUri(), changedValues);
        // A non-null query marks a custom set, which the service must approve before it is saved.
        if (model.getFieldModel("query").getData() != null) {

            service.checkCanSaveCustomSet(scope, perm, new AsyncCallback<IPermsService.CustomSetSaveResult>() {
                @Override
                public void onSuccess(IPermsService.CustomSetSaveResult couldCreate) {
                    // Only an OK result goes on to save. Any other result shows an alert, stops
                    // and closes the progress window, and re-enables cancel so the user can back
                    // out.
                    if (couldCreate == IPermsService.CustomSetSaveResult.OK) {
                        service.save(scope, new ArrayList<JSPerm>(Collections.singletonList(perm)), callback);
                    } else {
                        if (couldCreate == IPermsService.CustomSetSaveResult.DUPLICATE_ID) {
                            JSSharedUtil.alert(Localization.getString("permissions.duplicateId"));
                        } else if (couldCreate == IPermsService.CustomSetSaveResult.INVALID_QUERY) {
                            JSSharedUtil.alert(Localization.getString("permissions.invalidQuery"));
                        } else {
                            JSSharedUtil.alert("An error occured while editing. Please see logs for more detalis."); //TODO translate
                        }

                        progressWindow.stopProgress(null);
                        progressWindow.close();
                        cancelButton.setEnabled(true);
                    }
                }

                @Override
                public void onFailure(Throwable caught) {
                    // Transport failures of the check are passed on to the save callback.
                    saveCallback.onFailure(caught);
                }
            });
        } else {

            // Without a query the perm is saved directly, with no check.
            service.save(scope, new ArrayList<JSPerm>(Collections.singletonList(perm)), callback);
        }
    }

    @Override
    protected void loadPreviewData(String uri, String revision, RPCCallback callback) {
        service.loadPerm(uri, scope, firstLoadReadOnly(), true, callback);
    }

    @Override
    protected boolean supportsDelete() {
        return true;
    }

    public void renderDescription(IHTMLJsBuilder builder) {
        // Both layouters render the description field through this method, so data must already be
        // loaded.
        builder.appendHTML(data.getDescription());
    }

    @Override
    protected void updateButtonStates() {
        if (data != null) {
            // A custom-set parent node shows both basic and extended buttons. Any other entry
            // shows only the basic buttons, and only when the perm can be set.
            if (data.isCustomSetParentNode()) {
                showButtons(true, true);
                updateCustomSetNodeButtons();
            } else {

                super.updateButtonStates();
                showButtons(data.getCanBeSet(), false);
                saveButton.setEnabled(areThereUnsavedChanges());
                // Edit needs the modify permission and is offered only while not already editing.
                editButton.setEnabled(canModifyPermissions && !editMode);
            }
        }
    }

    private void updateCustomSetNodeButtons() {
        // Both moves start disabled; the branch below then either locks them or recomputes them.
        moveUp.setEnabled(false);
        moveDown.setEnabled(false);
        editButton.setEnabled(true);
        // A global custom set viewed inside a project cannot be changed: delete and both moves are
        // disabled and carry an explanatory tooltip.
        if (data.isGlobal() && scope.getProjectId() != null) {
            deleteButton.setDisabled(true);
            moveUp.setDisabled(true);
            moveDown.setDisabled(true);
            deleteButton.setTooltip(Localization.getString("permissions.cannotEditGlobalCustomSet"));
            moveUp.setTooltip(Localization.getString("permissions.cannotEditGlobalCustomSet"));
            moveDown.setTooltip(Localization.getString("permissions.cannotEditGlobalCustomSet"));
        } else {
            // Delete requires the modify permission, no unsaved field changes, no pending moves,
            // and no edit mode.
            deleteButton.setEnabled(canModifyPermissions && !areThereUnsavedChanges() && positionMarker == 0 && !editMode);
            deleteButton.setTooltip(null);
            // A move is allowed only when the callback says it is possible and no field edits are
            // pending, so field changes and position changes are never pending together.
            moveUp.setEnabled(canModifyPermissions && permMovedCallback.canMoveUp(data.getUri()) && getValuesForSave().isEmpty() && !editMode);
            moveUp.setTooltip(null);
            moveDown.setEnabled(canModifyPermissions && permMovedCallback.canMoveDown(data.getUri()) && getValuesForSave().isEmpty() && !editMode);
            moveDown.setTooltip(null);
        }
        // wasChanged covers both pending moves and pending field edits, and it gates edit, cancel
        // and save.
        boolean wasChanged = positionMarker != 0 || !getValuesForSave().isEmpty();
        editButton.setDisabled((!canModifyPermissions || wasChanged) || editMode);
        cancelButton.setEnabled(wasChanged || editMode);
        saveButton.setEnabled(wasChanged);
    }

    /**
     * The basic buttons are save, edit and cancel; the extended ones are the splitter, the two
     * moves and delete.
     */
    private void showButtons(boolean showBasic, boolean showExtended) {
        saveButton.setVisible(showBasic);
        editButton.setVisible(showBasic);
        cancelButton.setVisible(showBasic);
        splitter.setVisible(showExtended);
        moveUp.setVisible(showExtended);
        moveDown.setVisible(showExtended);
        deleteButton.setVisible(showExtended);
    }

    public void setPermMovedCallback(@NotNull MovePermCallback permMovedCallback) {
        this.permMovedCallback = permMovedCallback;
    }

    @Override
    protected boolean getDeleteButtonVisibility() {
        return true;
    }

    @Override
    public void save() {
        // Edit mode ends first. Modified fields are saved through the base class; if no field is
        // modified, a pending move is committed instead.
        editMode = false;
        if (isModified()) {
            super.save();
        } else {
            saveMove();
        }
    }

    private void saveMove() {
        if (data != null) {
            if (positionMarker != 0) {
                permMovedCallback.saveMove(data.getUri());
            }
        }
        // The marker is reset even when there was no data or no move, so later button states treat
        // the position as saved.
        positionMarker = 0;
    }

    @Override
    protected void delete() {
        // A custom-set parent node is removed through the service after confirmation, and its URI
        // is reported as deleted. Every other entry uses the base deletion.
        if (data != null && data.isCustomSetParentNode()) {
            if (JSSharedUtil.confirm(Localization.getString("form.message.deletion.confirm", Localization.getString("permissions.customSet")), true)) {
                service.removeCustomSet(this.scope, data, new RPCCallback<Void>() {
                    @Override
                    public void callback(Void result) {
                        fireInstancesDeleted(Collections.singleton(data.getUri()));
                    }
                });
            }
        } else {
            super.delete();
        }
    }

    @Override
    public void display(@Nullable String uri, @Nullable String revision) {
        // The requested URI is stored before the base display runs, for the comparison in
        // areThereUnsavedChanges.
        selectedItem = uri;
        super.display(uri, revision);
    }

    /**
     * Replays the opposite moves, without refreshing, until the marker is zero. For example, a
     * marker of 2 results in two moveUp calls.
     */
    public void moveItemBack() {
        if (positionMarker != 0) {

            if (positionMarker > 0) {
                while (positionMarker > 0) {
                    moveUp(false);
                }
            } else {
                while (positionMarker < 0) {
                    moveDown(false);
                }
            }
        }
    }

    @Override
    public boolean checkDiscardChanges() {
        // Allowed right away if the discard was already confirmed or nothing is pending.
        if (discardChangesConfirmed || !areThereUnsavedChanges()) {
            return true;
        }

        // On confirmation, locks are released and pending moves are undone; if the user declines,
        // the flag stays false and the method returns it.
        if (JSSharedUtil.confirm(Localization.getString("form.message.discardChanges"), true)) {
            discardChangesConfirmed = true;
            releaseLocks();
            moveItemBack();
        }
        return discardChangesConfirmed;
    }

    @Override
    public boolean areThereUnsavedChanges() {
        if (data != null) {
            // Pending moves count as unsaved only when the selected item differs from the moved
            // one. While the moved item is still selected this returns false, and the base check
            // is skipped.
            if (positionMarker != 0) {
                return !(lastMovedItem.equals(selectedItem));
            }
        }

        return super.areThereUnsavedChanges();
    }

    @Override
    public void revert() {
        // Undoes pending moves before the base revert runs; nothing happens when no data is
        // loaded.
        if (data != null) {
            moveItemBack();
            super.revert();
        }
    }

    @Override
    public boolean isFieldVisible(String fieldId) {
        String id = "query";
        String label = "title";
        // The title and query fields are hidden for perms without a query, and label is hidden for
        // perms with one.
        if ((fieldId.equals(id) || fieldId.equals(label)) && data.getQuery() == null) {
            return false;
        } else {
            if (fieldId.equals("label") && data.getQuery() != null) {
                return false;
            }
        }
        return super.isFieldVisible(fieldId);
    }

    @Override
    public boolean isFieldReadOnly(String fieldId) {
        // Title and query become read-only when the user lacks the modify permission or moves are
        // pending. All other fields defer to the base rule.
        if ((canModifyPermissions && positionMarker == 0) || (!fieldId.equals("title") && !fieldId.equals("query"))) {
            return super.isFieldReadOnly(fieldId);
        }
        return true;
    }

    /**
     * Implemented by the owner of the ordered list; every method receives the URI of the item.
     */
    public static interface MovePermCallback {
        void moveUp(@NotNull String oname);

        void moveDown(@NotNull String oname);

        boolean canMoveUp(@NotNull String oname);

        boolean canMoveDown(@NotNull String oname);

        void saveMove(@NotNull String oname);
    }
}

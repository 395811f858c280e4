/*
 * Shows a dialog in which the user picks a work item type of the current project and then runs a
 * caller-supplied MigrationCallback with that choice. show stores the callback and builds the
 * widgets. A server check then decides whether the type picker with Start and Cancel is shown, or
 * a not-configured message with OK, while a second request loads the types. While the dialog is
 * open the caller can show job text with setJobInfo, which disables Start until clearJobInfo, and
 * can close the dialog.
 */
package com.cydevia.alm.ui.shared.wiki.testing;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.wi.internal.WorkItemTypeItem;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelStyle;
import com.cydevia.alm.shared.widget.input.SharedCombo;
import com.cydevia.alm.shared.widget.simple.SharedHtmlLabel;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MigrationTestStepsDialog {
    
    private final UiContext context;
    private SharedDialog dialog;
    private SharedPanel panel1;
    private SharedPanel panel2;
    private SharedCombo<WorkItemTypeItem> comboTypes;
    private SharedRpcAwarePanel rpcPanel;
    private MigrationCallback callback;
    /**
     * True while a job label is in panel1, so setJobInfo adds at most one.
     */
    private boolean jobInfoAdded;
    private SharedHtmlLabel label;
    /**
     * Assigned only in the configured branch of checkAndSetContent, so setJobInfo and clearJobInfo
     * rely on that branch having run.
     */
    private SharedButton startButton;
    private SharedPanel errorPanel;
    
    public MigrationTestStepsDialog(UiContext context) {
        super();
        this.context = context;
    }
    
    /**
     * The callback is stored before the dialog is built so the Start handler finds it. Returning
     * this lets the caller keep the instance for setJobInfo and close.
     */
    public MigrationTestStepsDialog show(MigrationCallback callback) {
        this.callback = callback;
        createDialog();
        dialog.show(null);
        return this;
    }
    
    /**
     * Order matters: createContent puts rpcPanel into the dialog and hands it to the type request,
     * and the check's callback may pick errorPanel, so both must exist before checkAndSetContent
     * runs.
     */
    private void createDialog() {
        dialog = context.create().composite().dialog()
                .title(context.localization().getString("dialog.migrateTestSteps.title"))
                .setWidth(400);
        rpcPanel = context.create().composite().rpcAwarePanel()
                .setPanelStyle(SharedRpcAwarePanelStyle.Normal).setPanelBackground(
                    SharedRpcAwarePanelBackground.White);
        createContent();
        createErrorContent();
        checkAndSetContent();
    }
    
    /**
     * If the server reports that test step keys are not configured, the error text with only OK
     * replaces the picker; otherwise the picker with Start and Cancel is shown. Progress is hidden
     * in both branches.
     */
    private void checkAndSetContent() {
        rpcPanel.showProgress();
        context.service().testing().areTestStepsKeysConfigured(getCurrentProjectId(), new RPCCallback<Boolean>() {
            
            @Override
            public void callback(Boolean result) {
                if (!result) {
                    rpcPanel.setContent(errorPanel);
                    createErrorOkButton();
                } else {
                    rpcPanel.setContent(panel1);
                    createButtons();
                }
                rpcPanel.hideProgress();
            }
        });
    }
    
    /**
     * panel1 holds a labelled type combo above a description. It is shown only when the
     * configuration check succeeds, and the combo starts loading here.
     */
    private void createContent() {
        panel1 = context.create().composite().verticalPanel();
        SharedPanel container = context.create().composite().horizontalPanel()
                .setStylePrimaryName("cydevia-MigrationTestStepsDialog-Container");
        container.add(context.create().simple().label(context.localization().getString("dialog.migrateTestSteps.type") + ":"));
        comboTypes = context.create().input().combo();
        comboTypes.addStyleName("cydevia-MigrationTestStepsDialog-Combo");
        container.add(comboTypes);
        fillTypes();
        panel1.add(container);
        panel1.add(context.create().simple().label(context.localization().getString("dialog.migrateTestSteps.description")));
        dialog.setContent(rpcPanel);
    }
    
    private void createErrorContent() {
        errorPanel = context.create().composite().verticalPanel();
        SharedLabel errorLabel = context.create().simple().label(
                                                                 context.localization().getString(
                                                                                                 "dialog.migrateTestSteps.descriptionNoConfiguration"));
        errorPanel.add(errorLabel);
    }
    
    /**
     * While a label is shown, later calls are ignored, so the first content stays until
     * clearJobInfo.
     */
    public void setJobInfo(String content) {
        if (!jobInfoAdded) {
            label = context.create().simple().htmlLabel(content);
            panel1.add(label);
            startButton.setEnabled(false);
            jobInfoAdded = true;
        }
    }
    
    /**
     * Resets the flag so the next setJobInfo adds a fresh label.
     */
    public void clearJobInfo() {
        panel1.remove(label);
        startButton.setEnabled(true);
        jobInfoAdded = false;
    }
    
    public void close() {
        dialog.close();
    }
    
    /**
     * Types appear in server order, and the one whose id equals testcase ignoring case is
     * preselected; if several match, the last wins. For ids Defect, TestCase and task, TestCase is
     * selected.
     */
    private void fillTypes() {
        GetWorkItemTypesRequest request = new GetWorkItemTypesRequest();
        request.projectId = getCurrentProjectId();
        context.service().universalService().initialize(request, new RPCWidgetCallback<GetWorkItemTypesRequest>(null, rpcPanel, false) {
            
            @Override
            public void callback(GetWorkItemTypesRequest result) {
                List<WorkItemTypeItem> list = new ArrayList<>();
                WorkItemTypeItem selectedItem = null;
                for (WorkItemTypeItem type : result.resultTypes) {
                    list.add(type);
                    if ("testcase".equalsIgnoreCase(type.getId())) {
                        selectedItem = type;
                    }
                }
                comboTypes.setItems(new ImmutableStrictList<>(list));
                // With no match nothing is selected, and the start handler does nothing until a
                // type is chosen.
                if (selectedItem != null) {
                    comboTypes.select(selectedItem);
                }
            }
        });
    }
    
    private String getCurrentProjectId() {
        return context.currentProjectId();
    }
    
    private void createButtons() {
        startButton = dialog.addButton(context.localization().getString("definition.start"), false).addClickHandler(new SharedEventHandler() {
            
            @Override
            public void handle(@Nullable SharedEvent event) {
                WorkItemTypeItem selectedType = comboTypes.getSelectedItem();
                // The callback's fields are filled just before run, with the project id read at
                // click time.
                if (selectedType == null) {
                    return;
                }
                callback.projectId = getCurrentProjectId();
                callback.typeId = selectedType.getId();
                callback.run();
            }
        });
        dialog.addButton(context.localization().getString("definition.cancel"), true).addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
            }
        });
    }
    
    private void createErrorOkButton() {
        dialog.addButton(context.localization().getString("definition.ok"), true).addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                //do nothing
            }
        });
    }
    
    /**
     * The client sets projectId; initialize, kept out of the client build by GwtIncompatible,
     * fills resultTypes from the transaction.
     */
    protected static class GetWorkItemTypesRequest implements CanBeInitializedOnServer {
        
        public String projectId;
        public ReadOnlyStrictList<WorkItemTypeItem> resultTypes;
        
        public GetWorkItemTypesRequest() {
            super();
        }
        
        @Override
        @GwtIncompatible
        public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
            resultTypes = transaction.workItems().getWorkItemTypes(projectId);
        }
    }
    
    /**
     * run should read projectId and typeId, which the Start handler sets right before calling it.
     */
    protected static abstract class MigrationCallback implements Runnable {
        public String projectId;
        public String typeId;
    }
    
    /**
     * Null until show has built the dialog.
     */
    public SharedDialog getDialog() {
        return dialog;
    }
}

/*
 * Asks the user to pick a work item in a dialog prefilled from the clipboard. show first reads the
 * clipboard text and, when it is non-empty, asks the modules service to resolve it to a work item
 * within the given scope. Only after that reply, or at once for empty text, does
 * showWithLoadedWorkItem build the dialog around a WorkItemPicker seeded with that item. The OK
 * button asks the picker for its result, honouring checkExistsIfNoRevision, and passes any
 * non-null result to the callback set through setWorkItemCallback, while Cancel runs the optional
 * cancel callback. The message is read while the dialog is built, and the callbacks are read only
 * when a button is pressed.
 */
package com.cydevia.portal.js.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.js.internal.wipicker.IJSPickerDataCallback;
import com.cydevia.alm.tracker.web.js.internal.wipicker.WorkItemPicker;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.tracker.ModulesDataService;
import com.cydevia.alm.ui.client.tracker.ModulesDataServiceAsync;
import com.cydevia.alm.ui.client.widgets.EasyDialog;
import com.cydevia.alm.ui.client.widgets.RpcAwarePanel;
import com.cydevia.alm.ui.client.widgets.basic.SinglePanel;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.shared.JSPickerWorkItemData;
import com.cydevia.portal.shared.JSRevisionObjectId;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.util.ClipboardTool;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SelectWorkItemDialog {

    private final ModulesDataServiceAsync service = (ModulesDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(ModulesDataService.class));

    private final String title;
    private final IScope scope;
    private String message;
    private IJSPickerDataCallback pickerDataCallback;
    private IJSCallback cancelCallback;
    private EasyDialog.Dialog dialog;

    private WorkItemPicker workItemPicker;

    private JSWorkItem workItemFromClipboard;
    /**
     * Stays true until setWorkItemCallback supplies a value, and is passed to
     * WorkItemPicker.getResult when OK is pressed.
     */
    private boolean checkExistsIfNoRevision = true;

    public SelectWorkItemDialog(String title, IScope scope) {
        this.title = title;
        this.scope = scope;
    }

    public void setWorkItemCallback(boolean checkExistsIfNoRevision, @NotNull IJSPickerDataCallback workItemCallback) {
        this.checkExistsIfNoRevision = checkExistsIfNoRevision;
        this.pickerDataCallback = workItemCallback;
    }

    public void setCancelCallback(IJSCallback cancelCallback) {
        this.cancelCallback = cancelCallback;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    private void loadWorkItemFromClipboard(final IJSCallback callback) {
        String text = ClipboardTool.getTextFromClipboardDirectly();
        // For empty or missing text no request is made and the callback runs synchronously, so the
        // dialog opens without a service round trip.
        if (!StringUtils.isEmpty(text)) {
            service.getWorkItemFromClipboard(text, scope, new RPCRegisteredCallback<JSWorkItem>() {
                @Override
                public void callback(JSWorkItem workItem) {
                    // The reply is stored before continuing, so createDialogContent can seed the
                    // picker with it.
                    workItemFromClipboard = workItem;
                    callback.callBack();
                }
            });
        } else {
            callback.callBack();
        }
    }

    public void show() {
        loadWorkItemFromClipboard(new IJSCallback() {
            @Override
            public void callBack() {
                showWithLoadedWorkItem();
            }
        });
    }

    private void showWithLoadedWorkItem() {
        // The dialog is assigned before createDialogContent runs, because that method hands it to
        // the picker as its parent dialog.
        dialog = EasyDialog.custom();
        if (title != null) {
            dialog.title(title);
        }
        RpcAwarePanel rpcAwarePanel = new RpcAwarePanel();
        rpcAwarePanel.setWidget(createDialogContent());
        dialog.widget(rpcAwarePanel).buttonGreen(
                Localization.getString("definition.ok"),
                null,
                new IJSCallback() {
                    @Override
                    public void callBack() {
                        // Without a work-item callback, OK does not ask the picker for a result at
                        // all.
                        if (pickerDataCallback != null) {
                            workItemPicker.getResult(checkExistsIfNoRevision, new IJSPickerDataCallback() {
                                @Override
                                public void callback(@Nullable JSPickerWorkItemData pickerData) {
                                    // A null result from the picker is dropped, so the caller's
                                    // callback receives only a picked item.
                                    if (pickerData != null) {
                                        pickerDataCallback.callback(pickerData);
                                    }
                                }
                            });
                        }
                    }
                },
                false).button(
                Localization.getString("definition.cancel"),
                null,
                new IJSCallback() {
                    @Override
                    public void callBack() {
                        if (cancelCallback != null) {
                            cancelCallback.callBack();
                        }
                    }
                },
                true).show();
        // Focus is set only after show has displayed the dialog containing the picker.
        workItemPicker.setFocus();
    }

    private Widget createDialogContent() {
        VerticalPanel vp = new VerticalPanel();
        if (this.message != null) {
            vp.add(wrapInPaddingPanel(new Label(this.message)));
        }
        Label text = new Label(Localization.getString("dialog.selectWorkItem.text"));
        text.setWidth("600px");
        vp.add(wrapInPaddingPanel(text));
        // The picker is given a ProjectScope built from the project id of the given scope, so
        // scope must be non-null when the dialog is built.
        workItemPicker = new WorkItemPicker(new ProjectScope(this.scope.getProjectId()), null);
        workItemPicker.setParentDialog(dialog);
        workItemPicker.setWorkItem(workItemFromClipboard);
        vp.add(workItemPicker);
        return vp;
    }


    private static Widget wrapInPaddingPanel(final Widget content) {
        SinglePanel panel = new SinglePanel(content);
        panel.setPadding(0, 0, 20, 0);
        return panel;
    }

    /**
     * dialog stays null until the clipboard step finishes and the dialog is built, so calling
     * close before then does nothing.
     */
    public void close() {
        if (dialog != null) {
            dialog.close();
        }
    }

    public static void alertWorkItemNotFound(JSRevisionObjectId revisionObjectId) {
        WorkItemPicker.alertWorkItemNotFound(revisionObjectId);
    }
}

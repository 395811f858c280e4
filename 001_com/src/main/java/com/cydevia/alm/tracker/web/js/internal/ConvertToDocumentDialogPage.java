/*
 * Builds the body of a dialog that converts the module in the given scope into a document: a name
 * box prefilled from the last segment of the scope's DS path, and a space combo filled
 * asynchronously from the service. On OK the name is checked locally, then one of two service
 * calls is made depending on updateDerived. A result without errors closes the dialog and is
 * passed on through executeParentCallback unless Cancel was pressed first, while a result with
 * errors is shown in an alert and the dialog stays open. The isCanceled flag is the state shared
 * between the cancel and OK paths.
 */
package com.cydevia.alm.tracker.web.js.internal;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.tracker.web.internal.shared.JSConversionResult;
import com.cydevia.alm.tracker.web.js.internal.rmw.ReuseModuleDetailsDelegate;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.tracker.ModulesDataService;
import com.cydevia.alm.ui.client.tracker.ModulesDataServiceAsync;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.layouts.IHTMLCompositeLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

public class ConvertToDocumentDialogPage extends AbstractDialogPage {
    
    /**
     * The RPC proxy is created by GWT deferred binding and passed through CydeviaRPCRB.setTo
     * before any call is made on it.
     */
    private final ModulesDataServiceAsync service = CydeviaRPCRB.setTo(GWT.<ModulesDataServiceAsync>create(ModulesDataService.class));
    private IScope scope;
    /**
     * Wraps all page content; it is given to both RPC widget callbacks and returned by getContent.
     */
    private HTMLRPCAwareContainer rpcContainer = new HTMLRPCAwareContainer();
    private JComboBox<String> spacesCombo;
    private RPCCallback<JSConversionResult> callback;
    /**
     * Set by the cancel callback and read when a conversion succeeds, so a result that arrives
     * after Cancel is not passed on.
     */
    private boolean isCanceled = false;
    private JTextBox nameInput;
    /**
     * Selects convertToDocumentAndUpdate over convertToDocument, and also picks the message text
     * and the title.
     */
    private boolean updateDerived;
    private boolean autoSuspect;
    
    /**
     * Sent only by the update variant, together with autoSuspect.
     */
    private String revision;

    public ConvertToDocumentDialogPage(IScope scope, RPCCallback<JSConversionResult> callback, boolean updateDerived, boolean autoSuspect, String revision) {
        this.scope = scope;
        this.callback = callback;
        this.updateDerived = updateDerived;
        this.autoSuspect = autoSuspect;
        this.revision = revision;
        HTMLComposite mainContainer = new HTMLComposite();
        mainContainer.setLayout(new GridLayout(2, "5", null, null));
        // The top message spans both grid columns, so each label and field pair below it shares a
        // row.
        GridLayout.Data layoutData = new GridLayout.Data(ReuseModuleDetailsDelegate.css().TextOnThePage());
        layoutData.colspan = 2;
        String messageText = updateDerived ? Localization.getString("dialog.convertModule.convertModuleToDocumentAndUpdateText")
                : Localization.getString("dialog.convertModule.convertModuleToDocumentText");
        HTMLSimpleContainer topMessage = new HTMLSimpleContainer(messageText);
        topMessage.setCssClass(CreateModuleDialogPage.css2().HelpStyleClass());
        mainContainer.addChild(topMessage, layoutData);
        // The content is set before addName and addSpace run, because the spaces request started
        // in addSpace already uses rpcContainer.
        rpcContainer.setContent(mainContainer);

        IHTMLCompositeLayout.IData labelStyleLayoutData = new GridLayout.Data(CreateModuleDialogPage.css2().LabelStyleClass());
        addName(mainContainer, labelStyleLayoutData);
        addSpace(scope, mainContainer, labelStyleLayoutData);
    }

    private void addSpace(IScope scope, HTMLComposite mainContainer, IHTMLCompositeLayout.IData labelStyleLayoutData) {
        mainContainer.addChild(new HTMLTextWidget(Localization.getString("definition.space") + ":"), labelStyleLayoutData);
        // The combo starts empty and gets its items only when getSpaces returns.
        spacesCombo = new JComboBox<String>("spaces", null, 150, false, false);
        mainContainer.addChild(spacesCombo, null);
        service.getSpaces(scope.getProjectId(), new RPCWidgetCallback<List<String>>(null, rpcContainer, false) {
            @Override
            public void callback(List<String> result) {
                List<JComboBox.Item<String>> items = new ArrayList<JComboBox.Item<String>>(result.size());
                for (String space : result) {
                    // Each item shows the localized space name but keeps the raw space string as
                    // its value, and that value is what the OK handler sends.
                    items.add(new JComboBox.ComboBoxItem(ReuseModuleDetailsDelegate.localizeDefaultSpace(space), space, null, null, null, null));
                }
                spacesCombo.setItems(items);
                // The first space returned is preselected.
                spacesCombo.select(0);
            }
        });
    }

    private void addName(HTMLComposite mainContainer, IHTMLCompositeLayout.IData labelStyleLayoutData) {
        HTMLTextWidget nameLabel = new HTMLTextWidget(Localization.getString("definition.documentName") + Localization.getString("definition.colon"));
        mainContainer.addChild(nameLabel, labelStyleLayoutData);        
        String dsPath = scope.getDSPath();
        // For a path "a/b/Spec" this gives "Spec"; with no slash, lastIndexOf returns -1, so the
        // index becomes 0 and the whole path is used.
        String moduleName = dsPath.substring(dsPath.lastIndexOf('/') + 1);
        nameInput = new JTextBox("name", moduleName, false, false, null);
        nameInput.setWidth(148);
        mainContainer.addChild(nameInput, new GridLayout.Data(CreateModuleDialogPage.css2().SecondBox()));
    }

    
    @Override
    protected String getTitle() {
        return ConvertToDocumentDialog.getTitle(updateDerived);
    }

    @Override
    protected String getTitleImage() {
        return "/cydevia/ria/images/wizards/convert_to_document.png";
    }

    @Override
    protected IHTMLJsWidget getContent() {
        return rpcContainer;
    }

    @Override
    protected IJSCallback getOkCallBack() {
        return new IJSCallback() {

            @Override
            public void callBack() {
                final String documentName = nameInput.getValue(); 
                // A blank or whitespace-only name is rejected before the stricter name check runs,
                // so the user gets the plainer message first.
                if (documentName == null || documentName.trim().length() == 0) {
                    JSSharedUtil.alert(Localization.getString("dialog.createNewDocument.message.enterDocumentName"));
                    return;
                }
                // A null result means the name is valid, and any other value is the message to
                // show.
                final String errorMessage = CreateModuleDialogPage.validateModuleName(
                        Localization.getString("definition.document"), documentName);
                if (errorMessage != null) {
                    JSSharedUtil.alert(errorMessage);
                    return;
                }               
                // The caller's callback is given as the parent, which is what
                // executeParentCallback passes the result to.
                RPCWidgetCallback<JSConversionResult> conversionCallback = new RPCWidgetCallback<JSConversionResult>(callback, rpcContainer, false) {

                    @Override
                    public void callback(JSConversionResult result) {
                        // Null errors means the conversion succeeded; the dialog is closed first,
                        // then the result goes to the parent only if Cancel was not pressed
                        // meanwhile.
                        if (result.getErrors() == null) {
                            closeCallBack.callBack();
                            if (!isCanceled) {
                                executeParentCallback(result);
                            }
                        } else {
                            renderErrors(result);
                        }
                    }

                    private void renderErrors(JSConversionResult result) {
                        StringBuilder errorBuilder = new StringBuilder();
                        errorBuilder.append(Localization.getString("dialog.convertModule.errors"));
                        errorBuilder.append("\n");
                        // With errors labelled "A" and "B" the alert shows the heading, then "-A"
                        // and "-B", each on its own line.
                        for (JSConversionResult.Error error : result.getErrors()) {
                            errorBuilder.append("-");
                            errorBuilder.append(error.getLabel());
                            errorBuilder.append("\n");
                        }
                        JSSharedUtil.alert(errorBuilder.toString());
                    }
                    
                };
                // Both calls send the same scope, name and selected space value; the update call
                // also sends the revision and the autoSuspect flag.
                if (updateDerived) {
                    service.convertToDocumentAndUpdate(scope, documentName, spacesCombo.getSelectedItem().getValue(), revision, autoSuspect, conversionCallback);
                } else {
                    service.convertToDocument(scope, documentName, spacesCombo.getSelectedItem().getValue(), conversionCallback);
                }
                
            }
        };
    }

    @Override
    protected IJSCallback getSaveCallBack() {
        return null;
    }
    
    @Override
    protected boolean showCancelButton() {
        return true;
    }

    @Override
    public IJSCallback getCancelCallBack() {
        // Wraps the inherited cancel so the flag is set before the default cancel behaviour runs.
        final IJSCallback cancelCallBack = super.getCancelCallBack();
        return new IJSCallback() {
            @Override
            public void callBack() {
                isCanceled = true;
                cancelCallBack.callBack();
            }

        };
    }

}

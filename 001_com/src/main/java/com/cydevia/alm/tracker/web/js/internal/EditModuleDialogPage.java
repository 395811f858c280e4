/*
 * Shows a dialog page for editing a module's outline numbering settings. The constructor starts an
 * async load of the module for the given scope. When the module arrives, dataLoaded either shows a
 * not-exist message or builds a two-column grid of read-only name, type and link role rows plus an
 * outline numbering fieldset. Pressing OK runs save, which sends the checkbox state and prefix
 * back, then invokes the caller's callback followed by the parent callback. The widget fields are
 * created only by dataLoaded, so save reads them only after a recognizable module has loaded.
 */
package com.cydevia.alm.tracker.web.js.internal;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.tracker.web.internal.shared.JSModule;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.tracker.ModulesDataService;
import com.cydevia.alm.ui.client.tracker.ModulesDataServiceAsync;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.HTMLStyledTextWidget;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JFieldSet;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

@SuppressWarnings("nls")
public class EditModuleDialogPage extends AbstractDialogPage {
    
    /**
     * Scope used both to load the module and to address the update request.
     */
    private IScope scope;
    /**
     * Optional listener called after a successful update, or directly on OK when the module is
     * unrecognizable; may be null.
     */
    private IJSCallback callback;
    /**
     * Wrapper returned as the dialog content; it is handed to every RPC callback, and its content
     * is replaced once the module loads.
     */
    private HTMLRPCAwareContainer rpcContainer;
    private HTMLComposite topContainer;
    private JSCheckBox usesOutlineNumb;
    private JTextBox prefix;
    /**
     * Module as loaded from the server; null until the load callback has run.
     */
    private JSModule module;
    
    /**
     * Async RPC proxy created with GWT.create and passed through CydeviaRPCRB.setTo before use.
     */
    private final ModulesDataServiceAsync service = (ModulesDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(ModulesDataService.class));
    
    public EditModuleDialogPage(IScope scope, IJSCallback callback) {
        this.scope = scope;
        this.callback = callback;
        rpcContainer = new HTMLRPCAwareContainer();
        // The content widget must exist before the request is sent, because the reply writes into
        // it.
        loadData();
    }
    
    private void createName(GridLayout.Data labelStyleLayoutData) {
        topContainer.addChild(new HTMLTextWidget(Localization.getString("definition.moduleName")+Localization.getString("definition.colon")), labelStyleLayoutData);
        // The name is shown as styled text rather than an editable field, so it cannot be changed
        // here.
        topContainer.addChild(new HTMLStyledTextWidget(module.name, null),new GridLayout.Data(CreateModuleDialogPage.css2().SecondBox()));
    }

    private void createRole(GridLayout.Data labelStyleLayoutData) {
        topContainer.addChild(new HTMLTextWidget(Localization.getString("dialog.createNewDocument.label.linkRole")+Localization.getString("definition.colon")),
                labelStyleLayoutData);
        // Rendering goes through the shared renderer factory, so how the role is displayed depends
        // on its runtime type; null layout data leaves the value cell unstyled.
        topContainer.addChild(renderObjectToWidget(module.linkRole), null);
    }
    
    /**
     * Renders any object into an HTML string via the renderer factory and wraps the markup in a
     * simple container widget.
     */
    private HTMLSimpleContainer renderObjectToWidget(Object object) {
        IHTMLBuilder builder = new HTMLBuilder();
        JSRendererFactory.getInstance().render(builder, object, false, false);
        HTMLSimpleContainer widget = new HTMLSimpleContainer(builder.toString());
        return widget;
    }

    private void createType(GridLayout.Data labelStyleLayoutData) {
        topContainer.addChild(new HTMLTextWidget(Localization.getString("definition.workItemType")+Localization.getString("definition.colon")), labelStyleLayoutData);
        topContainer.addChild(renderObjectToWidget(module.allowedTypes), null);
    }
    
    private void createUsesOutlineNumb(GridLayout.Data labelStyleLayoutData){
        // The prefix label is final so the checkbox handler can toggle it together with the text
        // box.
        final HTMLTextWidget text=new HTMLTextWidget(Localization.getString("definition.prefix")+Localization.getString("definition.colon"));
        text.setVisible(false);
        HTMLComposite container=new HTMLComposite();
        container.addChild(new HTMLTextWidget(Localization.getString("dialog.createNewDocument.label.enableOutlineNumbering")+Localization.getString("definition.colon")), labelStyleLayoutData);
        // Inner two-column grid: the checkbox label and box on the first row, the prefix label and
        // text box on the second.
        container.setLayout(new GridLayout(2,"2",null, "width:100%;"));
        usesOutlineNumb=new JSCheckBox("usesOutlineNumbering", module.usesOutlineNumbering, false);
        container.addChild(usesOutlineNumb, new GridLayout.Data(CreateModuleDialogPage.css2().SecondBox2()));
        // The handler refers to prefix, which is assigned further down; it runs only on a value
        // change, by which time prefix is set.
        usesOutlineNumb.setValueChangedCallback(new IJSCallback() {
            @Override
            public void callBack() {
                prefix.setVisible(usesOutlineNumb.isChecked());
                text.setVisible(usesOutlineNumb.isChecked());
            }
        });
        container.addChild(text, labelStyleLayoutData);
        prefix=new JTextBox("prefix", module.outlineNumbPrefix,false,false,null);
        // Both prefix widgets start hidden and are shown only when the loaded module already uses
        // outline numbering, matching what the handler does on later changes.
        prefix.setVisible(false);
        prefix.setWidth(80);
        if (module.usesOutlineNumbering) {
            prefix.setVisible(true);
            text.setVisible(true);
        }
        container.addChild(prefix, new GridLayout.Data(CreateModuleDialogPage.css2().SecondBox2()));
        JFieldSet set=new JFieldSet(Localization.getString("dialog.createNewDocument.label.outlineNumbering"));
        set.setStyles("width:90%;");
        // Rows inside the fieldset: the help text sits above the inner grid.
        HTMLComposite cont=new HTMLComposite();
        cont.setLayout(new RowLayout(true, "2", null, "width:100%;"));
        cont.addChild(new HTMLStyledTextWidget(Localization.getString("dialog.createNewModule.label.outlineNumberingHelp"), null), null);
        cont.addChild(container, null);
        set.setContent(cont);
        GridLayout.Data layoutData = new GridLayout.Data();
        // Spanning both columns lets the fieldset take the full width of the two-column top grid.
        layoutData.colspan = 2;
        topContainer.addChild(set, layoutData);
    }
    
    private void loadData() {
        service.loadModule(scope, new RPCWidgetCallback<JSModule>(null, rpcContainer, false) {
            @Override
            public void callback(JSModule data) {
                // Drops a late reply once the dialog has been detached, so no widgets are built
                // for a closed page.
                if (!isRegisteredWithParents()) return;
                dataLoaded(data);
            }
        });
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
                save();
            }
        };
    }
    
    @Override
    protected IJSCallback getSaveCallBack() {
        // Returning null leaves the dialog without a separate save action; OK does the saving.
        return null;
    }

    @Override
    protected String getTitle() {
        return Localization.getString("dialog.editModuleProperties");
    }

    @Override
    protected String getTitleImage() {
        return "/cydevia/ria/images/wizards/module_properties.png";
    }

    @Override
    protected boolean showCancelButton() {
        return true;
    }

    private void dataLoaded(final JSModule data) {
        this.module = data;
        // For an unrecognizable module only an escaped message is shown and no form widgets are
        // created; save relies on this by checking the same flag first.
        if (module.unrecognizable){
            rpcContainer.setHTMLContent(HTMLBuilder.escape2(Localization.getString("dialog.editModuleProperties.label.moduleDoesNotExist")));
            return;
        }
        topContainer = new HTMLComposite();
        topContainer.setLayout(new GridLayout(2, "5", null, "width:100%;"));
        // One layout data object is shared by every label cell, so all labels get the same style
        // class.
        GridLayout.Data labelStyleLayoutData = new GridLayout.Data(CreateModuleDialogPage.css2().LabelStyleClass());
        
        createName(labelStyleLayoutData);
        createType(labelStyleLayoutData);
        createRole(labelStyleLayoutData);
        createUsesOutlineNumb(labelStyleLayoutData);
        
        // The content is swapped in only after all rows have been added.
        rpcContainer.setContent(topContainer);
    }
    
    private void save() {
        
        // Skips the update request here because prefix and usesOutlineNumb were never created for
        // such a module.
        if (module.unrecognizable){
            if (callback!=null){
                callback.callBack();
            }
            return;
        }
        
        // The prefix text is sent together with the checkbox state, whether or not the box is
        // checked.
        service.updateModuleProperties(scope, prefix.getValue(), usesOutlineNumb.isChecked(), new RPCWidgetCallback<JSModule>(null, rpcContainer, false) {
            @Override
            public void callback(JSModule data) {
                if (!isRegisteredWithParents()) return;
                // Qualified with the outer class so it reads the page's listener field; the page
                // listener runs before the parent callback receives the updated module.
                if (EditModuleDialogPage.this.callback!=null){
                    EditModuleDialogPage.this.callback.callBack();
                }
                executeParentCallback(data);
            }
        });
    }
    
}

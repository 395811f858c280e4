/*
 * Renders the user account vault wiki macro as an editable table inside a preview panel, with a
 * toolbar for save and revert. render builds the editor from the macro's data, wraps it in the
 * panel, then builds and renders the toolbar. The order matters because each step uses the field
 * set by the step before. Edits reach the toolbar through a model listener that marks it changed.
 * Save and revert call the same remote service and replace the editor's rows with the list the
 * server returns.
 */
package com.cydevia.alm.ui.shared.wiki.useraccountvault;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.ui.client.gwt.CydeviaTimer;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.client.wiki.WikiDataServiceAsync;
import com.cydevia.alm.ui.shared.wiki.WikiComponentToolbar;
import com.cydevia.alm.ui.shared.wiki.WikiResultData;
import com.cydevia.java2js.js.client.widgets.JSPreviewPanel;
import com.cydevia.portal.shared.wiki.DefaultWikiMacroRenderer;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;

public class WMRUserAccountVault extends DefaultWikiMacroRenderer {

    /**
     * Async service proxy, created once per renderer and used by both save and revert.
     */
    private WikiDataServiceAsync service = (WikiDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(WikiDataService.class));
    private UserAccountVaultEditor editor;
    private JSPreviewPanel panel;
    private WikiComponentToolbar toolbar;
    private UserAccountVaultMacroData data;

    @Override
    public void render(IHTMLBuilder output, WikiMacro macro) {
        // Kept in a field because createEditor and createToolbar read the items and the permission
        // flag from it.
        data = (UserAccountVaultMacroData) macro.data;

        createEditor();
        createPanel();
        createToolbar(output);
        
        // The toolbar is registered with the output's parent widget before it renders; the panel
        // holding the editor is passed to the toolbar's constructor.
        output.getParentWidget().registerChild(toolbar);
        toolbar.render(output);

        // Half a second after rendering, tells the toolbar that nothing has changed, overriding
        // any dataChanged(true) the model listener sent before then.
        new CydeviaTimer() {
            @Override
            public void run() {
                toolbar.dataChanged(false);
            }
        }.schedule(500);
    }

    private void createToolbar(IHTMLBuilder output) {
        toolbar = new WikiComponentToolbar(panel, true, false, data.hasModifyPermission) {
            @Override
            protected String validateEditor() {
                return editor.validate();
            }

            @Override
            protected boolean isEditorEmpty() {
                // The vault is never reported as empty, whatever rows it holds.
                return false;
            }

            @Override
            protected void handleSave(ToolbarActionCallback callback) {
                doSave(callback);
            }

            @Override
            protected void handleRevert(ToolbarActionCallback callback) {
                doRevert(callback);
            }
        };

        // No delete button and no XML file path are used for this toolbar.
        toolbar.setCreateDeleteButtonVisible(false);
        toolbar.setPathToXMLFile(null);
    }

    private void doSave(final WikiComponentToolbar.ToolbarActionCallback callback) {
    	// Only non-blank rows from getItems are sent. On success the model is reset to a copy of
    	// the server's list, the toolbar config is updated and the callback completes with null.
    	service.saveUserAccountVault(editor.getItems(), new RPCRegisteredCallback<WikiResultData>() {
            @Override
            public void callback(WikiResultData result) {
                UserAccountVaultMacroData data = (UserAccountVaultMacroData) result.resultData;
                editor.getModel().setData(new ArrayList(data.items));
                toolbar.updateToolbarConfig(true, false);
                callback.done(null);
            }
        });
    }

    protected void doRevert(final WikiComponentToolbar.ToolbarActionCallback callback) {
    	// Revert sends null instead of rows, then reloads whatever list the result carries, which
    	// drops unsaved edits in the editor.
    	service.saveUserAccountVault(null, new RPCRegisteredCallback<WikiResultData>() {
            @Override
            public void callback(WikiResultData result) {
                UserAccountVaultMacroData data = (UserAccountVaultMacroData) result.resultData;
                editor.getModel().setData(new ArrayList(data.items));
                toolbar.updateToolbarConfig(true, false);
                callback.done(null);
            }
        });
    }

    private void createPanel() {
        HTMLComposite content = new HTMLComposite();
        content.setLayout(new RowLayout(true, "0", "", ""));
        // The editor must already exist, since createEditor runs before this method in render.
        content.addChild(editor, null);

        panel = new JSPreviewPanel(Localization.getString("administration.userManagement.userAccountVault"), true, null) {
            @Override
            public void sizeChanged() {
            }
        };
        panel.setFullSize(true);
        panel.setContent(content);
    }

    private void createEditor() {
        editor = new UserAccountVaultEditor();
        // The model gets a copy of the macro's list, so row additions and removals do not touch
        // data.items. The modify permission is passed for two of the model's options.
        editor.createModel(new ArrayList(data.items), Localization.getString("administration.userManagement.userAccountVaultEditor"), null, false, data.hasModifyPermission, data.hasModifyPermission, false);
        editor.setEditOnDemand(false);
        // The listener reads the toolbar field only when an event fires, so it can be attached
        // before createToolbar runs.
        JSEditorModel.DefaultListener modelListener = new JSEditorModel.DefaultListener() {
            @Override
            public void dataChanged() {
                toolbar.dataChanged(true);
            }
        };

        editor.getModel().addListener(modelListener);
    }

    @Override
    public boolean checkDiscardChanges() {
        // Leaving is allowed at once when the toolbar reports saved; otherwise the user is asked
        // to confirm.
        return toolbar.isSaved() ? true : askForConfirmation();
    }
}

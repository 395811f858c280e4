/*
 * Renders a wiki macro as an edit page for one language record: a save/revert toolbar, a required
 * label text box and, for non-default languages only, a list editor over the record's
 * configuration entries. The render method reads a LanguageInfo from the macro data and builds
 * each widget, registering it as a child of the builder's parent widget. The label box and list
 * editor hold no saved state of their own: they write into the shared record and mark the toolbar
 * as changed. When the toolbar saves, it calls validate and then save, which sends the record
 * through the async service and replaces it with the server's copy.
 */
package com.cydevia.alm.ui.shared.wiki.languages;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.client.wiki.WikiDataServiceAsync;
import com.cydevia.alm.ui.shared.wiki.WikiComponentToolbar;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.wiki.DefaultWikiMacroRenderer;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

public class WMRLanguage extends DefaultWikiMacroRenderer {
    
    /**
     * The record being edited; label edits write into it directly, and a successful save replaces
     * it with the returned record.
     */
    private LanguageInfo data;
    private WikiComponentToolbar toolbar;
    private IHTMLJsContainerWidget parentWidget;
    private JTextBox labelBox;
    
    /**
     * Created only when the language is not the default one and null otherwise, so each use sits
     * behind the same defaultLanguage check.
     */
    private LanguageTypeEditor editor;
    
    /**
     * Async RPC proxy made by GWT deferred binding and passed through CydeviaRPCRB.setTo; only
     * save uses it.
     */
    WikiDataServiceAsync service = (WikiDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(WikiDataService.class));
    
    @Override
    public void render(final IHTMLBuilder builder, final WikiMacro macro) {
        // The macro data is cast without a type check; a null value renders a plain placeholder
        // message and nothing else.
        this.data = (LanguageInfo) macro.data;
        parentWidget = builder.getParentWidget();
        if (data == null) {
            builder.appendHTML("Language: Data null");
            return;
        }
        // The toolbar is built before the inputs so that it already exists when their change
        // handlers call toolbar.dataChanged.
        createToolbar();
        creareLabelBox();
        if (!data.defaultLanguage) {
            createListEditor();
        }
        
        toolbar.render(builder);
        
        // The body is a padded div with a one-row table: the label caption with a red asterisk
        // marking it required, then the text box.
        builder.appendElementStart("div", null, "padding:10px;", null);
        builder.appendHTML("<table><tr><td>");
        builder.appendText(Localization.getString("definition.label"));
        builder.appendHTML("<span style=\"color:red\">*</span>");
        builder.appendText(Localization.getString("definition.colon"));
        builder.appendHTML("</td><td>");
        labelBox.render(builder);
        builder.appendHTML("</td></tr></table>");
        
        
        if (!data.defaultLanguage) {
            editor.render(builder);
        }
        
        builder.appendElementEnd("div");
    }
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void createListEditor() {
        editor = new LanguageTypeEditor(data);
        // The configuration list is cast through the raw List type to the IJSListItem list the
        // model expects; the boolean flags are passed as they stand.
        editor.createModel((List<IJSListItem>) (List) data.configuration, null, null, false, true, true, false);
        editor.setEditOnDemand(false);
        // Any change in the list model marks the toolbar as having unsaved data, the same as
        // typing in the label box.
        editor.getModel().addListener(new JSEditorModel.DefaultListener() {
            @Override
            public void dataChanged() {
                toolbar.dataChanged(true);
            }
        });
        parentWidget.registerChild(editor);
    }
    
    private void creareLabelBox() {
        // The box starts with the record's current label.
        labelBox = new JTextBox(null, data.label, false, false, null);
        IJSEventHandler handler = new IJSEventHandler() {
            
            @Override
            public void handleEvent(Event event, Node target) {
                // Both keyup and change run this handler, so the record's label follows every
                // keystroke, not only the final value.
                data.label = labelBox.getValue();
                
                toolbar.dataChanged(true);
            }
        };
        labelBox.setHandler("keyup", handler, false);
        labelBox.setHandler("change", handler, false);
        
        parentWidget.registerChild(labelBox);
    }
    
    public void createToolbar() {
        // The first flag is existConfiguration and the second is its negation, so exactly one of
        // them is true. The subclass routes save and validation back to this renderer. Remove and
        // enableAllInputs do nothing, and the editor is never reported as empty.
        toolbar = new WikiComponentToolbar(this.data.existConfiguration, !this.data.existConfiguration, data.hasModifyPermission) {
            @Override
            protected void handleRevert(ToolbarActionCallback callback) {
                // Revert reloads nothing here: it completes the callback and then navigates to the
                // languages page.
                callback.done(null);
                NavigationControler.getInstance().navigate("#page:portal/languages");
            }
            
            @Override
            protected void handleSave(ToolbarActionCallback callback) {
                WMRLanguage.this.save(callback);
            }
            
            @Override
            protected void handleRemoveProjectConfiguration(ToolbarActionCallback callback) {
            }
    
            @Override
            protected String validateEditor() {
                return WMRLanguage.this.validate();
            }
            
            @Override
            protected boolean isEditorEmpty() {
                return false;
            }

            @Override
            protected void enableAllInputs(boolean enabled) {
            }
        
            
        };
        toolbar.setPathToXMLFile(".cydevia/portal/languages.xml");
        toolbar.setCreateDeleteButtonVisible(false);
        toolbar.setRepoLinkVisible(true);
        parentWidget.registerChild(toolbar);
    }
    
    /**
     * Returns a localized message when the label box is blank or holds only whitespace, and null
     * when the input is valid; the check reads the box itself rather than data.label.
     */
    protected String validate() {
        if (JSSharedUtil.isEmptyStringTrimmed(labelBox.getValue())) {
            return Localization.getString("form.fillRequiredFields.message");
        }
        return null;
    }
    
    protected void save(final WikiComponentToolbar.ToolbarActionCallback callback) {
        // For a non-default language, the editor's current rows are copied into a new ArrayList
        // that replaces data.configuration before sending.
        if (!data.defaultLanguage) {
            @SuppressWarnings({ "unchecked", "rawtypes" })
            List<IJSListItem> items = (List) editor.getModel().getData();
            data.configuration = new ArrayList<>((List) items);
        }
        // The record is sent with the current navigation context. Only the success callback is
        // defined here; it swaps in the returned record and then signals the toolbar with
        // done(null).
        service.saveLanguage(NavigationControler.getInstance().getCurrentContext(), data, new RPCRegisteredCallback<LanguageInfo>() {
            @Override
            public void callback(LanguageInfo result) {
                WMRLanguage.this.data = result;
                callback.done(null);
            }
        });
        
    }
}

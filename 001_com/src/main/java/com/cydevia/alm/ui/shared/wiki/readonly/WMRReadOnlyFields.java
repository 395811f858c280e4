/*
 * Shows the read-only field configuration for one view and work item type as a toolbar above a
 * ReadOnlyEditor inside a preview panel. Save serializes the editor and sends it through
 * saveReadOnlyFields with the hat, type and current project. Revert sends null in place of the
 * XML, and each reply replaces the macro data, the editor's rows and the toolbar state. A model
 * listener reports editor changes to the toolbar, and checkDiscardChanges relies on the toolbar's
 * saved state.
 */
package com.cydevia.alm.ui.shared.wiki.readonly;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.client.wiki.WikiDataServiceAsync;
import com.cydevia.alm.ui.shared.wiki.WikiComponentToolbar;
import com.cydevia.alm.ui.shared.wiki.WikiResultData;
import com.cydevia.java2js.js.client.widgets.JSPreviewPanel;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.wiki.DefaultWikiMacroRenderer;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.Iterator;
import java.util.List;

/**
 * Wiki component for Read-Only Fields.
 *
 */
public class WMRReadOnlyFields extends DefaultWikiMacroRenderer {

    /**
     * Created once in the constructor and reused by every render, so its text box caches persist
     * across renders.
     */
    ReadOnlyEditor editor;
    /**
     * The RPC proxy is created once per renderer and passed through CydeviaRPCRB.setTo before
     * use.
     */
    WikiDataServiceAsync service = (WikiDataServiceAsync) CydeviaRPCRB.setTo(GWT.<WikiDataService> create(WikiDataService.class));
    /**
     * Replaced by each server reply, so later saves and reverts use the hat and type ids from the
     * latest reply.
     */
    WikiReadOnlyFieldsMacroData data;
    /**
     * Stays null until render runs with non-null data.
     */
    WikiComponentToolbar toolbar;

    public WMRReadOnlyFields() {
        editor = new ReadOnlyEditor();
    }

    @Override
    public void render(IHTMLBuilder builder, WikiMacro macro) {
        data = (WikiReadOnlyFieldsMacroData) macro.data;
        if (data == null) {
            builder.appendHTML("Read-only Fields: Data null");
        } else {
            // Set before createModel, so the text boxes are created with the right read-only
            // state.
            editor.setHasModifyPermission(data.hasModifyPermission);
            toolbar = new WikiComponentToolbar(data.existConfiguration, !data.existConfiguration, data.hasModifyPermission) {

                @Override
                protected void handleRevert(final ToolbarActionCallback callback) {
                    // Passes null as the XML argument and reloads the editor rows and toolbar
                    // flags from the reply before signalling the toolbar that the action is done.
                    service.saveReadOnlyFields(data.hatId, data.typeId, NavigationControler.getInstance()
                            .getCurrentContext().getScope().getProjectId(), null, new RPCRegisteredCallback<WikiResultData>() {
                        @Override
                        public void callback(WikiResultData result) {

                            data = (WikiReadOnlyFieldsMacroData) result.resultData;
                            editor.getModel().setData(((WikiReadOnlyFieldsMacroData) result.resultData).states);
                            toolbar.updateToolbarConfig(data.existConfiguration, !data.existConfiguration);
                            callback.done(null);
                        }
                    });
                }

                @Override
                protected void handleSave(final ToolbarActionCallback callback) {
                    // Sends the current editor XML, then refreshes data, toolbar flags and, when
                    // the reply carries data, the editor rows.
                    service.saveReadOnlyFields(data.hatId, data.typeId, NavigationControler.getInstance()
                            .getCurrentContext().getScope().getProjectId(), buildXml(),
                            new RPCRegisteredCallback<WikiResultData>() {
                                @Override
                                public void callback(WikiResultData result) {

                                    data = (WikiReadOnlyFieldsMacroData) result.resultData;
                                    toolbar.updateToolbarConfig(data.existConfiguration, !data.existConfiguration);
                                    if (result.resultData != null)
                                        editor.getModel()
                                                .setData(((WikiReadOnlyFieldsMacroData) result.resultData).states);
                                    callback.done(null);
                                }
                            });
                }

                @SuppressWarnings("synthetic-access")
                @Override
                protected String validateEditor() {
                    return editor.validate();
                }

                @SuppressWarnings("synthetic-access")
                @Override
                protected boolean isEditorEmpty() {
                    // The last row is the blank new-entry row, so it counts only if modified.
                    // Every earlier row counts as content unless it is removed and neither added
                    // nor modified.
                    if (editor.getModel() == null) {
                        return true;
                    }
                    boolean actionsEmpty = true;
                    List<IJSListItem> items = editor.getModel().getData();
                    Iterator iterator = items.iterator();
                    while (iterator.hasNext()) {
                        ReadOnlyItem item = (ReadOnlyItem) iterator.next();
                        if (iterator.hasNext()) {
                            if (item.isAdded() || item.isModified() || !item.isRemoved()) {
                                actionsEmpty = false;
                            }
                        } else {
                            if (item.isModified()) {
                                actionsEmpty = false;
                            }
                        }
                    }
                    return actionsEmpty;
                }
            };
            toolbar.setCreateDeleteButtonVisible(false);
            toolbar.setRepoLinkVisible(data.existConfiguration);
            // The default type gets no prefix. For example, hat "h" and type "task" give
            // .cydevia/hats/h/tracker/task-read-only-fields.xml, while the "_default" type gives
            // .../tracker/read-only-fields.xml.
            String type = "_default".equals(data.typeId) ? "" : data.typeId + "-";
            toolbar.setPathToXMLFile(".cydevia/hats/" + data.hatId + "/tracker/" + type + "read-only-fields.xml");
            builder.appendElementStart("div", null, "border:1px solid #BABABA;padding:1px;", null);
            builder.getParentWidget().registerChild(toolbar);
            toolbar.render(builder);

            // The permission flag is passed twice, so adding and removing rows follow the same
            // permission as editing.
            this.editor.createModel(data.states, Localization.getString("administration.workItems.readOnlyFields"), null,
                    false, data.hasModifyPermission, data.hasModifyPermission, false);

            // Only dataChanged matters here. It passes editor.isModified to the toolbar so the
            // toolbar can track unsaved state.
            editor.getModel().addListener(new JSEditorModel.Listener() {

                @SuppressWarnings("synthetic-access")
                public void dataChanged() {
                    toolbar.dataChanged(editor.isModified());
                }

                public void oldDataChanged() {
                }

                public void readOnlyChanged() {
                }

                public void requiredChanged() {
                }

                public void allowedValuesChanged() {
                }

                public void canAddChanged() {
                }

                public void canRemoveChanged() {
                }
            });

            editor.setEditOnDemand(false);

            builder.appendElementStart("div", null, "padding-left:10px;padding-right:10px;padding-bottom:10px;", null);
            JSPreviewPanel actionsPanel = new JSPreviewPanel(
                    Localization.getString("administration.workItems.readOnlyFields"), true) {
                @Override
                public void sizeChanged() {
                }
            };
            actionsPanel.setFullSize(true);
            // The editor becomes the panel's content, and the panel is registered under the
            // builder's parent before rendering.
            actionsPanel.setContent(editor);
            builder.getParentWidget().registerChild(actionsPanel);
            actionsPanel.render(builder);
            // Closes the padding div, then the bordered div opened before the toolbar.
            builder.appendElementEnd("div");
            builder.appendElementEnd("div");
        }
    }

    /**
     * Returns the editor's XML: a "read-only" root holding one "status" element per kept row.
     */
    protected String buildXml() {
        String xml = editor.serializeToXML();
        return xml;
    }

    @Override
    public boolean checkDiscardChanges() {
        // Switching away without a prompt is allowed only when the toolbar reports saved.
        // Otherwise the user is asked to confirm. When render had no data, no toolbar exists
        // and there is nothing to discard.
        if (toolbar == null || toolbar.isSaved()) {
            return true;
        } else {
            return askForConfirmation();
        }
    }
}

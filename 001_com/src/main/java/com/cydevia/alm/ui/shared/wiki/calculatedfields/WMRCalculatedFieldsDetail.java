/*
 * Renders the calculated-fields detail page for one work item type: a list editor of calculated
 * fields inside a titled panel, with a toolbar for saving and reverting. Edits in the editor, or
 * in any nested source editor, mark the toolbar changed through one shared listener. Saving turns
 * the kept rows into XML and sends it with the type name and ID; reverting sends null instead of
 * XML. Both replies replace the editor's rows and the toolbar configuration with what the server
 * returns.
 */
package com.cydevia.alm.ui.shared.wiki.calculatedfields;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.alm.ui.client.gwt.CydeviaTimer;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.client.wiki.WikiDataServiceAsync;
import com.cydevia.alm.ui.shared.wiki.WikiComponentToolbar;
import com.cydevia.alm.ui.shared.wiki.WikiResultData;
import com.cydevia.java2js.js.client.widgets.JSPreviewPanel;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.wiki.DefaultWikiMacroRenderer;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.portal.shared.xmlbuilder.XMLBuilder;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

public class WMRCalculatedFieldsDetail extends DefaultWikiMacroRenderer {

    public interface CSS extends CssResource {
        String Container();
    }

    protected interface CssBundle extends ClientBundle {
        @Source("WMRCalculatedFieldsDetail.css")
        CSS css();
    }

    /**
     * Created and injected only once, on the first call to css2.
     */
    private static CssBundle CSSB = null;

    public static final CSS css2() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    private WikiDataServiceAsync service = (WikiDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(WikiDataService.class));

    private HTMLComposite composite;

    private WikiComponentToolbar toolbar;

    private CalculatedFieldsDataEditor editor;

    @SuppressWarnings("unchecked")
    @Override
    public void render(IHTMLBuilder builder, WikiMacro macro) {
        final CalculatedFieldDetailMacroData data = (CalculatedFieldDetailMacroData) macro.data;
        composite = new HTMLComposite();
        composite.setLayout(new RowLayout(true, "0", "", ""));

        // The editor's model starts from a copy of the loaded rows.
        editor = new CalculatedFieldsDataEditor(data.allowedOperations, data.hasModifyPermission);
        editor.createModel(
                           (List) new ArrayList<JSCalculatedFieldsDetailItem>(data.calculatedFields),
                           Localization.getString("administration.workItems.calculatedFieldsEditor"),
                           null,
                           false,
                           data.hasModifyPermission,
                           data.hasModifyPermission,
                           false);
        editor.setEditOnDemand(false);
        // Marks the toolbar changed. The listener reads the toolbar field only when it is called,
        // so it works even though the toolbar is built further down.
        JSEditorModel.DefaultListener modelListener = new JSEditorModel.DefaultListener() {

            @Override
            public void dataChanged() {
                toolbar.dataChanged(true);
            }
        };
        editor.getModel().addListener(modelListener);

        composite.addChild(editor, null);
        // The same listener is handed to the nested source editors, and it is set before anything
        // renders, so every source editor gets it.
        editor.setComboEditorListener(modelListener);

        JSPreviewPanel actionsPanel = new JSPreviewPanel(Localization.getString("administration.workItems.calculatedFields"), true, css2().Container()) {

            @Override
            public void sizeChanged() {
            }
        };
        actionsPanel.setFullSize(true);
        actionsPanel.setContent(composite);

        toolbar = new WikiComponentToolbar(actionsPanel, data.configurationExists, !data.configurationExists, data.hasModifyPermission) {

            @Override
            protected String validateEditor() {
                return editor.validate();
            }

            @Override
            protected boolean isEditorEmpty() {
                // Never reports empty.
                return false;
            }

            @Override
            protected void handleSave(final ToolbarActionCallback callback) {
                final String buildXML = buildXML();
                // On reply, the editor takes the server's rows, and the toolbar configuration
                // follows whether a configuration now exists.
                service.saveCalculatedFieldsDetail(data.wiName, data.wiType, buildXML, getProjectId(), new RPCRegisteredCallback<WikiResultData>() {

                    @Override
                    public void callback(WikiResultData result) {
                        CalculatedFieldDetailMacroData data = (CalculatedFieldDetailMacroData) result.resultData;
                        editor.getModel().setData((List) new ArrayList<JSCalculatedFieldsDetailItem>(data.calculatedFields));
                        toolbar.updateToolbarConfig(data.configurationExists, !data.configurationExists);
                        callback.done(null);
                    }
                });
            }

            @Override
            protected void handleRevert(final ToolbarActionCallback callback) {
                // Sends null XML with the same type and project; the reply is loaded the same way
                // as after a save.
                service.saveCalculatedFieldsDetail(data.wiName, data.wiType, null, getProjectId(), new RPCRegisteredCallback<WikiResultData>() {

                    @Override
                    public void callback(WikiResultData result) {
                        CalculatedFieldDetailMacroData data = (CalculatedFieldDetailMacroData) result.resultData;
                        editor.getModel().setData((List) new ArrayList<JSCalculatedFieldsDetailItem>(data.calculatedFields));
                        toolbar.updateToolbarConfig(data.configurationExists, !data.configurationExists);
                        callback.done(null);
                    }
                });
            }

        };
        toolbar.setCreateDeleteButtonVisible(false);
        toolbar.setRepoLinkVisible(data.configurationExists);
        // File name for each type, for example type task gives task-calculated-fields.xml; with no
        // type it is calculated-fields.xml.
        String filename = data.wiType != null ? (data.wiType + "-calculated-fields.xml") : "calculated-fields.xml";
        toolbar.setPathToXMLFile(".cydevia/tracker/fields/" + filename);
        builder.getParentWidget().registerChild(toolbar);
        toolbar.render(builder);

        // Half a second after rendering, the toolbar is reset to unchanged, clearing any change
        // signalled while the rows were first drawn.
        new CydeviaTimer() {

            @Override
            public void run() {
                toolbar.dataChanged(false);
            }
        }.schedule(500);
    }

    /**
     * Skips removed rows and rows whose target ID is blank after trimming; all other rows go in,
     * in model order.
     */
    private String buildXML() {
        XMLBuilder builder = new XMLBuilder("calculated-fields");
        for (IJSListItem item : editor.getModel().getData()) {
            JSCalculatedFieldsDetailItem detailItem = (JSCalculatedFieldsDetailItem) item;
            if (item.isRemoved()) {
                continue;
            }
            if (detailItem.targetField != null && !"".equals(detailItem.targetField.trim())) {
                addTo(detailItem, builder);
            }
        }
        return builder.toString();
    }

    /**
     * Writes a calculated-field element whose id is the target, then a child named after the
     * operation, for example sum. Under that child, each source field that is not removed and has
     * a non-blank name is added through addElementValue with its id and name. upToRoot then
     * returns the builder to the root for the next row.
     */
    private void addTo(JSCalculatedFieldsDetailItem item, XMLBuilder builder) {
        builder.addBelow("calculated-field");
        builder.addAttribute("id", item.targetField);
        builder.addBelow(item.selectedOperation);
        for (JSEnumOption sourceField : item.sourceFields) {
            if (sourceField.isRemoved() || sourceField.name == null || "".equals(sourceField.name.trim())) {
                continue;
            }
            addElementValue(builder, sourceField.id, sourceField.name);
        }
        builder.upToRoot();
    }

    @Override
    public boolean checkDiscardChanges() {
        return toolbar.isSaved() ? true : askForConfirmation();
    }
}

/*
 * Renders the linking settings macro as two labelled check boxes inside a toolbar that saves,
 * reverts or removes the configuration through the wiki data service. The grid composite and check
 * boxes are built once in the constructor and reused. Each render clears the composite and wraps
 * it in a new toolbar. Ticking a box marks the toolbar dirty. Saving turns both boxes into a
 * linking-settings XML document, and reverting sends null and loads the returned values back into
 * the boxes.
 */
package com.cydevia.alm.ui.shared.wiki.linking;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.client.wiki.WikiDataServiceAsync;
import com.cydevia.alm.ui.shared.wiki.WikiComponentToolbar;
import com.cydevia.alm.ui.shared.wiki.WikiResultData;
import com.cydevia.portal.shared.wiki.DefaultWikiMacroRenderer;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.portal.shared.xmlbuilder.XMLBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.localization.Localization;

public class WMRLinking extends DefaultWikiMacroRenderer {
    /**
     * Element names used in the XML built by createXML.
     */
    private static final String AUTO_SUSPECT = "auto-suspect"; //$NON-NLS-1$

    private static final String EXTERNAL_LINKING = "external-linking"; //$NON-NLS-1$

    private WikiDataServiceAsync service = (WikiDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(WikiDataService.class));

    private HTMLComposite composite;
    private WikiComponentToolbar toolbar;
    private JSCheckBox autoSuspect;
    private JSCheckBox externalLinking;

    private GridLayout.Data labelStyleLayoutData;

    /**
     * Shared by both check boxes; it uses the toolbar created by the latest render.
     */
    private IJSCallback valueChangedCallback = new IJSCallback() {
        @Override
        public void callBack() {
            toolbar.dataChanged(true);
        }
    };

    public WMRLinking() {
        composite = new HTMLComposite();
        composite.setLayout(new GridLayout(2, "10", null, null));
        labelStyleLayoutData = new GridLayout.Data(css().LabelStyleClass());
        autoSuspect = new JSCheckBox(null, false, false);
        autoSuspect.setValueChangedCallback(valueChangedCallback);
        externalLinking = new JSCheckBox(null, false, false);
        externalLinking.setValueChangedCallback(valueChangedCallback);
    }

    @Override
    public void render(IHTMLBuilder builder, WikiMacro macro) {
        // Without data, only a text notice is written and no toolbar is created, so toolbar may
        // stay null.
        LinkingMacroData data = (LinkingMacroData) macro.data;
        if (data == null) {
            builder.appendHTML("Linking: Data null"); //$NON-NLS-1$
            return;
        }
        // The composite is reused across renders, so children from an earlier render are removed
        // before new ones are added.
        composite.removeAllChildren();
        toolbar = new WikiComponentToolbar(composite, data.existsConfiguration, false, data.hasModifyPermission) {
            @Override
            protected void handleSave(final ToolbarActionCallback createDeleteCallback) {
                service.saveLinking(createXML(), getProjectId(), new RPCRegisteredCallback<WikiResultData>() {
                    @Override
                    public void callback(WikiResultData resultData) {
                        // The toolbar state follows the configuration flag the server returns
                        // after saving.
                        toolbar.updateToolbarConfig(((LinkingMacroData) resultData.resultData).existsConfiguration, false);
                        createDeleteCallback.done(null);
                    }
                });
            }

            @Override
            protected void handleRevert(final ToolbarActionCallback createDeleteCallback) {
                // Null is sent in place of XML, and the data the server returns is written back
                // into the boxes, which also clears the dirty state.
                service.saveLinking(null, getProjectId(), new RPCRegisteredCallback<WikiResultData>() {
                    @Override
                    public void callback(WikiResultData resultData) {
                        LinkingMacroData data = (LinkingMacroData) resultData.resultData;
                        setValuesToFields(data);
                        createDeleteCallback.done(null);
                    }
                });
            }

            @Override
            protected void enableAllInputs(boolean enabled) {
                // Inputs are made read-only rather than removed, so current values stay visible.
                autoSuspect.setReadOnly(!enabled);
                externalLinking.setReadOnly(!enabled);
            }

            @Override
            protected String validateEditor() {
                return null;
            }

            @Override
            protected boolean isEditorEmpty() {
                // Check boxes always hold a value, so the editor never counts as empty.
                return false;
            }

            @Override
            protected void handleRemoveProjectConfiguration(final ToolbarActionCallback createDeleteCallback) {
                // Removes the linking configuration for the current project; the server's reply
                // text is passed on as the result message.
                service.removeConfigLocation("com.cydevia.linking.config", null, getProjectId(), new RPCRegisteredCallback<String>() { //$NON-NLS-1$
                    @Override
                    public void callback(String result) {
                        createDeleteCallback.done(result);
                    }
                });
            }
        };
        composite.addChild(new HTMLTextWidget(Localization.getString("administration.workItems.autoSuspect") + ":"), labelStyleLayoutData); //$NON-NLS-1$ //$NON-NLS-2$
        composite.addChild(autoSuspect, null);

        composite.addChild(new HTMLTextWidget(Localization.getString("administration.workItems.externalLinking") + ":"), labelStyleLayoutData); //$NON-NLS-1$ //$NON-NLS-2$
        composite.addChild(externalLinking, null);

        // This must follow toolbar creation, because setValuesToFields updates the toolbar.
        setValuesToFields(data);

        toolbar.setPathToXMLFile(".cydevia/tracker/linking.xml"); //$NON-NLS-1$
        // Create/delete is offered only when a project id exists.
        toolbar.setCreateDeleteButtonVisible(getProjectId() != null);
        builder.getParentWidget().registerChild(toolbar);
        toolbar.render(builder);
    }

    /**
     * Each element holds the string form of a check box state. With auto-suspect ticked and
     * external linking not, the elements hold true and false.
     */
    private String createXML() {
        XMLBuilder xml = new XMLBuilder("linking-settings"); //$NON-NLS-1$
        addElementValue(xml, AUTO_SUSPECT, autoSuspect.isChecked() + ""); //$NON-NLS-1$
        addElementValue(xml, EXTERNAL_LINKING, externalLinking.isChecked() + ""); //$NON-NLS-1$
        return xml.toString();
    }

    /**
     * Ends with dataChanged(false), so values just loaded from the server count as saved.
     */
    private void setValuesToFields(LinkingMacroData data) {
        autoSuspect.setChecked(data.autoSuspect);
        externalLinking.setChecked(data.externalLinking);
        toolbar.updateToolbarConfig(data.existsConfiguration, false);
        toolbar.dataChanged(false);
    }

    @Override
    public boolean checkDiscardChanges() {
        // A null toolbar means no render built one, so there is nothing to lose.
        if (toolbar == null || toolbar.isSaved()) {
            return true;
        } else {
            return askForConfirmation();
        }
    }
}

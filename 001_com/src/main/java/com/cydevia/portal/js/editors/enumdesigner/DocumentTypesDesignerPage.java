/*
 * Extends the enumeration designer page for document types with one extra toolbar action that
 * starts a guided set-up of document types. The action's button is created hidden in
 * createToolbar, and editorDataLoaded shows it only when the loaded data contains no enumerations,
 * so it appears just for an empty configuration. When the wizard finishes, its Runnable calls
 * navigateAwayOrRefresh so the page shows the new types.
 */
package com.cydevia.portal.js.editors.enumdesigner;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.tracker.SetUpDocumentTypesWizard;
import com.cydevia.alm.tracker.web.internal.shared.EnumGlobalData;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.NotNull;

public class DocumentTypesDesignerPage extends EnumDesignerPage {

    /**
     * Set in createToolbar and read in editorDataLoaded, so the toolbar must be built before data
     * arrives or this is still null.
     */
    private ToolbarButton setUpTypesButton;

    public DocumentTypesDesignerPage() {
        super(JSPageWidgetEnum.DocumentTypeEnumDesigner, false);
    }

    @Override
    @NotNull
    protected JSToolbar createToolbar() {
        JSToolbar result = super.createToolbar();
        String setUpTypesLabel = Localization.getString("setUpDocumentTypes.button.label");
        setUpTypesButton = new ToolbarButton(
                setUpTypesLabel, null, null, new IJSEventHandler() {
                    @Override
                    public void handleEvent(Event event, Node target) {
                        setUpTypes();
                    }
                },
                false);
        result.addControl(setUpTypesButton);
        // Stays hidden until editorDataLoaded decides its visibility from the loaded enumerations.
        setUpTypesButton.setVisible(false);
        return result;
    }

    @Override
    protected void editorDataLoaded(PortalSiteContext context, EnumGlobalData data) {
        setUpTypesButton.setVisible(data.enumerations.isEmpty());
        super.editorDataLoaded(context, data);
    }

    @Override
    @NotNull
    protected String getPreviewPanelTitle() {
        return Localization.getString("navigation.topic.documentTypes");
    }

    protected void setUpTypes() {
        new SetUpDocumentTypesWizard(getScope(), ClientUiContext.getInstance(), new Runnable() {
            @Override
            public void run() {
                navigateAwayOrRefresh();
            }
        }).show();
    }

}

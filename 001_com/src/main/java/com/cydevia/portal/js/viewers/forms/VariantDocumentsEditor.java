/*
 * A list editor whose visible part is a toolbar with one button, which opens a document-generation
 * dialog for the variant passed to setVariant. Rendering writes nothing unless variant management
 * is allowed. Otherwise the composite holding the toolbar is rendered. If a variant is known, an
 * asynchronous service call then checks whether the feature type is defined in the variant's
 * definition project, and its answer enables or disables the button and sets its tooltip. The
 * list-editor hooks are overridden to add no column models and to accept every row.
 */
package com.cydevia.portal.js.viewers.forms;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.shared.tracker.sidebar.variant.impl.VariantConstants;
import com.cydevia.alm.tracker.web.internal.shared.JSTypeOption;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.js.internal.forms.GenerateDocumentsDialog;
import com.cydevia.alm.tracker.web.js.internal.forms.GenerateDocumentsPage;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.tracker.WorkItemDataService;
import com.cydevia.alm.ui.client.tracker.WorkItemDataServiceAsync;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.portal.internal.shared.navigation.BaselineHelper;
import com.cydevia.portal.internal.shared.navigation.InitData;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.editors.JSListEditor;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VariantDocumentsEditor extends JSListEditor<FakeListItem> {

    @NotNull
    private final HTMLComposite composite;
    @NotNull
    private final JSToolbar toolbar;

    private ToolbarButton generateDocumentsButton;

    /**
     * Null until setVariant is called. While it is null, the button click does nothing and render
     * skips the service check.
     */
    private JSWorkItem variant;
    
    /**
     * The RPC proxy is used only to ask whether the feature work-item type is defined in a
     * project.
     */
    @NotNull
    private final WorkItemDataServiceAsync service = (WorkItemDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(WorkItemDataService.class));

    public VariantDocumentsEditor() {
        super();
        this.composite = new HTMLComposite();
        registerChild(composite);
        this.toolbar = new JSToolbar();
        toolbar.setCssClass(JSToolbar.css().CssNoBackground());
        createToolbarButtons();
        composite.setLayout(new RowLayout(true, "0", null, null));
        composite.addChild(toolbar, new RowLayout.Data());
    }
    
    private void createToolbarButtons() {
        generateDocumentsButton = new ToolbarButton(Localization.getString("variants.documents.generateDocumentsButton.label"), 
                "/cydevia/ria/images/control/documentSmall.png", 
                Localization.getString("variants.documents.generateDocumentsButton.toolTip"), 
                new IJSEventHandler() {
                    @Override
                    public void handleEvent(Event event, Node target) {
                        // Each click builds a new page and dialog and registers the dialog as a
                        // child of this editor.
                        if (variant != null) {
                            GenerateDocumentsPage page = new GenerateDocumentsPage(variant);
                            GenerateDocumentsDialog dialog = new GenerateDocumentsDialog(page, true);
                            registerChild(dialog);
                            dialog.show();
                        }
                    }
                },
                false);
        toolbar.addControl(generateDocumentsButton);
    }

    public void setVariant(@NotNull JSWorkItem variant) {
        this.variant = variant;
    }

    /**
     * Renders only when the type is a JSTypeOption whose id equals VariantConstants.VARIANT. A
     * null type, or any other id, writes nothing. A non-null type of another class fails the cast.
     */
    public void render(@Nullable final Object type, @NotNull final IHTMLBuilder builder) {
        if(type!=null){
            JSTypeOption option = (JSTypeOption) type;
            String typeId = option.id;
            
            if(VariantConstants.VARIANT.equals(typeId)){
                render(builder);
            }
        }
    }
    
    @Override
    public void render(IHTMLJsBuilder builder) {
        
        // When variant management is not allowed, no markup is written and no service call is
        // made.
        if (!InitData.getInstance().canUseVariantManagement){
            return;
        }

        composite.render(builder);
        
        // The check repeats on every render, so the button state follows the most recent service
        // answer.
        if (variant != null) {
            checkIfGenerateDocumentsIsEnabled();
        }
    }
    
    private void checkIfGenerateDocumentsIsEnabled() {

        String definitionProject = null;

        // The project is resolved as follows. A null field, or an empty list, falls back to the
        // variant's own project. A non-empty list gives the id of its first option. A single
        // JSEnumOption gives its id. Any other value leaves the project null, so no check runs and
        // the button keeps its earlier state.
        Object definitionProjectField = variant.getValue("definitionProject");

        if (definitionProjectField == null) {
            definitionProject = variant.getProjectId();
        } else {
            if (definitionProjectField instanceof List<?>) {
                List<JSEnumOption> values = (List<JSEnumOption>) definitionProjectField;
                if (values.isEmpty()) {
                    definitionProject = variant.getProjectId();
                } else {
                    definitionProject = values.get(0).getId();
                }
            } else if (definitionProjectField instanceof JSEnumOption) {
                definitionProject = ((JSEnumOption) definitionProjectField).getId();
            }
        }
        
        if (definitionProject != null) {
    
            // The callback runs after render has returned. The button is enabled only when the
            // type exists, the page is not in a baseline and the variant has no revision. For
            // example, true, no baseline and a null revision enable it, while a set revision
            // disables it.
            service.isWITypeDefinedInProject(definitionProject, VariantConstants.FEATURE, new RPCRegisteredCallback<Boolean>() {
                    @Override
                    public void callback(Boolean result) {
                        generateDocumentsButton.setEnabled(result
                                && !BaselineHelper.isInBaseline()
                                && variant.getRevision()==null);
                        // A missing type gets the no-feature-model tooltip. When the type exists,
                        // a baseline gets its own message, a set revision clears the tooltip, and
                        // otherwise the tooltip is left unchanged.
                        if (!result) {
                            generateDocumentsButton.setTooltip(Localization.getString("variants.featureSelection.noFeatureModel"));
                        } else {
                            if (BaselineHelper.isInBaseline()) {
                                generateDocumentsButton.setTooltip(Localization.getString("variants.documents.generateDocumentsButtons.cannotBeUsedInBaseline"));    
                            } else if (variant.getRevision() != null) {
                                generateDocumentsButton.setTooltip("");
                            }
                        }
                    }
                });
        }
    }
        
    /**
     * Creates the JS editor model.
     */
    @Override
    public JSEditorModel<List<IJSListItem>> createModel(List<IJSListItem> data, String fieldLabel, IAllowedValues allowedValues, boolean readOnly, boolean canAdd, boolean canRemove,
            boolean required) {

        // The model is the parent's, returned without changes.
        JSEditorModel<List<IJSListItem>> model = super.createModel(data, fieldLabel, allowedValues, readOnly, canAdd, canRemove, required);
        
        return model;

    }
    

    @Override
    protected FakeListItem createEmptyDataInstance() {
        return new FakeListItem();
    }


    /**
     * No column models are created, so this editor defines no list columns.
     */
    @Override
    protected void createColumnModels() {
        // do nothing
    }

    /**
     * Every row counts as complete, so no required-field check can block an item.
     */
    @Override
    protected boolean areRequiredFieldsFilled(FakeListItem data, boolean isLastItem) {
        return true;
    }


    /**
     * An adding row is reported for any data, including an empty list.
     */
    @Override
    protected boolean hasAddingRow(List<IJSListItem> data) {
        return true;
    }


}

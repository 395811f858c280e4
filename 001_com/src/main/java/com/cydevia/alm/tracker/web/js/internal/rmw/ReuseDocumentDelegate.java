/*
 * Builds the single-source variant of the reuse dialog body for a document or a module. It lays
 * out target title, name, revision, project and, for documents, space rows, plus an optional
 * outgoing-link checkbox and a hidden errors area, on containers the class inherits. Every choice
 * ends up in one shared ReuseModuleDetails object: the revision dialog callback writes into it
 * directly, and updateReuseDetails copies the widget values in before getReuseDetails returns it
 * as a one-element list. The documentMode flag picks document or module wording throughout and
 * decides whether a space row and a target space path exist. setFromWizard only takes effect if
 * called before createOutgoingCheckbox runs, because that method reads the flag once when it
 * builds the row.
 */
package com.cydevia.alm.tracker.web.js.internal.rmw;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.web.internal.shared.ReuseModuleDetails;
import com.cydevia.alm.tracker.web.js.internal.AsciiIdConverterManagerForInputs;
import com.cydevia.alm.tracker.web.js.internal.revisionpicker.JSSelectRevisionDialog;
import com.cydevia.alm.ui.client.CydeviaGWTUtil;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reuse delegate that creates a single new document or module from one source.
 */
public class ReuseDocumentDelegate extends BaseReuseDocumentDelegate implements IReuseDocumentDelegate {
    
    /**
     * The same object handed to the base constructor; widget values and the chosen revision are
     * written into it, so the list from getReuseDetails holds this instance and not a copy.
     */
    @NotNull private ReuseModuleDetails reuseDetails;
    /**
     * When true, createOutgoingCheckbox adds no row, so outgoingCheckBox stays null and
     * isRemoveOutgoingSelected returns false.
     */
    private boolean fromWizard = false;
    
    /**
     * Name and title boxes are linked by AsciiIdConverterManagerForInputs in
     * createTargetDocumentRows; their trimmed values become targetName and targetTitle on the
     * details.
     */
    private JTextBox targetName;
    private JTextBox targetTitle;
    

    /**
     * Its label shows the chosen revision, or the localized head text when the revision is null or
     * empty.
     */
    private JButton revisionButton;
    private JSCheckBox outgoingCheckBox;
    
    /**
     * Created hidden and spanning two grid columns; only showErrors changes its content and
     * visibility.
     */
    private HTMLSimpleContainer errorsContainer;
    
    /**
     * Keeps its own typed reference to the details as well as passing them to the base class.
     */
    public ReuseDocumentDelegate(@NotNull HTMLRPCAwareContainer rpcAwareContainer, @NotNull ReuseModuleDetails reuseDetails, @NotNull LazyProjects lazyProjects, boolean documentMode){
        super(rpcAwareContainer, reuseDetails, lazyProjects, documentMode);
        this.reuseDetails = reuseDetails;
    }
    
    public void setFromWizard(final boolean fromWizard) {
        this.fromWizard = fromWizard;
    }

    @Override
    protected void setDerive(boolean derive) {
        // Derive mode is stored on the details rather than on a widget, so isDerive, updateModes
        // and updateReuseDetails all read the same flag.
        reuseDetails.setDerive(derive);
    }

    @Override
    protected boolean isDerive() {
        return reuseDetails.isDerive();
    }

    @Override
    @NotNull
    protected ArrayList<IScope> getModuleScopes() {
        // A fresh list holding exactly one scope, that of the single source module.
        ArrayList<IScope> result = new ArrayList<IScope>();
        result.add(reuseDetails.getModuleScope());
        return result;
    }

    @Override
    @NotNull
    public List<ReuseModuleDetails> getReuseDetails() {
        List<ReuseModuleDetails> list = new ArrayList<ReuseModuleDetails>();
        // Widget values are copied into the details first, so callers always receive the current
        // form state.
        updateReuseDetails();
        list.add(reuseDetails);
        return list;
    }
    
    @Override
    protected void createErrorsContainer() {
        GridLayout.Data colspanLayoutData = new GridLayout.Data(css().Errors());
        // A colspan of 2 lets the message stretch across both grid columns instead of sitting in
        // one cell.
        colspanLayoutData.colspan = 2;
        
        errorsContainer = new HTMLSimpleContainer(null);
        errorsContainer.setCssClass(css().ErrorsMessage());
        // Stays hidden until showErrors receives a non-null string.
        errorsContainer.setVisible(false);
        
        topContainer.addChild(errorsContainer, colspanLayoutData);
    }
    
    @Override
    protected String getTopMessage() {
        String msg = "";
        if (documentMode) {
            msg = Localization.getString("dialog.reuseDocument.label.selectProjectToCreateNew");
        } else {
            msg = Localization.getString("dialog.reuseModule.label.selectProjectToCreateNew");
        }
        return msg;
    }
    
    @Override
    protected void createDocumentPanel(GridLayout.Data labelStyleLayoutData) {
        createTargetDocumentRows(labelStyleLayoutData);
        // The same width of 288 is passed to the project row and, in document mode, to the space
        // row.
        createProjectRow(topContainer, labelStyleLayoutData, 288);
        if (documentMode) {
            // Only documents get a target space; updateReuseDetails likewise sets the space path
            // only in document mode.
            createSpaceRow(topContainer, labelStyleLayoutData, 288);
        }
    }

    @Override
    protected String getDuplicateGroupLabel() {
        String msg = "";
        if (documentMode) {
            msg = Localization.getString("dialog.reuseDocument.label.createNewStandAloneCopy");
        } else {
            msg = Localization.getString("dialog.reuseModule.label.createNewStandAloneCopy");
        }
        return msg;
    }

    @Override
    protected void createOutgoingCheckbox() {
        // In wizard mode the row is skipped entirely and outgoingCheckBox is never created.
        if (!fromWizard) {
            // outgoing row    
            HTMLComposite composite = new HTMLComposite();
            composite.setLayout(new RowLayout(false, null, null, "padding:4px; margin-left:104px; margin-bottom:20px;"));
            outgoingCheckBox = new JSCheckBox("outgoing", false, false);
            composite.addChild(outgoingCheckBox, null);
            composite.addChild(new HTMLTextWidget(Localization.getString("dialog.reuseDocument.label.removeOutgoingWorkItemLinks")),null);
            
            GridLayout.Data colspanLayoutData = new GridLayout.Data(css().TextOnThePage());
            colspanLayoutData.colspan = 2;
            detailsContainer.addChild(composite, colspanLayoutData);        
        }
    }

    @Override
    protected String getDeriveGroupLabel() {
        String label = "";
        if (documentMode) {
            label = Localization.getString("dialog.reuseDocument.label.createNewDerived");
        } else {
            label =  Localization.getString("dialog.reuseModule.label.createNewDerived");
        }
        return label;
    }
        
    
    @Override
    protected void addDetailsContainer() {
        mainContainer.addChild(detailsContainer, new BorderLayout.Data("middle",
                null, null));
        
    }
    
    @Override
    protected String getAlreadyDerivedMessage() {
        String msg = null;
        // Returns null when the source is neither derived nor branched.
        if (reuseDetails.derivedFrom != null) {
            
            if (documentMode) {
                msg = Localization.getString("dialog.reuseDocument.label.baseDocumentIsAlreadyDerived", reuseDetails.derivedFrom);
            } else {
                msg = Localization.getString("dialog.reuseModule.label.baseModuleIsAlreadyDerived", reuseDetails.derivedFrom);
            }
        }
        // Checked after the derived case, so a branched source replaces any derived message, and
        // it uses the document wording even in module mode.
        if (reuseDetails.branchedFrom != null){
            msg =  Localization.getString("dialog.reuseDocument.label.baseDocumentIsBranched");
        }
        return msg;
    }
    
    @Override
    protected void updateModes() {
        super.updateModes();
        boolean derive = isDerive();

        // update title
        updateTitleCheckBox.setReadOnly(derive);
        // In derive mode the title checkbox is made read-only and forced off, so
        // updateReuseDetails then records updateTitleInDocument as false.
        if (derive){
            updateTitleCheckBox.setChecked(false);
        }
        // Dims the label to half opacity only when deriving; nowrap applies in both modes.
        updateTitleCheckBoxText.setStyle((derive ? "opacity: 0.5;filter: literal(\"alpha(opacity=#{50})\"); " : "") + "white-space: nowrap;");
        // The label and the checkbox get the same tooltip so hovering either explains why the
        // option is or is not available.
        String updateTitleTooltip = derive ? Localization.getString("dialog.reuseDocument.tooltip.updateTitleInDocumentDerive"): Localization.getString("dialog.reuseDocument.tooltip.updateTitleInDocument");
        updateTitleCheckBoxText.setTooltip(updateTitleTooltip);
        updateTitleCheckBox.setTooltip(updateTitleTooltip);

    }

    public void showErrors(@Nullable String errors) {
        // Null means no errors; an empty string still counts as errors and shows the container
        // with empty content.
        boolean hasErrors = errors != null;
        if (hasErrors) {
            // Content is only replaced when errors are present; hiding leaves the previous HTML in
            // place.
            errorsContainer.setHTMLContent(errors);
        }
        errorsContainer.setVisible(hasErrors);
    }
    
    private void createTargetDocumentRows(@Nullable GridLayout.Data labelStyleLayoutData) {
        createTargetTitleRow(labelStyleLayoutData);
        // The update-title checkbox sits in the grid between the title row and the name row.
        topContainer.addChild(createUpdateTitleCheckBox(), null);
        createTargetNameRow(labelStyleLayoutData);
        
        // Created only after both text boxes exist, since the converter needs both of them.
        AsciiIdConverterManagerForInputs converter = new AsciiIdConverterManagerForInputs(targetTitle, targetName);
        converter.setup();
    }

    private void createTargetTitleRow(@Nullable GridLayout.Data labelStyleLayoutData) {
        // target title row
        topContainer.addChild(new HTMLTextWidget(Localization.getString("dialog.reuseDocument.label.title") + Localization.getString("definition.colon")),
                labelStyleLayoutData);
        
        HTMLComposite moduleContainer = new HTMLComposite();
        moduleContainer.setLayout(new RowLayout("0", null, null, false));
        
        targetTitle = new JTextBox("name", reuseDetails.moduleTitleOrName, false, false, null);
        // Internet Explorer gets 284 px, other browsers 286 px; the name box uses the same widths.
        targetTitle.setWidth(CydeviaGWTUtil.isIE() ? 284 : 286);
        moduleContainer.addChild(targetTitle, new RowLayout.Data(css().VerticalMiddle()));
            
        moduleContainer.addChild(new HTMLTextWidget(Localization.getString("definition.revision") + Localization.getString("definition.colon")),
                 new RowLayout.Data(null, "padding-top:2px;padding-left:5px;padding-right:2px;"));
            
        createRevisionButton(moduleContainer);

        topContainer.addChild(moduleContainer, null);
    }

    private void createRevisionButton(@NotNull HTMLComposite moduleContainer) {
        String label = reuseDetails.revision;
        // Null and empty both mean head, shown with the localized head label.
        if(label == null || label.length() == 0) {
            label = Localization.getString("definition.headUpper");
        }
        
        revisionButton = new JButton(label, null, Localization.getString("dialog.reuseDocuments.button.head.tooltip"), new IJSEventHandler() {
            
            @Override
            public void handleEvent(Event event, Node target) {
                // The dialog is built on each click and starts from the revision currently stored
                // on the details.
                JSSelectRevisionDialog dialog = new JSSelectRevisionDialog(topContainer, 
                        documentMode? Localization.getString("dialog.selectDocumentRevision.title") :
                        Localization.getString("dialog.selectModuleRevision.label.selectRevisionOfTheModule"),
                        documentMode? Localization.getString("dialog.selectDocumentRevision.selectRevisionOfDocument")+ Localization.getString("definition.colon") + "<br/><br/>" :
                            Localization.getString("dialog.selectModuleRevision.label.selectRevisionOfTheModule")+ Localization.getString("definition.colon") + "<br/><br/>", reuseDetails.revision, new JSSelectRevisionDialog.Callback() {
                    
                    @Override
                    public void revisionSelected(String revision, JSSelectRevisionDialog dialog) {
                        // Stored as received, before the head-label substitution below, so the
                        // details hold the raw revision while only the button shows localized
                        // text.
                        reuseDetails.revision = revision;

                        if (revision == "") {
                            revision = Localization.getString("definition.headUpper");
                        }
                        
                        revisionButton.setLabel(revision);
                    }
                });
                // Fixed dialog width of 400 is set before the dialog is shown.
                dialog.setWidth(400);
                dialog.show();
            }
        }, false, css().RevButton());
        moduleContainer.addChild(revisionButton, null);
    }
    
    private void createTargetNameRow(@Nullable GridLayout.Data labelStyleLayoutData) {
        targetName = new JTextBox("name", reuseDetails.moduleName, false, false, null);
        targetName.setWidth(CydeviaGWTUtil.isIE() ? 284 : 286);
        
        // target document name row
        String text = "";
        if (documentMode) {
            text =  Localization.getString("dialog.reuseDocument.label.nameId");
        } else {
            text =Localization.getString("dialog.reuseModule.label.newModuleName");
        }
        topContainer.addChild(new HTMLTextWidget(text + Localization.getString("definition.colon")), labelStyleLayoutData);
        topContainer.addChild(targetName, null);
    }
    
    @Override
    protected void updateReuseDetails() {
        // Trimmed so leading or trailing spaces typed by the user do not reach the details.
        reuseDetails.targetName = StringUtils.trim(targetName.getValue());
        reuseDetails.targetTitle = StringUtils.trim(targetTitle.getValue());
        reuseDetails.updateTitleInDocument = updateTitleCheckBox.isChecked();

        // Both are cleared first so a value from an earlier call or the other mode cannot linger;
        // afterwards at most one of them is set.
        reuseDetails.derivedFields = null;
        reuseDetails.linkRole = null;
        
        if (isDerive()) {
            // Deriving records the derived fields; otherwise a link role is recorded only when
            // link creation is checked and a role is selected.
            reuseDetails.derivedFields = derivedFields.getValue();
        } else {
            if (createLinksCheckBox.isChecked()) {
                if (linkRoleCombo.getSelectedItem() != null) {
                    reuseDetails.linkRole = linkRoleCombo.getSelectedItem().getData();
                }
            }
        }
        
        if (documentMode) {
            // In module mode the target space path is left as it was.
            reuseDetails.setTargetSpacePath(getSelectedSpacePath());
        }
    }
    
    @Override
    protected void validateReuseDetails(@NotNull AsyncCallback<Boolean> callback) {
        // Delegates to the inherited overload with this delegate's single details object.
        validateReuseDetails(reuseDetails, callback);
    }
    
    public boolean isRemoveOutgoingSelected() {
         // The checkbox is null in wizard mode, so that case reports false rather than failing.
         if (outgoingCheckBox != null && outgoingCheckBox.isChecked()) {
             return true;
         }
         return false;
    }
    
    public void focus() {
        // Guards calls made before the target rows are built.
        if (targetName != null) {
            targetName.focus();
        }
    }
}

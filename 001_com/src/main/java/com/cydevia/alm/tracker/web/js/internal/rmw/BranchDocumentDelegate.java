/*
 * Builds the form for branching a document into a new target and checks what the user entered. The
 * constructor derives a default target space path and name from the source document's path.
 * initialize builds every widget first, then loads projects and spaces and hands back the form, or
 * null. The parameters object is shared with the base class; widget values are copied into it at
 * validation, except the copy-status checkbox, which writes on every change. initialize must run
 * before focus, showErrors or validate, since those use widgets that only createContent creates.
 */
package com.cydevia.alm.tracker.web.js.internal.rmw;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContextFactory;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.tracker.web.js.internal.AsciiIdConverterManagerForInputs;
import com.cydevia.alm.tracker.web.js.internal.CreateModuleDialogPage;
import com.cydevia.alm.tracker.web.js.internal.revisionpicker.JSSelectRevisionDialog;
import com.cydevia.alm.ui.client.CydeviaGWTUtil;
import com.cydevia.alm.ui.client.rpc.RPCSimpleCallback;
import com.cydevia.alm.ui.client.tracker.BranchModuleParameters;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLJsWidget;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.HTMLScrollPane;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BranchDocumentDelegate extends BaseDocumentDelegate {

    /**
     * Width used for the project and space rows; the title and name boxes get 4 pixels less on IE
     * and 2 less elsewhere.
     */
    private static final int FIXED_WIDTH = 285;

    /**
     * Holds the defaults shown in the form and receives the user's choices; the same object is
     * passed to the base class.
     */
    @NotNull
    private BranchModuleParameters parameters;

    /**
     * Revision that replaces head when the user confirms copying status and signatures.
     */
    @NotNull
    private String actualRevision;

    private HTMLComposite mainContainer;

    private HTMLComposite topContainer;

    private HTMLComposite detailsContainer;

    private HTMLSimpleContainer errorsContainer;

    private JTextBox name;

    private JButton revisionButton;

    private JTextBox targetTitle;

    private JSCheckBox updateTitleCheckBox;

    private JSCheckBox copyStatusAndSignaturesCheckBox;

    public BranchDocumentDelegate(@NotNull HTMLRPCAwareContainer rpcAwareContainer, @NotNull BranchModuleParameters parameters, @NotNull LazyProjects lazyProjects,
            @NotNull String actualRevision) {
        super(rpcAwareContainer, parameters, lazyProjects, true);
        this.parameters = parameters;
        this.actualRevision = actualRevision;
        // Splits the source path into the text between its first and last slash (space path) and
        // the text after the last slash (name); for "a/b/c/doc" that gives "b/c" and "doc", for
        // "a/doc" the Math.max keeps the range empty so the space is "" and the name "doc", and
        // with no slash both indexes start at 0, giving "" and the whole path.
        String dsPath = this.parameters.sourceModuleScope.getDSPath();
        this.parameters.setTargetSpacePath(dsPath.substring(dsPath.indexOf("/") + 1, //$NON-NLS-1$
                Math.max(dsPath.indexOf("/") + 1, dsPath.lastIndexOf("/")))); //$NON-NLS-1$ //$NON-NLS-2$
        this.parameters.targetName = dsPath.substring(dsPath.lastIndexOf("/") + 1); //$NON-NLS-1$
    }

    /**
     * The content is created synchronously before the load starts; RPC failures go to the
     * RPCSimpleCallback, which is given the caller's callback.
     */
    public void initialize(@NotNull final AsyncCallback<HTMLJsWidget> callback) {
        final HTMLJsWidget content = this.createContent();
        // The target project starts as the source document's own project.
        this.parameters.setTargetProjectId(this.parameters.sourceModuleScope.getProjectId());
        this.loadProjectsAndSpaces(new RPCSimpleCallback<Boolean>(callback) {
            @Override
            public void handleSuccess(Boolean result) {
                // A false load result still counts as success but delivers null instead of the
                // form, so callers must handle a null widget.
                if (result) {
                    callback.onSuccess(content);
                } else {
                    callback.onSuccess(null);
                }
            }
        });
    }

    /**
     * Children of the two-column top grid fill cells in the order they are added: errors and the
     * help message span both columns, then title with revision, a blank cell plus the update-title
     * checkbox, name, project, space, and finally the optional copy checkbox after another blank
     * cell.
     */
    private HTMLJsWidget createContent() {
        this.mainContainer = new HTMLComposite();
        this.mainContainer.setLayout(new JSBorderLayout(null, null));

        this.topContainer = new HTMLComposite();
        this.topContainer.setLayout(new GridLayout(2, "5", null, null));

        // topContainer must already exist here, because the errors container is added into it.
        this.createErrorsContainer();

        GridLayout.Data labelStyleLayoutData = new GridLayout.Data(css().LabelStyleClass());
        GridLayout.Data colspanLayoutData = new GridLayout.Data(css().TextOnThePage());
        colspanLayoutData.colspan = 2;

        this.createTopMessage(colspanLayoutData);

        this.createTitleRow(labelStyleLayoutData);

        this.topContainer.addChild(this.createUpdateTitleCheckBox(), null);

        this.createNameRow(labelStyleLayoutData);
        // Needs both the title box and the name box, so it has to follow createTitleRow and
        // createNameRow.
        AsciiIdConverterManagerForInputs asciiIdConverterManagerForInputs = new AsciiIdConverterManagerForInputs(this.targetTitle, this.name);
        asciiIdConverterManagerForInputs.setup();
        this.createProjectRow(this.topContainer, labelStyleLayoutData, FIXED_WIDTH);
        this.createSpaceRow(this.topContainer, labelStyleLayoutData, FIXED_WIDTH);
        // The copy checkbox exists only when no query is set; otherwise
        // copyStatusAndSignaturesCheckBox stays null, which updateRevisionValue checks for.
        if (this.parameters.query == null) {
            this.topContainer.addChild(this.createCopyStatusAndSignaturesCheckBox(), null);
        }

        this.mainContainer.addChild(this.topContainer, new BorderLayout.Data("top")); //$NON-NLS-1$

        // Placed in the middle region of the border layout; nothing is added to it here.
        this.detailsContainer = new HTMLComposite();
        this.detailsContainer.setLayout(new GridLayout(2, "5", null, null));
        this.mainContainer.addChild(this.detailsContainer, new BorderLayout.Data("middle", null, null)); //$NON-NLS-1$

        // The scroll pane, not mainContainer, is what initialize hands to its caller.
        HTMLScrollPane scrollPane = new HTMLScrollPane();
        scrollPane.setContent(this.mainContainer);
        return scrollPane;
    }

    /**
     * Starts hidden and spans both grid columns at the top of the form; showErrors toggles it.
     */
    private void createErrorsContainer() {
        GridLayout.Data colspanLayoutData = new GridLayout.Data(css().Errors());
        colspanLayoutData.colspan = 2;
        this.errorsContainer = new HTMLSimpleContainer(null);
        this.errorsContainer.setCssClass(css().ErrorsMessage());
        this.errorsContainer.setVisible(false);
        this.topContainer.addChild(this.errorsContainer, colspanLayoutData);
    }

    /**
     * A null argument hides the container and keeps its old content; any non-null string, even an
     * empty one, shows it, and the string is inserted as HTML.
     */
    public void showErrors(@Nullable String errors) {
        boolean hasErrors = errors != null;
        if (hasErrors) {
            this.errorsContainer.setHTMLContent(errors);
        }
        this.errorsContainer.setVisible(hasErrors);
    }

    private void createNameRow(final GridLayout.Data labelStyleLayoutData) {

        // Prefilled with the name the constructor derived from the source path.
        this.name = new JTextBox("name", this.parameters.targetName, false, false, null); //$NON-NLS-1$
        this.name.setWidth(CydeviaGWTUtil.isIE() ? FIXED_WIDTH - 4 : FIXED_WIDTH - 2); 

        String text = ""; //$NON-NLS-1$
        text = Localization.getString("dialog.reuseDocument.label.nameId");
        this.topContainer.addChild(new HTMLTextWidget(text + Localization.getString("definition.colon")), labelStyleLayoutData); //$NON-NLS-1$
        this.topContainer.addChild(this.name, null);
    }

    /**
     * Adds an empty composite to topContainer as the left-column filler and returns the checkbox
     * row for the caller to add in the right column. The box starts checked, and its state is read
     * only in updateParameters.
     */
    @NotNull
    private HTMLComposite createUpdateTitleCheckBox() {
        this.topContainer.addChild(new HTMLComposite(), null);
        HTMLComposite checkBoxGrid = new HTMLComposite();
        checkBoxGrid.setLayout(new RowLayout(false, "0", null, "margin-bottom:5px;")); //$NON-NLS-1$ //$NON-NLS-2$
        this.updateTitleCheckBox = new JSCheckBox("updateTitleInDocumentTitle", true, false); //$NON-NLS-1$
        this.updateTitleCheckBox.setTooltip(Localization.getString("dialog.reuseDocument.tooltip.updateTitleInDocument"));
        checkBoxGrid.addChild(this.updateTitleCheckBox, null);
        HTMLTextWidget updateTitleCheckBoxText = new HTMLTextWidget(Localization.getString("dialog.reuseDocument.label.updateTitleInDocument"));
        updateTitleCheckBoxText.setTooltip(Localization.getString("dialog.reuseDocument.tooltip.updateTitleInDocument"));
        checkBoxGrid.addChild(updateTitleCheckBoxText, new RowLayout.Data(null, "padding-left: 3px; font-size:12px;")); //$NON-NLS-1$ 
        return checkBoxGrid;
    }

    @NotNull
    private HTMLComposite createCopyStatusAndSignaturesCheckBox() {
        // Resets the flag to match the box, which starts unchecked.
        this.parameters.copyStatusAndSignaturesChecked = false;
        this.topContainer.addChild(new HTMLComposite(), null);
        HTMLComposite checkBoxGrid = new HTMLComposite();
        checkBoxGrid.setLayout(new RowLayout(false, "0", null, "margin-bottom:5px;")); //$NON-NLS-1$ //$NON-NLS-2$
        this.copyStatusAndSignaturesCheckBox = new JSCheckBox("copyStatusAndSignaturesTitle", false, false); //$NON-NLS-1$
        this.copyStatusAndSignaturesCheckBox.setTooltip(Localization.getString("dialog.reuseDocument.tooltip.copyStatusAndSignatures"));
        // Runs on every change and mirrors the box into parameters right away. Checking it while
        // head is selected asks for confirmation: OK pins the revision to actualRevision, while
        // Cancel or closing the dialog unchecks the box.
        this.copyStatusAndSignaturesCheckBox.setValueChangedCallback(new IJSCallback() {

            @Override
            public void callBack() {
                BranchDocumentDelegate.this.parameters.copyStatusAndSignaturesChecked = BranchDocumentDelegate.this.copyStatusAndSignaturesCheckBox.isChecked();

                if (BranchDocumentDelegate.this.copyStatusAndSignaturesCheckBox.isChecked()) {
                    if (isHeadRevisionChosen()) {
                        Runnable okCallback = new Runnable() {
                            @Override
                            public void run() {
                                updateRevisionValue(BranchDocumentDelegate.this.actualRevision);
                            }
                        };

                        SharedEventHandler cancelHandler = new SharedEventHandler() {
                            @Override
                            public void handle(@Nullable SharedEvent event) {
                                BranchDocumentDelegate.this.copyStatusAndSignaturesCheckBox.setChecked(false);
                            }
                        };

                        UiContextFactory.getInstance().create().composite()
                                .confirmationDialog(Localization.getString("dialog.reuseDocument.copyStatusAndSignatures.confirmRevisionSwitch.message"), okCallback)
                                .addCancelButton(cancelHandler)
                                .setCloseHandler(cancelHandler).title(Localization.getString("dialog.reuseDocument.copyStatusAndSignatures.confirmRevisionSwitch.title"))
                                .setWidth(400).show(null);
                    }
                }

            }

            private boolean isHeadRevisionChosen() {
                // A null or empty revision means head.
                return JSSharedUtil.isEmptyString(BranchDocumentDelegate.this.parameters.revision);
            }
        });
        checkBoxGrid.addChild(this.copyStatusAndSignaturesCheckBox, null);
        HTMLTextWidget updateTitleCheckBoxText = new HTMLTextWidget(Localization.getString("dialog.reuseDocument.label.copyStatusAndSignatures"));
        updateTitleCheckBoxText.setTooltip(Localization.getString("dialog.reuseDocument.tooltip.copyStatusAndSignatures"));
        checkBoxGrid.addChild(updateTitleCheckBoxText, new RowLayout.Data(null, "padding-left: 3px; font-size:12px;")); //$NON-NLS-1$ 
        return checkBoxGrid;
    }

    /**
     * The title box, a "Revision:" label and the revision button share one row in the right
     * column, beside the title label.
     */
    private void createTitleRow(final GridLayout.Data labelStyleLayoutData) {
        HTMLComposite moduleContainer = new HTMLComposite();
        moduleContainer.setLayout(new RowLayout("0", null, null, false)); //$NON-NLS-1$

        this.topContainer.addChild(new HTMLTextWidget(Localization.getString("definition.title") + ":"), labelStyleLayoutData); //$NON-NLS-1$ //$NON-NLS-2$

        // Prefilled from parameters.titleOrName.
        this.targetTitle = new JTextBox("title", this.parameters.titleOrName, false, false, null); //$NON-NLS-1$
        this.targetTitle.setWidth(CydeviaGWTUtil.isIE() ? FIXED_WIDTH - 4 : FIXED_WIDTH - 2); 
        moduleContainer.addChild(this.targetTitle, new RowLayout.Data(css().VerticalMiddle()));

        moduleContainer.addChild(new HTMLTextWidget(Localization.getString("definition.revision") + Localization.getString("definition.colon")), //$NON-NLS-1$ //$NON-NLS-2$
                new RowLayout.Data(null, "padding-top:2px;padding-left:2px;padding-right:2px;")); //$NON-NLS-1$

        this.createRevisionButton(moduleContainer);
        this.topContainer.addChild(moduleContainer, null);
    }

    /**
     * Stores the revision as given, then shows the localized head label for null or empty input
     * and unchecks the copy checkbox, which is null when a query is set. For example, confirming
     * the copy dialog stores actualRevision and shows it on the button.
     */
    private void updateRevisionValue(@Nullable String revision) {
        this.parameters.revision = revision;
        if (JSSharedUtil.isEmptyString(revision)) {
            revision = Localization.getString("definition.headUpper"); //$NON-NLS-1$

            if (copyStatusAndSignaturesCheckBox != null)
                this.copyStatusAndSignaturesCheckBox.setChecked(false);
        }
        this.revisionButton.setLabel(revision);
    }

    /**
     * An empty revision shows the head label. Clicking opens a revision dialog preselected with
     * the current revision, and the chosen value goes through updateRevisionValue.
     */
    private void createRevisionButton(@NotNull HTMLComposite moduleContainer) {
        String label = this.parameters.revision;
        if (label == null || label.length() == 0) {
            label = Localization.getString("definition.headUpper"); //$NON-NLS-1$
        }

        this.revisionButton = new JButton(label, null, Localization.getString("dialog.reuseDocuments.button.head.tooltip"), new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                JSSelectRevisionDialog dialog = new JSSelectRevisionDialog(BranchDocumentDelegate.this.topContainer,
                        Localization.getString("dialog.selectDocumentRevision.title"),
                        Localization.getString("dialog.selectDocumentRevision.selectRevisionOfDocument") + Localization.getString("definition.colon") + "<br/><br/>",
                        BranchDocumentDelegate.this.parameters.revision, new JSSelectRevisionDialog.Callback() {
                            @Override
                            public void revisionSelected(String revision, JSSelectRevisionDialog dialog) {
                                updateRevisionValue(revision);
                            }
                        });
                dialog.setWidth(400);
                dialog.show();
            }
        }, false, css().RevButton());

        moduleContainer.addChild(this.revisionButton, null);
    }

    private void createTopMessage(GridLayout.Data colspanLayoutData) {
        String msg = Localization.getString("dialog.branchDocument.label.selectProjectToCreateNew"); //$NON-NLS-1$
        // The localized message is escaped before becoming the container's HTML.
        HTMLSimpleContainer topMessage = new HTMLSimpleContainer((HTMLBuilder.escape2(msg)));
        topMessage.setCssClass(CreateModuleDialogPage.css2().HelpStyleClass());
        this.topContainer.addChild(topMessage, colspanLayoutData);
    }

    /**
     * Does nothing if the form has not been built yet.
     */
    public void focus() {
        if (this.name != null) {
            this.name.focus();
        }
    }

    /**
     * Local checks run first; on failure the callback gets false and no server call is made,
     * otherwise loadAndValidateModules produces the answer.
     */
    public void validate(@NotNull final AsyncCallback<Boolean> callback) {
        this.updateParameters();
        if (!this.validateParameters()) {
            callback.onSuccess(false);
            return;
        }
        this.loadAndValidateModules(callback, this.parameters.targetSpace, this.parameters.targetName);
    }

    /**
     * Only the title is trimmed; the name is stored as typed and trimmed only for the emptiness
     * check.
     */
    private void updateParameters() {
        this.parameters.targetName = this.name.getValue();
        this.parameters.targetTitle = StringUtils.trim(this.targetTitle.getValue());
        this.parameters.updateTitleInDocument = this.updateTitleCheckBox.isChecked();
        // The target space path is replaced by the space chosen in the form.
        this.parameters.setTargetSpacePath(this.getSelectedSpacePath());
    }

    /**
     * Checks run in order and the first failure alerts and returns false. A missing project or
     * space, or a name like "  " (length 0 after trimming), triggers the generic message. A
     * non-null result from validateModuleName is shown as the error, and a blank title fails last.
     */
    private boolean validateParameters() {
        if (this.parameters.getTargetProjectId() == null || this.parameters.getTargetSpacePath() == null || this.parameters.targetName == null || this.parameters.targetName.trim().length() == 0) {
            JSSharedUtil.alert(Localization.getString("dialog.reuseModule.message.selectProjectAndEnterModuleName")); //$NON-NLS-1$
            return false;
        }
        String v = CreateModuleDialogPage.validateModuleName(true, this.parameters.targetName);
        if (v != null) {
            JSSharedUtil.alert(v);
            return false;
        }

        if (StringUtils.isEmptyTrimmed(this.parameters.targetTitle)) {
            JSSharedUtil.alert(Localization.getString("dialog.branchDocument.message.enterDocumentTitle"));
            return false;
        } else {
            return true;
        }

    }
}

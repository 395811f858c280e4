/*
 * Builds and drives the shared part of a dialog that reuses a document or module in a target
 * project. The user either duplicates it, optionally linking each copy back to its original with a
 * chosen link role, or derives it from a comma-separated list of fields. initialize builds the
 * widget tree, applies the already-derived restriction, then loads projects and spaces before
 * handing the content back. Loading projects and changing the selected project refresh the
 * link-role combo through an RPC. validate refreshes the subclass's details, checks derived
 * fields, checks target name and title, then loads modules; execute sends the final list to
 * reuseModules.
 */
package com.cydevia.alm.tracker.web.js.internal.rmw;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.InputElement;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.web.internal.shared.ITargetProjectAndSpace;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkRoleOpt;
import com.cydevia.alm.tracker.web.internal.shared.ModulesDuplicationResult;
import com.cydevia.alm.tracker.web.internal.shared.ReuseModuleDetails;
import com.cydevia.alm.tracker.web.js.internal.CreateModuleDialogPage;
import com.cydevia.alm.ui.client.rpc.IRPCAwareWidget;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;
import com.cydevia.alm.ui.client.rpc.RPCSimpleCallback;
import com.cydevia.alm.ui.client.tracker.ModulesDataService;
import com.cydevia.alm.ui.client.tracker.ModulesDataServiceAsync;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLJsWidget;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.HTMLScrollPane;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JRadioGroupItem;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseReuseDocumentDelegate extends BaseDocumentDelegate implements IReuseDocumentDelegate {

    /**
     * Works out to 650 - 362 = 288.
     */
    protected static final int FIXED_WIDTH = 650 - (54 + 308);

    /**
     * Root of the widget tree, a border layout holding topContainer at "top"; subclasses decide
     * where detailsContainer goes in addDetailsContainer.
     */
    protected HTMLComposite mainContainer;

    protected HTMLComposite topContainer;

    /**
     * Two-column grid holding the duplicate and derive radio groups and their help, labels and
     * inputs.
     */
    protected HTMLComposite detailsContainer;

    private JRadioGroupItem deriveItem;

    private HTMLSimpleContainer deriveHelp;

    private HTMLTextWidget deriveFieldLabel;

    /**
     * Comma-separated field list for derive mode; validateDerived reads it and rejects some names.
     */
    protected JTextBox derivedFields;

    private HTMLSimpleContainer duplicateHelp;

    private HTMLTextWidget duplicateToOriginalLabel;

    /**
     * Controls whether duplicates get links to their originals; linkRoleCombo is enabled only
     * while it is checked and the mode is duplicate.
     */
    protected JSCheckBox createLinksCheckBox;

    protected JComboBox<String> linkRoleCombo;

    private HTMLComposite roleContainer;

    protected JSCheckBox updateTitleCheckBox;

    protected HTMLTextWidget updateTitleCheckBoxText;

    /**
     * Asynchronous service proxy created through GWT deferred binding and passed through
     * CydeviaRPCRB.setTo. Both the link-role lookup and execute use it.
     */
    protected final ModulesDataServiceAsync modulesDataService = CydeviaRPCRB.setTo((ModulesDataServiceAsync) GWT
            .create(ModulesDataService.class));

    public BaseReuseDocumentDelegate(@NotNull final HTMLRPCAwareContainer rpcAwareContainer, @NotNull final ITargetProjectAndSpace parameters,
            @NotNull final LazyProjects lazyProjects, final boolean documentMode) {
        super(rpcAwareContainer, parameters, lazyProjects, documentMode);
    }

    /**
     * Once the base class has stored the projects, a target project may now be known, so the link
     * roles are fetched again.
     */
    @Override
    protected void setLoadedProjects(@Nullable final List<JSProject> projects) {
        super.setLoadedProjects(projects);
        updateLinkRoleCombo();
    }

    /**
     * A new target project can offer different link roles, so the combo is refilled for it.
     */
    @Override
    protected void projectSelectionChanged() {
        super.projectSelectionChanged();
        updateLinkRoleCombo();
    }

    /**
     * Subclasses hold the mode flag; the radio handlers write it, and updateModes and validate
     * read it.
     */
    protected abstract void setDerive(final boolean derive);

    protected abstract boolean isDerive();

    /**
     * Scopes of the modules being reused, sent with the target project id when asking for link
     * roles.
     */
    @NotNull
    protected abstract ArrayList<IScope> getModuleScopes();

    /**
     * Order matters: createContent must run before checkAlreadyDerived, which reads deriveItem,
     * deriveHelp and the derived-field widgets. The content is built at once but handed over only
     * when loadProjectsAndSpaces reports true; a false result yields a successful callback with
     * null.
     */
    public void initialize(@NotNull final AsyncCallback<HTMLJsWidget> callback) {
        HTMLJsWidget content = createContent();
        checkAlreadyDerived();
        loadProjectsAndSpaces(new RPCSimpleCallback<Boolean>(callback) {
            @Override
            public void handleSuccess(final Boolean result) {
                if (result) {
                    callback.onSuccess(content);
                } else {
                    callback.onSuccess(null);
                }
            }
        });
    }

    /**
     * Builds topContainer and detailsContainer from subclass hooks and returns a scroll pane
     * wrapping mainContainer, not mainContainer itself. The single colspanLayoutData instance
     * spans both grid columns and is shared by every full-width row.
     */
    private HTMLJsWidget createContent() {
        mainContainer = new HTMLComposite();
        mainContainer.setLayout(new JSBorderLayout(null, null));

        topContainer = new HTMLComposite();
        topContainer.setLayout(new GridLayout(2, "5", null, null));
        // Empty hook; subclasses may add an error area at the top of topContainer before the
        // message row.
        createErrorsContainer();
        GridLayout.Data labelStyleLayoutData = new GridLayout.Data(css().LabelStyle());
        GridLayout.Data colspanLayoutData = new GridLayout.Data(css().TextOnThePage());
        colspanLayoutData.colspan = 2;
        createTopMessage(colspanLayoutData);
        createDocumentPanel(labelStyleLayoutData);
        mainContainer.addChild(topContainer, new BorderLayout.Data("top"));

        detailsContainer = new HTMLComposite();
        detailsContainer.setLayout(new GridLayout(2, "5", null, null));
        // Another empty hook, run before the radio groups so any outgoing checkbox comes first in
        // detailsContainer.
        createOutgoingCheckbox();
        createDuplicateGroup(colspanLayoutData);
        createDeriveGroup(colspanLayoutData);
        addDetailsContainer();
        com.cydevia.reina.web.js.widgets.HTMLScrollPane scrollPane = new HTMLScrollPane();
        scrollPane.setContent(mainContainer);
        return scrollPane;
    }

    protected void createErrorsContainer() {
    }

    private void createTopMessage(@Nullable final GridLayout.Data colspanLayoutData) {
        String msg = getTopMessage();
        HTMLSimpleContainer topMessage = new HTMLSimpleContainer(HTMLBuilder.escape2(msg));
        topMessage.setCssClass(CreateModuleDialogPage.css2().HelpStyleClass());
        topContainer.addChild(topMessage, colspanLayoutData);
    }

    protected abstract String getTopMessage();

    protected abstract void createDocumentPanel(GridLayout.Data layoutData);

    protected void createOutgoingCheckbox() {
    }

    /**
     * Both radio items in one delegate get the same group name, so the browser lets only one be
     * checked, while another delegate instance on the page gets its own group. For example, a
     * hashCode of 42 gives "mode42".
     */
    @NotNull
    private String getRadioGroupName() {
        return new StringBuilder("mode").append(hashCode()).toString();
    }

    protected abstract String getDuplicateGroupLabel();

    /**
     * The duplicate item starts checked, and its help, link label and role container start
     * visible, matching the initial duplicate mode. Its handler sets derive to the opposite of its
     * checked state, then lets updateModes switch the visible widgets.
     */
    protected void createDuplicateGroup(@Nullable final GridLayout.Data colspanLayoutData) {
        String msg = getDuplicateGroupLabel();
        JRadioGroupItem duplicate = new JRadioGroupItem(HTMLBuilder.escape2(msg), getRadioGroupName(), "", true, new IJSEventHandler() {
            @Override
            public void handleEvent(final com.google.gwt.user.client.Event event, final Node target) {
                BaseReuseDocumentDelegate.this.setDerive(!(((InputElement) target).isChecked()));
                BaseReuseDocumentDelegate.this.updateModes();
            }
        }, false);
        detailsContainer.addChild(duplicate, colspanLayoutData);
        String text = "";
        if (documentMode) {
            text = Localization.getString("dialog.reuseDocument.label.checkingBoxCausesEachWorkItem");
        } else {
            text = Localization.getString("dialog.reuseModule.label.checkingBoxCausesEachWorkItem");
        }
        duplicateHelp = new HTMLSimpleContainer(HTMLBuilder.escape2(text));
        duplicateHelp.setCssClass(CreateModuleDialogPage.css2().HelpStyleClass());
        detailsContainer.addChild(duplicateHelp, colspanLayoutData);

        // The text is the localized label followed by the localized colon, placed in the left grid
        // cell beside roleContainer.
        duplicateToOriginalLabel = new HTMLTextWidget(Localization.getString("dialog.reuseDocument.label.linkDuplicateToOriginal")
                + Localization.getString("definition.colon"));
        detailsContainer.addChild(duplicateToOriginalLabel, new GridLayout.Data(css().LabelStyleNoHeight()));

        createRoleContainer();
    }

    protected abstract String getDeriveGroupLabel();

    /**
     * The derive item starts unchecked, so its help, label and field box start hidden. updateModes
     * shows them once derive is chosen.
     */
    private void createDeriveGroup(@Nullable final GridLayout.Data colspanLayoutData) {
        String label;
        label = getDeriveGroupLabel();
        deriveItem = new JRadioGroupItem(label, getRadioGroupName(), "", false, new IJSEventHandler() {
            @Override
            public void handleEvent(final com.google.gwt.user.client.Event event, final Node target) {
                BaseReuseDocumentDelegate.this.setDerive(((InputElement) target).isChecked());
                BaseReuseDocumentDelegate.this.updateModes();
            }
        }, false);
        detailsContainer.addChild(deriveItem, colspanLayoutData);
        String text = "";
        if (documentMode) {
            text = Localization.getString("dialog.reuseDocument.label.derivateDocumentHelp");
        } else {
            text = Localization.getString("dialog.reuseModule.label.derivateModuleHelp");
        }

        deriveHelp = new HTMLSimpleContainer(HTMLBuilder.escape2(text));
        deriveHelp.setVisible(false);
        deriveHelp.setCssClass(CreateModuleDialogPage.css2().HelpStyleClass());
        detailsContainer.addChild(deriveHelp, colspanLayoutData);

        deriveFieldLabel = new HTMLTextWidget(Localization.getString("dialog.reuseDocument.label.derivedFields")
                + Localization.getString("definition.colon"));
        deriveFieldLabel.setVisible(false);
        detailsContainer.addChild(deriveFieldLabel, new GridLayout.Data(css().LabelStyleNoHeight()));

        // Defaults to "title,description" and is 200 pixels wide; it sits in the right cell next
        // to deriveFieldLabel.
        derivedFields = new JTextBox("dlinkRole", "title,description", true, false, null);
        derivedFields.setVisible(false);
        derivedFields.setWidth(200);
        detailsContainer.addChild(derivedFields, null);
    }

    protected abstract void addDetailsContainer();

    protected abstract String getAlreadyDerivedMessage();

    /**
     * A null message leaves derive mode open. Any other message disables the derive radio item,
     * hides the field label and box, and replaces deriveHelp's content with the escaped message in
     * red, followed by two line breaks.
     */
    private void checkAlreadyDerived() {
        String msg = getAlreadyDerivedMessage();
        if (msg != null) {
            deriveItem.setDisabled(true);
            deriveFieldLabel.setVisible(false);
            derivedFields.setVisible(false);
            deriveHelp.setHTMLContent(
                    new StringBuilder("<span style='color:red;'>").append(HTMLBuilder.escape2(msg)).append("</span><br/><br/>").toString());
        }
    }

    /**
     * Called from both radio handlers after the mode flag changes. In derive mode the link
     * checkbox becomes read-only and the role combo is disabled. In duplicate mode the combo
     * follows the checkbox again. The derive widgets and the duplicate widgets are shown or hidden
     * in opposite pairs.
     */
    protected void updateModes() {
        boolean derive = isDerive();
        derivedFields.setDisabled(!derive);
        createLinksCheckBox.setReadOnly(derive);
        if (derive) {
            linkRoleCombo.setDisabled(true);
        } else {
            updateLinkRoleComboEnablement();
        }
        deriveHelp.setVisible(derive);
        derivedFields.setVisible(derive);
        deriveFieldLabel.setVisible(derive);
        duplicateHelp.setVisible(!derive);
        duplicateToOriginalLabel.setVisible(!derive);
        roleContainer.setVisible(!derive);
    }

    /**
     * First adds an empty composite to topContainer to fill the left cell of its two-column grid,
     * so the row returned here lands in the right column. The caller places the returned row; this
     * method does not add it. The checkbox starts checked, and the label and checkbox share one
     * tooltip.
     */
    @NotNull
    protected HTMLComposite createUpdateTitleCheckBox() {
        topContainer.addChild(new HTMLComposite(), null);
        HTMLComposite checkBoxGrid = new HTMLComposite();
        checkBoxGrid.setLayout(new RowLayout(false, "0", null, "margin-bottom:5px;"));
        updateTitleCheckBox = new JSCheckBox("updateTitleInDocumentTitle", true, false);
        updateTitleCheckBox.setTooltip(Localization.getString("dialog.reuseDocument.tooltip.updateTitleInDocument"));
        checkBoxGrid.addChild(updateTitleCheckBox, null);
        updateTitleCheckBoxText = new HTMLTextWidget(Localization.getString("dialog.reuseDocument.label.updateTitleInDocument"));
        updateTitleCheckBoxText.setTooltip(Localization.getString("dialog.reuseDocument.tooltip.updateTitleInDocument"));
        checkBoxGrid.addChild(updateTitleCheckBoxText, new RowLayout.Data(null, "padding-left: 3px; font-size:12px;"));
        return checkBoxGrid;
    }

    /**
     * The checkbox's value-changed callback keeps the combo's disabled state in step with it. The
     * combo starts with no items at a width of 181 and is filled later by fillLinkRoleCombo.
     */
    private void createRoleContainer() {
        roleContainer = new HTMLComposite();
        roleContainer.setLayout(new RowLayout());
        createLinksCheckBox = new JSCheckBox("createLinks", true, false);
        createLinksCheckBox.setValueChangedCallback(new IJSCallback() {

            @Override
            public void callBack() {
                BaseReuseDocumentDelegate.this.updateLinkRoleComboEnablement();
            }
        });
        roleContainer.addChild(createLinksCheckBox, new RowLayout.Data(css().VerticalMiddle()));
        linkRoleCombo = new JComboBox<String>("linkRole", new ArrayList<JComboBox.ComboBoxItem<String>>(), 181, false, false);
        roleContainer.addChild(linkRoleCombo, null);

        detailsContainer.addChild(roleContainer, null);
    }

    /**
     * Does nothing until a target project is chosen. Otherwise it shows a single loading item,
     * syncs the enabled state, and requests the link roles for the module scopes in that project.
     */
    private void updateLinkRoleCombo() {
        final String targetProjectId = getTargetProjectId();
        if (targetProjectId != null) {
            fillLinkRoleCombo(null);
            updateLinkRoleComboEnablement();
            modulesDataService.getLinkRolesForDuplicateModule(getModuleScopes(), targetProjectId, new RPCCallback<ArrayList<JSLinkRoleOpt>>() {
                @Override
                public void callback(final ArrayList<JSLinkRoleOpt> linkRoles) {
                    // ignore responses for a project that is no longer selected
                    if (targetProjectId.equals(BaseReuseDocumentDelegate.this.getTargetProjectId())) {
                        BaseReuseDocumentDelegate.this.fillLinkRoleCombo(linkRoles);
                    }
                }
            });
        }
    }

    /**
     * Returns early when createRoleContainer has not built the combo yet. A null list means the
     * roles are still loading and gives one localized loading item with a null value. An empty
     * list leaves the combo with no items.
     */
    private void fillLinkRoleCombo(@Nullable final ArrayList<JSLinkRoleOpt> linkRoles) {
        if (linkRoleCombo == null) {
            return;
        }
        List<JComboBox.ComboBoxItem<String>> items = new ArrayList<JComboBox.ComboBoxItem<String>>();
        if (linkRoles != null) {
            for (JSLinkRoleOpt linkRole : linkRoles) {
                items.add(new JComboBox.ComboBoxItem<String>(linkRole.getLabel(), null, linkRole.getIconUrl(), null, linkRole.getId(), null));
            }
        } else {
            String text = Localization.getString("definition.loading");
            items.add(new JComboBox.ComboBoxItem<String>(text, null, null, null, null, null));
        }
        linkRoleCombo.setItems(items);
    }

    /**
     * Guarded for the same reason as fillLinkRoleCombo: it can run before the combo exists.
     */
    private void updateLinkRoleComboEnablement() {
        if (linkRoleCombo != null) {
            linkRoleCombo.setDisabled(!createLinksCheckBox.isChecked());
        }
    }

    /**
     * updateReuseDetails runs first so the subclass's details match the widgets before they are
     * checked. Every rejection is reported as onSuccess(false) after an alert, not as a failure.
     * The derived-field check applies only in derive mode.
     */
    @Override
    public void validate(@NotNull final AsyncCallback<Boolean> callback) {
        updateReuseDetails();
        if (isDerive()) {
            if (!validateDerived()) {
                callback.onSuccess(false);
                return;
            }
        }
        validateReuseDetails(callback);
    }

    protected abstract void updateReuseDetails();

    /**
     * Trims each comma-separated part and compares it, case-sensitively, with the three field
     * names that cannot be derived, joining every match into one alert. For example, "title,
     * comments,workRecords" collects "comments, workRecords", alerts and returns false. A null
     * value or no matches passes.
     */
    private boolean validateDerived() {
        String derived = derivedFields.getValue();
        if (derived != null) {
            String[] splited = derived.split(",");
            if (splited != null) {
                String forbidden = null;
                for (String part : splited) {
                    if (part != null) {
                        part = part.trim();
                        if ("comments".equals(part) || "linkedWorkItems".equals(part) || "workRecords".equals(part)) {
                            if (forbidden == null) {
                                forbidden = part;
                            } else {
                                forbidden = new StringBuilder(forbidden).append(", ").append(part).toString();
                            }
                        }
                    }
                }
                if (forbidden != null) {
                    JSSharedUtil.alert(Localization.getString("form.documentsAndWiki.message.fieldsCanNotBeDerived", forbidden));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Subclasses build their ReuseModuleDetails and usually pass them to the overload below.
     */
    protected abstract void validateReuseDetails(@NotNull AsyncCallback<Boolean> callback);

    /**
     * Runs the synchronous checks first, stopping with false at the first one that fails. Only
     * then does it load modules for the target space and name, which completes the callback.
     */
    protected void validateReuseDetails(final ReuseModuleDetails details, @NotNull final AsyncCallback<Boolean> callback) {
        if (!validateReuseDetails(details)) {
            callback.onSuccess(false);
            return;
        }
        loadAndValidateModules(callback, details.targetSpace, details.targetName);
    }

    /**
     * Stops at the first rule broken and alerts its message. The project id and a non-blank name
     * are always required; a space is required only in document mode. The title must not be empty
     * after trimming, and the name must pass validateModuleName.
     */
    private boolean validateReuseDetails(@NotNull final ReuseModuleDetails details) {
        if ((details.targetProjectId == null) || (documentMode && (details.targetSpace == null)) || (details.targetName == null)
                || (details.targetName.trim().length() == 0)) {
            JSSharedUtil.alert(Localization.getString("dialog.reuseDocument.message.selectProjectAndEnterDocumentName"));
            return false;
        }
        if (StringUtils.isEmptyTrimmed(details.targetTitle)) {
            JSSharedUtil.alert(Localization.getString("dialog.reuseDocument.message.enterDocumentTitle"));
            return false;
        }

        String nameError = CreateModuleDialogPage.validateModuleName(true, details.targetName);
        if (nameError != null) {
            JSSharedUtil.alert(nameError);
            return false;
        }
        return true;
    }

    /**
     * The list is cast to ArrayList for the RPC, so callers must pass an ArrayList or the cast
     * throws ClassCastException. When no container is given, the delegate's own rpcAwareContainer
     * is used. On success the result is passed on to the caller's callback unchanged.
     */
    @Override
    public void execute(@NotNull final List<ReuseModuleDetails> modules, final boolean keepRelative, final boolean removeOutgoing,
            final RPCCallback<ModulesDuplicationResult> callback, final @Nullable IRPCAwareWidget rpcAwareContainer) {
        this.modulesDataService.reuseModules((ArrayList<ReuseModuleDetails>) modules, keepRelative, removeOutgoing,
                new RPCExtendedCallback<ModulesDuplicationResult>(callback, (rpcAwareContainer == null) ? this.rpcAwareContainer : rpcAwareContainer,
                        false) {
                    @Override
                    public void callback(final ModulesDuplicationResult data) {
                        callback.callback(data);
                    }
                });
    }

}

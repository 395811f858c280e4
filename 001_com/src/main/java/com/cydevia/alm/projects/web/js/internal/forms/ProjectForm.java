/*
 * Shows a project in a preview form and lays its fields out through ProjectFormLayouter. Edits are
 * saved through the projects RPC service, and the toolbar adds actions to unmark, move and delete
 * the project. After a successful save, delete, unmark or move,
 * ProjectSelectorPage.cachedProjectTree is cleared so the selector does not keep stale project
 * data. Delete and unmark first remove the project from the tree's favourites. If the removed
 * project is the one in the current navigation scope, the view navigates to a ProjectGroupScope
 * built from an empty string. The toolbar button states are derived from the loaded data, so
 * updateButtonStates only reads them while data is set.
 */
package com.cydevia.alm.projects.web.js.internal.forms;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.safehtml.shared.UriUtils;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.projects.web.shared.JSNewProjectWizardData;
import com.cydevia.alm.ui.client.projects.ProjectsDataService;
import com.cydevia.alm.ui.client.projects.ProjectsDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.portal.internal.shared.navigation.ProjectGroupScope;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.internal.navigation.ProjectHeader;
import com.cydevia.portal.js.internal.navigation.ProjectSelectorPage;
import com.cydevia.portal.js.internal.navigation.classic.ProjectTree;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.viewers.forms.FormModel;
import com.cydevia.portal.js.viewers.forms.PreviewForm;
import com.cydevia.portal.js.wizards.markproject.MoveProjectWizard;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.js.widgets.wizard.WizardContainerDialog;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.NotNull;

public class ProjectForm extends PreviewForm<JSProject, FormModel, ProjectFormLayouter> {

    /** The service. */
    private final ProjectsDataServiceAsync service = (ProjectsDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(ProjectsDataService.class));
    /**
     * Set up in createToolbarButtons; updateButtonStates enables or disables it from the loaded
     * project's permissions.
     */
    private ToolbarButton unmarkButton;
    private ToolbarButton moveButton;
    /**
     * The most recently opened move wizard; projectMoved reads the created project id from it, so
     * it must be set before projectMoved runs.
     */
    private MoveProjectWizard wizard;
    /**
     * Kept so the previous dialog can be unregistered before a new one replaces it.
     */
    private WizardContainerDialog wizardDialog;

    public ProjectForm(boolean manyInstances) {
        super(manyInstances, false);
        // The buttons are created here in the constructor, so unmarkButton and moveButton exist
        // before any later updateButtonStates call dereferences them without a null check.
        createToolbarButtons(true, true);
        layouter = new ProjectFormLayouter(this);
        registerChild(layouter);
    }

    public void displayProject(JSProject item) {
        // Hands an already loaded project straight to the base form's dataLoaded, with no RPC of
        // its own.
        dataLoaded(item);
    }

    @Override
    public void sizeChanged() {
        super.sizeChanged();
    }

    @Override
    protected FormModel createFormModel() {
        return new FormModel();
    }

    @Override
    protected void executeSave(@NotNull final SaveChanges changes, RPCCallback saveCallback) {
        // The saved object carries only the changed values, under the URI of the model's current
        // object.
        JSProject value = new JSProject(model.getUri(), changes.getChangedValues());

        // The save uses the role of the current navigation context, with null as the second
        // argument. The registered callback wraps saveCallback, and executeParentCallback hands
        // the saved project on to it.
        service.saveInstance(value, null, NavigationControler.getInstance().getCurrentContext().getRole(), new RPCRegisteredCallback<JSProject>(saveCallback) {
            public void callback(JSProject data) {
                ProjectSelectorPage.cachedProjectTree = null;
                // Only a rename touches the header. The header cache is reset with the saved id
                // and new name and its text is redrawn, so the header shows the new name.
                if (changes.getChangedValues().containsKey("name")) {
                    ProjectHeader.resetLastProjectCache(data.getId(), data.getName());
                    ProjectHeader.getInstance().updateText();
                }
                executeParentCallback(data);
            }
        });
    }

    @Override
    protected boolean isRightInstance(IJSUIObject obj) {
        if (!(obj instanceof JSProject)) {
            // The message is the localized error label, a colon, a space and the "not a project"
            // text, HTML-escaped before it is shown as aux content.
            displayAuxContent(HTMLBuilder.escape2(Localization.getString("definition.error") + Localization.getString("definition.colon") + " "
                    + Localization.getString("administration.project.error.objectIsNotProject")), true);
            return false;
        }
        return true;
    }

    @Override
    public void renderScalarField(IHTMLBuilder sb, String name) {
        // A url field holding a safe address (no scheme, or http, https, ftp or mailto) is rendered
        // as a link that opens in a new window, with the raw value as its text; any other value is
        // shown as plain text.
        if ("url".equals(name)) {
            // The url value is read from the current data by field name and cast to String.
            String url = (String) this.data.getValue(name);
            if (url == null || UriUtils.isSafeUri(url)) {
                sb.appendHyperlinkStart(url, "_blank", null, null);
                sb.appendText(url);
                sb.appendElementEnd("a");
            } else {
                sb.appendText(url);
            }
        } else {
            super.renderScalarField(sb, name);
        }
    }

    @Override
    protected void displayEditor(String fieldId) {
        // The url field never opens an editor here, so it is only ever shown through
        // renderScalarField. Every other field uses the base editor.
        if ("url".equals(fieldId)) {
            // Do nothing
        }
        else {
            super.displayEditor(fieldId);
        }
    }

    @Override
    public String getPrototypeName() {
        return "Project";
    }

    @Override
    public String getLabel(String property) {
        // Labels are looked up by prototype and property, e.g. getLabel("lead") asks for the label
        // of ("Project", "lead").
        return JSSharedUtil.getFieldLabel(getPrototypeName(), property);
    }

    @Override
    protected void createToolbarButtons(boolean isRightSide, boolean onStart) {
        // The base buttons come first, then unmark and move, then the history, iterator and
        // refresh buttons in that order.
        super.createToolbarButtons(isRightSide, onStart);

        unmarkButton = new ToolbarButton(Localization.getString("administration.project.button.unmark"), "/cydevia/ria/images/actions/unmark.gif", null, new IJSEventHandler() {
            public void handleEvent(Event event, Node currentTarget) {
                unmark();
            }
        }, false);
        toolbar.addControl(unmarkButton);

        moveButton = new ToolbarButton(Localization.getString("definition.move"), "/cydevia/ria/images/actions/move.gif",
                Localization.getString("dialog.moveExistingProject"), new IJSEventHandler() {
                    public void handleEvent(Event event, Node currentTarget) {
                        // The move button passes an empty callback, so nothing extra runs once the
                        // move finishes.
                        moveProject(new IJSCallback() {
                            public void callBack() {
                            }
                        });
                    }
                }, false);
        toolbar.addControl(moveButton);

        createHistoryButton();
        createIteratorButtons();
        createSimpleRefreshButton();
    }

    @Override
    protected void updateButtonStates() {
        super.updateButtonStates();
        if (data != null) {
            // Unmarking is disabled when the project carries a cannot-remove message or cannot be
            // modified.
            boolean unmarkDisabled = data.getCannotRemoveMsg() != null || data.cannotModify();
            unmarkButton.setDisabled(unmarkDisabled);
            String unmarkButtonTooltip = unmarkDisabled ? Localization.getString("permission.denied.projectUnmark") : null;
            unmarkButton.setTooltip(unmarkButtonTooltip);

            boolean canCreate = Workbench.getInstance().getInitData().canCreateProject;
            // Moving is disabled whenever unmarking is, and also when the init data forbids
            // creating projects. For example, a removable, modifiable project with
            // canCreateProject false leaves unmark enabled but disables move with the projectMove
            // permission-denied tooltip.
            boolean moveDisabled = unmarkDisabled || !canCreate;
            moveButton.setDisabled(moveDisabled);
            String moveProjectButtonTooltip = moveDisabled ? Localization.getString("permission.denied.projectMove") : null;
            moveButton.setTooltip(moveProjectButtonTooltip);
        }
    }

    public void moveProject(final IJSCallback callback) {
        // Asks the service for new-project wizard data based on the current project (flag false).
        // The wizard opens only once that data arrives.
        service.getNewProjectWizardData(data, false, new RPCCallback<JSNewProjectWizardData>() {
            public void callback(JSNewProjectWizardData wdata) {
                projectWizardDataLoaed(wdata, callback);
            }
        });
    }

    private void projectWizardDataLoaed(JSNewProjectWizardData wdata, final IJSCallback callback) {
        // Unregisters the previous dialog so that only the latest wizard dialog stays a registered
        // child.
        if (wizardDialog != null) {
            unRegisterChild(wizardDialog);
        }
        wizard = new MoveProjectWizard(wdata, new IJSCallback() {
            public void callBack() {
                // When the wizard completes, projectMoved runs with goToNewProject set to true.
                projectMoved(true, callback);
            }
        });
        wizardDialog = new WizardContainerDialog(wizard, "width:150px;");
        registerChild(wizardDialog);
        // The size is set after registration and before show.
        wizardDialog.setWidth(800);
        wizardDialog.setHeight(600);
        wizardDialog.show();
    }

    public void projectMoved(boolean goToNewProject, IJSCallback callback) {
        // The cache is cleared even when goToNewProject is false.
        ProjectSelectorPage.cachedProjectTree = null;

        if (goToNewProject) {
            // Navigates to the project scope of the id the wizard reports as created, so this call
            // depends on wizard having been set by projectWizardDataLoaed.
            NavigationControler.getInstance().navigateToScope(new ProjectScope(wizard.getCreatedProjectId()));
        }
    }

    @Override
    protected void delete2(final RPCCallback<String> callback) {
        // The id is captured first because the callback's own parameter named data hides the
        // form's data field inside it.
        final String id = data.getId();
        // The favourite is dropped before the delete call, whatever the result turns out to be.
        ProjectTree.removeFromFavourities(new ProjectScope(data.getId()));
        service.deleteProject(id, new RPCCallback<String>(callback) {
            @Override
            public void callback(String data) {
                ProjectSelectorPage.cachedProjectTree = null;
                // On success the cache is cleared and the view leaves the project if it was
                // current. The result then goes to the caller's callback.
                navigateToRepositoryAfterRemoveOfCurrentProject(id);
                executeParentCallback(data);
            }
        });
    }

    protected void navigateToRepositoryAfterRemoveOfCurrentProject(final String id) {
        IScope scope = NavigationControler.getInstance().getCurrentContext().getScope();
        // Navigation happens only when both the scope and the id are non-null and the id matches
        // the scope's project. For example, deleting P1 while viewing P1 navigates away, while
        // deleting P1 from within P2 leaves the view unchanged.
        if (scope != null && id != null) {
            if (id.equals(scope.getProjectId())) {
                if (this.model != null) {
                    // The model's state is remembered before the navigation replaces the view.
                    this.model.rememberState();
                }
                NavigationControler.getInstance().navigateToScope(new ProjectGroupScope(""));
            }
        }
    }

    protected void unmark() {
        // Unmarking is only possible when a project is loaded, deletion is supported, and the user
        // confirms the localized prompt.
        if (data != null && supportsDelete()) {
            if (JSSharedUtil.confirm(Localization.getString("administration.project.doYouWantUnmark", getLocalizedPrototypeName()), true)) {
                startProgressWindow();
                final String id = data.getId();
                RPCCallback<Boolean> callback = new RPCCallback<Boolean>() {
                    @Override
                    public void callback(Boolean data) {
                        // If the form has been detached, the callback returns before touching any
                        // UI, so executeParentCallback is not reached on that path.
                        if (!isRegisteredWithParents()) {
                            // this form was thrown away, we can't do anything with it
                            return;
                        }
                        if (data) {
                            progressWindow.stopProgress(Localization.getString("administration.project.unmarked"));
                            displayContent(Localization.getString("administration.project.unmarked"));
                            fireInstancesDeleted();

                            // The form's data is cleared before updateButtonStates runs, so that
                            // call skips the project-based button logic.
                            ProjectForm.this.data = null;
                            ProjectSelectorPage.cachedProjectTree = null;
                            updateButtonStates();
                            navigateToRepositoryAfterRemoveOfCurrentProject(id);
                        } else {
                            // A false result is shown as an error in the progress window. The form
                            // keeps its data and the view does not navigate.
                            progressWindow.displayError(Localization.getString("administration.project.unableToUnmark", getLocalizedPrototypeName()));
                        }
                        executeParentCallback(data);
                    }

                    @Override
                    public boolean handleError(Throwable error) {
                        // A detached form returns false and shows nothing. An attached one shows
                        // the error in the progress window and returns true.
                        if (!isRegisteredWithParents()) {
                            // this form was thrown away, we can't do anything with it
                            return false;
                        }
                        progressWindow.displayError(error);
                        return true;
                    }
                };
                // As with delete, the favourite is dropped before the RPC call, whatever the
                // outcome.
                ProjectTree.removeFromFavourities(new ProjectScope(data.getId()));
                service.unmarkProject(id, callback);
            }
        }
    }

    @Override
    protected void fireInstancesDeleted() {
        super.fireInstancesDeleted();
    }

    @Override
    protected void fireInstancesUpdated() {
        super.fireInstancesUpdated();
    }

    @Override
    protected boolean isDescription(String propertyName) {
        // Only the property named description is treated as the description.
        return "description".equals(propertyName);
    }

}

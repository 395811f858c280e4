/*
 * Shows a dialog page where the user picks a target project, an optional work item type and a
 * destination for duplicating or moving work items. The destination can be the project itself, a
 * document in a space, or a module. The project list loads asynchronously, and each project
 * selection triggers a request for types and modules and then a second request for documents
 * grouped by space; each response fills its combo boxes and decides whether the module option is
 * shown. In duplicate mode a checkbox combo records the extra fields to copy in the shared
 * fieldsToSelect list, which is stored as the new default when the user confirms. The OK and save
 * callbacks validate the selection first, then pass the project id, module path, type id and field
 * configuration to the caller's callback.
 */
package com.cydevia.portal.js.internal;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.InputElement;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.item.SharedModelEntityItem;
import com.cydevia.alm.tracker.web.internal.shared.JSModule;
import com.cydevia.alm.tracker.web.js.internal.rmw.ReuseModuleDetailsDelegate;
import com.cydevia.alm.tracker.web.js.internal.rmw.ReuseModuleSelectorDTO;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.tracker.ModulesDataService;
import com.cydevia.alm.ui.client.tracker.ModulesDataServiceAsync;
import com.cydevia.alm.ui.client.tracker.WorkItemDataService;
import com.cydevia.alm.ui.client.tracker.WorkItemDataServiceAsync;
import com.cydevia.alm.ui.shared.tracker.DuplicateConfiguration;
import com.cydevia.alm.ui.shared.tracker.WorkitemTypesAndModules;
import com.cydevia.portal.internal.shared.navigation.ProjectGroupScope;
import com.cydevia.portal.js.UICustomizationManager;
import com.cydevia.portal.js.editors.richtext.sidebar.SelectDocumentDialogPage.Mode;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JComboBox.ComboBoxItem;
import com.cydevia.reina.web.js.widgets.JComboBox.Item;
import com.cydevia.reina.web.js.widgets.JComboBox.Listener;
import com.cydevia.reina.web.js.widgets.JRadioGroupItem;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLWidget;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class SelectProjectAndTypePage extends AbstractDialogPage {

    /**
     * Class names from SelectProjectAndTypePage.css; PartStyleClass styles the widget cell of each
     * label/widget row built by addWidget.
     */
    public interface CSS extends CssResource {
        String LabelStyleClass();

        String PartStyleClass();
    }

    /**
     * Binds the CSS interface to the stylesheet file of the same name next to this class.
     */
    protected interface CssBundle extends ClientBundle {
        @Source("SelectProjectAndTypePage.css")
        public CSS css();
    }

    /**
     * Static, so every instance of the page shares the one bundle created by css2.
     */
    private static CssBundle CSSB;

    /**
     * Creates the bundle and injects its stylesheet on the first call only; later calls return the
     * CssResource of the existing bundle.
     */
    public static final CSS css2() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    private IScope scope;
    /**
     * Project to preselect once the project list arrives; when empty, no preselection happens and
     * lazy loading stays off.
     */
    private String projectId;
    /**
     * Receives finished from OK and canceled from the close and cancel handlers.
     */
    private SelectProjectAndTypeDialog.ICallback callback;

    /**
     * Set only by the duplicate constructor and called from the save button; the move constructor
     * leaves it null and removes the save button.
     */
    private SelectProjectAndTypeDialog.ICallback saveCallback;
    protected HTMLRPCAwareContainer mainContainer;
    protected HTMLComposite subContainer;
    private JComboBox<String> projectCombo;
    private JComboBox<JSEnumOption> typeCombo;
    private JComboBox<JSModule> moduleCombo;
    /**
     * Project whose types the type combo currently holds; null while loading or when no project is
     * chosen. Guards against reloading the same project and against applying a stale response.
     */
    private String loadedForProject;

    /**
     * True while only the projects of the page scope are listed and the wider list is still to be
     * fetched; projectsLoaded then adds a trailing "loading" item, and opening the project combo
     * starts the wider fetch.
     */
    private boolean doLazyLoad;
    protected GridLayout.Data labelStyleLayoutData;
    protected GridLayout.Data partStyleLayoutData;
    /**
     * RPC proxies: the work item service supplies projects, types and modules, and the module
     * service supplies documents grouped by space for the chosen project.
     */
    protected final WorkItemDataServiceAsync service = (WorkItemDataServiceAsync) CydeviaRPCRB.setTo(GWT.<WorkItemDataService> create(WorkItemDataService.class));
    private final ModulesDataServiceAsync moduleService = (ModulesDataServiceAsync) CydeviaRPCRB.setTo(GWT.<ModulesDataService> create(ModulesDataService.class));

    private JRadioGroupItem createInDocumentItem;
    /**
     * Destination chosen by the radio handlers; null until one of them runs, in which case
     * updateModes hides all three sub-containers.
     */
    protected Mode mode;
    private JComboBox<String> spacesCombo;
    private JComboBox<JSModule> documentCombo;
    private JRadioGroupItem createInModuleItem;
    /**
     * Last documents response for the selected project; null until loadDocuments answers, so
     * readers must check it first.
     */
    protected ReuseModuleSelectorDTO spacesAndDocuments;
    /**
     * Modules from the last types-and-modules response, kept so that a type change can refilter
     * the module combo without another request.
     */
    private ArrayList<JSModule> loadedModules;
    private JRadioGroupItem createInProjectItem;
    private HTMLContainer createInModuleItemContainer;
    private static final String PROJECTS_COMBO_DEBUG_ID = "selectProjectId";
    private static final String CREATE_BUTTON_DEBUG_ID = "createDuplicateButton";
    /**
     * True when several work items are duplicated at once; the duplicate constructor then drops
     * the OK button.
     */
    private boolean multiDuplicate;

    private boolean duplicate;

    private boolean moduleSelection;

    /**
     * Types of the work items being duplicated; with two or more entries the type combo is never
     * created.
     */
    private HashSet<String> multiWiTypes;

    /**
     * Type id to preselect in the type combo in duplicate mode.
     */
    private String preselectType;

    private HTMLTextWidget moduleText;

    private HTMLComposite documentSubContainer;

    private HTMLComposite moduleSubContainer;

    private DuplicateBox duplicateCombo;

    private HTMLComposite projectSubContainer;

    /**
     * Field ids chosen for copying; shared by DuplicateBox and storeAndGetDuplicateConfiguration.
     * Null or empty means no extra fields.
     */
    public ArrayList<String> fieldsToSelect;

    /**
     * Constructor used to duplicate WI
     */
    public SelectProjectAndTypePage(IScope scope, String projectId, String duplicateType, HashSet<String> multiWiTypes, boolean multiDuplicate, SelectProjectAndTypeDialog.ICallback okCallback,
            SelectProjectAndTypeDialog.ICallback saveCallback) {
        // Lazy loading is enabled only when a project is preselected and the scope itself names a
        // project, so the first list holds just the scope's projects.
        super(true, Localization.getString("definition.create")); //$NON-NLS-1$

        this.scope = scope;
        this.projectId = projectId;
        this.moduleSelection = true;
        this.multiDuplicate = multiDuplicate;
        this.multiWiTypes = multiWiTypes;
        this.preselectType = duplicateType;
        this.duplicate = true;
        this.callback = okCallback;
        this.saveCallback = saveCallback;
        this.doLazyLoad = !JSSharedUtil.isEmptyString(projectId) && scope != null && scope.getProjectId() != null;

        // Seeds the field selection from the stored configuration, or from the defaults when none
        // is stored yet, before DuplicateBox is built in init and reads it.
        Object data = getDuplicateConfiguration();
        if (data != null) {
            this.fieldsToSelect = new ArrayList<String>(((DuplicateConfiguration) data).write());
        }

        // Must run after every field above is set, because init reads multiWiTypes, duplicate and
        // moduleSelection and starts the project request at once.
        init();

        // Clearing the reference after init is why projectsLoaded and the move constructor check
        // okButton for null before using it.
        if (multiDuplicate) {
            okButton = null;
        }
    }

    /**
     * Constructor used to select project to move WI
     */
    public SelectProjectAndTypePage(IScope scope, String projectId, boolean moduleSelection, boolean lazyLoadAllProjects, SelectProjectAndTypeDialog.ICallback callback) {
        // multiWiTypes stays null here, so the type combo is always built; lazy loading
        // additionally requires lazyLoadAllProjects.
        this.scope = scope;
        this.projectId = projectId;
        this.moduleSelection = moduleSelection;
        this.duplicate = false;
        this.callback = callback;
        this.doLazyLoad = lazyLoadAllProjects && !JSSharedUtil.isEmptyString(projectId) && scope != null && scope.getProjectId() != null;
        init();
        if (okButton != null) {
            okButton.setLabel(Localization.getString("definition.ok")); //$NON-NLS-1$
        }

        // The move flow has no save action, and render and projectsLoaded check saveButton for
        // null because of this.
        saveButton = null;

    }

    /**
     * Reads the configuration stored under "duplicateConfiguration" by
     * storeAndGetDuplicateConfiguration; when nothing is stored yet it returns a default built
     * from fixed flags, so the result is never null.
     */
    private DuplicateConfiguration getDuplicateConfiguration() {
        final Object data = UICustomizationManager.getData("duplicateConfiguration");
        if (data == null) {
            return new DuplicateConfiguration(true, false, false, true, true, true);
        }
        return (DuplicateConfiguration) data;
    }

    /**
     * Builds the two-column grid in display order: heading, project row, type row,
     * duplicate-fields row, a rule, the destination heading and the destination radios with their
     * sub-containers. createProjectCombo starts its RPC immediately, before the page is rendered.
     */
    private void init() {
        boolean allowedTypeChange = isTypeChangeAllowed();

        subContainer = new HTMLComposite();
        subContainer.setLayout(new GridLayout(2, "5", null, "width:100%"));

        partStyleLayoutData = new GridLayout.Data(css2().PartStyleClass());
        labelStyleLayoutData = new GridLayout.Data(ReuseModuleDetailsDelegate.css().LabelStyleClass());
        GridLayout.Data colspanLayoutData = new GridLayout.Data(ReuseModuleDetailsDelegate.css().TextOnThePage());
        // Rows built with this data span both grid columns, for example headings and
        // sub-containers.
        colspanLayoutData.colspan = 2;
        // The heading asks for a type only when the type combo will actually be shown.
        HTMLTextWidget topText = new HTMLTextWidget(allowedTypeChange ? Localization.getString("dialog.duplicateWI.label.selectProjectAndType") : Localization.getString("dialog.duplicateWI.label.selectProject"));
        subContainer.addChild(topText, colspanLayoutData);

        createProjectCombo();
        if (allowedTypeChange) {
            createTypeCombo();
        }

        if (duplicate) {
            // Only the duplicate flow offers extra fields; the label goes in the left column and
            // DuplicateBox in the right.
            HTMLTextWidget middleText = new HTMLTextWidget(Localization.getString("dialog.duplicateWI.label.fieldsHint"), "cydevia-ClientDialog-Hint");
            middleText.setWrap(true);
            subContainer.addChild(middleText, colspanLayoutData);
            this.duplicateCombo = new DuplicateBox();
            subContainer.addChild(getFieldsTextWidget(), this.labelStyleLayoutData);
            subContainer.addChild(this.duplicateCombo, null);
        }

        HTMLContainer widget = new HTMLContainer();
        widget.setHTMLContent("<hr />");
        subContainer.addChild(widget, colspanLayoutData);

        HTMLTextWidget middleText = new HTMLTextWidget(Localization.getString("dialog.duplicateWI.label.chooseDestinationForNewWorkItem"));
        subContainer.addChild(middleText, colspanLayoutData);

        // All three destination radios share the "move_mode" group; this one passes true where the
        // others pass false. The handler sets MOVE_OUT only when its input is checked, then
        // updateModes shows the matching sub-container.
        this.createInProjectItem = new JRadioGroupItem(Localization.getString("dialog.duplicateWI.label.createInProject"), "move_mode", "", true, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                if (((InputElement) target).isChecked()) {
                    SelectProjectAndTypePage.this.mode = Mode.MOVE_OUT;
                }
                updateModes();
            }
        }, false);
        subContainer.addChild(this.createInProjectItem, colspanLayoutData);
        this.projectSubContainer = new HTMLComposite();
        this.projectSubContainer.setLayout(new GridLayout(2, "5", null, "width:100%"));
        subContainer.addChild(this.projectSubContainer, colspanLayoutData);

        // When this is false, createInDocumentItem, createInModuleItem, spacesCombo, documentCombo
        // and moduleCombo stay null, which is why later methods check them before use.
        if (this.moduleSelection && Workbench.getInstance().getInitData().canUseModules) {
            addCreateInDocumentPart(this.labelStyleLayoutData, colspanLayoutData);
            addCreateInModulePart(this.labelStyleLayoutData, colspanLayoutData);
        }

        // Wraps the grid in an RPC-aware container; projectsLoaded replaces its content with a
        // message when no project can be used.
        mainContainer = new HTMLRPCAwareContainer();
        mainContainer.setContent(subContainer);
        // Closing the dialog through its close control reports a cancel to the caller.
        setCloseCallBack(new IJSCallback() {
            @Override
            public void callBack() {
                callback.canceled();
            }
        });
    }

    /**
     * Label for the DuplicateBox row, joined from two localized strings.
     */
    private HTMLTextWidget getFieldsTextWidget() {
        return new HTMLTextWidget(Localization.getString("definition.additionalFields") + Localization.getString("definition.colon")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * A type can be chosen unless two or more different types are duplicated together: null or {a}
     * allows it, {a, b} does not. When it is not allowed, getSelectedTypeId returns null and valid
     * skips the type check.
     */
    private boolean isTypeChangeAllowed() {
        return this.multiWiTypes == null || this.multiWiTypes.size() < 2;
    }

    /**
     * Adds one grid row: a label cell with label styling followed by the widget cell.
     */
    protected void addWidget(String label, IHTMLWidget widget, HTMLComposite target) {
        target.addChild(new HTMLTextWidget(label), this.labelStyleLayoutData);
        target.addChild(widget, this.partStyleLayoutData);
    }

    /**
     * Builds the document destination: a radio, a hidden sub-container and a spaces combo driving
     * a document combo. Both combos start with a single "loading" placeholder until
     * documentsAndSpacesLoaded fills them.
     */
    private void addCreateInDocumentPart(GridLayout.Data labelStyleLayoutData, GridLayout.Data colspanLayoutData) {

        String label = HTMLBuilder.escape2(Localization.getString("dialog.duplicateWI.label.createInDocument"));

        this.createInDocumentItem = new JRadioGroupItem(label, "move_mode", "", false, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                if (((InputElement) target).isChecked()) {
                    SelectProjectAndTypePage.this.mode = Mode.MOVE_TO_DOCUMENT;
                }
                updateModes();
            }
        }, false);

        subContainer.addChild(this.createInDocumentItem, colspanLayoutData);

        this.documentSubContainer = new HTMLComposite();
        this.documentSubContainer.setLayout(new GridLayout(2, "5", null, "width:100%"));
        this.documentSubContainer.setVisible(false);
        subContainer.addChild(this.documentSubContainer, colspanLayoutData);

        this.spacesCombo = new JComboBox<String>("", createDefaultItemStringList(), 200, false, false); //$NON-NLS-1$
        this.spacesCombo.addListener(new Listener() {

            @Override
            public void selectionChanged() {
                // The placeholder item has null data and takes the else branch, so
                // spacesAndDocuments is read only once real space items exist, and those are set
                // only after that field has been assigned.
                String selectedItemData = SelectProjectAndTypePage.this.spacesCombo.getSelectedItemData();
                if (selectedItemData != null) {
                    // Space items carry the space path as data, which is the key into the
                    // space-to-modules map; the modules are filtered by the selected types.
                    List<JSModule> modules = SelectProjectAndTypePage.this.spacesAndDocuments.getSpaceModulesMap().get(selectedItemData);
                    SelectProjectAndTypePage.this.documentCombo.setItems(createModuleItems(modules));
                } else {
                    SelectProjectAndTypePage.this.documentCombo.setItems(createDefaultItemModuleList());
                }
            }

            @Override
            public void openChanged() {
            }
        });

        this.documentSubContainer.addChild(new HTMLTextWidget(Localization.getString("definition.space") + Localization.getString("definition.colon")), labelStyleLayoutData); //$NON-NLS-1$ //$NON-NLS-2$
        this.documentSubContainer.addChild(this.spacesCombo, null);

        this.documentCombo = new JComboBox<JSModule>("", createDefaultItemModuleList(), 200, false, false); //$NON-NLS-1$

        this.documentSubContainer.addChild(new HTMLTextWidget(Localization.getString("definition.document") + Localization.getString("definition.colon")), labelStyleLayoutData); //$NON-NLS-1$ //$NON-NLS-2$
        this.documentSubContainer.addChild(this.documentCombo, null);
    }

    /**
     * Single "loading" item with null data, so getSelectedItemData returns null while it is shown
     * and valid reports a missing document or module.
     */
    private List<? extends Item<JSModule>> createDefaultItemModuleList() {
        ArrayList<ComboBoxItem<JSModule>> defaultItem = new ArrayList<ComboBoxItem<JSModule>>();
        defaultItem.add(new ComboBoxItem<JSModule>(Localization.getString("definition.loading"), null, null, null, null, null)); //$NON-NLS-1$
        return defaultItem;
    }

    /**
     * Builds the module destination; its radio sits in a container that modulesLoaded shows only
     * when some module accepts the selected types.
     */
    private void addCreateInModulePart(GridLayout.Data labelStyleLayoutData, GridLayout.Data colspanLayoutData) {

        String label = HTMLBuilder.escape2(Localization.getString("dialog.duplicateWI.label.createInModule"));

        this.createInModuleItem = new JRadioGroupItem(label, "move_mode", "", false, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                if (((InputElement) target).isChecked()) {
                    SelectProjectAndTypePage.this.mode = Mode.MOVE_TO_MODULE;
                }
                updateModes();
            }
        }, false);

        this.createInModuleItemContainer = new HTMLContainer();
        this.createInModuleItemContainer.setVisible(false); // shown only when the selected project has modules allowing the selected types
        this.createInModuleItemContainer.setContent(this.createInModuleItem);
        subContainer.addChild(this.createInModuleItemContainer, colspanLayoutData);

        this.moduleSubContainer = new HTMLComposite();
        this.moduleSubContainer.setLayout(new GridLayout(2, "5", null, "width:100%"));
        this.moduleSubContainer.setVisible(false);
        subContainer.addChild(this.moduleSubContainer, colspanLayoutData);

        this.moduleCombo = new JComboBox<JSModule>("", createDefaultItemModuleList(), 200, false, false); //$NON-NLS-1$
        this.moduleText = new HTMLTextWidget(Localization.getString("definition.module") + Localization.getString("definition.colon")); //$NON-NLS-1$ //$NON-NLS-2$
        this.moduleSubContainer.addChild(this.moduleText, labelStyleLayoutData);
        this.moduleSubContainer.addChild(this.moduleCombo, null);
    }

    /**
     * Does nothing when the module part was never built. Hiding the module option while it is
     * checked moves the check back to the project radio, so getSelectedModuleDSPath then returns
     * null instead of a module that is no longer offered.
     */
    private void showModulePart(boolean show) {
        if (this.moduleCombo != null) {
            this.createInModuleItemContainer.setVisible(show);

            if (!show && this.createInModuleItem.isChecked()) {
                this.createInProjectItem.setChecked(true);
            }
        }
    }

    /**
     * Each sub-container is visible only for its own mode; the null checks cover the parts that
     * are not built when modules are unavailable.
     */
    protected void updateModes() {
        if (this.documentSubContainer != null) {
            this.documentSubContainer.setVisible(Mode.MOVE_TO_DOCUMENT.equals(this.mode));
        }
        if (this.moduleSubContainer != null) {
            this.moduleSubContainer.setVisible(Mode.MOVE_TO_MODULE.equals(this.mode));
        }
        if (this.projectSubContainer != null) {
            this.projectSubContainer.setVisible(Mode.MOVE_OUT.equals(this.mode));
        }
    }

    /**
     * Builds document items labelled with title-or-name, keeping only modules that accept every
     * selected type. A null list, such as a space missing from the map, gives an empty combo.
     */
    private List<ComboBoxItem<JSModule>> createModuleItems(List<JSModule> list) {

        List<ComboBoxItem<JSModule>> items = new ArrayList<JComboBox.ComboBoxItem<JSModule>>();

        if (list == null) {
            return items;
        }

        for (JSModule module : list) {
            if (doModuleAllowSelectedTypes(module)) {
                items.add(new ComboBoxItem<JSModule>(module.getTitleOrName(), null, "/cydevia/ria/images/topicIconsSmall/document.png", null, module, null));
            }
        }

        return items;

    }

    /**
     * A module qualifies only if it accepts every selected type. With types [a, b] and a module
     * accepting only a, the result is false; with no type selected yet, any non-null module
     * qualifies.
     */
    private boolean doModuleAllowSelectedTypes(JSModule module) {
        if (module == null) {
            return false;
        }
        List<String> selectedTypes = getSelectedTypes();
        if (selectedTypes != null) {
            for (String type : selectedTypes) {
                if (!module.isAllowedType(type)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * With a multi-duplicate of two or more types, all of them must be accepted; otherwise only
     * the type picked in the combo counts. With no combo, or with its placeholder selected, the
     * list is empty.
     */
    private List<String> getSelectedTypes() {
        List<String> result = new ArrayList<String>();
        if (this.multiDuplicate && this.multiWiTypes != null && this.multiWiTypes.size() > 1) {
            result.addAll(this.multiWiTypes);
        } else if (this.typeCombo != null && this.typeCombo.getSelectedItemData() != null) {
            result.add(this.typeCombo.getSelectedItemData().getId());
        }
        return result;
    }

    private void createProjectCombo() {
        // Starts disabled with a placeholder so that nothing can be picked before the RPC answers.
        projectCombo = new JComboBox<String>(PROJECTS_COMBO_DEBUG_ID, createDefaultItemStringList(), 200, false, false);
        projectCombo.setDisabled(true);

        // The listener is attached only inside the callback, so selection changes before the
        // response do not trigger projectSelectionChanged.
        service.getProjectsWhereCanCreate(scope, new RPCRegisteredCallback<ArrayList<JSProject>>() {

            @Override
            public void callback(ArrayList<JSProject> data) {
                // The list counts as usable when the scope names no project, or when it returned
                // at least one project. When the scope names a project but nothing can be created
                // there, the full list is fetched at once, and the listener never lazy-loads on
                // open.
                boolean isProjectAccessible = !isInScopeWithProject(scope) || data.size() > 0;
                addProjectComboListener(isProjectAccessible);
                if (isProjectAccessible) {
                    projectsLoaded(data);
                } else {
                    loadOtherAccessibleProjects();
                }
            }
        });
        // Runs synchronously, so the project row is placed right after the heading no matter when
        // the RPC answers.
        addWidget(Localization.getString("definition.project") + Localization.getString("definition.colon"), projectCombo, subContainer);
    }

    /**
     * True only when the scope carries a project id that StringUtils.getNullOrNotEmpty does not
     * map to null.
     */
    private boolean isInScopeWithProject(@NotNull IScope scopeToCheck) {
        if (StringUtils.getNullOrNotEmpty(scopeToCheck.getProjectId()) != null) {
            return true;
        }
        return false;
    }

    private void addProjectComboListener(final boolean loadOtherProjects) {
        this.projectCombo.addListener(new Listener() {
            @Override
            public void openChanged() {
                // openChanged fires on both opening and closing, so the state is checked and only
                // an open starts loading.
                if (projectCombo.isOpened() && loadOtherProjects) {
                    projectComboOpened();
                }
            }

            @Override
            public void selectionChanged() {
                projectSelectionChanged();
            }
        });
    }

    private ArrayList<ComboBoxItem<String>> createDefaultItemStringList() {
        ArrayList<ComboBoxItem<String>> defaultItem = new ArrayList<ComboBoxItem<String>>();
        defaultItem.add(new ComboBoxItem<String>(Localization.getString("definition.loading"), null, null, null, null, null)); //$NON-NLS-1$
        return defaultItem;
    }

    private void projectComboOpened() {
        // The wider fetch clears doLazyLoad in its callback, after which further opens do nothing.
        if (doLazyLoad) {
            loadOtherAccessibleProjects();
        }
    }

    private void loadOtherAccessibleProjects() {
        // Queries with a ProjectGroupScope instead of the page scope to get projects beyond the
        // current one.
        service.getProjectsWhereCanCreate(new ProjectGroupScope(""), new RPCRegisteredCallback<ArrayList<JSProject>>() { //$NON-NLS-1$

            @Override
            public void callback(ArrayList<JSProject> data) {
                // Cleared before projectsLoaded, so no trailing "loading" item is added to the
                // complete list.
                doLazyLoad = false;
                projectsLoaded(data);
            }
        });
    }

    /**
     * With an empty list, the whole page content becomes a "cannot create" message, both buttons
     * are disabled and lazy loading stops. Otherwise the combo is filled; for example scope
     * projects [P1, P2] with doLazyLoad on give P1, P2 and a "loading" item, and after the full
     * fetch every project without it.
     */
    private void projectsLoaded(List<JSProject> projects) {
        if (projects.size() == 0) {
            mainContainer.setHTMLContent(HTMLBuilder.escapeWithFormatting2(Localization.getString("security.cannotCreate", Localization.getString("definition.workItem"))));
            if (saveButton != null) {
                saveButton.setDisabled(true);
            }
            if (okButton != null) {
                okButton.setDisabled(true);
            }
            doLazyLoad = false;
            return;
        }

        projectCombo.setDisabled(false);
        List<ComboBoxItem<String>> items = new ArrayList<ComboBoxItem<String>>();

        for (JSProject project : projects) {
            items.add(new ComboBoxItem<String>(project.getLabel(), null, project.getIconUrl(), project.getDescription(), project.getId(), null));
        }
        if (doLazyLoad) {
            items.add(new ComboBoxItem<String>(Localization.getString("definition.loading"), null, null, null, null, null)); //$NON-NLS-1$
        }
        projectCombo.setItems(items);
        // Reselects the preselected project after each refill, including after the full list
        // replaces the scope list.
        if (!JSSharedUtil.isEmptyString(projectId)) {
            projectCombo.select(projectId);
        }

        projectCombo.focus();
    }

    /**
     * Starts with no items and disabled; typesLoaded fills it and enables it for the selected
     * project.
     */
    private void createTypeCombo() {
        typeCombo = new JComboBox<JSEnumOption>("", null, 200, false, false); //$NON-NLS-1$
        typeCombo.setDisabled(true);
        typeCombo.addListener(new Listener() {

            @Override
            public void selectionChanged() {
                // Placeholder items carry null data and are ignored. A real type refilters the
                // cached modules and the current space's documents, because whether a module
                // qualifies depends on the selected type.
                ComboBoxItem<JSEnumOption> selectedItem = typeCombo.getSelectedItem();
                if (selectedItem != null && selectedItem.getData() != null) {
                    modulesLoaded(loadedModules);
                    if (SelectProjectAndTypePage.this.documentCombo != null && SelectProjectAndTypePage.this.spacesAndDocuments != null) {
                        SelectProjectAndTypePage.this.documentCombo.setItems(createModuleItems(SelectProjectAndTypePage.this.spacesAndDocuments.getSpaceModulesMap().get(
                                SelectProjectAndTypePage.this.spacesCombo.getSelectedItemData())));
                    }
                }
            }

            @Override
            public void openChanged() {
            }
        });
        addWidget(Localization.getString("definition.type") + Localization.getString("definition.colon"), typeCombo, subContainer);
    }

    /**
     * Skips work when the same project's types are already loaded. Otherwise it resets the type,
     * module and document combos to placeholders, clears loadedForProject so typesLoaded accepts
     * the next response, and requests types and modules.
     */
    private void projectSelectionChanged() {
        final String selectedProjectId = getSelectedProjectId();
        if (selectedProjectId == null || !selectedProjectId.equals(loadedForProject)) {
            List<ComboBoxItem<JSEnumOption>> items = new ArrayList<ComboBoxItem<JSEnumOption>>();
            // A null selection, such as the "loading" project item, gets an empty placeholder
            // instead of "loading", since no request follows.
            final String text = selectedProjectId != null ? Localization.getString("definition.loading") : ""; //$NON-NLS-1$ //$NON-NLS-2$
            ComboBoxItem<JSEnumOption> item = new ComboBoxItem<JSEnumOption>(text, null, null, null, null, null);
            items.add(item);

            if (this.typeCombo != null) {
                this.typeCombo.setItems(items);
            }
            loadedForProject = null;
            if (this.moduleCombo != null) {
                this.moduleCombo.setItems(createDefaultItemModuleList());
            }
            if (this.documentCombo != null) {
                this.documentCombo.setItems(createDefaultItemModuleList());
            }

            if (selectedProjectId != null) {
                service.getWorkitemTypesAndModules(selectedProjectId, true, new RPCRegisteredCallback<WorkitemTypesAndModules>() {

                    @Override
                    public void callback(WorkitemTypesAndModules data) {
                        // Drops the response when the user has picked another project since the
                        // request was sent.
                        if (!selectedProjectId.equals(getSelectedProjectId())) {
                            return;
                        }
                        // Order: types first, so getSelectedTypes sees the new type when modules
                        // are filtered; documents come from a separate request afterwards.
                        typesLoaded(data.types, selectedProjectId);
                        loadedModules = data.modules;
                        modulesLoaded(loadedModules);
                        loadDocuments(selectedProjectId);
                    }

                });
            }
        }
    }

    /**
     * Stores the response before filling the combos, because the space listener and the type
     * listener read spacesAndDocuments.
     */
    private void loadDocuments(String selectedProjectId) {
        moduleService.getModulesForMovingWIs(selectedProjectId, false, new RPCRegisteredCallback<ReuseModuleSelectorDTO>() {
            @Override
            public void callback(ReuseModuleSelectorDTO result) {
                SelectProjectAndTypePage.this.spacesAndDocuments = result;
                documentsAndSpacesLoaded(result);
            }
        });
    }

    /**
     * The document combo starts with the first entry of the space-to-modules map, filtered by the
     * selected types; choosing a space later replaces it.
     */
    private void documentsAndSpacesLoaded(ReuseModuleSelectorDTO result) {
        if (this.spacesCombo != null) {
            this.spacesCombo.setItems(createSpacesItems(result.getSpaceToFolderMap().values()));
        }
        if (this.documentCombo != null) {
            this.documentCombo.setItems(createModuleItems(result.getSpaceModulesMap().values().iterator().next()));
        }
    }

    /**
     * Each item's data is the space path, the key the space listener uses in getSpaceModulesMap.
     */
    private List<? extends Item<String>> createSpacesItems(@NotNull Collection<SharedModelEntityItem<SpaceReference>> spaces) {
        List<ComboBoxItem<String>> items = new ArrayList<ComboBoxItem<String>>();

        for (SharedModelEntityItem<SpaceReference> space : spaces) {
            items.add(new ComboBoxItem<String>(space.getLabel(), null, null, null, space.getReference().spacePath(), null));
        }

        return items;
    }

    @Override
    protected String getOKButtonIconURL() {
        // In the duplicate flow OK leads on to the preview step (see getOkLabel), hence the "next"
        // icon.
        if (this.duplicate) {
            return "/cydevia/ria/images/wizards/next.gif";
        }
        return super.getOKButtonIconURL();
    }

    /**
     * Fills the module combo with modules named by name that accept the selected types; the module
     * radio is shown only if at least one qualifies. For example, modules [M1 accepting a, M2
     * accepting b] with type b give just M2 and show the option. Without a module part, show stays
     * false.
     */
    protected void modulesLoaded(List<JSModule> list) {
        boolean show = false;
        if (moduleCombo != null) {
            List<ComboBoxItem<JSModule>> items = new ArrayList<ComboBoxItem<JSModule>>();
            if (list != null && list.size() > 0) {
                for (JSModule opt : list) {
                    if (doModuleAllowSelectedTypes(opt)) {
                        show = true;
                        items.add(new ComboBoxItem<JSModule>(opt.name, null, "/cydevia/ria/images/topicIconsSmall/document.png", null, opt, null));
                    }
                }
            }

            moduleCombo.setItems(items);

        }
        showModulePart(show);
    }

    /**
     * Ignores the response when there is no type combo, when the selection has moved to another
     * project, or when this project's types are already loaded, for example from a duplicate
     * response.
     */
    protected void typesLoaded(List<JSEnumOption> types, final String projectId) {
        if (typeCombo == null) {
            return;
        }
        if (!projectId.equals(getSelectedProjectId()) || projectId.equals(loadedForProject)) {
            return;
        }

        loadedForProject = projectId;
        setTypesComboItems(types);
        typeCombo.setDisabled(false);
    }

    /**
     * Builds type items whose value is the type id, which selectByValue matches. In the duplicate
     * flow a type equal to preselectType is chosen; otherwise, when exactly one multi type is
     * given, the type equal to it is chosen. For example, types [a, b, c] with preselectType b
     * select b.
     */
    private void setTypesComboItems(List<JSEnumOption> types) {
        List<ComboBoxItem<JSEnumOption>> items = new ArrayList<ComboBoxItem<JSEnumOption>>();
        String typeToSelect = null;
        for (JSEnumOption opt : types) {
            String typeId = opt.id;

            if (this.duplicate) {
                if (this.preselectType != null && this.preselectType.equals(typeId)) {
                    typeToSelect = this.preselectType;
                } else {
                    if (this.multiWiTypes != null && this.multiWiTypes.size() == 1) {
                        String multiType = this.multiWiTypes.iterator().next();
                        if(multiType.equals(typeId)) {
                            typeToSelect = typeId;
                        }
                    }
                }
            }

            items.add(new ComboBoxItem<JSEnumOption>(opt.getLabel(), typeId, opt.getIconUrl(), opt.description, opt, null));
        }

        typeCombo.setItems(items);
        if (typeToSelect != null) {
            typeCombo.selectByValue(typeToSelect);
        }
    }

    private String getSelectedTypeId() {
        // Without a type combo, the types of the items being duplicated are kept, so no type id is
        // passed on.
        if (!isTypeChangeAllowed()) {
            return null;
        }
        ComboBoxItem<JSEnumOption> selectedItem = typeCombo.getSelectedItem();
        // The "loading" placeholder item has null data and gives null here; valid()
        // runs this method on OK or save.
        return selectedItem != null && selectedItem.getData() != null ? selectedItem.getData().id : null;
    }

    /**
     * Data of the selected project item; null for the "loading" placeholder.
     */
    private String getSelectedProjectId() {
        ComboBoxItem<String> selected = projectCombo.getSelectedItem();
        return selected != null ? selected.getData() : null;
    }

    /**
     * Null for the project destination; otherwise the dsPath of the document or module chosen. The
     * early return keeps the method from reading the document and module fields when those radios
     * are not checked.
     */
    private String getSelectedModuleDSPath() {
        if (this.createInProjectItem.isChecked()) {
            return null;
        }
        JSModule selected = this.createInDocumentItem.isChecked() ? this.documentCombo.getSelectedItemData() : this.moduleCombo.getSelectedItemData();
        return selected != null ? selected.dsPath : null;
    }

    @Override
    protected IHTMLJsWidget getContent() {
        return mainContainer;
    }

    @Override
    protected IJSCallback getOkCallBack() {
        // Validates first; the call to storeAndGetDuplicateConfiguration happens on every
        // confirmed OK, in the move flow too.
        return new IJSCallback() {
            @Override
            public void callBack() {
                if (valid()) {
                    callback.finished(getSelectedProjectId(), getSelectedModuleDSPath(), getSelectedTypeId(), storeAndGetDuplicateConfiguration());
                }
            }
        };
    }

    /**
     * Builds a configuration from the current fieldsToSelect, which may be null, and stores it so
     * that getDuplicateConfiguration returns it as the next default.
     */
    protected DuplicateConfiguration storeAndGetDuplicateConfiguration() {
        final DuplicateConfiguration duplicateConfiguration = new DuplicateConfiguration();
        duplicateConfiguration.read(this.fieldsToSelect);
        UICustomizationManager.setData("duplicateConfiguration", duplicateConfiguration);
        return duplicateConfiguration;
    }

    @Override
    protected String getOkLabel() {
        // The move constructor relabels the OK button after init, so "preview" appears only in the
        // duplicate flow.
        return Localization.getString("definition.preview");
    }

    @Override
    public IJSCallback getSaveCallBack() {
        // Same as the OK path but reports to saveCallback; only the duplicate flow keeps a save
        // button.
        return new IJSCallback() {
            @Override
            public void callBack() {
                if (valid()) {
                    saveCallback.finished(getSelectedProjectId(), getSelectedModuleDSPath(), getSelectedTypeId(), storeAndGetDuplicateConfiguration());
                }
            }
        };
    }

    /**
     * Requires a project, and a type only when a type can be chosen. Then, when the document or
     * module radio is checked, that combo must hold a real item rather than the null-data
     * placeholder; otherwise an alert is shown and false returned.
     */
    private boolean valid() {

        if (getSelectedProjectId() == null || isTypeChangeAllowed() && getSelectedTypeId() == null) {
            JSSharedUtil.alert(Localization.getString("dialog.duplicateWI.message.pleaseSelectProjectAndWIType")); //$NON-NLS-1$
            return false;
        }

        if (this.createInDocumentItem != null && this.createInDocumentItem.isChecked() && this.documentCombo != null && this.documentCombo.getSelectedItemData() == null
                || this.createInModuleItem != null && this.createInModuleItem.isChecked() && this.moduleCombo != null && this.moduleCombo.getSelectedItemData() == null) {
            String msg = ""; //$NON-NLS-1$

            // Both radios are created together in init, so reaching here means
            // createInDocumentItem is not null, and its state picks which message to show.
            if (this.createInDocumentItem.isChecked()) {
                msg = Localization.getString("dialog.duplicateWI.message.pleaseSelectDocument"); //$NON-NLS-1$
            } else {
                msg = Localization.getString("dialog.duplicateWI.message.pleaseSelectModule"); //$NON-NLS-1$
            }
            JSSharedUtil.alert(msg);
            return false;
        }

        return true;
    }

    @Override
    protected String getTitle() {
        // Duplicate titles distinguish one item from several; the move flow reuses the
        // project-and-type label.
        if (this.duplicate) {
            return this.multiDuplicate ? Localization.getString("dialog.duplicateWIMulti.title") : Localization.getString("dialog.duplicateWI.title"); //$NON-NLS-1$
        }
        return Localization.getString("dialog.duplicateWI.label.selectProjectAndType"); //$NON-NLS-1$
    }

    @Override
    protected String getTitleImage() {
        return "/cydevia/ria/images/wizards/project.gif"; //$NON-NLS-1$
    }

    @Override
    protected boolean showCancelButton() {
        return true;
    }

    @Override
    public IJSCallback getCancelCallBack() {

        // Fetched before wrapping so the base cancel behaviour still runs after the caller is told
        // about the cancel.
        final IJSCallback cancelCallBack = super.getCancelCallBack();

        return new IJSCallback() {

            @Override
            public void callBack() {
                callback.canceled();
                cancelCallBack.callBack();
            }
        };
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        // Tags the save button for tests before rendering; it is null in the move flow.
        if (saveButton != null) {
            saveButton.ensureTableDebugId(CREATE_BUTTON_DEBUG_ID);
        }
        super.render(builder);
    }

    /**
     * Combo turned into a multi-select: items are None, All and six fields, each field shown with
     * a checkbox. Clicking an item replaces the selection, toggling a checkbox rebuilds it from
     * all checkboxes, and the textbox shows a summary instead of the clicked item.
     */
    private class DuplicateBox extends JComboBox<String> {
        /**
         * Checkboxes keyed by field id, created when the items are first rendered; the map is
         * empty until then.
         */
        private LinkedHashMap<String, JSCheckBox> itemCheckBoxes = new LinkedHashMap<String, JSCheckBox>();
        /**
         * Set while updateCheckboxes changes checkboxes itself, so changeCallback does not treat
         * those changes as user input.
         */
        private boolean ignoreChekboxChange;
        private IJSCallback changeCallback = new IJSCallback() {
            @Override
            public void callBack() {
                if (!ignoreChekboxChange) {
                    handleCheckboxChange();
                }
            }
        };

        /**
         * None carries null data, so clicking it clears the selection; All carries "all", which
         * handleItemClick expands into the six fields.
         */
        private DuplicateBox() {
            super(null, null, 200, false, false);
            ArrayList<ComboBoxItem<String>> items = new ArrayList<ComboBoxItem<String>>();
            String none = Localization.getString("definition.none");
            String all = Localization.getString("definition.all");
            items.add(new ComboBoxItem<String>(none, none, null, null, null, null));
            items.add(new ComboBoxItem<String>(all, all, null, null, "all", null));
            addItem(items, "approvals");
            addItem(items, "authorCreated");
            addItem(items, "comments");
            addItem(items, "workRecordsTimeSpentRemainingEstimate");
            addItem(items, "statusResolvedOn");
            addItem(items, "linkedRevisionsLinkedRevisionsDerived");
            setItems(items);
            updateCheckboxes();
        }

        private void addItem(ArrayList<ComboBoxItem<String>> items, String id) {
            // Both the value and the data are the field id; the label is localized from it.
            items.add(new ComboBoxItem<String>(getFieldLabel(id), id, null, null, id, null));
        }

        @Override
        protected void updateAfterSelect(ComboBoxItem<String> selectedItem, int textWidth) {
            // do not change combo name after select
        }

        @Override
        protected void handleTextboxChange() {
            // no input in textbox
        }

        @Override
        protected void renderItemIcon(IHTMLJsBuilder builder, ComboBoxItem<String> item) {
            // Only field items get a checkbox, drawn in the icon slot; None has null data and All
            // is excluded. Each checkbox starts in the state given by fieldsToSelect and is reused
            // on later renders.
            if (item.getData() != null && !"all".equals(item.getData())) {
                JSCheckBox checkBox = itemCheckBoxes.get(item.getData());
                if (checkBox == null) {
                    checkBox = new JSCheckBox(null, isSelected(item.getData()), false);
                    // Stops the checkbox's click from bubbling up to the item row.
                    checkBox.setCancelBubble(true);
                    itemCheckBoxes.put(item.getData(), checkBox);
                    registerChild(checkBox);
                    checkBox.setValueChangedCallback(changeCallback);
                }
                checkBox.render(builder);
            }
        }

        /**
         * Membership in fieldsToSelect; a null list means nothing is selected.
         */
        protected boolean isSelected(String role) {
            if (fieldsToSelect != null && fieldsToSelect.contains(role)) {
                return true;
            }
            return false;
        }

        /**
         * Replaces the selection outright: "comments" gives [comments], All gives all six fields,
         * and None gives an empty list, which updateComboText shows as None.
         */
        @Override
        protected void handleItemClick(ComboBoxItem<String> item) {
            final String field = item.getData();

            fieldsToSelect = new ArrayList<String>();

            if (field != null) {
                if ("all".equals(field)) {
                    fieldsToSelect.add("approvals");
                    fieldsToSelect.add("authorCreated");
                    fieldsToSelect.add("comments");
                    fieldsToSelect.add("workRecordsTimeSpentRemainingEstimate");
                    fieldsToSelect.add("statusResolvedOn");
                    fieldsToSelect.add("linkedRevisionsLinkedRevisionsDerived");
                } else {
                    fieldsToSelect.add(field);
                }
            }
            updateCheckboxes();
        }

        /**
         * Rebuilds the selection from checked checkboxes in item order, so checking comments and
         * then approvals gives [approvals, comments]; nothing checked gives null. The cast holds
         * because the constructor fills the combo with ComboBoxItem instances.
         */
        protected void handleCheckboxChange() {
            fieldsToSelect = new ArrayList<String>();

            List<? extends Item<String>> items = getItems();
            for (Item<String> element : items) {
                ComboBoxItem<String> item = (ComboBoxItem<String>) element;
                String role = item.getData();
                if (role != null) {
                    JSCheckBox checkBox = itemCheckBoxes.get(role);
                    if (checkBox != null && checkBox.isChecked()) {
                        fieldsToSelect.add(role);
                    }
                }
            }
            if (fieldsToSelect.size() == 0) {
                fieldsToSelect = null;
            }
            updateComboText();
        }

        /**
         * Syncs every rendered checkbox to fieldsToSelect with changes ignored; the finally block
         * resets the flag even if setChecked throws. Checkboxes not rendered yet take their state
         * from isSelected when first drawn.
         */
        public void updateCheckboxes() {
            try {
                ignoreChekboxChange = true;

                for (String role : itemCheckBoxes.keySet()) {
                    JSCheckBox checkBox = itemCheckBoxes.get(role);
                    if (checkBox != null) {
                        checkBox.setChecked(isSelected(role));
                    }
                }
            } finally {
                ignoreChekboxChange = false;
            }
            updateComboText();
        }

        /**
         * Six entries, the full field list, show All; other non-empty lists show comma-separated
         * labels, for example [approvals, comments] gives two labels joined by ", ". A null or
         * empty list shows None.
         */
        private void updateComboText() {
            String result = "";
            if (fieldsToSelect != null && !fieldsToSelect.isEmpty()) {
                if (fieldsToSelect.size() == 6) {
                    result = Localization.getString("definition.all");
                } else {
                    boolean first = true;
                    for (String role : fieldsToSelect) {
                        if (first) {
                            first = false;
                        } else {
                            result += ", ";
                        }
                        result += getFieldLabel(role);
                    }
                }
            } else {
                result = Localization.getString("definition.none");
            }
            // Writes the textbox directly because the setValue override below ignores every value.
            textbox.setValue(result);
            setTooltip(result);
        }

        @Override
        public void setValue(String value) {
            // don't change the combobox' value
        }

        /**
         * Localization key made of a fixed prefix and the field id.
         */
        private String getFieldLabel(String field) {
            return Localization.getString("dialog.duplicateWI.field." + field);
        }

    }

}

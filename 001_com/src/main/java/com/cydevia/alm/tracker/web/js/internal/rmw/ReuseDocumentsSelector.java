/*
 * Provides a list editor for choosing documents or modules to reuse, where each row holds a
 * project, a space, a module and an optional revision. Calling initialize loads the projects, then
 * the spaces of the selected project, then the modules of the selected space, all through
 * lazyProjects, and each load starts only after the previous one succeeds. New rows are edited in
 * an adding row whose cells render three shared combo boxes. Their listeners copy each selection
 * into that row and reload the combos that depend on it, discarding replies that arrive after the
 * selection has moved on. documentMode switches labels, adds the space column and is passed along
 * when spaces are loaded.
 */
package com.cydevia.alm.tracker.web.js.internal.rmw;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.tracker.web.internal.shared.JSModule;
import com.cydevia.alm.tracker.web.internal.shared.ReuseModuleDetails;
import com.cydevia.alm.tracker.web.js.internal.revisionpicker.JSSelectRevisionDialog;
import com.cydevia.alm.ui.client.rpc.RPCSimpleCallback;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.JSSpace;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLStyledTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.editors.JSListEditor;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ReuseDocumentsSelector extends JSListEditor<ReuseModuleDetails> {
    
    /**
     * Rows supplied by the caller. getEditableItems turns them into the table's initial data once
     * projects are loaded.
     */
    private List<ReuseModuleDetails> preselectedModules;
    /**
     * Source of projects, spaces and modules; every combo is filled from it, and the project
     * column renders rows from its loaded projects.
     */
    private LazyProjects lazyProjects;
    /**
     * True for documents, false for modules: picks the localized texts, adds the space column and
     * is passed to getProjectSpaces.
     */
    private boolean documentMode;
    
    /**
     * When true, createColumnModels keeps only the title column and, in document mode, the space
     * column.
     */
    private boolean limited = false;
    
    /**
     * Project id per item. Created in createModel, so it is null until the project list has
     * arrived.
     */
    private JComboBox<String> projectsCombo;
    private JComboBox<String> spacesCombo;
    /**
     * Item data is the module itself; index 0 is the "not selected" entry, whose data is null.
     */
    private JComboBox<JSModule> titlesCombo;
    /**
     * Shows the selected module's name in the adding row's name column.
     */
    private HTMLStyledTextWidget documentNameLabel;
    
    /**
     * One button per row, created the first time the revision column renders that row and reused
     * afterwards, so re-renders keep the same widget and its label.
     */
    private Map<ReuseModuleDetails, JButton> revisionButtons = new LinkedHashMap<ReuseModuleDetails, JButton>();
    
    /**
     * Holds the result of initialize; stays false until the whole project, space and module chain
     * has succeeded.
     */
    private boolean initialized = false;
    
    /**
     * Only stores its arguments; nothing is loaded or rendered until initialize is called.
     */
    public ReuseDocumentsSelector(@NotNull List<ReuseModuleDetails> preselectedModules, @NotNull LazyProjects lazyProjects, boolean documentMode) {
        super();
        this.preselectedModules = preselectedModules;
        this.lazyProjects = lazyProjects;
        this.documentMode = documentMode;
    }
    
    /**
     * Returns false before the project list has arrived, because the combo does not exist yet.
     * Afterwards it returns true if any item is listed, counting the loading placeholder that a
     * null project list produces.
     */
    public boolean canCreateDocuments() {
        if (projectsCombo != null && !projectsCombo.getItems().isEmpty()) {
            return true;
        }
        return false;
    }
    
    /**
     * Runs the three-step load and records the boolean result in initialized before passing it on.
     * The result is false when no project is selected, for example when the filtered project list
     * is empty.
     */
    public void initialize(@NotNull final AsyncCallback<Boolean> callback) {
        loadProjectsSpacesAndModules(new RPCSimpleCallback<Boolean>(callback) {
            @Override
            public void handleSuccess(Boolean result) {
                initialized = result;
                callback.onSuccess(result);
            }
        });
    }
    
    /**
     * Re-renders only after a successful initialize, because before that the model and combos may
     * not exist.
     */
    public void reRenderTable() {
        if (initialized) {
            table.reRenderRows();
        }
    }
    
    /**
     * Keeps only the preselected rows that have a project id whose project is loaded, so the
     * project column can always render them. It marks each kept row as added and puts the caller's
     * own objects into the model, not copies.
     */
    @NotNull
    private List<IJSListItem> getEditableItems() {
        List<IJSListItem> editableItems = new ArrayList<IJSListItem>();
        for (ReuseModuleDetails module : preselectedModules) {
            if (module == null) {
                continue;
            }
            if (module.projectId == null || lazyProjects.getLoadedProject(module.projectId) == null) {
                continue;
            }
            module.setAdded(true);
            editableItems.add(module);
        }
        return editableItems;
    }
    
    /**
     * Once the base class has added the row, the new adding row gets the project and space now
     * shown in the combos. Its title resets to "not selected", so each new row starts with no
     * module.
     */
    @Override
    protected void handleElementAdded(IJSListItem element) {
        super.handleElementAdded(element);
        updateAddingRowProject();
        updateAddingRowSpace();
        setTitlesComboSelection();
    }
    
    /**
     * Only the adding row is checked. It is rejected if another row has the same project id and
     * module name, while the space is not compared. The identity check skips the row itself.
     * Example: rows (p1, docA) and an adding row (p1, docA) give the localized duplicate message
     * naming docA; a null return means valid.
     */
    @Override
    protected String validateElement(ReuseModuleDetails element) {
        if (element.isAddingRow()) {
            String msg;
            List<IJSListItem> list = getModel().getData();
            for (Object listItem : list) {
                ReuseModuleDetails item = (ReuseModuleDetails) listItem;
                if (item == element) {
                    continue;
                }
                if (JSSharedUtil.areEqual(item.projectId, element.projectId) && JSSharedUtil.areEqual(item.moduleName, element.moduleName)) {
                    if (documentMode) {
                        msg = Localization.getString("dialog.reuseDocuments.message", element.moduleName);
                    } else {
                        msg = Localization.getString("dialog.reuseModules.message", element.moduleName);
                    }
                    return msg;
                }
            }
        }
        return null;
    }
    
    /**
     * Leaves out rows without a project id or module name, so an adding row whose title is still
     * "not selected" never appears in the result.
     */
    @NotNull
    public List<ReuseModuleDetails> getSelectedModules() {
        List<ReuseModuleDetails> result = new ArrayList<ReuseModuleDetails>();
        List<IJSListItem> data = getModel().getData();
        for (Object object : data) {
            ReuseModuleDetails details = (ReuseModuleDetails) object;
            if (details.projectId == null || details.moduleName == null) {
                continue;
            }
            result.add(details);
        }
        return result;
    }
    
    /**
     * Step one of the chain. setLoadedProjects must run before loadSpacesAndModules, which reads
     * the project combo that this step creates and fills.
     */
    private void loadProjectsSpacesAndModules(@NotNull final AsyncCallback<Boolean> callback) {
        lazyProjects.loadFromServer(new RPCSimpleCallback<List<JSProject>>(callback) {
            @Override
            public void handleSuccess(List<JSProject> projects) {
                setLoadedProjects(projects);
                loadSpacesAndModules(callback);
            }
        });
    }
    
    /**
     * Step two. It loads spaces for the project now selected in the combo, then hands the same
     * outer callback to loadModules. With no selected project it alerts and reports false without
     * loading anything.
     */
    private void loadSpacesAndModules(@NotNull final AsyncCallback<Boolean> callback) {
        String projectId = projectsCombo.getSelectedItemData();
        if (projectId != null) {
            LazyProjectSpaces lazyProjectSpaces = lazyProjects.getProjectSpaces(projectId, documentMode);
            lazyProjectSpaces.loadFromServer(new RPCSimpleCallback<List<JSSpace>>(callback) {
                @Override
                public void handleSuccess(List<JSSpace> spaces) {
                    setLoadedSpaces(spaces);
                    loadModules(callback);
                }
            });
        } else {
            JSSharedUtil.alert(Localization.getString("dialog.reuseDocuments.message.targetProjectNull"));
            callback.onSuccess(false);
        }
    }
    
    /**
     * Step three. It loads modules for the selected project and space; spacePath may be null when
     * the spaces combo has no selection. Only this step reports true.
     */
    private void loadModules(@NotNull final AsyncCallback<Boolean> callback) {
        String projectId = projectsCombo.getSelectedItemData();
        String spacePath = spacesCombo.getSelectedItemData();
        if (projectId != null) {
            LazyProjectSpaces lazyProjectSpaces = lazyProjects.getProjectSpaces(projectId, documentMode);
            LazyProjectSpaceModules lazyProjectSpaceModules = lazyProjectSpaces.getProjectSpaceModules(spacePath);
            lazyProjectSpaceModules.loadFromServer(new RPCSimpleCallback<List<JSModule>>(callback) {
                @Override
                public void handleSuccess(List<JSModule> modules) {
                    setLoadedModules(modules);
                    callback.onSuccess(true);
                }
            });
        } else {
            JSSharedUtil.alert(Localization.getString("dialog.reuseDocuments.message.targetProjectNull"));
            callback.onSuccess(false);
        }
    }
    
    /**
     * Order matters here. createModel builds the combos that fillProjectsCombo fills, and the
     * selection must come before the listener is registered, so the initial select does not
     * trigger a reload.
     */
    private void setLoadedProjects(List<JSProject> projects) {
        init();
        createModel(getEditableItems(), Localization.getString("definition.modules"), null, false, true, true, true);
        setEditOnDemand(false);
        fillProjectsCombo(projects);
        setProjectsComboSelection();
        registerProjectsComboListener();
    }
    
    /**
     * Same fill, select, listen order as for projects, so setting the initial selection does not
     * start a reload.
     */
    private void setLoadedSpaces(List<JSSpace> spaces) {
        fillSpacesCombo(spaces);
        setSpacesComboSelection();
        registerSpacesComboListener();
    }
    
    /**
     * The titles combo starts on "not selected", so the adding row begins with no module.
     */
    private void setLoadedModules(List<JSModule> modules) {
        fillTitlesCombo(modules);
        setTitlesComboSelection();
        registerTitlesComboListener();
    }
    
    /**
     * Besides the base model, this creates the three combos and the name label. Everything that
     * touches them depends on this call having run.
     */
    @Override
    public JSEditorModel<List<IJSListItem>> createModel(List<IJSListItem> data, String fieldLabel, IAllowedValues allowedValues, boolean readOnly, boolean canAdd, boolean canRemove,
            boolean required) {
        JSEditorModel<List<IJSListItem>> model = super.createModel(data, fieldLabel, allowedValues, readOnly, canAdd, canRemove, required);
        createProjectCombo();
        createSpacesCombo();
        createTitlesCombo();
        createDocumentNameLabel();
        return model;
    }
    
    /**
     * Each widget is registered as a child of the editor.
     */
    private void createProjectCombo() {
        projectsCombo = new JComboBox<String>("", null, 150, false, false);
        registerChild(projectsCombo);
    }
    
    private void createSpacesCombo() {
        spacesCombo = new JComboBox<String>("Spaces combo", null, -1, false, false);
        registerChild(spacesCombo);
    }
    
    private void createTitlesCombo() {
        titlesCombo = new JComboBox<JSModule>("", null, -1, false, false);
        registerChild(titlesCombo);
    }
    
    private void createDocumentNameLabel() {
        documentNameLabel = new HTMLStyledTextWidget("");
        registerChild(documentNameLabel);
    }
    
    /**
     * Lists only projects whose canCreateWiAndDoc is true. A null list stands for "still loading"
     * and yields one placeholder item with null data, so selecting it gives a null project id.
     */
    private void fillProjectsCombo(List<JSProject> projects) {
        List<JComboBox.ComboBoxItem<String>> items = new ArrayList<JComboBox.ComboBoxItem<String>>();
        JComboBox.ComboBoxItem<String> item;
        if (projects != null) {
            for (JSProject project : projects) {
                if (project != null && project.canCreateWiAndDoc()) {
                    item = new JComboBox.ComboBoxItem<String>(project.getLabel(), null, project.getIconUrl(), null, project.getId(), null);
                    items.add(item);
                }
            }
        } else {
            String text = Localization.getString("definition.loadingBig");
            item = new JComboBox.ComboBoxItem<String>(text, null, null, null, null, null);
            items.add(item);
        }
        projectsCombo.setItems(items);
    }
    
    /**
     * Each space's path is stored as the item data; the label goes into the adding row as
     * moduleSpaceTitleOrName. A null list yields a loading placeholder with null data.
     */
    private void fillSpacesCombo(List<JSSpace> spaces) {
        List<JComboBox.ComboBoxItem<String>> items = new ArrayList<JComboBox.ComboBoxItem<String>>();
        JComboBox.ComboBoxItem<String> item;
        if (spaces != null) {
            for (JSSpace space : spaces) {
                if (space != null) {
                    item = new JComboBox.ComboBoxItem<String>(space.getLabel(), space.getPath(), null, null, space.getPath(), null);
                    items.add(item);
                }
            }
        } else {
            String text = Localization.getString("definition.loadingBig");
            item = new JComboBox.ComboBoxItem<String>(text, null, null, null, null, null);
            items.add(item);
        }
        spacesCombo.setItems(items);
    }
    
    /**
     * The "not selected" item is always first, which setTitlesComboSelection relies on when it
     * selects index 0. A null list leaves only that item.
     */
    private void fillTitlesCombo(List<JSModule> modules) {
        List<JComboBox.ComboBoxItem<JSModule>> items = new ArrayList<JComboBox.ComboBoxItem<JSModule>>();
        JComboBox.ComboBoxItem<JSModule> item;
        if (modules != null) {
            String text = Localization.getString("definition.notSelected");
            item = new JComboBox.ComboBoxItem<JSModule>(text, null, null, null, null, null);
            items.add(item);
            for (JSModule module : modules) {
                if (module != null) {
                    item = new JComboBox.ComboBoxItem<JSModule>(module.getTitleOrName(), null, null, null, module, null);
                    items.add(item);
                }
            }
        } else {
            String text = Localization.getString("definition.notSelected");
            item = new JComboBox.ComboBoxItem<JSModule>(text, null, null, null, null, null);
            items.add(item);
        }
        titlesCombo.setItems(items);
    }
    
    /**
     * The base class finds the adding row in the current data; when there is none, the update
     * methods below do nothing.
     */
    private ReuseModuleDetails getAddingRow() {
        return getAddingRow(getModel().getData());
    }
    
    /**
     * Returns the entry just before the last one, which seeds the project and space combos for the
     * next row. With one or no entries it returns null.
     */
    private ReuseModuleDetails getPreviousRow() {
        List<IJSListItem> data = getModel().getData();
        if (data.size() > 1) {
            return (ReuseModuleDetails) data.get(data.size() - 2);
        }
        return null;
    }
    
    /**
     * Each of these updates copies one combo's current selection into the adding row, so the row
     * reflects the combos without waiting for a render.
     */
    private void updateAddingRowProject() {
        ReuseModuleDetails addingRow = getAddingRow();
        if (addingRow != null) {
            addingRow.projectId = projectsCombo.getSelectedItemData();
        }
    }
    
    private void updateAddingRowSpace() {
        ReuseModuleDetails addingRow = getAddingRow();
        if (addingRow != null) {
            addingRow.moduleSpace = spacesCombo.getSelectedItemData();
            addingRow.moduleSpaceTitleOrName = spacesCombo.getText();
        }
    }
    
    /**
     * A null module, as for the "not selected" item, clears all four module fields together, so no
     * field is left from an earlier choice.
     */
    private void updateAddingRowTitle() {
        ReuseModuleDetails addingRow = getAddingRow();
        if (addingRow != null) {
            JSModule module = titlesCombo.getSelectedItemData();
            addingRow.moduleName = module != null ? module.name : null;
            addingRow.moduleTitleOrName = module != null ? module.getTitleOrName() : null;
            addingRow.derivedFrom = module != null ? module.derivedFromModuleId : null;
            addingRow.branchedFrom = module != null ? module.branchedFromModuleId : null;
        }
    }
    
    /**
     * Prefers the previous row's project and falls back to the first item when select returns
     * false. Example: if the previous row used p2 and p2 is listed, p2 is selected; if not, index
     * 0 is.
     */
    private void setProjectsComboSelection() {
        boolean selected = false;
        ReuseModuleDetails previousRow = getPreviousRow();
        if (previousRow != null && previousRow.projectId != null) {
            selected = projectsCombo.select(previousRow.projectId);
        }
        if (!selected && projectsCombo.getItems().size() > 0) {
            projectsCombo.select(0);
        }
        updateAddingRowProject();
    }
    
    /**
     * Same fallback as for projects, keyed on the previous row's space path.
     */
    private void setSpacesComboSelection() {
        boolean selected = false;
        ReuseModuleDetails previousRow = getPreviousRow();
        if (previousRow != null && previousRow.moduleSpace != null) {
            selected = spacesCombo.select(previousRow.moduleSpace);
        }
        if (!selected && spacesCombo.getItems().size() > 0) {
            spacesCombo.select(0);
        }
        updateAddingRowSpace();
    }
    
    /**
     * Always resets to "not selected"; unlike project and space, the title is never carried over
     * from the previous row.
     */
    private void setTitlesComboSelection() {
        titlesCombo.select(0);
        updateAddingRowTitle();
    }
    
    /**
     * Only selectionChanged matters for all three combos; openChanged is left empty.
     */
    private void registerProjectsComboListener() {
        projectsCombo.addListener(new JComboBox.Listener() {
            
            @Override
            public void openChanged() {
            }
            
            @Override
            public void selectionChanged() {
                projectSelectionChanged();
            }
        });
    }
    
    private void registerSpacesComboListener() {
        spacesCombo.addListener(new JComboBox.Listener() {
            
            @Override
            public void openChanged() {
            }
            
            @Override
            public void selectionChanged() {
                spaceSelectionChanged();
            }
        });
    }
    
    private void registerTitlesComboListener() {
        titlesCombo.addListener(new JComboBox.Listener() {
            
            @Override
            public void openChanged() {
            }
            
            @Override
            public void selectionChanged() {
                titleSelectionChanged();
            }
        });
    }
    
    /**
     * A project change reloads both spaces and titles, because the titles depend on the project as
     * well as the space.
     */
    private void projectSelectionChanged() {
        updateAddingRowProject();
        updateSpacesCombo();
        updateTitlesCombo();
        updateDocumentNameLabel();
    }
    
    /**
     * Only titles depend on the space, so the spaces combo is left alone.
     */
    private void spaceSelectionChanged() {
        updateAddingRowSpace();
        updateTitlesCombo();
        updateDocumentNameLabel();
    }
    
    /**
     * After the title changes, this tells the model the adding row changed. The title supplies
     * moduleName, one of the fields that areRequiredFieldsFilled checks.
     */
    protected void titleSelectionChanged() {
        updateAddingRowTitle();
        updateDocumentNameLabel();
        ReuseModuleDetails addingRow = getAddingRow();
        if (addingRow != null) {
            getModel().fireElementChanged(addingRow);
        }
    }
    
    /**
     * Shows a loading placeholder at once if this project's spaces are not loaded yet. The project
     * id is captured in a final variable so the reply can be compared with the selection when it
     * arrives. No outer callback is passed in.
     */
    private void updateSpacesCombo() {
        final String projectId = projectsCombo.getSelectedItemData();
        if (projectId != null) {
            LazyProjectSpaces lazyProjectSpaces = lazyProjects.getProjectSpaces(projectId, documentMode);
            if (!lazyProjectSpaces.isLoadedSpaces()) {
                fillSpacesCombo(null);
            }
            lazyProjectSpaces.loadFromServer(new RPCSimpleCallback<List<JSSpace>>(null) {
                @Override
                public void handleSuccess(List<JSSpace> spaces) {
                    // ignore stale responses if the selection changed meanwhile
                    if (projectId.equals(projectsCombo.getSelectedItemData())) {
                        fillSpacesCombo(spaces);
                        setSpacesComboSelection();
                    }
                }
            });
        }
    }
    
    /**
     * Captures both project and space at call time. The reply is used only if both still match the
     * combos, so a quick project or space change cannot fill the titles with another space's
     * modules. ObjectUtils.areEqual is used because spacePath may be null.
     */
    private void updateTitlesCombo() {
        final String projectId = projectsCombo.getSelectedItemData();
        final String spacePath = spacesCombo.getSelectedItemData();
        if (projectId != null) {
            LazyProjectSpaces lazyProjectSpaces = lazyProjects.getProjectSpaces(projectId, documentMode);
            LazyProjectSpaceModules lazyProjectSpaceModules = lazyProjectSpaces.getProjectSpaceModules(spacePath);
            if (!lazyProjectSpaceModules.isLoadedModules()) {
                fillTitlesCombo(null);
            }
            lazyProjectSpaceModules.loadFromServer(new RPCSimpleCallback<List<JSModule>>(null) {
                @Override
                public void handleSuccess(List<JSModule> modules) {
                    if (projectId.equals(projectsCombo.getSelectedItemData()) && ObjectUtils.areEqual(spacePath, spacesCombo.getSelectedItemData())) {
                        fillTitlesCombo(modules);
                        setTitlesComboSelection();
                    }
                }
            });
        }
    }
    
    /**
     * Shows the module's name, not its title, and clears the label for "not selected" or a module
     * without a name.
     */
    private void updateDocumentNameLabel() {
        JSModule module = titlesCombo.getSelectedItemData();
        if (module != null && module.name != null) {
            documentNameLabel.setText(module.name);
        } else {
            documentNameLabel.setText("");
        }
    }
    
    /**
     * A blank row: project, space and module fields are all left empty, and handleElementAdded
     * fills in project and space.
     */
    @Override
    protected ReuseModuleDetails createEmptyDataInstance() {
        ReuseModuleDetails result = new ReuseModuleDetails();
        return result;
    }
    
    /**
     * Needs project id, space path and module name all non-null; isLastItem has no effect. The
     * space is required even in module mode, where no space column is shown, and it is filled from
     * the spaces combo there too.
     */
    @Override
    protected boolean areRequiredFieldsFilled(ReuseModuleDetails data, boolean isLastItem) {
        if (!(data.projectId == null || data.moduleSpace == null || data.moduleName == null)) {
            return true;
        }
        return false;
    }
    
    /**
     * Column order is project, space, title, name, revision. Example: document mode without
     * limited gives five columns, module mode gives four, and limited module mode gives only the
     * title.
     */
    @Override
    protected void createColumnModels() {
        if (!limited) {
            createColumnModelForProject();
        }
        if (documentMode) {
            createColumnModelForSpace();
        }
        createColumnModelForTitle();
        if (!limited) {
            createColumnModelForName();
            createColumnModelForRevision();
        }
    }
    
    /**
     * With all columns present, index 1 is the space column in document mode and the title column
     * in module mode.
     */
    @Override
    protected JSTableColumnModel<ReuseModuleDetails> getColumnModelForAutoresize() {
        return columnsModel.columns().get(1);
    }
    
    private void createColumnModelForProject() {
        columnsModel.columns().add(new JSTableColumnModel<ReuseModuleDetails>(columnsModel, true, false, false, 160, false, "left") {
            
            @Override
            public String getId() {
                return "project";
            }
            
            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.project"));
            }
            
            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, ReuseModuleDetails data, IHTMLJsContainerWidget container) {
                if (data.isAddingRow()) {
                    projectsCombo.render(builder);
                } else if (data.projectId != null) {
                    JSProject project = lazyProjects.getLoadedProject(data.projectId);
                    JSRendererFactory.getInstance().render(builder, project, false, true);
                }
            }
        });
    }
    
    private void createColumnModelForSpace() {
        columnsModel.columns().add(new JSTableColumnModel<ReuseModuleDetails>(columnsModel, true, false, false, 160, false, "left") {
            
            @Override
            public String getId() {
                return "space";
            }
            
            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.space"));
            }
            
            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, ReuseModuleDetails data, IHTMLJsContainerWidget container) {
                if (isAddingRow(data)) {
                    spacesCombo.render(builder);
                } else {
                    JSRendererFactory.getInstance().render(builder, data.moduleSpaceTitleOrName, false, false);
                }
            }
        });
    }
    
    private void createColumnModelForTitle() {
        columnsModel.columns().add(new JSTableColumnModel<ReuseModuleDetails>(columnsModel, true, false, false, 240, false, "left") {
            
            @Override
            public String getId() {
                return "title";
            }
            
            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(documentMode ? Localization.getString("definition.title") : Localization.getString("definition.module"));
            }
            
            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, ReuseModuleDetails data, IHTMLJsContainerWidget container) {
                if (data.isAddingRow()) {
                    titlesCombo.render(builder);
                } else if (data.moduleTitleOrName != null) {
                    builder.appendText(data.moduleTitleOrName);
                }
            }
        });
    }
    
    private void createColumnModelForName() {
        columnsModel.columns().add(new JSTableColumnModel<ReuseModuleDetails>(columnsModel, true, false, false, 240, false, "left") {
            
            @Override
            public String getId() {
                return "module";
            }
            
            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.nameId"));
            }
            
            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, ReuseModuleDetails data, IHTMLJsContainerWidget container) {
                if (data.isAddingRow()) {
                    documentNameLabel.render(builder);
                } else if (data.moduleName != null) {
                    builder.appendText(data.moduleName);
                }
            }
        });
    }
    
    private void createColumnModelForRevision() {
        columnsModel.columns().add(new JSTableColumnModel<ReuseModuleDetails>(columnsModel, true, false, false, 80, false, "left") {
            
            @Override
            public String getId() {
                return "revision";
            }
            
            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.revision"));
            }
            
            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, ReuseModuleDetails data, IHTMLJsContainerWidget container) {
                JButton button = revisionButtons.get(data);
                if (button == null) {
                    button = createRevisionButton(data);
                    revisionButtons.put(data, button);
                }
                button.render(builder);
            }
        });
    }
    
    /**
     * The label starts as the row's revision, or the HEAD text when there is none. The click
     * handler captures the row, so the dialog always edits the row the button belongs to.
     */
    private JButton createRevisionButton(final ReuseModuleDetails data) {
        String label = data.revision != null ? data.revision : Localization.getString("definition.headUpper");
        final String tooltip = Localization.getString("dialog.reuseDocuments.button.head.tooltip");
        final JButton button = new JButton(label, null, tooltip, new IJSEventHandler() {
            
            @Override
            public void handleEvent(Event event, Node target) {
                revisionButtonClicked(data);
            }
        }, false, ReuseModuleDetailsDelegate.css().RevButton());
        registerChild(button);
        return button;
    }
    
    /**
     * The title and message texts depend on documentMode. The message ends with a localized colon
     * and two HTML line breaks, and the dialog opens with the row's current revision.
     */
    private void revisionButtonClicked(final ReuseModuleDetails data) {
        String title;
        String message;
        if (documentMode) {
            title = Localization.getString("dialog.selectDocumentRevision.title");
            message = Localization.getString("dialog.selectDocumentRevision.selectRevisionOfDocument");
        } else {
            title = Localization.getString("dialog.selectModuleRevision.title");
            message = Localization.getString("dialog.selectModuleRevision.label.selectRevisionOfTheModule");
        }
        message += Localization.getString("definition.colon") + "<br/><br/>";
        JSSelectRevisionDialog dialog = new JSSelectRevisionDialog(this, title, message, data.revision, new JSSelectRevisionDialog.Callback() {
            
            @Override
            public void revisionSelected(String revision, JSSelectRevisionDialog dialog) {
                JButton button = revisionButtons.get(data);
                // an empty revision means HEAD
                if ("".equals(revision)) {
                    revision = null;
                    button.setLabel(Localization.getString("definition.headUpper"));
                } else {
                    button.setLabel(revision);
                }
                data.revision = revision;
            }
        });
        dialog.show();
    }
}

/*
 * Edits a list of ReuseModuleDetails rows as a table whose last, 'adding' row is filled in through
 * widgets: a project combo, a space combo, a title combo, a name label, and a revision button for
 * each row. Picking a project loads that project's spaces from the matching DTO and writes the
 * project and space into the adding row. Picking a space reloads the titles from that space's
 * module list. Picking a title copies the module's name, title and derivation ids into the row and
 * fires a model change. createModel builds the base model first and then the combos, so every
 * combo handler depends on it having run.
 */
package com.cydevia.alm.tracker.web.js.internal.rmw;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.widget.item.SharedModelEntityItem;
import com.cydevia.alm.tracker.web.internal.shared.JSModule;
import com.cydevia.alm.tracker.web.internal.shared.ReuseModuleDetails;
import com.cydevia.alm.tracker.web.js.internal.revisionpicker.JSSelectRevisionDialog;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.JSProject;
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
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ReuseModulesSelector extends JSListEditor<ReuseModuleDetails> {

    /**
     * Keyed by project id. The project combo is built from its values, and the project column
     * finds a finished row's project here by projectId.
     */
    private Map<String, JSProject> projectsMap = new LinkedHashMap<String, JSProject>();
    private JComboBox<String> projectCombo;
    private JComboBox<JSModule> titlesCombo;
    private JComboBox<String> spacesCombo;
    private HTMLStyledTextWidget documentNameLabel;
    /**
     * Holds one button per row, created on the row's first render. Later renders and the revision
     * dialog callback reuse the same button and its label.
     */
    private Map<ReuseModuleDetails, JButton> revisionButtons = new LinkedHashMap<ReuseModuleDetails, JButton>();
    private List<ReuseModuleSelectorDTO> data;
    /**
     * Switches the header and message wording between document and module keys. When true, it also
     * adds the space column.
     */
    private boolean documentTitle;
    /**
     * Set only through createLimitedEditor. It hides the project, name and revision columns.
     */
    private boolean limited;

    public ReuseModulesSelector(Map<String, JSProject> projectsMap, List<ReuseModuleSelectorDTO> data, boolean documentTitle) {
        this.projectsMap = projectsMap;
        this.data = data;
        this.documentTitle = documentTitle;
        init();
    }

    /**
     * The limited form always uses document wording and therefore always shows the space column.
     */
    private ReuseModulesSelector(@NotNull Map<String, JSProject> projectsMap, @NotNull List<ReuseModuleSelectorDTO> data) {
        this.projectsMap = projectsMap;
        this.data = data;
        this.documentTitle = true;
        this.limited = true;
        init();
    }

    @NotNull
    public static ReuseModulesSelector createLimitedEditor(@NotNull Map<String, JSProject> projectsMap, @NotNull List<ReuseModuleSelectorDTO> data) {
        return new ReuseModulesSelector(projectsMap, data);
    }

    @Override
    protected ReuseModuleDetails createEmptyDataInstance() {
        ReuseModuleDetails result = new ReuseModuleDetails();
        return result;
    }

    @Override
    protected boolean areRequiredFieldsFilled(ReuseModuleDetails data, boolean isLastItem) {
        if (data.projectId != null && data.moduleName != null && data.moduleSpace != null) {
            return true;
        }
        return false;
    }

    @Override
    protected void createColumnModels() {
        // Column order decides which column autoresizes, since getColumnModelForAutoresize takes
        // index 1. Full editor with documentTitle: project, space, title, name, revision. Full
        // editor without it: project, title, name, revision. Limited editor: space, title.
        if (!limited) {
            createColumnModelForProject();
        }
        if (this.documentTitle) {
            createColumnModelForSpace();
        }
        createColumnModelForTitle();
        if (!limited) {
            createColumnModelForName();
            createColumnModelForRevision();
        }
    }

    private void createColumnModelForSpace() {
        this.columnsModel.columns().add(new JSTableColumnModel<ReuseModuleDetails>(this.columnsModel, true, false, false, 160, false, "left") {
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

                if (ReuseModulesSelector.this.isAddingRow(data)) {
                    spacesCombo.render(builder);
                } else {
                    // Finished rows show the space label that spaceSelectionChanged stored, not
                    // the space path.
                    JSRendererFactory.getInstance().render(builder, data.moduleSpaceTitleOrName, false, false);
                }
            }
        });
    }

    @Override
    protected JSTableColumnModel<ReuseModuleDetails> getColumnModelForAutoresize() {
        // Index 1 is the space column in the full editor with documentTitle true, and the title
        // column in the other two layouts.
        return this.columnsModel.columns().get(1);
    }

    private void createColumnModelForProject() {
        this.columnsModel.columns().add(new JSTableColumnModel<ReuseModuleDetails>(this.columnsModel, true, false, false, 160, false, "left") {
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
                // Finished rows with no projectId render an empty cell.
                if (data.isAddingRow()) {
                    projectCombo.render(builder);
                } else if (data.projectId != null) {
                    JSProject project = projectsMap.get(data.projectId);
                    JSRendererFactory.getInstance().render(builder, project, false, true);
                }
            }
        });
    }

    @Override
    public JSEditorModel<List<IJSListItem>> createModel(List<IJSListItem> data, String fieldLabel, IAllowedValues allowedValues, boolean readOnly, boolean canAdd, boolean canRemove, boolean required) {
        // The base model must exist first, because the combo setup reads getModel().getData(). The
        // spaces and titles combos are built before the project combo, because createProjectCombo
        // selects into spacesCombo and may call projectSelectionChanged, which refills both.
        JSEditorModel<List<IJSListItem>> model = super.createModel(data, fieldLabel, allowedValues, readOnly, canAdd, canRemove, required);
        createSpacesCombo();
        createTitlesCombo();
        createDocumentNameLabel();
        createProjectCombo();
        return model;
    }

    private void createProjectCombo() {
        List<JComboBox.ComboBoxItem<String>> items = new ArrayList<>();
        for (JSProject project : this.projectsMap.values()) {
            // Item data is the project id. That is the value stored in the row's projectId and
            // matched by getReuseModuleSelectorDTODFor.
            items.add(new JComboBox.ComboBoxItem<String>(project.getLabel(), null, project.getIconUrl(), null, project.getId(), null));
        };
        this.projectCombo = new JComboBox<String>("", items, 150, false, false);
        registerChild(this.projectCombo);

        this.projectCombo.addListener(new JComboBox.Listener() {

            @Override
            public void openChanged() {
            }

            @Override
            public void selectionChanged() {
                projectSelectionChanged();
            }
        });
        // The last list item is treated as the adding row, so index size-2 is the most recent
        // entered row. Example: with rows [A, adding], the combos start on A's project and space,
        // so consecutive entries default to the same place.
        List<IJSListItem> data = getModel().getData();
        if (data.size() > 1) {
            ReuseModuleDetails previous = (ReuseModuleDetails) data.get(data.size() - 2);
            if (previous.projectId != null) {
                this.projectCombo.select(previous.projectId);
                this.spacesCombo.select(previous.moduleSpace);
            }
        } else {
            // With zero or one item, the adding row and the dependent widgets are filled from the
            // combos' current selection instead.
            projectSelectionChanged();
        }
    }

    private void projectSelectionChanged() {
        List<IJSListItem> data = getModel().getData();
        // On an empty list there is no adding row to update, but the dependent widgets are still
        // refreshed.
        if (data.size() > 0) {
            ReuseModuleDetails addingRow = getAddingRow(getModel().getData());
            if (addingRow != null) {
                // Stores the project id and the space combo's current data. The space combo is
                // refilled only afterwards, in updateSpacesCombo.
                addingRow.projectId = this.projectCombo.getSelectedItem().getData();
                addingRow.moduleSpace = this.spacesCombo.getSelectedItemData();
            }
        }
        // Spaces come first. Titles read the row's moduleSpace, and the label reads the row's
        // moduleName.
        updateSpacesCombo();
        updateTitlesCombo();
        updateDocumentNameLabel();
    }

    private void updateSpacesCombo() {

        ReuseModuleSelectorDTO dto = getReuseModuleSelectorDTODFor(this.projectCombo.getSelectedItem().getData());
        // If no DTO matches the selected project, the spaces combo keeps its previous items.
        if (dto != null) {
            Collection<SharedModelEntityItem<SpaceReference>> spaces = dto.getSpaceToFolderMap().values();
            this.spacesCombo.setItems(createSpacesItems(spaces));
        }

    }

    private void updateTitlesCombo() {
        // Titles are looked up from the adding row's stored project and space rather than from the
        // combos. This is why both selection handlers write the row before calling this method.
        ReuseModuleDetails addingRow = getAddingRow(getModel().getData());
        if (addingRow != null) {
            String projectId = addingRow.projectId;
            ReuseModuleSelectorDTO selectorDTO = getReuseModuleSelectorDTODFor(projectId);
            if (selectorDTO != null) {
                createTitleComboItems(selectorDTO.getSpaceModulesMap().get(addingRow.moduleSpace));
            }
        }
    }

    private void updateDocumentNameLabel() {
        ReuseModuleDetails addingRow = getAddingRow(getModel().getData());
        if (addingRow != null) {
            // Shows whatever moduleName the adding row holds. A project or space change does not
            // clear it; only a title change does.
            this.documentNameLabel.setText(addingRow.moduleName);
        }
    }

    private void createTitleComboItems(List<JSModule> existingModulesInProject) {
        List<JComboBox.ComboBoxItem<JSModule>> items = new ArrayList<>();
        // This first entry carries null data. Selecting it makes titleSelectionChanged clear the
        // row's module fields.
        items.add(new JComboBox.ComboBoxItem<JSModule>(Localization.getString("definition.notSelected"), null, null, null, null, null));
        if (existingModulesInProject != null) {
            for (JSModule module : existingModulesInProject) {
                items.add(new JComboBox.ComboBoxItem<JSModule>(module.getTitleOrName(), null, null, null, module, null));
            }
        }
        this.titlesCombo.setItems(items);
        this.titlesCombo.setDisabled(false);

    }

    private void createTitlesCombo() {
        // Starts with one 'loading' entry with null data until createTitleComboItems replaces the
        // list.
        this.titlesCombo = new JComboBox<JSModule>("", createLoadingItems(), -1, false, false);
        registerChild(this.titlesCombo);
        this.titlesCombo.addListener(new JComboBox.Listener() {

            @Override
            public void openChanged() {
            }

            @Override
            public void selectionChanged() {
                titleSelectionChanged();
            }
        });
        List<IJSListItem> data = getModel().getData();
        if (data.size() > 1) {
            ReuseModuleDetails previous = (ReuseModuleDetails) data.get(data.size() - 2);
            // Preselects by display text, which matches the title-or-name label that
            // createTitleComboItems gives each item.
            if (previous.moduleTitleOrName != null) {
                this.titlesCombo.selectByValue(previous.moduleTitleOrName);
            }
        }
    }

    private void createSpacesCombo() {
        // Created with no items. updateSpacesCombo fills it once a project with a DTO is selected.
        this.spacesCombo = new JComboBox<String>("Spaces combo", null, -1, false, false);
        this.spacesCombo.addListener(new JComboBox.Listener() {

            @Override
            public void openChanged() {
            }

            @Override
            public void selectionChanged() {
                spaceSelectionChanged();
            }
        });
        registerChild(this.spacesCombo);
    }

    private void createDocumentNameLabel() {
        this.documentNameLabel = new HTMLStyledTextWidget("");
        registerChild(this.documentNameLabel);
    }

    private void spaceSelectionChanged() {
        ReuseModuleDetails addingRow = getAddingRow(getModel().getData());
        if (addingRow != null) {
            // Keeps the path (item data) as the key for module lookup and the visible text for
            // display in finished rows.
            addingRow.moduleSpace = this.spacesCombo.getSelectedItemData();
            addingRow.moduleSpaceTitleOrName = this.spacesCombo.getText();
            updateTitlesCombo();
            updateDocumentNameLabel();
        }

    }

    private List<JComboBox.ComboBoxItem<String>> createSpacesItems(Collection<SharedModelEntityItem<SpaceReference>> keySet) {
        List<JComboBox.ComboBoxItem<String>> list = new ArrayList<>();
        for (SharedModelEntityItem<SpaceReference> space : keySet) {
            // The space path is passed twice: as the second argument and as the item data. Only
            // the data is read back by this class.
            String spacePath = space.getReference().spacePath();
            list.add(new JComboBox.ComboBoxItem<String>(space.getLabel(), spacePath, null, null, spacePath, null));
        }
        return list;
    }

    private ArrayList<JComboBox.ComboBoxItem<JSModule>> createLoadingItems() {
        ArrayList<JComboBox.ComboBoxItem<JSModule>> defaultItem = new ArrayList<>();
        defaultItem.add(new JComboBox.ComboBoxItem<JSModule>(Localization.getString("definition.loading"), null, null, null, null, null));
        return defaultItem;
    }

    protected void titleSelectionChanged() {
        ReuseModuleDetails addingRow = getAddingRow(getModel().getData());
        if (addingRow != null) {
            JComboBox.ComboBoxItem<JSModule> selectedItem = this.titlesCombo.getSelectedItem();
            // Returns without changes when the combo has no selection.
            if (selectedItem == null) {
                return;
            }
            JSModule module = selectedItem.getData();
            // A null-data item (the 'not selected' or 'loading' entry) clears all four module
            // fields together, so a stale derivedFrom or branchedFrom never stays behind.
            addingRow.moduleName = module != null ? module.name : null;
            addingRow.moduleTitleOrName = module != null ? module.getTitleOrName() : null;
            addingRow.derivedFrom = module != null ? module.derivedFromModuleId : null;
            addingRow.branchedFrom = module != null ? module.branchedFromModuleId : null;
            updateDocumentNameLabel();
            // Tells the list model that the adding row changed.
            getModel().fireElementChanged(addingRow);
        }

    }

    private void createColumnModelForTitle() {
        this.columnsModel.columns().add(new JSTableColumnModel<ReuseModuleDetails>(this.columnsModel, true, false, false, 240, false, "left") {
            @Override
            public String getId() {
                return "title";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                // The header reads 'title' in document mode and 'module' otherwise.
                builder.appendText(documentTitle ? Localization.getString("definition.title") : Localization.getString("definition.module"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, ReuseModuleDetails data, IHTMLJsContainerWidget container) {
                // Finished rows without a title render an empty cell.
                if (data.isAddingRow()) {
                    titlesCombo.render(builder);
                } else if (data.moduleTitleOrName != null) {
                    builder.appendText(data.moduleTitleOrName);
                }
            }
        });
    }

    private void createColumnModelForName() {
        this.columnsModel.columns().add(new JSTableColumnModel<ReuseModuleDetails>(this.columnsModel, true, false, false, 240, false, "left") {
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
        this.columnsModel.columns().add(new JSTableColumnModel<ReuseModuleDetails>(this.columnsModel, true, false, false, 80, false, "left") {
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
                // Every row, including the adding row, gets a button. Looking it up first means a
                // re-render never creates a second button for the same row.
                JButton button = revisionButtons.get(data);
                if (button == null) {
                    button = createRevisionButton(data);
                }
                button.render(builder);
            }
        });
    }

    private JButton createRevisionButton(ReuseModuleDetails data) {
        // A null revision shows the 'definition.headUpper' label. The same label is used when the
        // dialog returns an empty revision.
        String label = data.revision != null ? data.revision : Localization.getString("definition.headUpper");
        JButton button = new JButton(label, null, Localization.getString("dialog.reuseDocuments.button.head.tooltip"), new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                revisionButtonClicked(data);
            }
        }, false, ReuseModuleDetailsDelegate.css().RevButton());
        registerChild(button);
        // Cached so that later renders and revisionSelected find this same button.
        this.revisionButtons.put(data, button);
        return button;
    }

    private void revisionButtonClicked(final ReuseModuleDetails data) {

        // The dialog opens preset with the row's current revision. Its title and prompt follow
        // documentTitle, and the prompt ends with a colon and two line breaks.
        JSSelectRevisionDialog dialog = new JSSelectRevisionDialog(this, documentTitle ? Localization.getString("dialog.selectDocumentRevision.title") : Localization
                .getString("dialog.selectModuleRevision.title"), Localization
                .getString(documentTitle ? "dialog.selectDocumentRevision.selectRevisionOfDocument" : "dialog.selectModuleRevision.label.selectRevisionOfTheModule")
                + Localization.getString("definition.colon") + "<br/><br/>", data.revision, new JSSelectRevisionDialog.Callback() {
            @Override
            public void revisionSelected(String revision, JSSelectRevisionDialog dialog) {
                JButton button = revisionButtons.get(data);
                // An empty string from the dialog is stored as null, and the button shows the head
                // label. Any other value becomes both the label and the row's revision.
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

    @Override
    protected void handleElementAdded(IJSListItem element) {
        super.handleElementAdded(element);
        // The base class adds the element first. The title combo is then reset to its first entry,
        // and projectSelectionChanged re-applies the current project and space to the new adding
        // row and refreshes the spaces, titles and label.
        this.titlesCombo.select(0);
        projectSelectionChanged();
    }

    @Override
    protected String validateElement(ReuseModuleDetails element) {
        // Only the adding row is checked. It is rejected when a different row already has the same
        // projectId and moduleName. Example: an existing row with project P and module M blocks a
        // new P/M entry, with the document or module message naming M. Returns null when the row
        // is valid.
        if (element.isAddingRow()) {
            List<IJSListItem> list = getModel().getData();
            for (Object element2 : list) {
                ReuseModuleDetails item = (ReuseModuleDetails) element2;
                // The identity check skips the adding row itself, which is also in the list.
                if (item != element && JSSharedUtil.areEqual(item.projectId, element.projectId) && JSSharedUtil.areEqual(item.moduleName, element.moduleName)) {
                    if (this.documentTitle) {
                        return Localization.getString("dialog.reuseDocuments.message", element.moduleName);
                    } else {
                        return Localization.getString("dialog.reuseModules.message", element.moduleName);
                    }
                }
            }
        }
        return null;
    }

    public void reRenderTable() {
        this.table.reRenderRows();
    }

    private ReuseModuleSelectorDTO getReuseModuleSelectorDTODFor(String projectId) {
        // Linear search that skips null entries and returns the first DTO whose project id
        // matches. Callers treat a null result as 'leave the widgets as they are'.
        for (ReuseModuleSelectorDTO dto : this.data) {
            if (dto != null && dto.getJsProject().getId().equals(projectId)) {
                return dto;
            }
        }

        return null;
    }

}

/*
 * Shows the modules picked for reuse as table rows, each with a target-space combo and a
 * new-document-title text box. Each row's widgets are built on its first render and cached in maps
 * keyed by the row object, so later renders reuse the same widget and keep what the user typed.
 * Rows that match a generation restriction by source space and title get disabled widgets, preset
 * to the generated space and title, with a tooltip giving the dates. getTargetSelections copies
 * the widget values back onto the rows. It reads the title and space maps directly, so every row
 * must have been rendered before it is called.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.google.gwt.i18n.shared.DefaultDateTimeFormatInfo;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.item.SharedModelEntityItem;
import com.cydevia.alm.tracker.web.internal.shared.ReuseModuleDetails;
import com.cydevia.alm.tracker.web.js.internal.rmw.ReuseModuleDetailsDelegate;
import com.cydevia.alm.tracker.web.js.internal.rmw.ReuseModuleSelectorDTO;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.editors.JSListEditor;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.JSDateTimeFormat;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TargetDocumentsTable extends JSListEditor<ReuseModuleDetails
    > {
    /**
     * The caller's list is stored as is, so elementRemoved2 and getTargetSelections change that
     * same list.
     */
    @NotNull
    private List<ReuseModuleDetails> multiReuseDetails = new LinkedList<ReuseModuleDetails>();

    /**
     * One combo per row, created on first render; getSelectedSpace reads the selection from here.
     */
    private Map<ReuseModuleDetails, JComboBox<String> > spaceCombos = new LinkedHashMap<ReuseModuleDetails, JComboBox<String>>();

    @NotNull
    private Map<ReuseModuleDetails, JTextBox> targetTitles = new LinkedHashMap<ReuseModuleDetails, JTextBox>();

    @NotNull
    private Map<ReuseModuleDetails, JTextBox> targetNames = new LinkedHashMap<ReuseModuleDetails, JTextBox >();

    @NotNull
    private List<ReuseModuleSelectorDTO> modulesData;

    /**
     * Empty until setGenerationRestrictions is called, so by default no row is locked.
     */
    @NotNull
    private List<GenerateDocumentsDetails> restrictions = new ArrayList<GenerateDocumentsDetails>();

    /**
     * Both fields are set before init() and createModel(), because createModel builds the items
     * from multiReuseDetails and fillSpacesCombo later reads modulesData.
     */
    public TargetDocumentsTable(@NotNull List<ReuseModuleDetails> multiReuseDetails, List<ReuseModuleSelectorDTO> modulesData) {
        this.modulesData = modulesData;
        this.multiReuseDetails = multiReuseDetails;
        init();

        createModel();
    }

    private void createModel() {
        // Every preselected row is marked as not an adding row, which matches isAddingRow
        // returning false for all elements.
        List<IJSListItem> list = new ArrayList<IJSListItem>();
        for (ReuseModuleDetails preselectedModule : multiReuseDetails) {
            preselectedModule.setAddingRow(false);
            list.add(preselectedModule);
        }

        createModel(list, Localization.getString("definition.modules"), null,
                false, false, true, true);
    }

    private void createColumnModelForNewDocumentTitle() {
        columnsModel.columns().add(new JSTableColumnModel<ReuseModuleDetails
            >(columnsModel, true, false, false, 260, false, "left") {

            @Override
            public String getId() {
                return "newDocumentTitle";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("dialog.reuseDocument.label.newDocumentTitle"));
            }

            @SuppressWarnings("synthetic-access")
            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final ReuseModuleDetails data, IHTMLJsContainerWidget container) {
                // Created once per row; later renders skip the block and render the cached box.
                JTextBox textBox = targetTitles.get(data);
                if (textBox == null) {
                    GenerateDocumentsDetails details = getGeneratedDetails(data.moduleSpace, data.moduleTitleOrName);
                    // Title precedence is generated title, then targetTitle, then
                    // moduleTitleOrName. With targetTitle null, moduleTitleOrName "Spec" and no
                    // match, the box shows "Spec"; with a matching restriction it shows the
                    // generated title and is disabled.
                    String title = (data.targetTitle != null) ? data.targetTitle : data.moduleTitleOrName;
                    if (details != null) {
                        title = details.getGeneratedTitle();
                    }
                    textBox = new JTextBox("title", title, false, false, null);
                    textBox.setFullSize();
                    if (details != null) {
                        textBox.setDisabled(true);
                        textBox.setTooltip(getGeneratedTooltip(details));
                    }
                    targetTitles.put(data, textBox);
                    // The box is registered as a child and cached before rendering, so its value
                    // survives later re-renders and getTargetSelections can read it.
                    registerChild(textBox);
                }
                textBox.render(builder);
            }
        });
    }

    @NotNull
    private String getGeneratedTooltip(@NotNull GenerateDocumentsDetails details) {
        // One pattern is used for both dates in the tooltip.
        JSDateTimeFormat format = new JSDateTimeFormat("yyyy-MM-dd HH:mm", new DefaultDateTimeFormatInfo());
        String msg = "";
        // Without a generated date, an empty part is passed into the outer message; the
        // source-updated date is always formatted.
        if (details.getGeneratedDate() != null) {
            msg = Localization.getString("variants.documents.dialog.updateTooltip.generatedDatePart",
                    format.format(details.getGeneratedDate()));
        }
        return Localization.getString("variants.documents.dialog.updateTooltip", msg,
                format.format(details.getSourceUpdatedDate()));
    }

    private void createColumnModelForTargetSpace() {
        columnsModel.columns().add(new JSTableColumnModel<ReuseModuleDetails
            >(columnsModel, true, false, false, 160, false, "left") {

            @Override
            public String getId() {
                return "targetSpace";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("dialog.reuseDocument.label.targetSpace"));
            }

            @SuppressWarnings("synthetic-access")
            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final ReuseModuleDetails data, IHTMLJsContainerWidget container) {
                JComboBox<String> spacesCombo = spaceCombos.get(data);
                if (spacesCombo == null) {
                    // Options come from the target project's spaces and are built once per row.
                    spacesCombo = new JComboBox<String>("spaces", fillSpacesCombo(), -1, false , false);
                    // The source space is preselected, so the default target is the row's own
                    // space when it appears in the list.
                    spacesCombo.selectByValue(data.moduleSpace);
                    
                    final JComboBox<String> comboRef = spacesCombo;
                    spacesCombo.addListener(new JComboBox.Listener() {
                        
                        @Override
                        public void selectionChanged() {
                            JComboBox.ComboBoxItem<String> selectedItem = comboRef.getSelectedItem();
                            // targetSpace is updated on each selection change; getTargetSelections
                            // overwrites it again from the combo.
                            if (selectedItem != null)
                                data.targetSpace = selectedItem.getValue();
                            
                        }
                        
                        @Override
                        public void openChanged() {
                            
                        }
                    });
                    registerChild(spacesCombo);

                    // The space of an earlier generation overrides the preselected source space,
                    // and the combo is locked.
                    GenerateDocumentsDetails details = getGeneratedDetails(data.moduleSpace, data.moduleTitleOrName);
                    if (details != null) {
                        spacesCombo.setDisabled(true);
                        spacesCombo.setTooltip(getGeneratedTooltip(details));
                        spacesCombo.selectByValue(details.getGeneratedSpace());
                    }

                    spaceCombos.put(data, spacesCombo);
                }
                spacesCombo.render(builder);
            }
        });
    }

    @NotNull
    private List<JComboBox.ComboBoxItem<String>> fillSpacesCombo() {
        List<JComboBox.ComboBoxItem<String>> items = new ArrayList<JComboBox.ComboBoxItem<String>>();
        // Looks up the selector data for the target project; with no match the combo gets no
        // options.
        ReuseModuleSelectorDTO dto = ReuseModuleDetailsDelegate.getModuleSelectorDTO(getTargetProject(), modulesData);
        if (dto != null) {
            for (SharedModelEntityItem<SpaceReference> space : dto.getSpaceToFolderMap().values() ) {
                // The label is shown, and the space path is the value that is stored in
                // targetSpace.
                items.add(new JComboBox.ComboBoxItem<String>(space.getLabel(), space.getReference().spacePath(), null, null, null, null));
            }
        }
        return items;
    }

    @NotNull
    public List<ReuseModuleDetails> getTargetSelections() {
        // Each remaining row gets its space, trimmed title and project from the widgets; a name is
        // set only when a name box exists for that row.
        for (ReuseModuleDetails details : multiReuseDetails) {
            details.targetSpace = getSelectedSpace(details);
            details.targetTitle = StringUtils.trim(targetTitles.get(details).getValue());
            details.targetProjectId = getTargetProject();
            JTextBox textBox = targetNames.get(details);
            if (textBox != null) {
                details.targetName = textBox.getValue().trim();
            }
        }
        return multiReuseDetails;
    }

    @Nullable
    private String getSelectedSpace(@NotNull ReuseModuleDetails details) {
        JComboBox c = spaceCombos.get(details);
        // With no selection (for example an empty space list) item is null and no space is returned.
        JComboBox.ComboBoxItem item = c.getSelectedItem();
        return item == null ? null : item.getValue();
    }

    @NotNull
    private String getTargetProject() {
        // The first row decides the project for all rows, so the list must not be empty. A row
        // with targetProjectId null and projectId "p1" yields "p1".
        ReuseModuleDetails details = multiReuseDetails.iterator().next();
        return details.targetProjectId == null ? details.projectId : details.targetProjectId;
    }

    @Override
    protected void createColumnModels() {
        // getColumnModelForAutoresize picks the column by index 1, so changing the order here
        // changes which column it returns.
        createColumnModelForTargetSpace();
        createColumnModelForNewDocumentTitle();
    }

    @Override
    protected ReuseModuleDetails createEmptyDataInstance() {
        ReuseModuleDetails result = new ReuseModuleDetails();
        return result;
    }

    @Override
    protected boolean areRequiredFieldsFilled(ReuseModuleDetails data, boolean isLastItem) {
        // No field is required, so no row is rejected as incomplete.
        return true;
    }


    @Override
    protected boolean isAddingRow(ReuseModuleDetails element) {
        return false;
    }

    @Override
    protected void elementRemoved2(ReuseModuleDetails element) {
        // The removed row leaves the shared list, so getTargetSelections and getTargetProject no
        // longer see it.
        if (multiReuseDetails != null) {
            multiReuseDetails.remove(element);
        }
    }
    
    @Override
    public void setEditOnDemand(boolean newValue) {
        super.setEditOnDemand(newValue);
        // Runs after the superclass call, so these table options are the ones in effect after the
        // mode change.
        resetTableSettings();
    }
    private void resetTableSettings() {
        table.isLiteMode = false; 
        table.setSelectionAllowed(false);
        table.setHighlightAllowed(true);
        table.setDisableColumnContextMenu(false);
        table.setAutoresize(false);
        table.setAllowHeightChange(true);
    }


    @Override
    protected JSTableColumnModel<ReuseModuleDetails > getColumnModelForAutoresize() {
        return columnsModel.columns().get(1);
    }

    public void setGenerationRestrictions(@NotNull List<GenerateDocumentsDetails> restrictions) {
        // The list is replaced by reference; it affects only widgets not yet created, since cached
        // widgets are not rebuilt.
        this.restrictions = restrictions;
    }

    @Nullable
    private GenerateDocumentsDetails getGeneratedDetails(@NotNull String sourceSpace, @NotNull String sourceTitle) {
        // Linear search that returns the first restriction whose source space and title both match
        // exactly, or null if none does.
        for (GenerateDocumentsDetails details : this.restrictions) {
            if (details.getSourceSpace().equals(sourceSpace) && details.getSourceTitle().equals(sourceTitle)) {
                return details;
            }
        }
        return null;

    }

}

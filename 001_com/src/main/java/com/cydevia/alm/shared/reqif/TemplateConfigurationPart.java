/*
 * Builds a menu button for a ReqIF specification configuration, with entries to reload, load a
 * template and save as a template. Selecting load or save first asks reqIfService for the stored
 * templates. Its asynchronous answer goes through fillTemplateSelection, which fills templateMap
 * and the existing-template combo. The save dialog either creates a new template from a name and a
 * project or global scope, or overwrites a chosen existing one. It then builds a
 * TemplateConfigurationData from specData and sends it to saveTemplate. The handlers share
 * isGlobal, templateMap, specificationName and several widget fields, all of which are set up
 * during construction.
 */
package com.cydevia.alm.shared.reqif;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.SharedWidgetFactory;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.button.SharedInputValidation;
import com.cydevia.alm.shared.widget.button.SharedMenuButton;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.composite.SharedCompositeFactory;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.input.SharedCombo;
import com.cydevia.alm.shared.widget.input.SharedRadioButton;
import com.cydevia.alm.shared.widget.input.SharedRadioButtonGroup;
import com.cydevia.alm.shared.widget.item.SharedItem;
import com.cydevia.alm.shared.widget.item.SharedItemImpl;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.ui.client.InvalidChars;
import com.cydevia.alm.ui.client.rpc.RPCCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TemplateConfigurationPart {
    @NotNull
    private SpecificationConfigurationData specData;
    
    @NotNull
    private UiContext context;
    
    @NotNull
    private SharedWidgetFactory factory;
    
    @NotNull
    private SharedCompositeFactory composite;
    
    private SharedMenuButton templateMenu;
    
    /**
     * Pre-fills the name input when the dialog is built. Each successful save overwrites it with
     * the chosen template name.
     */
    @NotNull
    private String specificationName;
    
    private SharedDialog saveDialog;
    
    private SharedDialog loadDialog;
    
    private SharedInputValidation validation;
    
    private SharedButton saveConfiguration;
    
    /**
     * Lists the matching existing templates by name; it is shown only while the update option is
     * selected.
     */
    private SharedCombo<SharedItem> knownTemplates;
    
    /**
     * Maps template names to templates; fillTemplateSelection adds to it. It is used for the
     * duplicate-name check on create and for the lookup on update.
     */
    @NotNull
    private StrictMap<String, TemplateConfigurationData> templateMap;
    
    private SharedGrid newOptionGrid;
    
    private SharedMenuItem reloadOption;
    
    private SharedLabel templateExists;
    
    private SharedRadioButton newOption;
    
    /**
     * Set by the scope combo. It decides the name suffix in the duplicate check, the scope word in
     * the error, and whether a null project id is sent on save.
     */
    private boolean isGlobal;
    
    @NotNull
    private final LoadTemplateDialog loadTemplateDialog;
    
    
    public TemplateConfigurationPart(@NotNull SpecificationConfigurationData specificationConfigurationData, 
            @NotNull String specificationName, @NotNull UiContext context) {
        this.specData = specificationConfigurationData;
        this.context = context;
        this.specificationName = specificationName;
        templateMap = new StrictMapImpl<String, TemplateConfigurationData>();
        this.factory = context.create();
        this.composite = factory.composite();
        // The load dialog is given a one-element list that holds only this configuration.
        this.loadTemplateDialog = new LoadTemplateDialog(context, 
                new StrictListImpl<SpecificationConfigurationData>(specificationConfigurationData));
        // Builds all widgets now, so getContent and the menu handlers can rely on the fields being
        // set.
        initializeContent();
    }
    
    private void initializeContent() {
        // Created before the save dialog because the dialog content adds it. It starts hidden
        // because create-new is the default option.
        knownTemplates = (SharedCombo) factory.input().combo().setVisible(false).setStylePrimaryName("cydevia-reqif-templateComboIndent");
        saveDialog = createSaveDialog();
        loadDialog = loadTemplateDialog.getDialog();
        
        templateMenu = (SharedMenuButton) factory.button().menuButton().withArrow()
                .setStylePrimaryName("cydevia-templateMenu-button")
                .setIcon("/cydevia/ria/images/actions/actions.png")
                .setTitle(context.localization().getString("dialog.reqif.mainConfiguration.templates"));
        // Menu order: reload, separator, load, save.
        templateMenu.addMenuItem(createReloadOption());
        templateMenu.addSeparator();
        templateMenu.addMenuItem(createLoadOption());
        templateMenu.addMenuItem(createSaveOption());
    }
    
    private SharedMenuItem createReloadOption() {
        reloadOption = factory.button().menuItem(
                context.localization().getString("dialog.reqif.mainConfiguration.reloadCydeviaTitle"));
        reloadOption.setSelectionHandler(new Runnable() {
            
            @Override
            public void run() {
                // The callback ignores the result.
                specData.handleReload(new RPCCallback<Void>() {
                    
                    @Override
                    public void callback(Void result) {
                        //do nothing
                    }
                });
            }
        });
        
        // Stays disabled until enableReloadOption(true) is called.
        reloadOption.setEnabled(false);
        return reloadOption;
    }
    
    private SharedMenuItem createSaveOption() {
        SharedMenuItem saveOption = factory.button().menuItem(
                context.localization().getString("dialog.reqif.mainConfiguration.saveAsTemplate"));
        saveOption.setSelectionHandler(new Runnable() {
            
            @Override
            public void run() {
                // fillCombos only starts the request, so the dialog opens at once and the combo
                // fills when the answer arrives.
                fillCombos();
                saveDialog.show(getContent());
            }
        });
        return saveOption;
    }
    
    private SharedMenuItem createLoadOption() {
        SharedMenuItem loadOption = factory.button().menuItem(
                context.localization().getString("dialog.reqif.mainConfiguration.loadTemplate"));
        loadOption.setSelectionHandler(new Runnable() {
            
            @Override
            public void run() {
                fillCombos();
                // Positioned relative to the menu button.
                loadDialog.show(templateMenu);
            }
        });
        return loadOption;
    }
    
    /**
     * Passes the full unfiltered list to the load dialog. The map and combo get only templates
     * whose direction and RIF flag both match this configuration. With an empty list the save
     * button is left as it was, and the combo is emptied and disabled.
     */
    public void fillTemplateSelection(StrictList<TemplateConfigurationData> templates) {
        
        loadTemplateDialog.initializeAvailableTemplates(templates);
        StrictList<SharedItem> items = new StrictListImpl<SharedItem>();
        if (!templates.isEmpty()) {
            for (TemplateConfigurationData data : templates) {
                // Example: for an import configuration with isRif true, an export template or a
                // non-RIF import template is skipped.
                if (data.isForImport() == specData.isForImport()
                        && data.isForRIF() == specData.getReqIfConfiguration().isRif()) {
                    // If a name appears twice, the later template replaces the earlier one in the
                    // map, but both entries are added to the combo items.
                    templateMap.put(data.getTemplateName(), data);
                    items.add(new SharedItemImpl(data.getTemplateName()));
                }
            }
            // Enabled for "create new" only with a valid name, and for "update existing" only when
            // a template passed the filter.
            saveConfiguration.setEnabled(newOption.getValue()
                    ? validation.isValueValid() : !items.isEmpty());
        }
        knownTemplates.setItems(new ImmutableStrictList<SharedItem>(items));
        knownTemplates.setEnabled(!items.isEmpty());
    }
    
    @NotNull
    private SharedDialog createSaveDialog() {
        SharedDialog dialog = composite.dialog().title(
                context.localization().getString("dialog.reqif.mainConfiguration.saveAsTemplate"));
        
        SharedPanel content = composite.verticalPanel().setStylePrimaryName("cydevia-reqif-templateSaveConfiguration");
        SharedRadioButtonGroup saveOptions = factory.input().radioButtonGroup();
        
        newOptionGrid = createNewOptionGrid();
        
        // Selected by default, which matches the visible name grid and the hidden combo.
        newOption = saveOptions.createRadioButton()
                .setText(context.localization().getString("dialog.reqif.mainConfiguration.createNewTemplate"))
                .setValue(true)
                .addValueChangeHandler(new SharedEventHandler() {
                    
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        newOptionGrid.setVisible(true);
                        knownTemplates.setVisible(false);
                        // saveConfiguration is assigned further down in this method, so the
                        // handler checks it for null before using it.
                        if (saveConfiguration != null) {
                            saveConfiguration.setEnabled(validation.isValueValid());
                        }
                        
                    }
                });
        SharedRadioButton updateOption = saveOptions.createRadioButton()
                .setText(context.localization().getString("dialog.reqif.mainConfiguration.updateTemplate"))
                .addValueChangeHandler(new SharedEventHandler() {
                    
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        newOptionGrid.setVisible(false);
                        knownTemplates.setVisible(true);
                        // Clears any duplicate-name error left over from create mode.
                        templateExists.setVisible(false);
                        // Saving is allowed only when a template can be picked.
                        if (saveConfiguration != null) {
                            saveConfiguration.setEnabled(!knownTemplates.getItems().isEmpty());
                        }
                    }
                });
        
        templateExists = factory.simple().label("")
                .setStylePrimaryName("cydevia-reqif-templateExists").setVisible(false);
        
        content.add(newOption);
        content.add(newOptionGrid);
        content.add(templateExists);
        content.add(updateOption);
        content.add(knownTemplates);
        content.add(factory.simple()
                .label(context.localization().getString("dialog.reqif.mainConfiguration.saveAsTemplateHint"))
                .setStylePrimaryName("cydevia-reqif-templateDescription"));
        saveConfiguration = dialog.addButton(context.localization().getString("definition.save"), false)
                .addClickHandler(new SharedEventHandler() {
                    
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        // Create-new path: reject the name if it is already in templateMap,
                        // otherwise use it as the template name.
                        if (newOption.getValue()) {
                            String enteredValue = validation.getValue();
                            if (isGlobal) {
                                // For a global scope the lookup key gets the localized global
                                // suffix. Example: "Base" is checked as "Base" followed by that
                                // suffix string.
                                enteredValue += context.localization().getString("dialog.reqif.mainConfiguration.global");
                            }
                            if (templateMap.containsKey(enteredValue)) {
                                // The error shows the name without the suffix. Returning here
                                // keeps the dialog open and sends nothing.
                                showTemplateExistsError(validation.getValue());
                                return;
                            }
                            // The name is stored without the global suffix.
                            specificationName = validation.getValue();
                            
                        } else {
                            // Update path: the selected label is looked up in templateMap. If it
                            // is not there, nothing is saved and the dialog stays open.
                            String selectedValue = ObjectUtils.notNull(knownTemplates.getSelectedItem()).getLabel();
                            TemplateConfigurationData templateData;
                            if ((templateData = templateMap.get(selectedValue)) == null) {
                                return;
                            }
                            specificationName = templateData.getTemplateName();
                        }
                        
                        // isGlobal keeps the last scope picked, even in update mode, where the
                        // scope grid is hidden.
                        String projectId = isGlobal ? null : context.currentProjectId();
                        // The constructor keeps only the groups that match the current direction
                        // and sets neither the name nor the RIF flag, so both are set next.
                        TemplateConfigurationData data = new TemplateConfigurationData(specData);
                        data.setTemplateName(specificationName);
                        data.setIsRIF(specData.getReqIfConfiguration().isRif());

                        // save labels instead of ids for Cydevia fixed side
                        if (data.isForImport()) {
                            // For import templates, each copied group's fixedSideTypeId is
                            // replaced by the label that specData returns for that id.
                            for (AbstractMappingGroupModel mod : data.getMappingGroups()) {
                                mod.fixedSideTypeId = specData.getReqIfLabelForId(mod.fixedSideTypeId);
                            }
                        }
                        
                        // The save request is asynchronous and its callback ignores the result.
                        // The dialog closes at once without waiting for it.
                        context.service().reqIfService().saveTemplate(projectId, data, new RPCCallback<Void>() {
                            
                            @Override
                            public void callback(Void result) {
                                //do nothing

                            }
                        });
                        
                        dialog.close();
                    }
                    
                });
        
        dialog.addButton(context.localization().getString("definition.cancel"), true);
        
        dialog.setContent(content);
        
        return dialog;
    }
    
    /**
     * Fills the localized message with the entered name and the localized scope word, then shows
     * it under the name grid.
     */
    private void showTemplateExistsError(@NotNull String enteredValue) {
        String scope = isGlobal ? context.localization().getString("definition.global") : 
                context.localization().getString("definition.project");
        String error = context.localization().getString("dialog.reqif.mainConfiguration.templateExists", 
                enteredValue, scope);
        templateExists.setLabel(error);
        templateExists.setVisible(true);
    }
    
    @NotNull
    private SharedGrid createNewOptionGrid() {
        // Row 0 holds the scope label and combo; row 1 holds the name label and the validated
        // input.
        SharedGrid optionsContent = composite.grid().resize(2, 2)
                .setStylePrimaryName("cydevia-reqif-templateOptions");
        
        optionsContent.getCell(0, 0).setWidget(
                factory.simple().label(context.localization().getString("definition.scope") 
                        + context.localization().getString("definition.colon"))
                .setStylePrimaryName("cydevia-reqif-boldText"));
        optionsContent.getCell(0, 1).setWidget(createScopeOptions());
        optionsContent.getCell(1, 0).setWidget(
                factory.simple().label(context.localization().getString("definition.name") 
                        + context.localization().getString("definition.colon"))
                .setStylePrimaryName("cydevia-reqif-boldText"));
        optionsContent.getCell(1, 1).setWidget(createTemplateNameInput());
        
        return optionsContent;
    }
    
    private void fillCombos() {
        // The answer is passed to fillTemplateSelection, which fills both the load dialog and the
        // save dialog's combo.
        context.service().reqIfService().loadTemplates(context.currentProjectId(), true, 
                new RPCCallback<StrictList<TemplateConfigurationData>>() {
                    @Override
                    public void callback(StrictList<TemplateConfigurationData> result) {
                        fillTemplateSelection(result);
                    }
                });
    }
    
    @NotNull
    private SharedCombo createScopeOptions() {
        final SharedCombo scopeOptions = factory.input().combo()
                .setStylePrimaryName("cydevia-reqif-templateScope");
        StrictList<SharedItem> options = new StrictListImpl<SharedItem>();
        options.add(new SharedItemImpl(context.localization().getString("definition.project")));
        options.add(new SharedItemImpl(context.localization().getString("definition.global")));
        scopeOptions.setItems(new ImmutableStrictList<SharedItem>(options));
        scopeOptions.addSelectionChangedHandler(new SharedEventHandler() {
            
            @Override
            public void handle(@Nullable SharedEvent event) {
                SharedItem selected = scopeOptions.getSelectedItem();
                if (selected != null) {
                    if (selected.getLabel().equals(
                            context.localization().getString("definition.global"))) {
                        isGlobal = true;
                    } else {
                        isGlobal = false;
                    }
                }
                // A scope change alters the duplicate-check key, so any shown duplicate error is
                // hidden.
                templateExists.setVisible(false);
            }
        });
        
        return scopeOptions;
    }
    
    @NotNull
    private SharedInputValidation createTemplateNameInput() {
        // A null or empty value is invalid. Any other value is checked with
        // InvalidChars.LIVEDOC.isValidName. As a side effect, each check also enables or disables
        // the save button to match the result.
        validation = factory.input().inputValidation(new SharedInputValidation.ValueValidator() {
            
            @Override
            public boolean validate(@Nullable String value) {
                boolean valid;
                if (value == null || value.isEmpty()) {
                    valid = false;
                    if (saveConfiguration != null) {
                        saveConfiguration.setEnabled(false);
                    }
                } else {
                    valid = InvalidChars.LIVEDOC.isValidName(value);
                    if (saveConfiguration != null) {
                        saveConfiguration.setEnabled(valid);
                    }
                }
                return valid;
            }
            
            @Override
            @NotNull
            public String getInvalidSymbolValidationMessage(@NotNull UiContext context) {
                return context.localization().getString("dialog.document.message.invalidDocumentName", 
                        InvalidChars.LIVEDOC.prettyPrint());
            }
        }).setValue(specificationName).setStylePrimaryName("cydevia-reqif-templateName");
        
        // Typing hides the duplicate-name error, because the name it refers to is changing.
        validation.addKeyUpHandler(new SharedEventHandler() {
            
            @Override
            public void handle(@Nullable SharedEvent event) {
                templateExists.setVisible(false);
            }
        });
        return validation;
    }
    
    @NotNull
    public SharedWidget getContent() {
        return templateMenu;
    }
    
    /**
     * reloadOption is set during construction; the null check covers a call made before that.
     */
    public void enableReloadOption(boolean enable) {
        if (reloadOption != null) {
            reloadOption.setEnabled(enable);
        }
        
    }
    
}

/*
 * Builds a dialog in which the user picks one saved template and applies it to a given set of
 * specification configurations. The constructor assembles the combo, the labels and the load and
 * cancel buttons. The caller must then supply the choices through initializeAvailableTemplates,
 * and getDialog hands the dialog over for display. Pressing load with a template selected calls
 * update with that template on each configuration in the list passed in, then closes the dialog.
 */
package com.cydevia.alm.shared.reqif;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedCompositeFactory;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.input.SharedCombo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LoadTemplateDialog {
    
    public static final String DEBUG_ID = LoadTemplateDialog.class.getName();
    
    private final SharedDialog dialog;
    
    private final SharedCombo<TemplateConfigurationData> templateCombo;
    
    private final SharedButton loadConfiguration;
    
    /**
     * The load handler keeps a reference to the configurations list rather than a copy, so changes
     * the caller makes to that list before load is pressed decide which configurations receive the
     * template.
     */
    public LoadTemplateDialog(UiContext context, final StrictList<SpecificationConfigurationData> configurations) {
        this.templateCombo = context.create().input().combo().emptySelectionIsProhibited().setStylePrimaryName("cydevia-reqif-templateCombo");
        
        SharedCompositeFactory composite = context.create().composite();
        this.dialog = composite.dialog().title(context.localization().getString("dialog.reqif.mainConfiguration.loadTemplate")).ensureDebugId(DEBUG_ID);
    
        SharedCompositePanel content = composite.flowPanel().setStylePrimaryName("cydevia-reqif-templateSaveConfiguration");
        content.add(context.create().simple().label(context.localization().getString("dialog.reqif.mainConfiguration.loadTemplateSelect")));
        content.add(this.templateCombo);
        content.add(context.create().simple().label(context.localization().getString("dialog.reqif.mainConfiguration.loadTemplateHint")).setStylePrimaryName("cydevia-reqif-templateDescription"));
    
        this.loadConfiguration = this.dialog.addButton(context.localization().getString("definition.load"), true).addClickHandler(new SharedEventHandler() {
    
            @Override
            public void handle(@Nullable SharedEvent event) {
                TemplateConfigurationData selectedTemplate = LoadTemplateDialog.this.templateCombo.getSelectedItem();
                // With nothing selected the handler does nothing and the dialog stays open.
                if (selectedTemplate != null) {
                    for (SpecificationConfigurationData configuration : configurations) {
                        configuration.update(selectedTemplate);
                    }
    
                    LoadTemplateDialog.this.dialog.close();
                }
            }
        });
    
        this.dialog.addButton(context.localization().getString("definition.cancel"), true);
        this.dialog.setContent(content);
    }
    
    @NotNull
    public SharedDialog getDialog() {
        return this.dialog;
    }
    
    /**
     * When the list is empty, both the load button and the combo are disabled, leaving cancel as
     * the only action. The items are wrapped in a new ImmutableStrictList before being handed to
     * the combo.
     */
    public void initializeAvailableTemplates(@NotNull StrictList<TemplateConfigurationData> templates) {
        this.loadConfiguration.setEnabled(!templates.isEmpty());
        this.templateCombo.setEnabled(!templates.isEmpty());
        this.templateCombo.setItems(new ImmutableStrictList<>(templates));
    
    }
}

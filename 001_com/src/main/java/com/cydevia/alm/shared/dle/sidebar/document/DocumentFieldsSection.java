/*
 * Sidebar section that shows the document's custom fields in a form, validates them, and turns
 * edits into a save request. initializeData keeps the document's field instance and whether fields
 * may be edited. createWidget wraps a ModuleForm around them and wires its change listener to
 * revalidation and a save-state refresh. Change checks and the save request read the live form, so
 * nothing counts as changed before createWidget runs, and validate then falls back to a temporary
 * form. The nested request carries the changed values to the persist step.
 */
package com.cydevia.alm.shared.dle.sidebar.document;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.dle.DlePersistContext;
import com.cydevia.alm.shared.dle.persist.DleSubSaveRequest;
import com.cydevia.alm.shared.dle.sidebar.AbstractDleSectionedSidebar;
import com.cydevia.alm.shared.dle.sidebar.AbstractDleSidebarSection;
import com.cydevia.alm.shared.rte.HasSaveCallback;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedJ2JS2SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;
import com.cydevia.alm.tracker.web.internal.shared.JSModule;
import com.cydevia.portal.js.editors.richtext.modulehome.ModuleForm;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class DocumentFieldsSection extends AbstractDleSidebarSection {
    
    public static class FieldsSectionSaveRequest extends DleSubSaveRequest {
        /**
         * Map from field id to new value, as returned by the form's getValuesForSave.
         */
        private Map<String, Object> fieldsForSave;
        
        @SuppressWarnings("unused")
        private FieldsSectionSaveRequest() {
            // only for serialization purpose
        }
        
        public FieldsSectionSaveRequest(@NotNull Map<String, Object> fieldsForSave) {
            this.fieldsForSave = fieldsForSave;
        }
        
        @Override
        public void persist(@NotNull DlePersistContext persistContext) {
            persistContext.getCurrentDocument().saveCustomFields(fieldsForSave);
        }
    }
    
    /**
     * Field data of the document; it is not transient, so it stays with the section, and update
     * replaces it.
     */
    private JSModule instance;
    /**
     * Transient and null until createWidget runs.
     */
    private transient ModuleForm form;
    /**
     * Taken from the canModifyFields permission and passed to every form built here.
     */
    private boolean editable;

    @SuppressWarnings("unused")
    private DocumentFieldsSection() {
        // only for serialization purposes
    }
    
    public DocumentFieldsSection(@NotNull AbstractDleSectionedSidebar sidebar) {
        super(sidebar);
    }
    
    @Override
    public void initializeData(@NotNull InternalDocument document, @NotNull UiContext context) {
        instance = (JSModule) document.getInstanceForFields();
        editable = getDleModel().getPermissions().canModifyFields();
    }

    @Override
    public boolean isChanged() {
        // Without a form, no field can have been edited, so the result is false.
        if (form != null && form.isModified()) {
            return true;
        }
        return false;
    }
    
    public boolean isFieldChanged(@NotNull String fieldId) {
        // A field counts as changed when it appears among the values the form would save.
        if (form != null && form.getValuesForSave().containsKey(fieldId)) {
            return true;
        }
        return false;
    }
    
    @Nullable
    public Object getChangedFieldValue(@NotNull String fieldId) {
        // Returns null both for an unchanged field and for a field changed to null.
        return isFieldChanged(fieldId) ? form.getValuesForSave().get(fieldId) : null;
    }
    
    @Override
    @Nullable
    public DleSubSaveRequest createRequest() {
        return isChanged() ? new FieldsSectionSaveRequest(form.getValuesForSave()) : null;
    }
    
    @Nullable
    public String validate(@NotNull UiContext context) {
        // Stores the context so that the change listener created in createWidget can call
        // validate(context).
        this.context = context;
        // Read-only fields never fail validation and show no message.
        if (!editable) {
            return null;
        }
        // When the section was never opened, a temporary form validates the stored instance; only
        // the validation bar gets a message, because there is no alert box to show.
        if (form == null) {
            ModuleForm moduleForm = new ModuleForm(instance, editable);
            String validationMessage = moduleForm.validate();
            if (validationMessage != null) {
                setValidationBarMessage();
            }
            return validationMessage;
        }

        // With a live form, a failure shows the message in the alert box, opens the section and
        // sets the bar message; success clears the bar message and hides the alert.
        String message = form.validate();
        if (message != null) {
            alertBox().setAlertBoxVisible(true);
            alertBox().setAlertBoxText(message);
            setOpen(true);
            setValidationBarMessage();
        } else {
            getDleModel().getView().getValidationPanel().getDocumentPropertiesPanel().setMessage(null);
            alertBox().setAlertBoxVisible(false);
        }
        return message;
    }
    
    private void setValidationBarMessage() {
        getDleModel().getView().getValidationPanel().getDocumentPropertiesPanel().setMessage(
            localization().getString("richtext.validationbar.documentProperties.fieldsValidationErrors"));
    }
    
    @Override
    @NotNull
    protected SharedWidget<?> createWidget() {
        form = new ModuleForm(instance, editable);
        // Each data change revalidates and refreshes the save state, so an invalid edit is
        // reported at once.
        form.addDataChangeListener(new Runnable() {
            @Override
            public void run() {
                validate(context);
                sidebar.refreshSaveState();
            }
        });
        // A save callback is set only when the form supports one; it triggers a save of the whole
        // model.
        if (form instanceof HasSaveCallback) {
            form.setSaveCallback(new Runnable() {
                @Override
                public void run() {
                    getDleModel().save();
                }
            });
        }
        SharedJ2JS2SharedWidget widgetWrapper = composite().j2js2SharedWidget(form);
        SharedSimplePanel simplePanel = composite().simplePanel();
        simplePanel.setContent(widgetWrapper);
        return simplePanel;
    }

    @Override
    protected boolean isVisible() {
        // The section is hidden when the document has no custom fields.
        return !instance.getFieldIds().isEmpty();
    }
    
    @Override
    public void update(@NotNull AbstractDleSidebarSection abstractDleSidebarSection) {
        if (!(abstractDleSidebarSection instanceof DocumentFieldsSection)) {
            throw new IllegalArgumentException("Invalid document properties sidebar section type");
        }
        DocumentFieldsSection section = (DocumentFieldsSection) abstractDleSidebarSection;
        // Takes over the other section's data and, if the widget is built, refreshes its content.
        this.instance = section.instance;
        this.editable = section.editable;
        if (widget != null) {
            updateContent();
        }
    }
    
    @Override
    @Nullable
    protected String getDisclosurePanelLabel() {
        return localization().getString("definition.fields");
    }
    
    @Override
    @Nullable
    protected String getDisclosurePanelDataKey() {
        return "Fields";
    }

}

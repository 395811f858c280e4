/*
 * Edits a JSModule's field values through the shared form base, using a WorkflowObjectModel seeded
 * from the module's initial workflow action operations. The editable flag decides whether field
 * editors are drawn, while edit mode is always switched on. Every data change runs the registered
 * Runnable listeners. Save values come straight from the model.
 */
package com.cydevia.portal.js.editors.richtext.modulehome;

import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.rte.HasSaveCallback;
import com.cydevia.alm.tracker.web.internal.shared.JSModule;
import com.cydevia.alm.tracker.web.js.internal.forms.ModuleFormLayouter;
import com.cydevia.alm.tracker.web.js.internal.forms.WorkflowObjectModel;
import com.cydevia.portal.js.viewers.forms.AbstractForm;
import com.cydevia.portal.js.viewers.forms.FormModel;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ModuleForm extends AbstractForm<JSModule, FormModel, ModuleFormLayouter> implements HasSaveCallback {
    /**
     * Listeners run in the order they were added, and each one runs for every field change.
     */
    @NotNull private StrictListImpl<Runnable> changeHandlers = new StrictListImpl<Runnable>();
    private boolean editable;

    public ModuleForm(JSModule module, boolean editable) {
        // data and editable are assigned before the layouter is created and prepareForEdit runs,
        // so code those steps call can already read them.
        this.data = module;
        this.editable = editable;
        this.editMode = true;

        // The second argument is true exactly when the module has a non-null "type" value.
        this.layouter = new ModuleFormLayouter(this, module.getValue("type") != null);

        registerChild(layouter);

        prepareForEdit();

        // Runs after prepareForEdit and as the constructor's last step, so it acts on whatever
        // model preparation produced.
        model.setIgnoreRequiredOnCheck(null);
    }

    @Override
    public boolean isModified() {
        return super.isModified();
    }

    @Override
    @NotNull
    public Map<String, Object> getValuesForSave() {
        return model.getValuesForSave(false);
    }

    @Override
    public String getPrototypeName() {
        return "Module";
    }

    public void addDataChangeListener(@NotNull Runnable changeHandler) {
        this.changeHandlers.add(changeHandler);
    }

    @Override
    protected void dataChanged2(String fieldId) {
        fireChangeHandlers();
    }

    private void fireChangeHandlers() {
        for (Runnable handler : changeHandlers) {
            handler.run();
        }
    }

    @Override
    protected boolean renderEditor(IHTMLBuilder builder, String field) {
        // A read-only form returns false for every field without asking the base class, so no
        // editor markup is produced.
        if (editable) {
            return super.renderEditor(builder, field);
        }
        return false;
    }

    @Override
    protected void updateButtonStates() {
    }

    @Override
    protected FormModel createFormModel() {
        WorkflowObjectModel wom = new WorkflowObjectModel();
        // The module's initial workflow action operations are applied to the model before it is
        // returned.
        wom.executeOperations(data.getInitialWorkflowActionOperations());
        return wom;
    }

    @Override
    protected boolean isRightInstance(IJSUIObject object) {
        // Accepts every object without checking its type.
        return true;
    }

    @Override
    public void setSaveCallback(@Nullable Runnable saveCallback) {
        super.setSaveCallback(saveCallback);
    }

    @Override
    public void resetSaveCalled() {
    }

}

/*
 * Form over a JSProject's general properties, using a plain FormModel and a layouter that lays out
 * its fields. getUpdatedData rebuilds a JSProject from the model's URI and save values, and labels
 * are resolved under the "Project" prototype.
 */
package com.cydevia.portal.js.wizards.newproject;

import com.cydevia.portal.js.viewers.forms.FormModel;
import com.cydevia.portal.js.wizards.WizardForm;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.reina.web.shared.JSSharedUtil;

public class NewProjectWizardForm extends WizardForm<JSProject, FormModel, NewProjectWizardFormLayouter> {
    
    public NewProjectWizardForm(JSProject data) {
        // Data is set before the layouter is created and registered here.
        setData(data);
        layouter = new NewProjectWizardFormLayouter(this);
        registerChild(layouter);
    }
    
    @Override
    protected FormModel createFormModel() {
        return new FormModel();
    }
    
    @Override
    protected boolean isRightInstance(IJSUIObject object) {
        if (!(object instanceof JSProject)) {
            return false;
        }
        return true;
    }
    
    @Override
    public JSProject getUpdatedData() {
        return new JSProject(model.getUri(), getValuesForSave());
    }
    
    @Override
    public String getLabel(String fieldId) {
        return JSSharedUtil.getFieldLabel("Project", fieldId);
    }
    
    @Override
    public String getPrototypeName() {
        return "Project";
    }
    
}

/*
 * Form for entering time points one at a time: the layouter renders name, id, time, description
 * and an Add button. The button is enabled only while all required fields are filled, and clicking
 * it runs the caller's addCallback. The caller can then use add to take the entered values and
 * clear the form for the next entry.
 */
package com.cydevia.portal.js.wizards.newproject;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.tracker.web.internal.shared.JSTimePoint;
import com.cydevia.portal.js.viewers.forms.FormModel;
import com.cydevia.portal.js.wizards.WizardForm;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.HashMap;

public class TimePointWizardForm extends WizardForm<JSTimePoint, FormModel, TimePointWizardFormLayouter> {
    
    /**
     * Rendered by the layouter through getButton.
     */
    private JButton button;
    
    public TimePointWizardForm(JSTimePoint data, final IJSCallback addCallback) {
        setData(data);
        layouter = new TimePointWizardFormLayouter(this);
        registerChild(layouter);
        
        button = new JButton(Localization.getString("definition.add"), null, null, new IJSEventHandler() {
            
            @Override
            public void handleEvent(Event event, Node target) {
                addCallback.callBack();
            }
        }, true, null);
        registerChild(button);
    }
    
    protected JButton getButton() {
        return button;
    }
    
    @Override
    protected void updateButtonStates() {
        // Enabled only when the model exists and checkRequiredFields(null) reports no missing
        // fields.
        button.setEnabled(model != null && model.checkRequiredFields(null).size() == 0);
    }
    
    @Override
    protected FormModel createFormModel() {
        return new FormModel();
    }
    
    @Override
    protected boolean isRightInstance(IJSUIObject object) {
        if (!(object instanceof JSTimePoint)) {
            return false;
        }
        return true;
    }
    
    public JSTimePoint add() {
        // The new time point has no URI; it is built only from the current field values.
        JSTimePoint result = new JSTimePoint(null, new HashMap());
        for (String fiedlId : model.getFieldIds()) {
            
            // Each field is copied before it is cleared, so the returned object keeps the entered
            // values while the form is emptied for the next entry.
            result.setValue(fiedlId, model.getFieldData(fiedlId));
            model.getFieldModel(fiedlId).setData(null);
        }
        return result;
    }
    
    @Override
    public JSTimePoint getUpdatedData() {
        // Unlike add, keeps the model's URI and does not clear the fields.
        return new JSTimePoint(model.getUri(), getValuesForSave());
    }
    
    @Override
    public String getPrototypeName() {
        return "TimePoint";
    }
    
}

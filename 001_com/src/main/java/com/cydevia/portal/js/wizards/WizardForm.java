/*
 * Base form for wizard pages. It starts in edit mode and receives its data through setData. On
 * every button-state update it revalidates the WizardFormPage it belongs to and then runs an
 * optional callback, so the wizard buttons follow the form's validity.
 */
package com.cydevia.portal.js.wizards;

import com.cydevia.portal.js.viewers.forms.AbstractForm;
import com.cydevia.portal.js.viewers.forms.AbstractFormLayouter;
import com.cydevia.portal.js.viewers.forms.FormModel;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.reina.web.js.util.IJSCallback;

public abstract class WizardForm<T extends IJSUIObject, U extends FormModel, L extends AbstractFormLayouter> extends AbstractForm<T, U, L> {

    private WizardFormPage wizardPage;
    private IJSCallback updateCallback;

    public WizardForm() {
        super();
        // Edit mode is set after the superclass constructor has run, so wizard forms always open
        // editable.
        editMode = true;
    }

    protected void setData(T data) {
        this.data = data;

        // prepareForEdit runs only after the field is set, so it works on the new data.
        prepareForEdit();
    }

    protected void setWizardPage(WizardFormPage wizardPage) {
        this.wizardPage = wizardPage;
    }

    protected void setUpdateCallback(IJSCallback updateCallback) {
        this.updateCallback = updateCallback;
    }

    @Override
    protected void updateButtonStates() {
        // Either hook may be unset; when both are present, the page state is refreshed before the
        // callback runs.
        if (wizardPage != null) {
            wizardPage.updateState();
        }

        if (updateCallback != null) {
            updateCallback.callBack();
        }
    }

    public abstract T getUpdatedData();

    @Override
    protected U createFormModel() {
        return (U) new FormModel();
    }

    @Override
    protected boolean isRightInstance(IJSUIObject data) {
        return true;
    }

}

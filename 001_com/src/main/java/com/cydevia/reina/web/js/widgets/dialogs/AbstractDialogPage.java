/*
 * Builds a dialog page whose bottom bar holds OK, Save and Cancel buttons, each created in the
 * constructor only when its subclass hook allows it. The constructor registers each button as a
 * child and leaves it null otherwise, so renderButtons and enableButtons skip missing buttons. A
 * click looks up the matching callback again at that moment, and Cancel goes through the close
 * callback that AbstractPage holds.
 */
package com.cydevia.reina.web.js.widgets.dialogs;

import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.wizard.JSWizardButton;
import com.cydevia.reina.web.shared.localization.Localization;

public abstract class AbstractDialogPage extends AbstractPage {
    
    protected JSWizardButton okButton;
    protected JSWizardButton saveButton;
    protected JSWizardButton cancelButton;
    
    public AbstractDialogPage() {
        this(true, null);
    }
    
    /**
     * The hooks getOkCallBack, getSaveCallBack and showCancelButton run inside this constructor,
     * before any subclass field initializer has run, so their answers must not depend on subclass
     * fields. Save needs both a non-null save callback and saveBtn true; a null saveTitle falls
     * back to the localized default label.
     */
    public AbstractDialogPage(boolean saveBtn, String saveTitle) {
        
        if (getOkCallBack() != null) {
            okButton = new JSWizardButton(getOkLabel(), null, null, new IJSEventHandler() {
                public void handleEvent(com.google.gwt.user.client.Event event, com.google.gwt.dom.client.Node node) {
                    // The callback is fetched again on each click, not captured at construction,
                    // so the hook must still return non-null when the button is pressed.
                    getOkCallBack().callBack();
                }
            }, false, false);
            registerChild(okButton);
        }
        if (getSaveCallBack() != null && saveBtn) {
            saveButton = new JSWizardButton(saveTitle == null ? Localization.getString("definition.save") : saveTitle, null, null, new IJSEventHandler() {
                public void handleEvent(com.google.gwt.user.client.Event event, com.google.gwt.dom.client.Node node) {
                    getSaveCallBack().callBack();
                }
            }, false, false);
            registerChild(saveButton);
        }
        
        if (showCancelButton()) {
            cancelButton = new JSWizardButton(getCancelLabel(), null, null, new IJSEventHandler() {
                public void handleEvent(com.google.gwt.user.client.Event event, com.google.gwt.dom.client.Node node) {
                    getCancelCallBack().callBack();
                }
            }, false, true);
            registerChild(cancelButton);
        }
    }
    
    protected String getOKButtonIconURL() {
        return "/cydevia/ria/images/wizards/ok.gif";
    }
    
    @Override
    protected void renderButtons(IHTMLJsBuilder b) {
        // Buttons render in a fixed order, OK then Save then Cancel, and only those created in the
        // constructor appear.
        if (okButton != null) {
            okButton.render(b);
        }
        if (saveButton != null) {
            saveButton.render(b);
        }
        if (cancelButton != null) {
            cancelButton.render(b);
        }
    }
    
    protected void enableButtons(boolean enabled) {
        if (okButton != null) {
            okButton.setEnabled(enabled);
        }
        if (saveButton != null) {
            saveButton.setEnabled(enabled);
        }
        if (cancelButton != null) {
            cancelButton.setEnabled(enabled);
        }
    }
    
    /**
     * Returns a wrapper that reads closeCallBack only when invoked, so a close callback set after
     * construction, as Dialog does, is still used.
     */
    public IJSCallback getCancelCallBack() {
        return new IJSCallback() {
            public void callBack() {
                closeCallBack.callBack();
            }
        };
    }
    
    protected abstract IHTMLJsWidget getContent();
    
    protected abstract IJSCallback getOkCallBack();
    
    protected String getOkLabel() {
        return Localization.getString("definition.ok");
    }
    
    protected String getCancelLabel() {
        return Localization.getString("definition.cancel");
    }
    
    protected abstract IJSCallback getSaveCallBack();
    
    /**
     * Returns whether the Cancel button is shown.
     */
    protected abstract boolean showCancelButton();
    
    protected abstract String getTitle();
    
    protected abstract String getTitleImage();
    
}

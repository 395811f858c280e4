/*
 * Edits a project's target location in the move wizard and keeps a derived url field equal to the
 * repository URL plus the trimmed location. The constructor normalizes the repository URL,
 * attaches the layouter, loads the project data and then computes url once. dataChanged2
 * recomputes url whenever it is called for the location field. The location editor is told to cut
 * the repository URL prefix from values chosen in its picker.
 */
package com.cydevia.portal.js.wizards.markproject;

import com.cydevia.portal.js.editors.JSSVNLocationEditor;
import com.cydevia.portal.js.viewers.forms.FormModel;
import com.cydevia.portal.js.wizards.WizardForm;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.reina.web.shared.JSSharedUtil;

public class MoveProjectWizardForm extends WizardForm<JSProject, FormModel, MoveProjectWizardFormLayouter> {

    private String repoUrl;
    private String limmitedCreateProjectMessage;
    
    
    
    public String getLimmitedCreateProjectMessage() {
        return limmitedCreateProjectMessage;
    }



    public MoveProjectWizardForm(JSProject pData, String pRepoUrl, String pLimmitedCreateProjectMessage) {
        // pRepoUrl must not be null; a trailing slash is ensured so the location can be appended
        // directly, e.g. "a/repo" becomes "a/repo/".
        if (!pRepoUrl.endsWith("/")) {
            pRepoUrl = pRepoUrl + "/";
        }
        repoUrl = pRepoUrl;
        limmitedCreateProjectMessage = pLimmitedCreateProjectMessage;
        this.layouter = new MoveProjectWizardFormLayouter(this);
        registerChild(layouter);
        setData(pData);
        // Computes url from the loaded location at once, so it is filled in before any edit.
        dataChanged2("location");
    }



    @Override
    protected FormModel createFormModel() {
        return new FormModel();
    }



    @Override
    protected boolean isRightInstance(IJSUIObject uiObject) {
        if (!(uiObject instanceof JSProject))
            return false;
        return true;
    }



    @Override
    public JSProject getUpdatedData() {
        // Builds a new project from the model's URI and the current values to save, so each call
        // returns a fresh object.
        return new JSProject(model.getUri(), getValuesForSave());
    }



    @Override
    protected void createSpecialEditors() {
        super.createSpecialEditors();
        JSSVNLocationEditor editor = (JSSVNLocationEditor)createEditor("location");
        // createEditor may return null, in which case no prefix is set.
        if (editor != null) {
            editor.setCutPrefixFromPicker(repoUrl);
        }
    }



    @Override
    protected void dataChanged2(String fieldName) {
        if ("location".equals(fieldName)) {
            String newLocation = (String)model.getFieldData("location");
            // Slashes at both ends are stripped so the join never doubles them: "//trunk/p/"
            // becomes "trunk/p" and url becomes repoUrl + "trunk/p"; a null location yields
            // repoUrl alone.
            if (newLocation != null) {
                while (newLocation.startsWith("/"))
                    newLocation = newLocation.substring(1);
                while (newLocation.endsWith("/"))
                    newLocation = newLocation.substring(0, newLocation.length() - 1);
            } else {
                newLocation = "";
            }
            model.setFieldData("url", repoUrl + newLocation);
        }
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

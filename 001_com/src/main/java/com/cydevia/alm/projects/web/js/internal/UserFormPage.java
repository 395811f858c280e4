/*
 * Wraps a single UserForm, created with false and registered as a child, in a page widget. Each
 * overridden method forwards to that form, so parameters, extended parameters, rendering, the DOM
 * node and unsaved-change checks all come from the form's own state.
 */
package com.cydevia.alm.projects.web.js.internal;

import com.google.gwt.dom.client.Node;
import com.cydevia.alm.projects.web.js.internal.forms.UserForm;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.portal.js.navigation.JSPageWidget;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.IEditorWidget;

import java.util.Map;

public class UserFormPage extends JSPageWidget implements IEditorWidget {
    private UserForm form;

    public UserFormPage(JSPageWidgetEnum pageEnum) {
        super(pageEnum);
        form = new UserForm(false);
        registerChild(form);
    }

    @Override
    public Map<String, String> getParameters() {
        return form.getParameters();
    }
    
    @Override
    public void setParameters(PortalSiteContext context, String subPath, Map<String, String> parameters) {
        form.setParameters(context, subPath, parameters);
    }
    
    /**
     * The page uses the form's DOM node as its own, matching render, which also writes only the
     * form.
     */
    @Override
    public Node getJDOM() {
        return form.getJDOM();
    }

    /**
     * Whether navigation may discard edits is decided entirely by the form.
     */
    @Override
    public boolean checkDiscardChanges() {
        return form.checkDiscardChanges();
    }
    
    @Override
    public boolean areThereUnsavedChanges() {
    	return form.areThereUnsavedChanges();
    }

    @Override
    public void render(IHTMLJsBuilder html) {
        form.render(html);
    }

    @Override
    public Map<String, IExtendedParameter> getExtendedParameters() {
        return form.getExtendedParameters();
    }
    
    @Override
    public void setExtednedParameters(PortalSiteContext context, Map<String, IExtendedParameter> parameters) {
        form.setExtednedParameters(context, parameters);
    }
    
    @Override
    public void setParametersChangedCallback(IJSCallback callback) {
        form.setParametersChangedCallback(callback);
    }
}

/*
 * Turns a parameter macro element into a live editor. process reads the macro text and optional
 * attributes from the element and asks the wiki service for the parameter's data. When the reply
 * arrives, dataLoaded clears the element and picks an editor class from the type and multi flag.
 * It then sets the editor's id and width and inserts the built widget at the start of the element.
 */
package com.cydevia.alm.ui.client.parameter;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.wiki.AbstractMacroClient;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.client.wiki.WikiDataServiceAsync;
import com.cydevia.alm.ui.shared.wiki.JSPageParameter;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSUIObject;
import com.cydevia.reina.web.shared.IJSUIValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ParameterEditorMacroClient extends AbstractMacroClient {

    /**
     * A single asynchronous proxy shared by every instance: created through GWT deferred binding
     * and passed through CydeviaRPCRB.setTo, whose result is used.
     */
    protected static final WikiDataServiceAsync wikiService = (WikiDataServiceAsync) CydeviaRPCRB.setTo(GWT.<WikiDataService> create(WikiDataService.class));
    
    /**
     * A number without a unit, which getWidth in the editor turns into "150px"; an editorWidth
     * attribute on the element replaces it.
     */
    private String editorWidth = "150"; // pixels
    
    public ParameterEditorMacroClient(@NotNull Element element) {
        super(element);
    }
    
    @Override
    public void process() {
        final String parameterMacroText = element.getAttribute("macro");
        String projectId = null;
        String requestValue = null;

        // Each optional attribute stays null, or the default width, when it is absent.
        if (element.hasAttribute("requestValue")) {
            requestValue = element.getAttribute("requestValue");
        }
        if (element.hasAttribute("editorWidth")) {
            editorWidth = element.getAttribute("editorWidth");
        }
        if (element.hasAttribute("projectId")) {
            projectId = element.getAttribute("projectId");
        }
        
        // The reply arrives later, so nothing is drawn until dataLoaded runs from the callback.
        wikiService.getPageParameters(parameterMacroText, projectId, requestValue, new RPCRegisteredCallback<JSPageParameter>() {

            @Override
            public void callback(JSPageParameter result) {
                dataLoaded(result);
            }
        });       
    }
    
    protected void dataLoaded(@NotNull JSPageParameter parameter) {
        String id = parameter.id;
        Object value = parameter.value;
        String type = parameter.type;
        IJSUIValue allowedValues = parameter.allowedValues;
        boolean hasEmptyAllowedValue = parameter.hasEmptyAllowedValue;
        IJSUIObject currentValue = parameter.currentValue;
        
        AbstractParameterEditor<?> editorToAttach = null;
        
        element.setInnerHTML(""); // remove unprocessed macro
        
        // For string parameters, the multi flag wins first; otherwise a list of allowed strings
        // gives a drop-down, and with neither a free text box is built.
        if ("string".equals(type)) {
            
            JSUIObject.ArrayListStringWrapper allowedValuesCast = (JSUIObject.ArrayListStringWrapper) allowedValues;
            
            if (parameter.isMulti) {
                editorToAttach = new ParameterStringMultiEditor((JSUIObject.ArrayListStringWrapper) value, allowedValuesCast);
            } else if (allowedValues != null) { 
                editorToAttach = new ParameterStringEditor((JSUIObject.StringWrapper) value, allowedValuesCast, hasEmptyAllowedValue);
            } else {
                editorToAttach = new ParameterStringEditor((JSUIObject.StringWrapper) value);
            }
            
        } else if ("boolean".equals(type)) {
            editorToAttach = new ParameterBooleanEditor((JSUIObject.BooleanWrapper) value);
            
        } else if ("date".equals(type)) {
            editorToAttach = new ParameterDateEditor((JSUIObject.DateWrapper) value);
            
        } else if ("timePoint".equals(type) || "project".equals(type) || "user".equals(type)) {
            if (parameter.isMulti) {
                editorToAttach = new ParameterJSObjectMultiEditor((JSUIObject.ArrayListWrapper) value, (JSUIObject.ArrayListWrapper) allowedValues, currentValue);                
            } else {
                editorToAttach = new ParameterJSObjectEditor((IJSUIObject) value, (JSUIObject.ArrayListWrapper) allowedValues, hasEmptyAllowedValue, currentValue);
            }
            
        } else if ("enum".equals(type)) {
            if (parameter.isMulti) {
                editorToAttach = new ParameterEnumMultiEditor((JSUIObject.ArrayListWrapper) value, (JSUIObject.ArrayListWrapper) allowedValues);
            } else {
                editorToAttach = new ParameterEnumEditor((JSEnumOption) value,  (JSUIObject.ArrayListWrapper) allowedValues, hasEmptyAllowedValue);
            }
        }

        // An unknown type leaves editorToAttach null, so the element stays empty after the
        // clearing above.
        if (editorToAttach != null) {
            // Id and width must be set before getEditor, which reads both while building the
            // widget.
            editorToAttach.setId(id);
            editorToAttach.setWidth(editorWidth);
            Widget editor = editorToAttach.getEditor();
            // Add to DOM first, then add to element.
            RootPanel.get().add(editor);
            // Adding to RootPanel makes GWT attach the widget, so its event handlers work.
            // insertFirst then moves that same element to the front of the macro element.
            element.insertFirst(editor.getElement());
        }
        
    }

    /**
     * No panel is made; dataLoaded puts the editor directly into element.
     */
    @Nullable
    @Override
    protected Panel createPanel() {
        return null;
    }
       
}

/*
 * Wraps a single WorkItemPreview as a page widget and forwards parameters, rendering and callbacks
 * to it. If the workbench init data allow modifying work items, a linking decorator with a
 * full-save decoration context is created and given to the preview. Otherwise both stay null, and
 * each method that uses them checks for that. Checks for unsaved or discarded changes combine the
 * preview and the decorator, while resize and unregister events reach only the decoration context.
 */
package com.cydevia.alm.tracker.web.js.internal;

import com.google.gwt.dom.client.Node;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.tracker.linking.LinkingDecorator;
import com.cydevia.alm.tracker.web.js.internal.forms.WorkItemPreview;
import com.cydevia.alm.tracker.web.js.internal.linking.FullSaveLinkDecorationContext;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.navigation.JSPageWidget;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.IEditorWidget;

import java.util.Map;

public class WorkItemPage extends JSPageWidget implements IEditorWidget {

    private WorkItemPreview preview;
    private LinkingDecorator linkingDecorator;
    private FullSaveLinkDecorationContext decorationContext;

    public WorkItemPage(JSPageWidgetEnum widgetEnum) {
        super(widgetEnum);
        // The decorator and its context are created only for users who may modify work items;
        // otherwise the preview is built with a null decorator.
        if(Workbench.getInstance().getInitData().canModifyWorkItems) {
            decorationContext = new FullSaveLinkDecorationContext();
            linkingDecorator = new LinkingDecorator(decorationContext, ClientUiContext.getInstance());
            // init is called before the decorator is handed to the preview, so the preview
            // receives it ready to use.
            linkingDecorator.init();
        }
        preview = new WorkItemPreview(false, false, linkingDecorator);
        // Registering the preview as a child ties its lifecycle to this page.
        registerChild(preview);
    }

    public WorkItemPreview getPreview() {
        return preview;
    }
    
    @Override
    public Map<String, String> getParameters() {
        return preview.getParameters();
    }

    @Override
    public void setParameters(PortalSiteContext context, String subPath, Map<String, String> parameters) {
        preview.setParameters(context, subPath, parameters);
    }

    @Override
    public Node getJDOM() {
        // This page supplies no DOM node; its markup comes from render, which delegates to the
        // preview.
        return null;
    }

    @Override
    public boolean checkDiscardChanges() {
        // This check stops early: if the preview declines to discard, the decorator is never
        // asked. A missing decorator counts as agreeing to discard.
        if(!preview.checkDiscardChanges()) {
            return false;
        }
        return linkingDecorator == null || linkingDecorator.checkDiscardChanges();
    }

    @Override
    public boolean areThereUnsavedChanges() {
        // A change in either component counts as unsaved, and a null decorator adds none.
        if (preview.areThereUnsavedChanges()) {
            return true;
        }        
        if (linkingDecorator == null) {
            return false;
        }
        return linkingDecorator.areThereUnsavedChanges();
    }
    
    @Override
    public void render(IHTMLJsBuilder builder) {
        preview.render(builder);
    }    
    
    @Override
    public Map<String, IExtendedParameter> getExtendedParameters() {
        return preview.getExtendedParameters();
    }

    @Override
    public void setExtednedParameters(PortalSiteContext context, Map<String, IExtendedParameter> parameters) {
        preview.setExtednedParameters(context, parameters);
    }
    
    @Override
    public void setParametersChangedCallback(IJSCallback paramsCallback) {
        preview.setParametersChangedCallback(paramsCallback);
    }
    
    @Override
    public String getShortcutIcon() {
        return "/cydevia/ria/images/topicIcons/workItems.png";
    }
    
    @Override
    public void sizeChanged() {
        // The context exists only when the decorator was created, so resize events are dropped for
        // users who cannot modify work items.
        if(decorationContext != null) {
            decorationContext.resized();
        }
    }

    @Override
    public void unregistered() {
        if(decorationContext != null) {
            // Tells the decoration context that the page is gone, when that context exists.
            decorationContext.disposed();
        }
    }
}

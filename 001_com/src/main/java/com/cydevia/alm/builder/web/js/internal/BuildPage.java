/*
 * Hosts a single build preview as a portal page and hands every parameter, rendering and
 * unsaved-change call straight to it. The preview is registered as a child in the constructor, so
 * it follows the page's widget lifecycle. The page keeps no state of its own beyond that preview
 * and a fixed shortcut icon path.
 */
package com.cydevia.alm.builder.web.js.internal;

import com.google.gwt.dom.client.Node;
import com.cydevia.alm.builder.web.js.internal.forms.BuildPreview;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.portal.js.navigation.JSPageWidget;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.IEditorWidget;

import java.util.Map;

public class BuildPage extends JSPageWidget implements IEditorWidget {
    /**
     * Created with false, unlike the preview inside the builds list page, which passes true.
     */
    private BuildPreview preview = new BuildPreview(false);

    public BuildPage(JSPageWidgetEnum widgetEnum) {
        super(widgetEnum);
        registerChild(preview);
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
        // Returns null; the page's markup comes only from render, which the preview fills.
        return null;
    }

    @Override
    public boolean checkDiscardChanges() {
        // Whether the user may leave with pending edits is decided by the preview alone.
        return preview.checkDiscardChanges();
    }

    @Override
    public boolean areThereUnsavedChanges() {
        return preview.areThereUnsavedChanges();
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
    public void setParametersChangedCallback(IJSCallback callback) {
        preview.setParametersChangedCallback(callback);
    }

    @Override
    public String getShortcutIcon() {
        return "/cydevia/ria/images/topicIcons/builds.png";
    }
}

/*
 * Presents a PlanDetail as a navigable portal page. Parameters, extended parameters, the change
 * callback, rendering and the unsaved-change checks are all passed straight to the detail. The
 * detail is built with false, whereas the plans list page passes true. It is registered as a child
 * in the constructor, so it exists for the page's whole life. Only the shortcut icon is computed
 * here, from the shared plan navigation icon at medium size.
 */
package com.cydevia.alm.tracker.web.js.internal;

import com.google.gwt.dom.client.Node;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.api.model.plan.internal.SharedPlanItem;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.portal.js.navigation.JSPageWidget;
import com.cydevia.portal.shared.navigation.FontIcon;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.IEditorWidget;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Wrapper around PlanDetail
 */
public class PlanPage extends JSPageWidget implements IEditorWidget {

    @NotNull
    private final PlanDetail detail = new PlanDetail(false);

    public PlanPage(JSPageWidgetEnum e) {
        super(e);
        // Registration happens once here, and every delegating method below relies on the detail
        // being in place.
        registerChild(detail);
    }

    @Override
    public Map<String, String> getParameters() {
        return detail.getParameters();
    }

    @Override
    public void setParameters(PortalSiteContext context, String subPath, Map<String, String> parameters) {
        detail.setParameters(context, subPath, parameters);
    }

    @Override
    public Node getJDOM() {
        // The page supplies no node of its own; its markup comes from the detail through render.
        return null;
    }

    @Override
    public boolean checkDiscardChanges() {
        // Both dirty checks answer from the detail, so the page counts as changed exactly when the
        // detail does.
        return detail.checkDiscardChanges();
    }

    @Override
    public boolean areThereUnsavedChanges() {
        return detail.areThereUnsavedChanges();
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        detail.render(builder);
    }

    @Override
    public Map<String, IExtendedParameter> getExtendedParameters() {
        return detail.getExtendedParameters();
    }

    @Override
    public void setExtednedParameters(PortalSiteContext pageContext, Map<String, IExtendedParameter> extParams) {
        detail.setExtednedParameters(pageContext, extParams);
    }

    @Override
    public void setParametersChangedCallback(IJSCallback callback) {
        // The callback is handed to the detail, which then reports parameter changes itself.
        detail.setParametersChangedCallback(callback);
    }

    @Override
    public String getShortcutIcon() {
        return SharedPlanItem.getNavigationIconHtml(ClientUiContext.getInstance(), FontIcon.Size.Medium);
    }

}

/*
 * Builds the list page for builds: a table-and-query-panel view paired with a build preview inside
 * one TableQPForm. A single BuildsPolicyChecker is created here and passed to BuildsTableAndQP, so
 * the query panel and the table read the same permission flags. Each time parameters arrive, the
 * checker is re-initialised for the new scope and a check is started before the form gets the
 * parameters.
 */
package com.cydevia.alm.builder.web.js.internal;

import com.google.gwt.dom.client.Node;
import com.cydevia.alm.builder.web.js.internal.forms.BuildPreview;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.portal.js.navigation.JSPageWidget;
import com.cydevia.portal.js.viewers.TableQPForm;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;

import java.util.Map;

public class BuildsNew extends JSPageWidget {
    private TableQPForm tableQPForm;
    /**
     * Shared with the panel and the table through BuildsTableAndQP; there is one instance per
     * page.
     */
    private BuildsPolicyChecker buildsPolicyChecker = new BuildsPolicyChecker();

    public BuildsNew(JSPageWidgetEnum widgetEnum) {
        super(widgetEnum);
        tableQPForm = new TableQPForm(new BuildsTableAndQP(buildsPolicyChecker), new BuildPreview(true));
        registerChild(tableQPForm);
    }

    @Override
    public Map<String, String> getParameters() {
        return tableQPForm.getParameters();
    }

    @Override
    public void setParameters(PortalSiteContext context, String subPath, Map<String, String> parameters) {
        // The checker is re-initialised with the new scope and its check started before the form
        // sees the parameters, so permission state follows the page's current scope.
        buildsPolicyChecker.init(context.getScope(), false);
        buildsPolicyChecker.callCheck();
        tableQPForm.setParameters(context, subPath, parameters);
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        tableQPForm.render(builder);
    }

    @Override
    public Node getJDOM() {
        return null;
    }

    @Override
    public Map<String, IExtendedParameter> getExtendedParameters() {
        return tableQPForm.getExtendedParameters();
    }

    @Override
    public void setExtednedParameters(PortalSiteContext context, Map<String, IExtendedParameter> parameters) {
        tableQPForm.setExtednedParameters(context, parameters);
    }

    @Override
    public void setParametersChangedCallback(IJSCallback callback) {
        tableQPForm.setParametersChangedCallback(callback);
    }

    @Override
    public String getShortcutIcon() {
        return "/cydevia/ria/images/topicIcons/builds.png";
    }
}

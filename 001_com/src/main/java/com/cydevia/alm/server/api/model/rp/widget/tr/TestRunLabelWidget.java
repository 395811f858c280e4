/*
 * Defines the test run label widget: its icon, its localized label, details and description, and
 * its parameters. renderHtml hands the actual markup to TestRunLabelWidgetRenderer. The parameter
 * map holds the test run parameter plus a boolean "showTemplateName" flag. The flag is marked as a
 * dependency target, and this class reports the test run parameter as a dependency source. The
 * renderer reads the flag through the public key constant declared here, so both sides use the
 * same string.
 */
package com.cydevia.alm.server.api.model.rp.widget.tr;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.rp.parameter.ParameterFactory;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetContext;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;

import org.jetbrains.annotations.NotNull;

public class TestRunLabelWidget extends AbstractTestRunWidgetImpl {

    public static final String ID = "com.cydevia.testRunLabel";
    /**
     * Key of the boolean parameter. TestRunLabelWidgetRenderer reads it through this constant, so
     * renaming it changes both places at once.
     */
    public static final String showTemplateNameParameter = "showTemplateName";

    @Override
    @NotNull
    public String getIcon(@NotNull final RichPageWidgetContext widgetContext) {
        return "/cydevia/ria/images/widgets/testRunLabel.png";
    }

    @Override
    @NotNull
    public String getLabel(@NotNull final SharedContext context) {
        return context.localization().getString("richpages.widget.testrun.label.label");
    }

    @Override
    @NotNull
    public String getDetailsHtml(@NotNull final RichPageWidgetContext widgetContext) {
        return widgetContext.localization().getString("richpages.widget.testrun.label.detailsHtml");
    }

    @Override
    @NotNull
    public String getDescriptionHtml(@NotNull final RichPageWidgetContext widgetContext) {
        return widgetContext.localization().getString("richpages.widget.testrun.label.descriptionHtml");
    }

    @Override
    @NotNull
    public ReadOnlyStrictMap<String, RichPageParameter> getParametersDefinition(@NotNull final ParameterFactory factory) {
        // A new map is built on every call, so callers never share or change each other's
        // definitions.
        StrictMap<String, RichPageParameter> parameters = new StrictMapImpl<String, RichPageParameter>();
        SharedLocalization localization = factory.context().localization();

        // The inherited helper adds the test run parameter first, and then the boolean flag is
        // added under its key.
        defineTestRunParameter(factory, parameters);
        // The flag is built with dependencyTarget(true), which pairs with the true result of
        // isTestRunParameterDepencySource below.
        parameters.put(showTemplateNameParameter,
            factory.bool(localization.getString("richpages.widget.testrun.label.showTemplateLabel"))
                .dependencyTarget(true)
                .build());
        
        return parameters;
    }

    /**
     * Returning true marks the test run parameter as a dependency source for this widget.
     */
    @Override
    protected boolean isTestRunParameterDepencySource() {
        return true;
    }
    
    @Override
    @NotNull
    public String renderHtml(@NotNull final RichPageWidgetRenderingContext context) {
        // A new renderer is created for each rendering context, so no rendering state is kept in
        // the widget.
        return new TestRunLabelWidgetRenderer(context).render();
    }

}

/*
 * Registers an inline rich page widget that shows one test run's status as a button. It supplies
 * the icon path, the localized label and help texts, and a parameter set. Rendering sets the
 * context to inline-block and then passes all HTML generation to
 * TestRunStatusButtonWidgetRenderer.
 */
package com.cydevia.alm.server.api.model.rp.widget.tr;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.rp.parameter.ParameterFactory;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetContext;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;

import org.jetbrains.annotations.NotNull;

public class TestRunStatusButtonWidget extends AbstractTestRunWidgetImpl {
    public static final String ID = "com.cydevia.testRunStatusButton";

    public TestRunStatusButtonWidget() {
    }

    @NotNull
    @Override
    public String getIcon(@NotNull RichPageWidgetContext widgetContext) {
        return "/cydevia/ria/images/widgets/testRunStatusButton.png";
    }

    @NotNull
    @Override
    public String getLabel(@NotNull SharedContext context) {
        return context.localization().getString("richpages.widget.testrun.statusButton.label");
    }

    @NotNull
    @Override
    public String getDetailsHtml(@NotNull RichPageWidgetContext context) {
        return context.localization().getString("richpages.widget.testrun.statusButton.detailsHtml");
    }

    @NotNull
    @Override
    public String getDescriptionHtml(@NotNull RichPageWidgetContext context) {
        return context.localization().getString("richpages.widget.testrun.statusButton.descriptionHtml");
    }

    @NotNull
    @Override
    public ReadOnlyStrictMap<String, RichPageParameter> getParametersDefinition(@NotNull ParameterFactory factory) {
        // Only the shared test run parameter is defined, so this widget has no filter, column or
        // display options of its own.
        StrictMap<String, RichPageParameter> parameters = new StrictMapImpl<String, RichPageParameter>();
        defineTestRunParameter(factory, parameters);
        return parameters;
    }

    @Override
    protected boolean isTestRunParameterDepencySource() {
        // Returning false keeps this widget's test run parameter from acting as a dependency
        // source. The test records widget returns true so that its result filter can follow the
        // chosen run.
        return false;
    }

    @NotNull
    @Override
    public String renderHtml(@NotNull RichPageWidgetRenderingContext context) {
        // The inline-block style is set before rendering so the button can sit within surrounding
        // text, in line with isInline returning true.
        context.setInlineBlockStyle();
        return new TestRunStatusButtonWidgetRenderer(context).render();
    }

    @Override
    public boolean isInline() {
        return true;
    }
}

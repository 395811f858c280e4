/*
 * Declares a rich page widget whose only parameter is a script and whose HTML is whatever that
 * parameter renders. getParametersDefinition and renderHtml are final. Subclasses such as
 * ScriptInlineWidget can therefore change the icon, label, details and layout, but they share this
 * parameter and this rendering.
 */
package com.cydevia.alm.server.api.model.rp.widget;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.rp.parameter.ParameterFactory;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.ScriptParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidget;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetContext;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;

import org.jetbrains.annotations.NotNull;

public class ScriptBlockWidget extends RichPageWidget {

    public static final String ID = "com.cydevia.scriptBlock";

    /**
     * The same key is used both to define the script parameter and to read it back during
     * rendering, so the two must stay in step.
     */
    final static String PARAMETER_SCRIPT = "script";

    @Override
    @NotNull
    public String getIcon(@NotNull RichPageWidgetContext widgetContext) {
        return "/cydevia/ria/images/widgets/script_blue.png";
    }

    @Override
    @NotNull
    public String getLabel(@NotNull SharedContext context) {
        return context.localization().getString("richpages.widget.scriptBlock.label");
    }

    @Override
    @NotNull
    public String getDetailsHtml(@NotNull RichPageWidgetContext widgetContext) {
        return widgetContext.localization().getString("richpages.widget.scriptBlock.detailsHtml");
    }

    @Override
    @NotNull
    public Iterable<String> getTags(@NotNull SharedContext context) {
        return new ImmutableStrictList<String>(new String[] { context.localization().getString("richpages.widget.tag.scripting") });
    }

    @Override
    @NotNull
    public final ReadOnlyStrictMap<String, RichPageParameter> getParametersDefinition(@NotNull ParameterFactory factory) {
        StrictMap<String, RichPageParameter> parameters = new StrictMapImpl<String, RichPageParameter>();
        ScriptParameter parameter = factory.script(factory.context().localization().getString("richpages.widget.scriptWidget.script")).build();
        parameters.put(PARAMETER_SCRIPT, parameter);

        return parameters;
    }

    @Override
    @NotNull
    public final String renderHtml(@NotNull RichPageWidgetRenderingContext context) {
        ScriptParameter parameter = (ScriptParameter) context.parameter(PARAMETER_SCRIPT);
        return parameter.renderHtml();
    }
}

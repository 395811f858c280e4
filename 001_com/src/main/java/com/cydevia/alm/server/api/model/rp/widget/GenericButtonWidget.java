/*
 * Defines an inline button widget whose label, sublabel, action, URL, label color and disabled
 * condition are set as rich-page parameters. getParametersDefinition puts label, sublabel, action
 * and url at the top level. It puts labelColor and disabled inside a composite under "advanced"
 * that starts collapsed. GenericButtonWidgetRenderer reads these back by the same names and casts
 * them to string or script parameters, so names, types and nesting must match on both sides.
 * renderHtml sets an inline-block style on the context and then hands it to a new renderer on each
 * call.
 */
package com.cydevia.alm.server.api.model.rp.widget;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.rp.parameter.CompositeParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.ParameterFactory;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidget;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetContext;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;

import org.jetbrains.annotations.NotNull;

public class GenericButtonWidget extends RichPageWidget {

    public static final String ID = "com.cydevia.genericButton";

    /**
     * Parameter names shared with GenericButtonWidgetRenderer. sublabel, action and disabled are
     * defined as script parameters; label, url and labelColor are plain strings.
     */
    public static final String label = "label";
    public static final String sublabel = "sublabel";
    public static final String action = "action";
    public static final String url = "url";
    public static final String labelColor = "labelColor";
    public static final String disabled = "disabled";

    @Override
    @NotNull
    public String getIcon(@NotNull RichPageWidgetContext widgetContext) {
        return "/cydevia/ria/images/widgets/genericButton.png";
    }

    @Override
    @NotNull
    public String getLabel(@NotNull SharedContext context) {
        return context.localization().getString("richpages.widget.scripting.genericButton.label");
    }

    @Override
    @NotNull
    public String getDetailsHtml(@NotNull RichPageWidgetContext widgetContext) {
        return widgetContext.localization().getString("richpages.widget.scripting.genericButton.detailsHtml");
    }

    @Override
    @NotNull
    public String getDescriptionHtml(@NotNull RichPageWidgetContext widgetContext) {
        return widgetContext.localization().getString("richpages.widget.scripting.genericButton.descriptionHtml");
    }

    @Override
    @NotNull
    public Iterable<String> getTags(@NotNull SharedContext context) {
        return new ImmutableStrictList<String>(context.localization().getString("richpages.widget.tag.generic"));
    }

    @Override
    public boolean isInline() {
        return true;
    }

    @Override
    @NotNull
    public ReadOnlyStrictMap<String, RichPageParameter> getParametersDefinition(@NotNull ParameterFactory factory) {
        SharedLocalization localization = factory.context().localization();
        StrictMap<String, RichPageParameter> parameters = new StrictMapImpl<String, RichPageParameter>();
        defineStringParameter(factory, parameters, label, localization.getString("richpages.widget.scripting.genericButton.parameters.label"));
        defineScriptParameter(factory, parameters, sublabel, localization.getString("richpages.widget.scripting.genericButton.parameters.sublabel"));
        defineScriptParameter(factory, parameters, action, localization.getString("richpages.widget.scripting.genericButton.parameters.action"));
        defineStringParameter(factory, parameters, url, localization.getString("richpages.widget.scripting.genericButton.parameters.url"));
        // The two advanced children live inside the composite rather than in the top-level map.
        // The renderer therefore reaches them through the composite by passing useAdvanced = true.
        CompositeParameter advanced = factory.composite(factory.context().localization().getString("richpages.widget.advanced")).collapsedByDefault(true)
                .add(labelColor, factory.string(localization.getString("richpages.widget.scripting.genericButton.parameters.labelColor")).build())
                .add(disabled, factory.script(localization.getString("richpages.widget.scripting.genericButton.parameters.disabled")).build()).build();
        // The literal key "advanced" is repeated in
        // GenericButtonWidgetRenderer.advancedParameters, so the two must change together.
        parameters.put("advanced", advanced);
        return parameters;
    }

    /**
     * Both helpers put a built parameter into the map under the given name. A repeated name would
     * go to the same key in the StrictMap.
     */
    private void defineStringParameter(@NotNull ParameterFactory factory, @NotNull StrictMap<String, RichPageParameter> parameters, @NotNull String name,
            @NotNull String label) {
        parameters.put(name, factory.string(label).build());
    }

    private void defineScriptParameter(@NotNull ParameterFactory factory, @NotNull StrictMap<String, RichPageParameter> parameters, @NotNull String name,
            @NotNull String label) {
        parameters.put(name, factory.script(label).build());
    }

    @Override
    @NotNull
    public String renderHtml(@NotNull RichPageWidgetRenderingContext context) {
        // The style is applied to the context on every call, before the renderer is constructed
        // and reads its parameters.
        context.setInlineBlockStyle();
        return new GenericButtonWidgetRenderer(context).render();
    }

}

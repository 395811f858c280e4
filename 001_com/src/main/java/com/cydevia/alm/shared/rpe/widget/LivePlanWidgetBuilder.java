/*
 * Builds the client-side live plan for a rich page widget. The constructor reads the widget's
 * parameters (dimensions, scope, scale). buildUi then either embeds a LivePlanFlash component into
 * the given page element or, when a dimension failed validation, shows a warning there instead.
 * Either widget replaces whatever the target element held. The class casts to the client
 * implementations of HtmlElement and SharedWidget to reach the underlying GWT objects.
 */
package com.cydevia.alm.shared.rpe.widget;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.html.ClientHtmlElement;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.alm.shared.api.model.rp.parameter.CompositeParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.CustomEnumParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.ScopeParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.StringParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterInternal;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.style.LengthProperty;
import com.cydevia.alm.shared.rpe.MessageLevel;
import com.cydevia.alm.shared.rpe.RpeMessageRenderer;
import com.cydevia.alm.shared.rpe.RpeModel;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.tracker.web.js.internal.liveplan.LivePlanFlash;
import com.cydevia.portal.shared.navigation.IScope;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LivePlanWidgetBuilder extends LivePlanWidgetDimensionsParser {

    @NotNull
    private final HtmlElement widgetElement;
    @NotNull
    private final ReadOnlyStrictMap<String, RichPageParameterInternal> widgetParameters;
    @NotNull
    private final UiContext context;
    @NotNull
    private final LivePlanWidgetDimensionsParser dimensionsParser;

    /**
     * Both are set only by buildUi; livePlan stays null when a dimension error leads to the
     * warning branch.
     */
    private LivePlanFlash livePlan;
    private SharedWidget container;
    /**
     * Set by readDimensions on the first failing dimension; a non-null value selects the warning
     * branch in buildUi.
     */
    @Nullable
    private String errorMessage;
    @Nullable
    private Double height;
    /**
     * Width keeps its unit as a CSS string, while height keeps only the number, which is in pixels
     * because height accepts no other unit.
     */
    @Nullable
    private String width;
    @NotNull
    private final IScope scope;
    private final int scaleDays;

    public LivePlanWidgetBuilder(
            @NotNull RpeModel model,
            @NotNull ReadOnlyStrictMap<String, RichPageParameterInternal> widgetParameters,
            @NotNull HtmlElement widgetElement
    ) {
        super(model.getUiContext());

        this.widgetParameters = widgetParameters;
        this.widgetElement = widgetElement;
        this.context = model.getUiContext();

        dimensionsParser = new LivePlanWidgetDimensionsParser(model.getUiContext());

        // Dimensions are read first, but scope and scale are still read even when a dimension
        // error was recorded, so those parameters must be present either way.
        readDimensions();
        this.scope = getScope();
        this.scaleDays = getScaleDays();
    }

    public void buildUi() {
        if (errorMessage == null) {
            livePlan = LivePlanFlash.forRPWidget(this.scope, scaleDays);
            container = context.create().composite().j2js2SharedWidget(livePlan);

            // An absent dimension leaves the component's own sizing in place.
            if (width != null) {
                container.setStyleProperty("width", width);
            }

            if (height != null) {
                livePlan.setDefinedHeight(height);
            }

            connect(container, widgetElement);

            livePlan.update("HAS_VALUE:plannedStart");
        } else {
            HtmlFragmentBuilder builder = context.createHtmlFragmentBuilderFor().gwt();
            RpeMessageRenderer.renderMessage(MessageLevel.WARNING, builder, ObjectUtils.notNull(errorMessage));
            container = context.create().simple().htmlLabel(builder.toString());
            connect(container, widgetElement);
        }
    }

    private void connect(@NotNull SharedWidget widget, @NotNull HtmlElement widgetElement) {
        Element gwtElement = ((ClientHtmlElement) widgetElement).getElement();
        Widget gwtWidget = ((ClientWidget) widget).getGwtWidget();

        // Adding the widget to the RootPanel attaches it so its GWT event handling is live.
        // Appending its element afterwards moves the DOM node out of the body into the target,
        // whose old children have just been removed.
        RootPanel.get().add(gwtWidget);
        gwtElement.removeAllChildren();
        gwtElement.appendChild(gwtWidget.getElement());
    }

    private void readDimensions() {
        ParameterParseResult widthParseResult = dimensionsParser
                .readWidth(getDimension(LivePlanWidget.width));
        if (!widthParseResult.isSuccessful()) {
            errorMessage = widthParseResult.getErrorMessage();
            return;
        }

        LengthProperty widthValue = widthParseResult.getResult();
        if (widthValue != null) {
            // Example: an entry of 50% yields length 50 followed by the unit type as a string; a
            // bare 300 already had px filled in by the parser.
            this.width =
                    widthValue.getLength() + String.valueOf(ObjectUtils.notNull(widthValue.getUnit()).getType());
        }

        ParameterParseResult heightParseResult = dimensionsParser
                .readHeight(getDimension(LivePlanWidget.height));
        if (!heightParseResult.isSuccessful()) {
            errorMessage = heightParseResult.getErrorMessage();
            return;
        }

        LengthProperty heightValue = heightParseResult.getResult();
        if (heightValue != null) {
            this.height = heightValue.getLength();
        }
    }

    @Nullable
    private String getDimension(@NotNull String parameterName) {
        // Expects the advanced composite and the named string parameter to exist. The returned
        // value may be null when nothing was entered, and the parser accepts that as no dimension.
        StringParameter dimensionParameter = (StringParameter) (
                (CompositeParameter) ObjectUtils.notNull(widgetParameters.get("advanced"))
        ).get(parameterName);

        return ObjectUtils.notNull(dimensionParameter).value();
    }

    @NotNull
    private IScope getScope() {
        // Converts the scope API object to the older IScope that LivePlanFlash.forRPWidget takes.
        return ((ScopeImpl) ((ScopeParameter) ObjectUtils.notNull(widgetParameters.get(LivePlanWidget.scope))).scope()).getOldScope();
    }

    private int getScaleDays() {
        CustomEnumParameter scaleDaysParameter = (CustomEnumParameter) ObjectUtils.notNull(widgetParameters.get(LivePlanWidget.scale));

        // Example: 7days returns 7, 1day returns 1, and 2days or any unknown value falls to the
        // default of 2.
        switch (ObjectUtils.notNull(scaleDaysParameter.singleValue())) {
            case LivePlanWidget.scale1day:
                return 1;
            case LivePlanWidget.scale7days:
                return 7;
            default:
                return 2;
        }
    }

}

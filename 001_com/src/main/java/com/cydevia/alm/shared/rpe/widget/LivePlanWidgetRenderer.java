/*
 * Produces the live plan widget's HTML for the rich page rendering context, and that HTML is
 * always a warning. The constructor validates the width and height parameters with
 * LivePlanWidgetDimensionsParser. render shows the first dimension error if there is one, and
 * otherwise a fixed edit-mode notice. The parsed lengths are discarded; only the error message is
 * kept.
 */
package com.cydevia.alm.shared.rpe.widget;

import com.cydevia.alm.shared.api.model.rp.parameter.CompositeParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.StringParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LivePlanWidgetRenderer {

    @NotNull
    private LivePlanWidgetDimensionsParser dimensionsParser;
    @NotNull
    private final RichPageWidgetRenderingContext context;

    private String warningMessage;

    public LivePlanWidgetRenderer(@NotNull RichPageWidgetRenderingContext context) {
        this.context = context;
        dimensionsParser = new LivePlanWidgetDimensionsParser(context.sharedContext());
        readDimensions();
    }

    /**
     * Width is checked before height and reading stops at the first failure, so only one message
     * is kept even if both are wrong.
     */
    private void readDimensions() {
        LivePlanWidgetDimensionsParser.ParameterParseResult widthParseResult = dimensionsParser
                .readWidth(getDimension(LivePlanWidget.width));
        if (!widthParseResult.isSuccessful()) {
            warningMessage = widthParseResult.getErrorMessage();
            return;
        }

        LivePlanWidgetDimensionsParser.ParameterParseResult heightParseResult = dimensionsParser
                .readHeight(getDimension(LivePlanWidget.height));
        if (!heightParseResult.isSuccessful()) {
            warningMessage = heightParseResult.getErrorMessage();
            return;
        }
    }

    @Nullable
    private String getDimension(@NotNull String parameterName) {
        // The same lookup as in LivePlanWidgetBuilder, here through the rendering context; the
        // advanced composite and the named parameter must exist.
        StringParameter dimensionParameter = (StringParameter) (
                (CompositeParameter) ObjectUtils.notNull(context.parameter("advanced"))
        ).get(parameterName);

        return ObjectUtils.notNull(dimensionParameter).value();
    }

    @NotNull
    public String render() {
        if (warningMessage != null) {
            return context.renderWarning(warningMessage);
        }

        return context.renderWarning(context.localization().getString("richpages.widget.livePlan.warning.edit.mode"));
    }

}

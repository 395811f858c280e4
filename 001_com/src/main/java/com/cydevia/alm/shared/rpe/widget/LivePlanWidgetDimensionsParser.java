/*
 * Validates the free-text width and height of the live plan widget, turns them into LengthProperty
 * values and reports failures as localized messages. Each dimension has a ParameterDefinition
 * holding its allowed units, default unit and two messages. readLengthProperty applies the same
 * rules to both: empty input is fine, a given unit must be allowed, the length must be positive,
 * and a missing unit becomes pixels. Results come back as ParameterParseResult, where a null
 * result with no error means nothing was entered.
 */
package com.cydevia.alm.shared.rpe.widget;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.style.LengthProperty;
import com.cydevia.alm.shared.html.style.Unit;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LivePlanWidgetDimensionsParser {

    @NotNull
    private final ParameterDefinition widthParameterDefinition;

    @NotNull
    private final ParameterDefinition heightParameterDefinition;

    public LivePlanWidgetDimensionsParser(@NotNull SharedContext context) {
        // Width accepts pixels and percent; height keeps the definition's default list, which is
        // pixels only.
        widthParameterDefinition = new ParameterDefinition(
                context.localization().getString("richpages.widget.livePlan.warning.invaild.width"),
                context.localization().getString("richpages.widget.warning.badUnitsOfWidth")
        ).setValidUnits(new StrictListImpl<>(Unit.PX, Unit.PCT));

        heightParameterDefinition = new ParameterDefinition(
                context.localization().getString("richpages.widget.livePlan.warning.invaild.height"),
                context.localization().getString("richpages.widget.warning.badUnitsOfHeight")
        );
    }

    @NotNull
    public ParameterParseResult readWidth(@Nullable String value) {
        return readLengthProperty(widthParameterDefinition, value);
    }

    @NotNull
    public ParameterParseResult readHeight(@Nullable String value) {
        return readLengthProperty(heightParameterDefinition, value);
    }

    @NotNull
    private ParameterParseResult readLengthProperty(
            @NotNull ParameterDefinition parameterDefinition,
            @Nullable String value
    ) {
        // Null, empty or whitespace-only input counts as success with a null result, so callers
        // leave that dimension unset.
        if (!StringUtils.isEmptyTrimmed(value)) {
            LengthProperty lengthProperty = LengthProperty.createByValue(ObjectUtils.notNull(value));
            Unit unit = lengthProperty.getUnit();

            // The unit check comes before the length check, so 0% for height reports bad units
            // rather than a bad value.
            if (unit != null && !parameterDefinition.validUnits.contains(unit)) {
                return ParameterParseResult.error(parameterDefinition.invalidUnitMessage);
            }

            Double length = lengthProperty.getLength();
            // Written as not greater than zero so that zero, negative and NaN lengths all fail;
            // for example, -5px or 0 gives the invalid-value message.
            if (length == null || !(length > 0d)) {
                return ParameterParseResult.error(parameterDefinition.invalidValueMessage);
            }

            // A unitless number is rewritten in the default unit, so 300 becomes 300 px.
            if (unit == null) {
                lengthProperty.setValue(
                        length,
                        parameterDefinition.defaultUnit
                );
            }

            return ParameterParseResult.success(lengthProperty);
        }

        return ParameterParseResult.success(null);
    }

    /**
     * Success is defined only by a null error message, so callers must check isSuccessful before
     * using getResult.
     */
    public static class ParameterParseResult {

        @Nullable
        private final LengthProperty result;
        @Nullable
        private final String errorMessage;

        private ParameterParseResult(@Nullable String errorMessage, @Nullable LengthProperty result) {
            this.errorMessage = errorMessage;
            this.result = result;
        }

        private static ParameterParseResult success(@Nullable LengthProperty result) {
            return new ParameterParseResult(null, result);
        }

        private static ParameterParseResult error(@Nullable String errorMessage) {
            return new ParameterParseResult(errorMessage, null);
        }

        public LengthProperty getResult() {
            return result;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public boolean isSuccessful() {
            return errorMessage == null;
        }
    }

    private static class ParameterDefinition {

        @NotNull
        private Unit defaultUnit = Unit.PX;
        /**
         * The default allowed units are pixels only; setValidUnits replaces the list rather than
         * adding to it.
         */
        @NotNull
        private StrictList<Unit> validUnits = new StrictListImpl<>(Unit.PX);
        @NotNull
        private String invalidValueMessage;
        @NotNull
        private String invalidUnitMessage;

        public ParameterDefinition(@NotNull String invalidValueMessage, @NotNull String invalidUnitMessage) {
            this.invalidValueMessage = invalidValueMessage;
            this.invalidUnitMessage = invalidUnitMessage;
        }

        public ParameterDefinition setValidUnits(@NotNull StrictList<Unit> validUnits) {
            this.validUnits = validUnits;
            return this;
        }
    }

}

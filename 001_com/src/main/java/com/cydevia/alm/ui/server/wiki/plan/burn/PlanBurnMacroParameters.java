/*
 * Parses and validates the plan burn macro's parameters. The constructor registers each parameter,
 * with its default, in the inherited list. validate adds a cross-check between scale and base date
 * on top of the inherited per-parameter checks, and the getters return the parsed values for
 * rendering. The plan comes from the macro's default parameter and the others from named ones.
 */
package com.cydevia.alm.ui.server.wiki.plan.burn;

import com.cydevia.alm.shared.api.model.plan.internal.InternalPlan;
import com.cydevia.alm.shared.api.model.rp.parameter.ScaleType;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.ui.server.wiki.macro.AbstractMacroParameters;
import com.cydevia.alm.ui.server.wiki.macro.MacroContext;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacro;
import com.cydevia.alm.ui.server.wiki.macro.parameters.MacroParameter;
import com.cydevia.alm.ui.server.wiki.macro.parameters.PlanParameterRequired;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlanBurnMacroParameters extends AbstractMacroParameters {
    
    /**
     * Defaults used when width, height or base date are not given. The default base date 1 is the
     * only value the default day scale accepts.
     */
    public static final int DEFAULT_WIDTH = 400;
    public static final int DEFAULT_HEIGHT = 300;
    public static final int DEFAULT_BASE_DATE = 1;

    @NotNull
    private final PlanParameterRequired planParameter;
    @NotNull
    private final MacroParameter<Integer> widthParameter;
    @NotNull
    private final MacroParameter<Integer> heightParameter;
    @NotNull
    private final MacroParameter<ScaleType> scaleParameter;
    @NotNull
    private final MacroParameter<Integer> baseDateParameter;
    @NotNull
    private final MacroParameter<String> labelParameter;
    @NotNull
    private final MacroParameter<String> yaxisParameter;
    
    public PlanBurnMacroParameters(MacroContext context, PlainMacro plainMacro) {
        super(context, plainMacro);
        
        parameters.add(planParameter = parameterFactory.planParameterRequired(parametersAccessor.getDefaultParameter("plan"), true));
        parameters.add(widthParameter = parameterFactory.positiveIntegerParameter(parametersAccessor.getParameter("width"), DEFAULT_WIDTH));
        parameters.add(heightParameter = parameterFactory.positiveIntegerParameter(parametersAccessor.getParameter("height"), DEFAULT_HEIGHT));
        parameters.add(scaleParameter = parameterFactory.javaEnumParameter(parametersAccessor.getParameter("scale"), ScaleType.class, ScaleType.day));
        parameters.add(baseDateParameter = parameterFactory.positiveIntegerParameter(parametersAccessor.getParameter("baseDate"), DEFAULT_BASE_DATE));
        parameters.add(labelParameter = parameterFactory.stringParameter(parametersAccessor.getParameter("label"), null));
        parameters.add(yaxisParameter = parameterFactory.stringParameter(parametersAccessor.getParameter("yAxisName"), null));
    }

    @Override
    @NotNull
    public Map<String, String> validate() {
        Map<String, String> errors = super.validate();

        // The base date check runs only when scale and base date both parsed without errors, so
        // validateBaseDate can read both values. Its message is stored under the baseDate key.
        if (!errors.containsKey("scale") && !errors.containsKey("baseDate")) {
            String error = validateBaseDate();
            if (error != null) {
                errors.put("baseDate", error);
            }
        }
        return errors;
    }

    /**
     * Returns a localized error or null. Day scale accepts only 1, week scale at most 7 and month
     * scale at most 31; for example, week with baseDate 9 fails while week with 7 passes. Other
     * scale values are not checked.
     */
    @Nullable
    private String validateBaseDate() {
        ScaleType scale = scaleParameter.getValue();
        int baseDate = ObjectUtils.notNull(baseDateParameter.getValue());
        
        switch (scale) {
        case day:
            if (baseDate != 1) {
                return localization().getString("macro.plan-burn.validation.baseDateConditionForDay");
            }
            break;
        case week:
            if (baseDate > 7) {
                return localization().getString("macro.plan-burn.validation.baseDateConditionForWeek");
            }
            break;
        case month:
            if (baseDate > 31) {
                return localization().getString("macro.plan-burn.validation.baseDateConditionForMonth");
            }
            break;
        default:
            break;
        }
        
        return null;
    }

    @NotNull
    public IPlan getPlan() {
        return planParameter.getPlan();
    }

    @NotNull
    public InternalPlan getPlanNewApi() {
        return planParameter.getNewApi();
    }
    
    /**
     * Delegates to the plan parameter, and AbstractPlanBurnMacro reports this as its permission
     * check.
     */
    public boolean hasPermissions() {
        return planParameter.hasPermissions();
    }

    public int getWidth() {
        return ObjectUtils.notNull(widthParameter.getValue());
    }

    public int getHeight() {
        return ObjectUtils.notNull(heightParameter.getValue());
    }

    @NotNull
    public ScaleType getScale() {
        return scaleParameter.getRequiredValue();
    }

    public int getBaseDate() {
        return ObjectUtils.notNull(baseDateParameter.getValue());
    }

    /**
     * Null when no label was given; BurnChartBuilder escapes it for the chart title.
     */
    @Nullable
    public String getLabel() {
        return labelParameter.getValue();
    }
    
    /**
     * Read from the yAxisName parameter and used, escaped, as the y axis title.
     */
    @Nullable
    public String getYAxis() {
        return yaxisParameter.getValue();
    }
    
}

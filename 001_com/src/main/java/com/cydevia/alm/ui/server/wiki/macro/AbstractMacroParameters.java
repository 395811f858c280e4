/*
 * Base for a macro's typed parameter set. Subclasses look up raw parameters through
 * parametersAccessor, wrap them via parameterFactory and append them to parameters. validate then
 * reports errors per parameter name, plus one for every raw parameter the subclass never looked
 * up, so all lookups must happen before validate runs. getMap turns the list back into
 * name-to-string pairs, and localization supplies messages from the UI context.
 */
package com.cydevia.alm.ui.server.wiki.macro;

import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.ui.server.wiki.macro.parameters.MacroParameter;
import com.cydevia.alm.ui.server.wiki.macro.parameters.MacroParameterFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractMacroParameters {

    @NotNull protected final List<MacroParameter> parameters = new ArrayList<>();

    @NotNull protected final MacroContext context;

    @NotNull protected final MacroParametersAccessor parametersAccessor;

    @NotNull protected final MacroParameterFactory parameterFactory;

    public AbstractMacroParameters(@NotNull MacroContext context, @NotNull PlainMacro plainMacro) {
        this.context = context;
        this.parameterFactory = new MacroParameterFactory(context);
        this.parametersAccessor = new MacroParametersAccessor(plainMacro);
    }

    /**
     * Errors are keyed by parameter name in list order. The unnamed default parameter is keyed by
     * a localized label instead of an empty name.
     */
    @NotNull
    public Map<String, String> validate() {
        Map<String, String> errors = new LinkedHashMap<>();

        for (MacroParameter parameter : parameters) {
            String paramName = getParameterName(parameter);
            for (MacroValidationError macroValidationStatus : parameter.validate().getErrors()) {
                putError(errors, paramName, macroValidationStatus.getMessage());
            }
        }

        // Unknown parameters use put rather than putError, so their single message replaces any
        // earlier entry under the same name.
        List<PlainMacroParameter> unknownParameters = parametersAccessor.getUnknownParameters();
        for (PlainMacroParameter plainMacroParameter : unknownParameters) {
            errors.put(plainMacroParameter.getName(), localization().getString("macro.validation.parameterIsNotSuitable"));
        }

        return errors;
    }

    @NotNull
    private String getParameterName(@NotNull MacroParameter parameter) {
        String paramName = parameter.getName();
        return "".equals(paramName) ? localization().getString("macro.validation.defaultParameter") : paramName;
    }

    /**
     * Appends to an existing message with a newline, so two errors "a" and "b" for "query" end up
     * as "a\nb".
     */
    private static void putError(@NotNull Map<String, String> errors, @NotNull String paramName, @NotNull String errorMessage){
        String message = errors.containsKey(paramName) ? new StringBuilder(errors.get(paramName)).append("\n").append(errorMessage).toString() : errorMessage;
        errors.put(paramName, message);
    }

    @NotNull
    public SharedLocalization localization() {
        return context.getUiContext().localization();
    }

    @NotNull
    public Map<String, String> getMap() {
        Map<String, String> map = new LinkedHashMap<>();
        for (MacroParameter parameter : parameters) {
            String name = parameter.getName();
            String stringValue = parameter.getStringValue();
            // The unnamed default parameter is stored under the subclass's twin name when one is
            // given; otherwise it stays under the empty name.
            if ("".equals(parameter.getName()) && getDefaultParameterTwinName() != null) {
                name = getDefaultParameterTwinName();
            }
            map.put(name, stringValue);
        }
        return map;
    }

    /**
     * Subclasses override this to name the parameter that the unnamed default one stands for. The
     * null default leaves getMap keys unchanged.
     */
    @Nullable
    protected String getDefaultParameterTwinName() {
        return null;
    }

    @NotNull
    protected String getDefaultParameterLabel() {
        return localization().getString("macro.validation.defaultParameter");
    }
}

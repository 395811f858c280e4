/*
 * Builds typed macro parameters, each pairing a PlainMacroParameter with the one MacroContext this
 * factory holds, a converter chosen by value type and zero or more validators. Optional variants
 * hand their default value to the converter. Most Required variants pass no default and add a
 * RequiredParameterValidator instead; the map variant uses RequiredNonEmptyMapValidator for this.
 * Every parameter that names a persisted object (document, plan, test run, project, project group)
 * gets a ResolvablePObjectValidator. The plan, test run, project and project-group classes have
 * package-private constructors, so code outside this package builds them through this factory.
 */
package com.cydevia.alm.ui.server.wiki.macro.parameters;

import com.cydevia.alm.ui.server.wiki.macro.MacroContext;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter;
import com.cydevia.alm.ui.server.wiki.macro.parameters.converters.BooleanConverter;
import com.cydevia.alm.ui.server.wiki.macro.parameters.converters.IntegerConverter;
import com.cydevia.alm.ui.server.wiki.macro.parameters.converters.JavaEnumConverter;
import com.cydevia.alm.ui.server.wiki.macro.parameters.converters.ListConverter;
import com.cydevia.alm.ui.server.wiki.macro.parameters.converters.StringConverter;
import com.cydevia.alm.ui.server.wiki.macro.parameters.converters.StringMapConverter;
import com.cydevia.alm.ui.server.wiki.macro.parameters.validators.ListValidator;
import com.cydevia.alm.ui.server.wiki.macro.parameters.validators.NonnegativeIntegerValidator;
import com.cydevia.alm.ui.server.wiki.macro.parameters.validators.PositiveIntegerValidator;
import com.cydevia.alm.ui.server.wiki.macro.parameters.validators.RequiredNonEmptyMapValidator;
import com.cydevia.alm.ui.server.wiki.macro.parameters.validators.RequiredParameterValidator;
import com.cydevia.alm.ui.server.wiki.macro.parameters.validators.ResolvablePObjectValidator;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MacroParameterFactory {

    /**
     * Shared by every parameter, converter and validator this factory creates, so all of them work
     * against the same macro context.
     */
    @NotNull
    private final MacroContext context;

    public MacroParameterFactory(@NotNull MacroContext context) {
        this.context = context;
    }

    /**
     * A new validator is built on each call because each one is bound to the parameter it checks;
     * resolvableValidator below works the same way.
     */
    @NotNull
    private RequiredParameterValidator requiredValidator(@NotNull PlainMacroParameter parameter) {
        return new RequiredParameterValidator(context, parameter);
    }

    @NotNull
    private ResolvablePObjectValidator resolvableValidator(@NotNull PlainMacroParameter parameter) {
        return new ResolvablePObjectValidator(context, parameter);
    }

    /**
     * The default is handed only to the converter and no validator is attached, so nothing here
     * rejects a missing or null value.
     */
    @NotNull
    public MacroParameter<Boolean> booleanParameter(@NotNull PlainMacroParameter parameter, @Nullable Boolean defaultValue) {
        return new MacroParameter<Boolean>(parameter, context, new BooleanConverter(context, defaultValue));
    }

    /**
     * Passes a null default and attaches the required check, so there is no default for a missing
     * value to fall back on.
     */
    @NotNull
    public MacroParameter<Boolean> booleanParameterRequired(@NotNull PlainMacroParameter parameter) {
        return new MacroParameter<Boolean>(parameter, context, new BooleanConverter(context, null), requiredValidator(parameter));
    }

    /**
     * The default is given as an option id string, not as an IEnumOption, and both the enumeration
     * and the default may be null.
     */
    @NotNull
    public MacroParameter<IEnumOption> enumParameter(@NotNull PlainMacroParameter parameter, @Nullable IEnumeration enumeration, @Nullable String defaultValueId) {
        return new EnumParameter(parameter, context, enumeration, defaultValueId);
    }

    @NotNull
    public MacroParameter<IEnumOption> enumParameterRequired(@NotNull PlainMacroParameter parameter, @Nullable IEnumeration enumeration) {
        return new EnumParameter(parameter, context, enumeration, null, requiredValidator(parameter));
    }

    /**
     * The Class<E> token is needed because E is erased at runtime; the converter receives it
     * together with the default constant.
     */
    @NotNull
    public <E extends Enum<E>> MacroParameter<E> javaEnumParameter(@NotNull PlainMacroParameter parameter, @NotNull final Class<E> enumeration, @Nullable final E defaultValue) {
        return new MacroParameter<E>(parameter, context, new JavaEnumConverter<E>(context, enumeration, defaultValue));
    }

    @NotNull
    public <E extends Enum<E>> MacroParameter<E> javaEnumParameterRequired(@NotNull PlainMacroParameter parameter, @NotNull final Class<E> enumeration) {
        return new MacroParameter<E>(parameter, context, new JavaEnumConverter<E>(context, enumeration, null), requiredValidator(parameter));
    }

    @NotNull
    public MacroParameter<Integer> integerParameter(@NotNull PlainMacroParameter parameter, @Nullable Integer defaultValue) {
        return new MacroParameter<Integer>(parameter, context, new IntegerConverter(context, defaultValue));
    }

    @NotNull
    public MacroParameter<Integer> integerParameterRequired(@NotNull PlainMacroParameter parameter) {
        return new MacroParameter<Integer>(parameter, context, new IntegerConverter(context, null), requiredValidator(parameter));
    }

    /**
     * The range validator is attached even when a default is given, so an explicit value is still
     * checked.
     */
    @NotNull
    public MacroParameter<Integer> nonnegativeIntegerParameter(@NotNull PlainMacroParameter parameter, @Nullable Integer defaultValue) {
        return new MacroParameter<Integer>(parameter, context, new IntegerConverter(context, defaultValue), new NonnegativeIntegerValidator(context, parameter));
    }

    @NotNull
    public MacroParameter<Integer> nonnegativeIntegerParameterRequired(@NotNull PlainMacroParameter parameter) {
        // The required check comes first and the range check second; every Required variant here
        // that adds a second validator uses this order.
        return new MacroParameter<Integer>(parameter, context, new IntegerConverter(context, null), requiredValidator(parameter), new NonnegativeIntegerValidator(context, parameter));
    }

    @NotNull
    public MacroParameter<Integer> positiveIntegerParameter(@NotNull PlainMacroParameter parameter, @Nullable Integer defaultValue) {
        return new MacroParameter<Integer>(parameter, context, new IntegerConverter(context, defaultValue), new PositiveIntegerValidator(context, parameter));
    }

    @NotNull
    public MacroParameter<Integer> positiveIntegerParameterRequired(@NotNull PlainMacroParameter parameter) {
        return new MacroParameter<Integer>(parameter, context, new IntegerConverter(context, null), requiredValidator(parameter), new PositiveIntegerValidator(context, parameter));
    }

    /**
     * Shorthand for a string parameter with a null default.
     */
    @NotNull
    public MacroParameter<String> stringParameter(@NotNull PlainMacroParameter parameter) {
        return stringParameter(parameter, null);
    }

    @NotNull
    public MacroParameter<String> stringParameter(@NotNull PlainMacroParameter parameter, @Nullable String defaultValue) {
        return new MacroParameter<String>(parameter, context, new StringConverter(context, defaultValue));
    }

    @NotNull
    public MacroParameter<String> stringParameterRequired(@NotNull PlainMacroParameter parameter) {
        return new MacroParameter<String>(parameter, context, new StringConverter(context, null), requiredValidator(parameter));
    }

    /**
     * possibleValues may be null and goes to ListValidator, which is attached in both the optional
     * and the required form, so the list check runs even when a default is used.
     */
    @NotNull
    public MacroParameter<List<String>> stringListParameter(@NotNull PlainMacroParameter parameter, @Nullable Set<String> possibleValues, @Nullable List<String> defaultValue) {
        return new MacroParameter<List<String>>(parameter, context, new ListConverter(context, defaultValue), new ListValidator(context, parameter, possibleValues));
    }

    @NotNull
    public MacroParameter<List<String>> stringListParameterRequired(@NotNull PlainMacroParameter parameter, @Nullable Set<String> possibleValues) {
        return new MacroParameter<List<String>>(parameter, context, new ListConverter(context, null), requiredValidator(parameter), new ListValidator(context, parameter, possibleValues));
    }

    @NotNull
    public MacroParameter<Map<String, List<String>>> stringToStringListParameter(@NotNull PlainMacroParameter parameter, @Nullable Map<String, List<String>> defaultValue) {
        return new MacroParameter<Map<String, List<String>>>(parameter, context, new StringMapConverter(context, defaultValue));
    }

    /**
     * This is the only Required variant that uses RequiredNonEmptyMapValidator in place of the
     * generic required check, and it is the map's sole validator.
     */
    @NotNull
    public MacroParameter<Map<String, List<String>>> stringToStringListParameterRequired(@NotNull PlainMacroParameter parameter) {
        return new MacroParameter<Map<String, List<String>>>(parameter, context, new StringMapConverter(context, null),  new RequiredNonEmptyMapValidator(context, parameter));
    }

    /**
     * Documents have no required form; projectId may be null and is passed on to
     * DocumentParameter, and only the resolvable check is attached.
     */
    @NotNull
    public DocumentParameter documentParameter(@NotNull PlainMacroParameter parameter, @Nullable String projectId) {
        return new DocumentParameter(parameter, context, projectId, resolvableValidator(parameter));
    }

    /**
     * Takes a useCurrentAsDefault flag for PlanConverter in place of a default value, so even the
     * required form below keeps this flag.
     */
    @NotNull
    public PlanParameter planParameter(@NotNull PlainMacroParameter parameter, boolean useCurrentAsDefault) {
        return new PlanParameter(parameter, context, useCurrentAsDefault, resolvableValidator(parameter));
    }

    /**
     * Returns PlanParameterRequired, whose getters declare non-null results, and attaches the
     * required check before the resolvable one.
     */
    @NotNull
    public PlanParameterRequired planParameterRequired(@NotNull PlainMacroParameter parameter, boolean useCurrentAsDefault) {
        return new PlanParameterRequired(parameter, context, useCurrentAsDefault, requiredValidator(parameter), resolvableValidator(parameter));
    }

    @NotNull
    public TestRunParameter testRunParameter(@NotNull PlainMacroParameter parameter) {
        return new TestRunParameter(parameter, context, resolvableValidator(parameter));
    }

    @NotNull
    public TestRunParameter testRunParameterRequired(@NotNull PlainMacroParameter parameter) {
        return new TestRunParameter(parameter, context, requiredValidator(parameter), resolvableValidator(parameter));
    }

    @NotNull
    public ProjectParameter projectParameter(@NotNull PlainMacroParameter parameter) {
        return new ProjectParameter(parameter, context, resolvableValidator(parameter));
    }

    @NotNull
    public ProjectParameter projectParameterRequired(@NotNull PlainMacroParameter parameter) {
        return new ProjectParameter(parameter, context, requiredValidator(parameter), resolvableValidator(parameter));
    }

    @NotNull
    public ProjectGroupParameter projectGroupParameter(@NotNull PlainMacroParameter parameter) {
        return new ProjectGroupParameter(parameter, context, resolvableValidator(parameter));
    }

    @NotNull
    public ProjectGroupParameter projectGroupParameterRequired(@NotNull PlainMacroParameter parameter) {
        return new ProjectGroupParameter(parameter, context, requiredValidator(parameter), resolvableValidator(parameter));
    }

}

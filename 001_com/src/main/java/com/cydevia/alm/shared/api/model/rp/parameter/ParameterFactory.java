/*
 * Declares one entry point per parameter kind. Each method takes the parameter name and returns
 * that kind's Builder, which the caller configures and then finishes with build() from
 * RichPageParameter.Builder. The factory also exposes the SharedContext it works in.
 */
package com.cydevia.alm.shared.api.model.rp.parameter;

import com.cydevia.alm.shared.api.SharedContext;

import org.jetbrains.annotations.NotNull;

public interface ParameterFactory {

    @NotNull SharedContext context();

    @NotNull StringParameter.Builder string(@NotNull String name);

    @NotNull IntegerParameter.Builder integer(@NotNull String name);

    @NotNull BooleanParameter.Builder bool(@NotNull String name);

    /**
     * Needs a second string, enumName, next to the parameter name.
     */
    @NotNull EnumParameter.Builder enumeration(@NotNull String name, @NotNull String enumName);

    @NotNull ScriptParameter.Builder script(@NotNull String name);

    @NotNull DataSetParameter.Builder dataSet(@NotNull String name);

    @NotNull DateParameter.Builder date(@NotNull String name);

    @NotNull TimeAxisParameter.Builder timeAxis(@NotNull String name);

    @NotNull IntervalFieldParameter.Builder intervalField(@NotNull String name);

    @NotNull SeparateByParameter.Builder separateBy(@NotNull String name);

    @NotNull FieldsParameter.Builder fields(@NotNull String name);

    @NotNull SortingParameter.Builder sorting(@NotNull String name);

    @NotNull CompositeParameter.Builder composite(@NotNull String name);

    @NotNull ObjectSelectorParameter.Builder objectSelector(@NotNull String name);

    @NotNull TimeAxisScaleParameter.Builder timeAxisScale(@NotNull String name);

    /**
     * The prototype's type T becomes the element type of the returned MultiParameter.Builder.
     */
    @NotNull <T extends RichPageParameter> MultiParameter.Builder<T> multi(@NotNull String name, @NotNull T prototype);

    @NotNull CustomEnumParameter.Builder customEnum(@NotNull String name);

    ScopeParameter.Builder scope(@NotNull String name);
}

/*
 * Hands out a new builder for each kind of rich-page parameter, with one factory method per kind,
 * each taking the label the parameter will carry. The UI context and scope given at construction
 * are held for the factory's lifetime and passed on only where a builder needs them: the scope to
 * the enumeration and object-selector builders, and the context to the time-axis builder and to
 * callers through context(). Each call creates a fresh builder with `new`, so nothing is cached or
 * shared between two calls. The caller configures the returned builder and obtains the parameter
 * from it.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.rp.parameter.BooleanParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.CompositeParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.CustomEnumParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.DataSetParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.DateParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.EnumParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.FieldsParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.IntegerParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.IntervalFieldParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.MultiParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.ObjectSelectorParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.ParameterFactory;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.ScopeParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.ScriptParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.SeparateByParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.SortingParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.StringParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.TimeAxisParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.TimeAxisScaleParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset.DataSetParameterBuilder;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset.FieldsParameterImpl;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset.IntervalFieldParameterImpl;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset.ScopeParameterImpl;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset.SeparateByParameterImpl;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset.SortingParameterImpl;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.date.DateParameterImpl;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.date.TimeAxisParameterBuilder;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.date.TimeAxisScaleParameterImpl;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.enumeration.CustomEnumParameterImpl;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.enumeration.EnumParameterBuilder;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.object.ObjectSelectorParameterBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * Each method returns the builder interface, so callers never see the concrete parameter classes
 * that are instantiated here.
 */
public class ParameterFactoryImpl implements ParameterFactory {
    /**
     * Returned as is by context() and passed to the time-axis builder; no other builder receives
     * it.
     */
    @NotNull
    private final UiContext context;
    /**
     * Passed to the enumeration and object-selector builders, which receive it together with their
     * other arguments.
     */
    @NotNull
    private final Scope scope;
    
    public ParameterFactoryImpl(@NotNull UiContext context, @NotNull Scope scope) {
        this.context = context;
        this.scope = scope;
    }

    @Override
    @NotNull
    public UiContext context() {
        return context;
    }

    @Override
    @NotNull
    public StringParameter.Builder string(@NotNull String label) {
        return new StringParameterImpl.Builder(label);
    }

    @Override
    @NotNull
    public IntegerParameter.Builder integer(@NotNull String label) {
        return new IntegerParameterImpl.Builder(label);
    }

    @Override
    @NotNull
    public BooleanParameter.Builder bool(@NotNull String label) {
        return new BooleanParameterImpl.Builder(label);
    }

    @Override
    @NotNull
    public EnumParameter.Builder enumeration(@NotNull String label, @NotNull String enumId) {
        // Besides the label, the builder gets the id of the enumeration whose options it offers,
        // plus the factory's scope.
        return new EnumParameterBuilder(label, enumId, scope);
    }

    @Override
    @NotNull
    public ScriptParameter.Builder script(@NotNull String label) {
        return new ScriptParameterImpl.Builder(label);
    }

    @Override
    @NotNull
    public DataSetParameter.Builder dataSet(@NotNull String label) {
        return new DataSetParameterBuilder(label);
    }

    @Override
    @NotNull
    public DateParameter.Builder date(@NotNull String label) {
        return new DateParameterImpl.Builder(label);
    }

    @Override
    @NotNull
    public TimeAxisParameter.Builder timeAxis(@NotNull String label) {
        // The only builder here that is given the UI context.
        return new TimeAxisParameterBuilder(label, context);
    }

    @Override
    @NotNull
    public IntervalFieldParameter.Builder intervalField(@NotNull String label) {
        return new IntervalFieldParameterImpl.Builder(label);
    }

    @Override
    @NotNull
    public FieldsParameter.Builder fields(@NotNull String label) {
        return new FieldsParameterImpl.Builder(label);
    }

    @Override
    @NotNull
    public SeparateByParameter.Builder separateBy(@NotNull String label) {
        return new SeparateByParameterImpl.Builder(label);
    }

    @Override
    @NotNull
    public SortingParameter.Builder sorting(@NotNull String label) {
        return new SortingParameterImpl.Builder(label);
    }

    @Override
    @NotNull
    public CompositeParameter.Builder composite(@NotNull String label) {
        return new CompositeParameterImpl.Builder(label);
    }

    @Override
    @NotNull
    public ObjectSelectorParameter.Builder objectSelector(@NotNull String label) {
        // Gets the factory's scope as well as the label.
        return new ObjectSelectorParameterBuilder(label, scope);
    }

    @Override
    @NotNull
    public <T extends RichPageParameter> MultiParameter.Builder<T> multi(@NotNull String label, @NotNull T elementDefinition) {
        // elementDefinition is cast to ParameterImplBase, so it must be a parameter built from
        // this implementation family; any other RichPageParameter implementation makes the cast
        // throw ClassCastException before a builder exists.
        return new MultiParameterImpl.Builder(label, (ParameterImplBase)elementDefinition);
    }

    @Override
    @NotNull
    public TimeAxisScaleParameter.Builder timeAxisScale(@NotNull String label) {
        return new TimeAxisScaleParameterImpl.Builder(label);
    }

    @Override
    @NotNull
    public CustomEnumParameter.Builder customEnum(@NotNull String label) {
        return new CustomEnumParameterImpl.Builder(label);
    }

    @Override
    @NotNull
    public ScopeParameter.Builder scope(@NotNull String label) {
        // This method shares its name with the scope field but does not use it:
        // ScopeParameterImpl.Builder receives only the label.
        return new ScopeParameterImpl.Builder(label);
    }
}

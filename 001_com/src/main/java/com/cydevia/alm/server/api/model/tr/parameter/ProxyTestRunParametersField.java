/*
 * Exposes a test run's parameters as a name-sorted iterable of resolved name/value pairs, together
 * with the run's parameter definitions. getIterable takes the run's parameters-and-definitions
 * struct, builds one ProxyTestParameter per definition with its value matched by name from the
 * struct's parameter list, sorts them and wraps them lazily. value and definitions go through the
 * run's test parameters manager, a separate path from iteration.
 */
package com.cydevia.alm.server.api.model.tr.parameter;

import com.cydevia.alm.server.api.model.fields.ProxyIterableField;
import com.cydevia.alm.shared.api.model.RendererOfIterable;
import com.cydevia.alm.shared.api.model.internal.RendererOfIterableImpl;
import com.cydevia.alm.shared.api.model.parameter.Parameter;
import com.cydevia.alm.shared.api.model.parameter.ParameterDefinition;
import com.cydevia.alm.shared.api.model.parameter.ParametersAndDefinitionsField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.LazyWrappingIterable;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.parameters.IParameterDefinition;
import com.cydevia.alm.tracker.model.parameters.IParameterDefinitionStruct;
import com.cydevia.alm.tracker.model.parameters.IParameterStruct;
import com.cydevia.alm.tracker.model.parameters.IParametersAndDefinitionsStruct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyTestRunParametersField extends ProxyIterableField<ITestRun, Parameter<?>> implements ParametersAndDefinitionsField {

    public ProxyTestRunParametersField(@NotNull String id, @NotNull ITestRun object, @NotNull InternalReadOnlyTransaction transaction) {
        super(id, object, transaction);
    }

    @NotNull
    @Override
    protected IterableWithSize<Parameter<?>> getIterable() {
        IParametersAndDefinitionsStruct testParameters = this.object.getTestParameters();
        List<ProxyTestParameter> parameters = new ArrayList<ProxyTestParameter>();
        // A run without the struct gives an empty iterable, not an error.
        if (testParameters != null) {
            // Entries follow the definitions: a value with no matching definition is left out, and
            // a definition with no value gets a null value.
            for (IParameterDefinitionStruct def : testParameters.getParameterDefinitions()) {
                {
                    String key = def.getName();
                    Object value = getParamValue(testParameters.getParameters(), key);
                    parameters.add(new ProxyTestParameter(key, value, this.transaction));
                }
            }
        }

        // Sorting makes the order independent of definition order, e.g. definitions "os",
        // "browser" iterate as "browser", "os"; String.compareTo puts uppercase before lowercase.
        Collections.sort(parameters, new Comparator<ProxyTestParameter>() {
            @Override
            public int compare(ProxyTestParameter o1, ProxyTestParameter o2) {
                return o1.name().compareTo(o2.name());
            }
        });

        return new LazyWrappingIterable<ProxyTestParameter, Parameter<?>>(new StrictListImpl<ProxyTestParameter>(parameters)) {

            @Override
            @NotNull
            protected Parameter<?> wrap(@NotNull ProxyTestParameter element) {
                // Elements are already Parameter instances, so they are returned unchanged.
                return element;
            }
        };
    }

    @Nullable
    private Object getParamValue(@NotNull List<IParameterStruct> params, @NotNull String name) {
        for (IParameterStruct param : params) {
            if (name.equals(param.getName())) {
                return param.getValue();
            }
        }

        return null;
    }

    @Override
    @Nullable
    public Object value(@NotNull String parameterName) {
        // An unknown name gives null from the manager, and null is passed on.
        IParameterStruct<?> parameter = this.object.getTestParametersManager().getParameter(parameterName);
        return parameter != null ? parameter.getValue() : null;
    }

    @NotNull
    @Override
    protected RendererOfIterable renderImpl() {
        // Unlike the test record parameters field, this field renders by iterating over itself.
        return new RendererOfIterableImpl<Parameter<?>>(getUiContext(), this);
    }

    @NotNull
    @Override
    public IterableWithSize<ParameterDefinition> definitions() {
        // One ProxyParameterDefinition per manager definition, in the manager's order, created on
        // read.
        List<IParameterDefinition> testParameters = this.object.getTestParametersManager().getParameterDefinitions();
        StrictList<IParameterDefinition> items = new StrictListImpl<IParameterDefinition>(testParameters);

        return new LazyWrappingIterable<IParameterDefinition, ParameterDefinition>(items) {

            @NotNull
            @Override
            protected ParameterDefinition wrap(@NotNull IParameterDefinition element) {
                return new ProxyParameterDefinition(element);
            }
        };
    }
}

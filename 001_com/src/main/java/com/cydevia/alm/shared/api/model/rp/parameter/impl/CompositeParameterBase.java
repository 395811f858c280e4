/*
 * Forms the base for parameters that hold named child parameters in a map keyed by id. Builders
 * add children through checkAddingOfParameter, which rejects duplicate ids and ids containing a
 * dot. Most lifecycle operations are forwarded to every child, usually after this level's own
 * work. These cover copying, updating, validating, query scope, rendering context, cut/copy/paste
 * and visiting. Copying and updating look up the counterpart child under the same key, so both
 * instances need the same set of ids. createContainedParametersIn builds an instance with that
 * matching structure.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl;

import com.cydevia.alm.shared.TreeVisitor;
import com.cydevia.alm.shared.api.model.rp.parameter.CompositeParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset.QueryScope;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset.QueryType;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.date.DateParameterImpl;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.ParameterDocumentationMainBuilder;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageRenderingContext;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.util.ObjectUtils;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public abstract class CompositeParameterBase<T extends CompositeParameterBase, E extends ParameterEditor> extends
        ParameterImplBase<T, E> implements CompositeParameter {

    public static class BuilderBaseImpl<I extends CompositeParameterBase, P extends CompositeParameter, B extends CompositeParameter.BuilderBase>
            extends ParameterImplBase.Builder<I, P, B> implements CompositeParameter.BuilderBase<P, B> {

        protected BuilderBaseImpl(@NotNull I result) {
            super(result);
        }

        @Override
        @NotNull
        public B add(@NotNull String id, @NotNull RichPageParameter parameter) {
            // The builder must not be finished yet; the id is checked before the child is stored.
            checkFinished();
            checkAddingOfParameter(result.parameters, id);
            result.parameters.put(id, parameter);
            return (B) this;
        }
    }

    /**
     * Adding an existing id throws, and so does an id such as "a.b". The dot is the separator
     * HierarchicalUrlParametersResolver places between nested keys.
     */
    public static void checkAddingOfParameter(@NotNull StrictMap<String, ?> parameters, @NotNull String id) {
        if (parameters.containsKey(id)) {
            throw new IllegalArgumentException("Parameter with id [" + id + "] was already added.");//$NON-NLS-1$//$NON-NLS-2$
        }
        if (id.contains(".")) {
            throw new IllegalArgumentException("Parameter id should not contain the dot: [" + id + "]");
        }
    }

    @NotNull
    protected StrictMap<String, ParameterImplBase> parameters = new StrictMapImpl<String, ParameterImplBase>();

    protected CompositeParameterBase(@NotNull String label) {
        super(label);
    }

    protected CompositeParameterBase() {
    }

    @Override
    @NotNull
    public final <C extends RichPageParameter> C get(@NotNull String key) {
        // The cast to the caller's type is unchecked, so a child of a different type fails with
        // ClassCastException where the result is used.
        return (C) ObjectUtils.notNull(parameters.get(key));
    }

    /**
     * Each child is created through its own createNewInstance, which recurses for nested
     * composites. The structure is copied, but not the values.
     */
    protected final void createContainedParametersIn(@NotNull T instance) {
        for (Map.Entry<String, ParameterImplBase> entry : parameters.entrySet()) {
            instance.parameters.put(entry.getKey(), entry.getValue().createNewInstance());
        }
    }

    @Override
    protected void copyValuesFrom(@NotNull T other) {
        // Copies this level first and then each child from the other's child with the same key.
        // Every key here must exist in other.
        super.copyValuesFrom(other);
        for (Map.Entry<String, ParameterImplBase> entry : parameters.entrySet()) {
            @SuppressWarnings("rawtypes")
            ParameterImplBase otherParameter = ObjectUtils.notNull((ParameterImplBase) other.parameters.get(entry.getKey()));
            entry.getValue().copyValuesFrom(otherParameter);
        }
    }

    @Override
    public void updateFrom(@NotNull RichPageParameterInternal parameter) {
        super.updateFrom(parameter);
        // The argument must be a CompositeParameterBase with the same child ids; each child is
        // updated from its counterpart.
        CompositeParameterBase<T, E> other = (CompositeParameterBase<T, E>) parameter;
        for (Map.Entry<String, ParameterImplBase> entry : parameters.entrySet()) {
            @SuppressWarnings({ "rawtypes", "unchecked" })
            ParameterImplBase<T, E> otherParameter = ObjectUtils.notNull(other.parameters.get(entry.getKey()));
            //noinspection rawtypes,unchecked
            entry.getValue().updateFrom(otherParameter);
        }
    }

    @Override
    public void validate() {
        // Validation applies only to the children; no super call is made here.
        for (ParameterImplBase parameter : parameters.values()) {
            parameter.validate();
        }
    }

    @SuppressWarnings({ "nls" })
    protected final void createExampleData(@NotNull StrictMap<String, ParameterImplBase> parameters) {
        parameters.put("[child1]", new StringParameterImpl<>("[Label1]").setValue("[value1]"));
        parameters.put("[child2]", new DateParameterImpl("[Label2]"));
    }

    @SuppressWarnings("nls")
    protected final void addExampleText(@NotNull ParameterDocumentationMainBuilder builder) {
        builder.details().text("The example above uses String and Date parameters, but any type can be used.");
    }

    @Override
    public boolean pageParameterIdsChanged(@NotNull StrictMap<String, String> changedIds) {
        // Delegates to the inherited overload over the children, which reports whether any child's
        // page parameter ids changed.
        return pageParameterIdsChanged(changedIds, parameters.values());
    }

    @Override
    public boolean usesSomePageParameter() {
        return usesSomePageParameter(parameters.values());
    }

    @Override
    public void setRenderingContext(@NotNull RichPageRenderingContext context) {
        super.setRenderingContext(context);
        // Sets the context on this parameter first and then on each child.
        setRenderingContext(parameters.values());
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void setQueryScopeAndType(@NotNull QueryScope scope, @NotNull QueryType queryType) {
        // Only the children receive the scope and type; nothing is set at this level.
        for (ParameterImplBase parameter : parameters.values()) {
            parameter.setQueryScopeAndType(scope, queryType);
        }
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void prepareForCutCopyToDifferentPage() {
        super.prepareForCutCopyToDifferentPage();
        // After this level's own preparation, inheritance is broken on every child as well.
        breakInheritanceForCutCopy(parameters.values());
    }

    @Override
    public void processAfterPastingFromDifferentPage() {
        super.processAfterPastingFromDifferentPage();
        processAfterPastingFromDifferentPage(parameters.values());
    }

    @Override
    public final void accept(@NotNull TreeVisitor<RichPageParameterInternal> visitor) {
        // Visits in pre-order, and a visit returning false skips this parameter's whole subtree.
        if (visitor.visit(this)) {
            for (ParameterImplBase parameter : parameters.values()) {
                parameter.accept(visitor);
            }
        }
    }
}

/*
 * Holds a growable list of child parameters that all start as clones of one element template, so a
 * rich page parameter can carry a repeated value. A new element is cloned from the last existing
 * element, or from the template when the list is empty. Most lifecycle calls are forwarded to each
 * element in list order: validation, persisting, rendering context, paste handling, visiting and
 * updates. Once an editor exists, add goes through it. initialize works only for widget parameters
 * and rebuilds the list from the stored "elements" child list.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl;

import com.cydevia.alm.shared.TreeVisitor;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.rp.parameter.MultiParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset.QueryScope;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset.QueryType;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.init.RichPageParameterInitializer;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.init.RichPageParametersInitializer;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.ParameterDocumentationBuilder;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.ParameterDocumentationMainBuilder;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.RichPageParameterListPersistor;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.RichPageParameterPersistor;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.RichPageParametersPersistor;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageRenderingContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;

public final class MultiParameterImpl<T extends RichPageParameterInternal>
        extends ParameterImplBase<MultiParameterImpl<T>, MultiParameterEditor<T>> implements MultiParameter<T> {
    
    /**
     * Key under which the element template is written, and only when persisting for documentation.
     */
    public static final String keyElementDefinition = "elementDefinition";
    
    /**
     * Key of the child list holding one entry per element; initializeAsWidgetParameter reads the
     * same key back.
     */
    private static final String keyElements = "elements";
    
    /**
     * Current elements in order. Each is a clone of the template or of an earlier element, which
     * is what the unchecked casts to T rely on.
     */
    @NotNull
    StrictListImpl<ParameterImplBase> elements = new StrictListImpl<ParameterImplBase>();
    
    /**
     * Template for the first element and for the single element left by clear; it is not part of
     * get() and is not visited by accept.
     */
    ParameterImplBase elementDefinition;
    
    /**
     * The label check runs after assignment, so a template whose label StringUtils.isEmptyTrimmed
     * reports as empty is rejected with IllegalArgumentException.
     */
    public MultiParameterImpl(@NotNull String label, @NotNull ParameterImplBase elementDefinition) {
        super(label);
        this.elementDefinition = elementDefinition;
        if (StringUtils.isEmptyTrimmed(elementDefinition.label())) {
            throw new IllegalArgumentException("Element label must not be empty.");
        }
    }

    /**
     * Leaves elementDefinition unset, so it must be assigned before any method that clones or
     * persists the template runs.
     */
    MultiParameterImpl() {
    }

    @Override
    @NotNull
    public RichPageParameterEnum getType() {
        return RichPageParameterEnum.Multi;
    }
    
    @Override
    @NotNull
    public ImmutableStrictList<T> get() {
        // Unchecked cast, since elements is typed on the base class; every element is cloned from
        // the template, so all share its type.
        return (ImmutableStrictList<T>) elements.toImmutable();
    }

    @Override
    @NotNull
    public T add() {
        // When an editor exists, adding is routed through it so the UI and the list change
        // together; without one the list is changed directly.
        if (editor != null) {
            return editor.add();
        }
        return addImpl();
    }
    
    T addImpl() {
        // With elements [a, b] the new element is cloned from b; with an empty list it is cloned
        // from the template.
        ParameterImplBase newElement = elements.isEmpty() ? elementDefinition.myClone() : elements.getLast().myClone();
        elements.add(newElement);
        return (T) newElement;
    }

    @Override
    @NotNull
    public SharedWidget getEditorWidget(@NotNull UiContext context, @NotNull ParameterEditorCallback callback) {
        // The editor is created on the first request and then reused, which from then on makes add
        // go through it.
        if (editor == null) {
            editor = new MultiParameterEditor<T>((MultiParameterImpl) this, context, callback);
        }
        return editor.getUiProxy();
    }

    @Override
    public void validate() {
        // Only elements are validated, so an empty list passes.
        for (ParameterImplBase element : elements) {
            element.validate();
        }
    }

    @Override
    @NotNull
    protected MultiParameterImpl<T> createNewInstance() {
        // The new instance gets a fresh template from the current template's createNewInstance and
        // no elements.
        return new MultiParameterImpl<T>(label, elementDefinition.createNewInstance());
    }

    @Override
    protected void copyValuesFrom(@NotNull MultiParameterImpl<T> other) {
        super.copyValuesFrom(other);
        // The template is updated first because each element below is cloned from it before
        // receiving the other element's values.
        elementDefinition.copyValuesFrom(other.elementDefinition);
        // Clearing makes this a replacement, not an append: the element count ends equal to the
        // other's.
        elements.clear();
        for (ParameterImplBase element : other.elements) {
            ParameterImplBase newElement = elementDefinition.myClone();
            newElement.copyValuesFrom(element);
            elements.add(newElement);
        }
    }

    @Override
    public void persist(@NotNull RichPageParameterPersistor persistor) {
        RichPageParametersPersistor childParameters = persistor.childParameters();
        // The template is written only for documentation output; initialization rebuilds elements
        // via add and never reads this key.
        if (persistor instanceof ParameterDocumentationBuilder) {
            elementDefinition.persist(childParameters.add(keyElementDefinition, null, elementDefinition.getType()));
        }
        // The "elements" list is written even when there are no elements, giving an empty list.
        RichPageParameterListPersistor elementsPersitor = childParameters.add(keyElements).list();
        for (ParameterImplBase element : elements) {
            element.persist(elementsPersitor.add());
        }
    }
    
    @Override
    public void buildDocumentation(@NotNull ParameterDocumentationMainBuilder builder) {
        // Sets a string template and two sample values so the documentation shows a concrete
        // two-entry example; addDocumentationElement's cast depends on this template.
        elementDefinition = new StringParameterImpl<>("[Element Label]");
        addDocumentationElement("[value1]");
        addDocumentationElement("[value2]");
        // The flag is set only around the persist call so the output is produced in
        // widget-parameter form, then it is reset.
        isWidgetParameter = true;
        persist(builder.variant(null, true));
        isWidgetParameter = false;
    }

    private void addDocumentationElement(@NotNull String value) {
        // The cast holds because buildDocumentation installed a StringParameterImpl template just
        // before.
        StringParameterImpl element = (StringParameterImpl) elementDefinition.myClone();
        element.setValue(value);
        elements.add(element);        
    }

    @Override
    public void initialize(@NotNull RichPageParameterInitializer initializer) {
        super.initialize(initializer);
        // Only widget parameters are supported; any other case throws
        // UnsupportedOperationException after the base initialization has already run.
        if (isWidgetParameter) {
            // Marks the template as a widget parameter before elements are cloned from it.
            elementDefinition.isWidgetParameter = true;
            initializeAsWidgetParameter(initializer);
            // Guarantees at least one element: if the stored list was empty, one is added and
            // initialized from an empty initializer.
            if (elements.isEmpty()) {
                T element = add();
                element.initialize(initializer.createEmptyInitializer());
            }
            return;
        }
        throw new UnsupportedOperationException();
    }
    
    private void initializeAsWidgetParameter(@NotNull RichPageParameterInitializer initializer) {
        // Clearing first makes re-initialization replace the list. Each stored entry yields one
        // element in stored order; because add clones the last element, element n is cloned from
        // element n-1 before its own initializer runs.
        elements.clear();
        RichPageParametersInitializer childParameters = initializer.getChildParameters();
        ImmutableStrictList<RichPageParameterInitializer> list = childParameters.get(keyElements).getList();
        for (RichPageParameterInitializer elementInitializer : list) {
            T element = add();
            element.initialize(elementInitializer);
        }
    }

    @Override
    @NotNull
    public StrictMap<String, String> getUrlParameters() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean canBeInheritedFrom(@NotNull RichPageParameter otherParameter) {
        if (!super.canBeInheritedFrom(otherParameter)) {
            return false;
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean pageParameterIdsChanged(@NotNull StrictMap<String, String> changedIds) {
        return pageParameterIdsChanged(changedIds, elements);
    }

    @Override
    public boolean usesSomePageParameter() {
        return usesSomePageParameter(elements);
    }

    @Override
    public void setRenderingContext(@NotNull RichPageRenderingContext renderingContext) {
        super.setRenderingContext(renderingContext);
        // The base context is set first, then each element receives it.
        setRenderingContext(elements);
    }

    @Override
    public void setQueryScopeAndType(
            @NotNull QueryScope scope, @NotNull QueryType queryType) {
        // Only current elements receive the scope and type; the template is not touched here.
        for (ParameterImplBase element : elements) {
            element.setQueryScopeAndType(scope, queryType);
        }
    }

    @Override
    public void prepareForCutCopyToDifferentPage() {
        super.prepareForCutCopyToDifferentPage();
        breakInheritanceForCutCopy(elements);
    }

    @Override
    public void processAfterPastingFromDifferentPage() {
        super.processAfterPastingFromDifferentPage();
        processAfterPastingFromDifferentPage(elements);
    }

    @Override
    public void accept(@NotNull TreeVisitor<RichPageParameterInternal> visitor) {
        // Elements are visited only when visit returns true for this parameter, so a visitor can
        // prune the subtree.
        if (visitor.visit(this)) {
            for (ParameterImplBase parameter : elements) {
                parameter.accept(visitor);
            }
        }
    }

    @Override
    public void updateFrom(@NotNull RichPageParameterInternal parameter) {
        super.updateFrom(parameter);
        // The cast assumes the argument is a MultiParameterImpl; any other type raises
        // ClassCastException.
        MultiParameterImpl<T> other = (MultiParameterImpl<T>) parameter;
        // Pairs elements by position up to the shorter list. With 3 elements here and 2 in other,
        // indices 0 and 1 are updated and element 2 is left as is; none are added or removed.
        int size = Math.min(elements.size(), other.elements.size());
        for (int i=0; i<size; ++i) {
            elements.get(i).updateFrom(other.elements.get(i));
        }
    }

    @Override
    public void clear() {
        // Clear leaves exactly one element, freshly cloned from the template, not an empty list.
        elements.clear();
        elements.add(elementDefinition.myClone());
    }

    /**
     * Wraps an instance made with the public constructor, so the same label rule applies to built
     * parameters.
     */
    static final class Builder<T extends RichPageParameterInternal>
            extends ParameterImplBase.Builder<MultiParameterImpl<T>, MultiParameter<T>, MultiParameter.Builder<T>>
            implements MultiParameter.Builder<T> {
        
        Builder(@NotNull String label, @NotNull ParameterImplBase elementDefinition) {
            super(new MultiParameterImpl<T>(label, elementDefinition));
        }
    }
}

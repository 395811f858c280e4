/*
 * Implements the concrete composite parameter, adding a collapsedByDefault flag that the builder
 * sets and copyValuesFrom carries over. The editor is created on first request and then reused.
 * Persisting writes only the children into the persistor's child section. Initializing replaces
 * the children map with the one RichPageParameterUtil builds from the initializer's child data.
 * Documentation fills this instance with example children before persisting it.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.rp.parameter.CompositeParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.init.RichPageParameterInitializer;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.ParameterDocumentationMainBuilder;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.RichPageParameterPersistor;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;

public final class CompositeParameterImpl extends CompositeParameterBase<CompositeParameterImpl, CompositeParameterEditor>
        implements CompositeParameter {

    static final class Builder
            extends BuilderBaseImpl<CompositeParameterImpl, CompositeParameter, CompositeParameter.Builder>
            implements CompositeParameter.Builder {

        protected Builder(@NotNull String label) {
            super(new CompositeParameterImpl(label));
        }

        @Override
        @NotNull
        public CompositeParameterImpl.Builder collapsedByDefault(boolean collapsedByDefault) {
            result.collapsedByDefault = collapsedByDefault;
            return this;
        }
    }

    /**
     * Read by CompositeParameterEditor to choose whether the panel starts closed.
     */
    boolean collapsedByDefault;

    public CompositeParameterImpl(@NotNull String label) {
        super(label);
    }

    CompositeParameterImpl() {
    }

    @Override
    @NotNull
    public RichPageParameterEnum getType() {
        return RichPageParameterEnum.Composite;
    }

    @Override
    @NotNull
    protected CompositeParameterImpl createNewInstance() {
        CompositeParameterImpl instance = new CompositeParameterImpl(label);
        // The new instance gets fresh children with the same ids and types. collapsedByDefault is
        // not set here; copyValuesFrom carries it over.
        createContainedParametersIn(instance);
        return instance;
    }

    @Override
    protected void copyValuesFrom(@NotNull CompositeParameterImpl other) {
        super.copyValuesFrom(other);
        this.collapsedByDefault = other.collapsedByDefault;
    }

    @Override
    @NotNull
    public SharedWidget getEditorWidget(@NotNull UiContext context, @NotNull ParameterEditorCallback uiContext) {
        // The editor is created once. Later calls reuse it and ignore the context and callback
        // they are given.
        if (editor == null) {
            editor = new CompositeParameterEditor(this, context, uiContext);
        }
        return editor.getUiProxy();
    }

    @Override
    public void persist(@NotNull RichPageParameterPersistor persistor) {
        // Only the children are written; collapsedByDefault is not part of what is persisted here.
        RichPageParameterUtil.persistPageParametersFromMap(parameters, persistor.childParameters());
    }

    @Override
    public void buildDocumentation(@NotNull ParameterDocumentationMainBuilder builder) {
        // Puts the example children into this instance's own map before persisting, so they remain
        // in the instance afterwards.
        createExampleData(parameters);
        persist(builder.variant(null, null));
        addExampleText(builder);
    }

    @Override
    public void initialize(@NotNull RichPageParameterInitializer initializer) {
        super.initialize(initializer);
        // Runs after super.initialize, and the map returned by the util replaces the current one.
        parameters = RichPageParameterUtil.initializePageParametersFromMap(initializer.getChildParameters(), parameters);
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

}

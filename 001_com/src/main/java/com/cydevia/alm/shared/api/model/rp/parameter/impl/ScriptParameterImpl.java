/*
 * Holds script text for a widget, edits it through a lazily created ScriptParameterEditor,
 * persists it as a formatted string under the child key SCRIPT, and renders it on the server
 * through ScriptRenderer. It may act only as a widget parameter: initialize rejects other uses,
 * and set() checks the widget flag first. The editor and this object share the value field
 * directly: the editor writes it, and setValue pushes it back into the editor.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.server.api.model.rp.widget.ScriptRenderer;
import com.cydevia.alm.server.api.model.rp.widget.impl.RichPageRenderingContextImpl;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.rp.parameter.ScriptParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.ScriptRenderResult;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.init.RichPageParameterInitializer;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.ParameterDocumentationMainBuilder;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.RichPageParameterPersistor;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ScriptParameterImpl extends ParameterImplBase<ScriptParameterImpl, ScriptParameterEditor> implements ScriptParameter {
    
    public static final String AREA_DEBUG_ID = "cydevia-ScriptParameter-area";
    /**
     * Child key shared by persist and initialize; both must use it for a saved script to load
     * back.
     */
    public static final String SCRIPT = "script";
    
    static final class Builder extends ParameterImplBase.Builder<ScriptParameterImpl, ScriptParameter, ScriptParameter.Builder>implements ScriptParameter.Builder {
        
        protected Builder(@NotNull String label) {
            super(new ScriptParameterImpl(label));
        }
        
        @Override
        public @NotNull ScriptParameterImpl.Builder value(final @Nullable String value) {
            result.setValue(value);
            return this;
        }
        
    }
    
    @Nullable
    protected String value;
    
    public ScriptParameterImpl(@NotNull String label) {
        super(label);
    }
    
    /**
     * No-argument constructor for GWT RPC, which instantiates IsSerializable types this way.
     */
    protected ScriptParameterImpl() {
    }
    
    @Override
    @NotNull
    public RichPageParameterEnum getType() {
        return RichPageParameterEnum.Script;
    }
    
    @Override
    @NotNull
    public final SharedWidget getEditorWidget(@NotNull UiContext context, @NotNull ParameterEditorCallback callback) {
        // The editor is created once and cached, so later calls ignore their context and callback.
        if (editor == null) {
            editor = new ScriptParameterEditor(this, context, callback);
        }
        return editor.getUiProxy();
    }
    
    @Override
    @Nullable
    public String value() {
        return value;
    }
    
    @NotNull
    public ScriptParameter setValue(@Nullable String value) {
        this.value = value;
        // Keeps an existing editor's text area in step with the new value.
        if (editor != null) {
            editor.updateUi();
        }
        return this;
    }
    
    @Override
    @NotNull
    protected ScriptParameterImpl createNewInstance() {
        // Carries only the label; copyValuesFrom supplies the script value.
        return new ScriptParameterImpl(this.label);
    }
    
    @Override
    protected void copyValuesFrom(@NotNull ScriptParameterImpl sourceParameter) {
        super.copyValuesFrom(sourceParameter);
        value = sourceParameter.value;
    }
    
    @Override
    public void persist(@NotNull RichPageParameterPersistor persistor) {
        persistor.childParameters().add(ScriptParameterImpl.SCRIPT).formattedString(value);
    }
    
    @Override
    public void buildDocumentation(@NotNull ParameterDocumentationMainBuilder builder) {
        this.isWidgetParameter = true;
        // Overwrites this instance's script with placeholder text and sets the widget flag before
        // persisting into the documentation variant. The real script is gone from this object
        // afterwards.
        value = "[script]";
        persist(builder.variant(null, true));
    }
    
    @Override
    public void initialize(@NotNull RichPageParameterInitializer initializer) {
        super.initialize(initializer);
        // Inheritance is always broken here, and the widget check runs only after the base
        // initialization has already been applied.
        inheritedParameterProvider.breakInheritance();
        if (!isWidgetParameter) {
            throw new IllegalArgumentException("Script parameter cannot be used as page parameter");
        }
        
        String valueFromInitializer = initializer.getChildParameters().get(SCRIPT).getFormattedString();
        // A null formatted string from the initializer keeps the value already present, such as
        // the one copied from the definition.
        if (valueFromInitializer != null) {
            value = valueFromInitializer;
        }
    }
    
    @Override
    @NotNull
    public StrictMap<String, String> getUrlParameters() {
        return new StrictMapImpl<String, String>();
    }
    
    @Override
    public void validate() {
        if (editor != null) {
            editor.validate();
        }
    }
    
    @Override
    public boolean usesSomePageParameter() {
        // Answers true whatever the script text contains.
        return true;
    }
    
    @Override
    @GwtIncompatible
    @NotNull
    public String renderHtml() {
        // Server-only because of @GwtIncompatible. The rendering context must be a
        // RichPageRenderingContextImpl, and the script passes through StringUtils.getNotNull
        // first.
        return new ScriptRenderer((RichPageRenderingContextImpl) renderingContext, StringUtils.getNotNull(value), createLogTag()).renderHtml();
    }
    
    @Override
    @GwtIncompatible
    @NotNull
    public ScriptRenderResult render() {
        return new ScriptRenderer((RichPageRenderingContextImpl) renderingContext, StringUtils.getNotNull(value), createLogTag()).render();
    }
    
    @NotNull
    private String createLogTag() {
        ModelObject scope = renderingContext.object();
        String logTag = "script parameter in widget in: ";
        if (scope != null) {
            // Without a scope object, the tag ends at "in: "; otherwise the scope's reference path
            // is appended.
            logTag += scope.getReferenceToCurrent().toPath();
        }
        return logTag;
    }
    
    @Override
    @NotNull
    public ScriptParameter.Setter set() {
        // Throws through checkIsWidgetParameter unless this is a widget parameter. The returned
        // setter writes the field directly, so unlike setValue it does not refresh an open editor.
        checkIsWidgetParameter();
        return new ScriptParameter.Setter() {
            
            @Override
            @NotNull
            public Setter value(@Nullable String value) {
                ScriptParameterImpl.this.value = value;
                return this;
            }
        };
    }
    
}

/*
 * Declares the internal contract each rich page parameter implementation fulfils on top of the
 * public RichPageParameter: its kind, cloning, editor UI, persistence, initialization,
 * documentation, rendering and dependency hooks. It extends both GWT IsSerializable and
 * java.io.Serializable, so implementations can travel over GWT RPC as well as through standard
 * Java serialization. RichPageParameterUtil drives persist, initialize and myClone over id-keyed
 * maps of these parameters.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.TreeVisitor;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset.QueryScope;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset.QueryType;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.init.RichPageParameterInitializer;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.ParameterDocumentationMainBuilder;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.RichPageParameterPersistor;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageRenderingContext;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RichPageParameterInternal extends RichPageParameter, IsSerializable, Serializable {
    
    @NotNull
    RichPageParameterEnum getType();
    
    void setLabel(@NotNull String label);
    
    @NotNull
    RichPageParameterInternal myClone();
    
    @NotNull
    SharedWidget getEditorWidget(@NotNull UiContext context, @NotNull ParameterEditorCallback callback);
    
    void addMenuItem(@NotNull SharedMenuItem item);
    
    /**
     * In ScriptParameterImpl this only pulls the editor's current text into the value, and it does
     * nothing before an editor exists.
     */
    void validate();
    
    void persist(@NotNull RichPageParameterPersistor persistor);
    
    void buildDocumentation(@NotNull ParameterDocumentationMainBuilder builder);
    
    /**
     * Can throw: ScriptParameterImpl raises IllegalArgumentException when it is not a widget
     * parameter.
     */
    void initialize(@NotNull RichPageParameterInitializer initializer);
    
    @NotNull
    StrictMap<String, String> getUrlParameters();
    
    boolean canBeInheritedFrom(@NotNull RichPageParameter parameter);
    
    void setRenderingContext(@NotNull RichPageRenderingContext renderingContext);
    
    @NotNull
    RichPageRenderingContext getRenderingContext();
    
    void setQueryScopeAndType(@NotNull QueryScope queryScope, @NotNull QueryType queryType);
    
    void showParameterSetupDialog(@NotNull UiContext context, @Nullable SharedWidget objectTypeSupplier, @NotNull ParameterEditorCallback callback);
    
    boolean pageParameterIdsChanged(@NotNull StrictMap<String, String> oldParameterIds);
    
    boolean usesSomePageParameter();
    
    void renderValue(@NotNull RichPageWidgetRenderingContext context, @NotNull HtmlContentBuilder contentBuilder);
    
    void prepareForCutCopyToDifferentPage();
    
    void processAfterPastingFromDifferentPage();
    
    void accept(@NotNull TreeVisitor<RichPageParameterInternal> visitor);
    
    boolean isDependencySource();
    
    void updateFrom(@NotNull RichPageParameterInternal anotherParameter);
    
    void showProgessIndicatorIfDependencyTarget(boolean show);
    
}

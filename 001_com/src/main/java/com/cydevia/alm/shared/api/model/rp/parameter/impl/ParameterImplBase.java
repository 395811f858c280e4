/*
 * Base class for rich-page parameter implementations, holding the label, the widget and dependency
 * flags, the link to an inherited page parameter, and a transient editor and rendering context. T
 * is the concrete subclass, so cloning, copying and dependency updates work on that type, and E is
 * the editor type it uses. The nested Builder mutates a single result instance and returns it from
 * build() once. Subclasses with sub-parameters use the protected overloads that take an iterable
 * to pass id changes, the rendering context and cut/copy/paste handling on to each child. A
 * dependency update copies values from a source parameter only into a target that does not
 * inherit, then refreshes the editor if one is attached.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl;

import com.cydevia.alm.shared.TreeVisitor;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset.QueryScope;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset.QueryType;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.init.RichPageParameterInitializer;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageRenderingContext;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({ "rawtypes", "unchecked" })
public abstract class ParameterImplBase<T extends ParameterImplBase, E extends ParameterEditor> implements RichPageParameterInternal {
    // B is the concrete builder type, returned by the setters so calls can be chained; result is
    // the one parameter instance that the setters change and build() hands out.
    public static class Builder<I extends ParameterImplBase, P extends RichPageParameter, B extends RichPageParameter.Builder> implements RichPageParameter.Builder<P, B> {
        @NotNull
        public final I result;
        /**
         * Set by the first build(); a later build(), or any subclass step that calls
         * checkFinished, then fails.
         */
        private boolean finished;
        
        protected Builder(@NotNull I result) {
            this.result = result;
        }
        
        @Override
        @NotNull
        public B dependencySource(boolean value) {
            result.isDependencySource = value;
            return (B)this;
        }

        @Override
        @NotNull
        public B dependencyTarget(boolean value) {
            result.isDependencyTarget = value;
            return (B)this;
        }

        @Override
        @NotNull
        public final P build() {
            checkFinished();
            finished = true;
            return (P)result;
        }
        
        protected final void checkFinished() {
            if (finished) {
                throw new IllegalStateException("Building was already finished");
            }
        }
    }

    public static String LUCENE_ANY = "\"*\"";

    protected String label = "";
    // Created with this instance as its owner; it tracks the page parameter this one inherits from
    // and is copied along in copyValuesFrom.
    @NotNull
    protected InheritedParameterProvider<T> inheritedParameterProvider = new InheritedParameterProvider<>((T)this);
    protected boolean isWidgetParameter;
    protected boolean isDependencySource;
    protected boolean isDependencyTarget;
    // Stays null until an editor is attached, so every method that forwards to it checks for null
    // first; transient keeps it out of serialization.
    protected transient E editor;
    protected transient RichPageRenderingContext renderingContext;
    
    protected ParameterImplBase(@NotNull String label) {
        this.label = label;
    }
    
    // Leaves the label empty, so initialize can later take it from the initializer.
    protected ParameterImplBase() {
    }
    
    @Override
    @NotNull
    public final String label() {
        return label;
    }

    @Override
    public final void setLabel(@NotNull String label) {
        // Updates the open editor too, if there is one, so the shown label matches the model.
        this.label = label;
        if (this.editor != null) {
            this.editor.setLabel(label);
        }
    }

    @Override
    @NotNull
    public final T myClone() {
        T clone = createNewInstance();
        clone.copyValuesFrom((T)this);
        return clone;
    }

    @NotNull
    protected abstract T createNewInstance();

    // Shared by myClone and updateFrom; subclasses that add state extend this so both paths copy
    // it.
    protected void copyValuesFrom(@NotNull T other) {
        this.isWidgetParameter = other.isWidgetParameter;
        this.isDependencySource = other.isDependencySource;
        this.isDependencyTarget = other.isDependencyTarget;
        this.inheritedParameterProvider.copyValuesFrom(other.inheritedParameterProvider);
    }
    
    @Override
    public boolean canBeInheritedFrom(@NotNull RichPageParameter otherParameter) {
        // Requires the exact same runtime class, so a subclass instance never matches its
        // superclass.
        return this.getClass().equals(otherParameter.getClass());
    }

    @Override
    public void initialize(@NotNull RichPageParameterInitializer initializer) {
        // A widget parameter keeps a blank label even when the initializer offers one.
        isWidgetParameter = initializer.isWidgetParameter();
        
        if (StringUtils.isEmptyTrimmed(label)) {
            // when not set explicitly in constructor -> take the label from the initializer
            if (!isWidgetParameter) {
                label = initializer.getLabel();
            }
        }
    }

    // No-op by default.
    @Override
    public void setQueryScopeAndType(@NotNull QueryScope scope, @NotNull QueryType queryType) {
    }
    
    @Override
    public void showParameterSetupDialog(@NotNull UiContext context, @Nullable SharedWidget parent, @NotNull ParameterEditorCallback callback) {
        new ParameterSetupDialog<>((T)this, context, callback).show(parent);
    }

    @Override
    public boolean pageParameterIdsChanged(@NotNull StrictMap<String, String> changedIds) {
        return inheritedParameterProvider.pageParameterIdsChanged(changedIds);
    }
    
    // Returns true if this parameter's own provider or any child reported a change.
    protected final boolean pageParameterIdsChanged(@NotNull StrictMap<String, String> changedIds, @NotNull Iterable<ParameterImplBase> subParameters) {
        boolean result = inheritedParameterProvider.pageParameterIdsChanged(changedIds);
        for (ParameterImplBase parameter : subParameters) {
            boolean subResult = parameter.pageParameterIdsChanged(changedIds); // !!! Don't join "result" and "subResult" or synchronization will not happen for other parameters logically necessary to be synchronized
            result = result || subResult;
        }
        return result;
    }

    @Override
    public boolean usesSomePageParameter() {
        return inheritedParameterProvider.inheritanceExists();
    }

    // Stops at the first child that returns true, unlike pageParameterIdsChanged, which must call
    // every child.
    protected final boolean usesSomePageParameter(@NotNull Iterable<ParameterImplBase> subParameters) {
        if (inheritedParameterProvider.inheritanceExists()) {
            return true;
        }
        for (ParameterImplBase parameter : subParameters) {
            if (parameter.usesSomePageParameter()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void addMenuItem(@NotNull SharedMenuItem item) {
        if (this.editor != null) {
            this.editor.addMenuItem(item);
        }
    }

    @Override
    public void renderValue(@NotNull RichPageWidgetRenderingContext context, @NotNull HtmlContentBuilder parentBuilder) {
        // Default rendering writes only the name of the parameter type.
        parentBuilder.text(getType().name());
    }

    @NotNull
    public String escapeForSql(@Nullable String value) {
        // Blank input, including whitespace only, gives an empty string rather than the original
        // spaces.
        if (StringUtils.isEmptyTrimmed(value)) {
            return "";
        } else {
            // Doubles each single quote, e.g. it's becomes it''s.
            return value.replace("\'", "\'\'");
        }
    }
    
    @Override
    public void setRenderingContext(@NotNull RichPageRenderingContext renderingContext) {
        // The inherited parameter gets the same context first, so it can be rendered alongside
        // this one.
        T inheritedParameter = inheritedParameterProvider.inheritedParameter();
        if (inheritedParameter != null) {
            inheritedParameter.setRenderingContext(renderingContext);
        }
        this.renderingContext = renderingContext;
    }

    @Override
    @NotNull
    public RichPageRenderingContext getRenderingContext() {
        return this.renderingContext;
    }
    
    // Hands the stored field to each child, so a subclass must call this after its own context has
    // been set.
    protected final void setRenderingContext(@NotNull Iterable<ParameterImplBase> subParameters) {
        for (ParameterImplBase parameter : subParameters) {
            parameter.setRenderingContext(this.renderingContext);
        }
    }
    
    @Override
    public void prepareForCutCopyToDifferentPage() {
        // Drops the link to the inherited page parameter before the parameter moves to another
        // page.
        inheritedParameterProvider.breakInheritance();
    }

    @Override
    public void processAfterPastingFromDifferentPage() {
    }

    protected void breakInheritanceForCutCopy(@NotNull Iterable<ParameterImplBase> subParameters) {
        for (ParameterImplBase parameter : subParameters) {
            parameter.prepareForCutCopyToDifferentPage();
        }
    }

    protected void processAfterPastingFromDifferentPage(@NotNull Iterable<ParameterImplBase> subParameters) {
        for (ParameterImplBase parameter : subParameters) {
            parameter.processAfterPastingFromDifferentPage();
        }
    }

    @Override
    public void accept(@NotNull TreeVisitor<RichPageParameterInternal> visitor) {
        // Visits only this node; sub-parameters are not traversed here.
        visitor.visit(this);
    }
    
    @Override
    public boolean isDependencySource() {
        return isDependencySource;
    }
    
    @Override
    public void updateFrom(@NotNull RichPageParameterInternal parameter) {
        // Only a dependency target that does not inherit takes values from its source; all other
        // parameters ignore the update.
        if (!isDependencyTarget || inheritedParameterProvider.inheritanceExists()) {
            return;
        }
        // The source must be the same concrete type as this parameter, otherwise the cast throws
        // ClassCastException.
        T otherParameter = (T)parameter;
        copyValuesFrom(otherParameter);
        updateUi();
    }

    public final void updateUi() {
        if (this.editor != null) {
            this.editor.updateUi();
        }
    }
    
    @Override
    public void showProgessIndicatorIfDependencyTarget(boolean show) {
        // Only dependency targets show the progress indicator; nothing happens without an attached
        // editor.
        if (this.editor != null && isDependencyTarget) {
            this.editor.showProgessIndicator(show);
        }
    }
    
    protected void checkIsWidgetParameter() {
        if (!isWidgetParameter) {
            // Operations restricted to widget parameters call this guard before doing anything.
            throw new UnsupportedOperationException("Not supported for page parameters.");
        }
    }
}

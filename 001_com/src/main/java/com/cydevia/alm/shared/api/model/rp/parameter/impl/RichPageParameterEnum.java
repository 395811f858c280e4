/*
 * Lists every kind of rich page parameter and acts as their factory: each constant overrides
 * createInstance to build its own implementation class. Constants may also override
 * canBeAddedAsPageParameterDirectly and label. Those that don't fall back to the enum-level
 * defaults, which answer false and throw UnsupportedOperationException. Each constant that answers
 * true also overrides label, so listing directly addable kinds by label never reaches the throwing
 * default. Widget-only kinds such as Script or DataSet have no label at all.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset.DataSetParameterImpl;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset.FieldsParameterImpl;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset.IntervalFieldParameterImpl;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset.ScopeParameterImpl;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset.SeparateByParameterImpl;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset.SortingParameterImpl;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.date.DateParameterImpl;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.date.TimeAxisParameterImpl;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.date.TimeAxisScaleParameterImpl;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.enumeration.CustomEnumParameterImpl;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.enumeration.EnumParameterImpl;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.object.ObjectSelectorParameterImpl;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.parameters.PageParametersListParameterImpl;
import com.cydevia.alm.shared.api.utils.SharedLocalization;

import org.jetbrains.annotations.NotNull;

public enum RichPageParameterEnum {
    
    
    /**
     * String, like the other directly addable kinds, pairs its true flag with a label read from
     * its own richpages.parameter key. A new addable kind without a label override would make
     * label throw.
     */
    String {
        
        @Override
        @NotNull
        public StringParameterImpl createInstance(@NotNull UiContext uiContext) {
            return new StringParameterImpl();
        }
        
        @Override
        public boolean canBeAddedAsPageParameterDirectly() {
            return true;
        }
        
        @Override
        @NotNull
        public String label(@NotNull SharedLocalization localization) {
            return localization.getString("richpages.parameter.string.label");
        }
        
    },
    Integer {
        
        @Override
        @NotNull
        public IntegerParameterImpl createInstance(@NotNull UiContext uiContext) {
            return new IntegerParameterImpl();
        }
        
        @Override
        public boolean canBeAddedAsPageParameterDirectly() {
            return true;
        }
        
        @Override
        @NotNull
        public String label(@NotNull SharedLocalization localization) {
            return localization.getString("richpages.parameter.integer.label");
        }
        
    },
    Boolean {
        
        @Override
        @NotNull
        public BooleanParameterImpl createInstance(@NotNull UiContext uiContext) {
            return new BooleanParameterImpl();
        }
        
        @Override
        public boolean canBeAddedAsPageParameterDirectly() {
            return true;
        }
        
        @Override
        @NotNull
        public String label(@NotNull SharedLocalization localization) {
            return localization.getString("richpages.parameter.boolean.label");
        }
        
    },
    Enumeration {
        
        @Override
        @NotNull
        public EnumParameterImpl createInstance(@NotNull UiContext uiContext) {
            return new EnumParameterImpl();
        }
        
        @Override
        public boolean canBeAddedAsPageParameterDirectly() {
            return true;
        }
        
        @Override
        @NotNull
        public String label(@NotNull SharedLocalization localization) {
            return localization.getString("richpages.parameter.enumeration.label");
        }
        
    },
    CustomEnumeration {
        
        @Override
        @NotNull
        public CustomEnumParameterImpl createInstance(@NotNull UiContext uiContext) {
            return new CustomEnumParameterImpl();
        }
        
        @Override
        public boolean canBeAddedAsPageParameterDirectly() {
            return true;
        }
        
        @Override
        @NotNull
        public String label(@NotNull SharedLocalization localization) {
            return localization.getString("richpages.parameter.customEnumeration.label");
        }
        
    },
    Date {
        
        @Override
        @NotNull
        public DateParameterImpl createInstance(@NotNull UiContext uiContext) {
            return new DateParameterImpl();
        }
        
        @Override
        public boolean canBeAddedAsPageParameterDirectly() {
            return true;
        }
        
        @Override
        @NotNull
        public String label(@NotNull SharedLocalization localization) {
            return localization.getString("richpages.parameter.date.label");
        }
        
    },
    /**
     * Script keeps both defaults: it is not addable as a page parameter and has no label. This
     * matches ScriptParameterImpl.initialize, which rejects any script parameter that is not a
     * widget parameter.
     */
    Script {
        
        @Override
        @NotNull
        public ScriptParameterImpl createInstance(@NotNull UiContext uiContext) {
            return new ScriptParameterImpl();
        }
        
    },
    /**
     * DataSet only supplies a factory, so it keeps the false flag and the throwing label.
     * IntervalField, SeparateBy, Fields, Sorting, Composite and Multi follow the same pattern.
     */
    DataSet {
        
        @Override
        @NotNull
        public DataSetParameterImpl createInstance(@NotNull UiContext uiContext) {
            return new DataSetParameterImpl();
        }
        
    },
    /**
     * Scope is the only kind from the dataset package that can be added as a page parameter
     * directly.
     */
    Scope {
        
        @Override
        @NotNull
        public ScopeParameterImpl createInstance(@NotNull UiContext uiContext) {
            return new ScopeParameterImpl();
        }
        
        @Override
        public boolean canBeAddedAsPageParameterDirectly() {
            return true;
        }
        
        @Override
        @NotNull
        public String label(@NotNull SharedLocalization localization) {
            return localization.getString("richpages.parameter.scope.label");
        }
        
    },
    TimeAxis {
        
        @Override
        @NotNull
        public TimeAxisParameterImpl createInstance(@NotNull UiContext uiContext) {
            // TimeAxis is the only constant whose constructor receives the UiContext itself. The
            // others ignore it, or, like TimeAxisScale, use only its localization.
            return new TimeAxisParameterImpl(uiContext);
        }
        
    },
    TimeAxisScale {
        
        @Override
        @NotNull
        public TimeAxisScaleParameterImpl createInstance(@NotNull UiContext uiContext) {
            // Resolves its own label through the context's localization and hands the text to the
            // constructor, so the new parameter carries the translated label. This works only
            // because TimeAxisScale overrides label; the default would throw. It still answers
            // false for direct addition.
            return new TimeAxisScaleParameterImpl(label(uiContext.localization()));
        }
        
        @Override
        @NotNull
        public String label(@NotNull SharedLocalization localization) {
            return localization.getString("richpages.parameter.timeAxisScale.label");
        }
        
    },
    IntervalField {
        
        @Override
        @NotNull
        public IntervalFieldParameterImpl createInstance(@NotNull UiContext uiContext) {
            return new IntervalFieldParameterImpl();
        }
        
    },
    SeparateBy {
        
        @Override
        @NotNull
        public SeparateByParameterImpl createInstance(@NotNull UiContext uiContext) {
            return new SeparateByParameterImpl();
        }
        
    },
    Fields {
        
        @Override
        @NotNull
        public FieldsParameterImpl createInstance(@NotNull UiContext uiContext) {
            return new FieldsParameterImpl();
        }
        
    },
    Sorting {
        
        @Override
        @NotNull
        public SortingParameterImpl createInstance(@NotNull UiContext uiContext) {
            return new SortingParameterImpl();
        }
        
    },
    
    Composite {
        
        @Override
        @NotNull
        public CompositeParameterImpl createInstance(@NotNull UiContext uiContext) {
            return new CompositeParameterImpl();
        }
        
    },
    Multi {
        
        @Override
        @NotNull
        public MultiParameterImpl createInstance(@NotNull UiContext uiContext) {
            return new MultiParameterImpl();
        }
        
    },
    PageParametersList {
        
        @Override
        @NotNull
        public PageParametersListParameterImpl createInstance(@NotNull UiContext uiContext) {
            return new PageParametersListParameterImpl();
        }
        
        // Gives the same answer as the default, stating explicitly that a page parameters list
        // cannot itself be added as a page parameter.
        @Override
        public boolean canBeAddedAsPageParameterDirectly() {
            return false;
        }
        
    },
    /**
     * ObjectSelector has a label but keeps the false flag, which makes it the only labelled kind
     * besides TimeAxisScale that cannot be added directly.
     */
    ObjectSelector {
        
        @Override
        @NotNull
        public ObjectSelectorParameterImpl createInstance(@NotNull UiContext uiContext) {
            return new ObjectSelectorParameterImpl();
        }
        
        @Override
        @NotNull
        public String label(@NotNull SharedLocalization localization) {
            return localization.getString("richpages.parameter.objectSelector.label");
        }
    };
    
    /**
     * The caller chooses T, and it is erased at run time, so each constant's covariant override is
     * accepted unchecked. Assigning the result to another implementation type compiles but throws
     * ClassCastException at the call site. For example, declaring a DateParameterImpl from
     * Integer.createInstance(ctx) fails.
     */
    @NotNull
    public abstract <T extends RichPageParameterInternal> T createInstance(@NotNull UiContext uiContext);
    
    /**
     * Default for kinds that may only live inside a widget; the seven directly addable kinds
     * override it to true.
     */
    public boolean canBeAddedAsPageParameterDirectly() {
        return false;
    }
    
    @NotNull
    public String label(@NotNull SharedLocalization localization) {
        // Reached by any constant without a label override, for example Script or DataSet; there
        // is no fallback text.
        throw new UnsupportedOperationException();
    }
    
}

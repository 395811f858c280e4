/*
 * Holds the value-mapping rows behind one mapping editor, keeps them registered with a validation
 * handler and builds their panel on demand. getUiProxy creates the View once and then runs
 * initialize. When the subclass supplies fixed values, initialize rebuilds the list with one row
 * per fixed value, lets the subclass set targets, labels each row and fills each row's choices
 * from getSelectableValues. Without fixed values, the existing rows are treated as free text and
 * the View offers add and delete. The View is an inner class that reads and edits the outer
 * valueMappings list and validation handler directly, so both share one state.
 */
package com.cydevia.alm.shared.reqif;

import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.reqif.validation.CanValidate;
import com.cydevia.alm.shared.reqif.validation.HierarchicValidationHandler;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.ui.shared.ICallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ValueMappingsModelBase implements HasUiProxy, CanValidate {
    private static final long serialVersionUID = 1L;
    
    /**
     * Ordered rows shown in the panel; initialize clears and refills it when fixed values exist,
     * and the View's add and delete callbacks change it in place.
     */
    protected StrictList<ValueMappingModel> valueMappings;
    @Nullable
    protected transient HierarchicValidationHandler validationHandler;
    @Nullable
    protected StrictMap<String, String> defaultValueMapping;
    @Nullable
    protected StrictMap<String, String> defaultCustomValueMapping;
    /**
     * Passed to rows through setDirection before they are initialized or shown; subclasses set it.
     */
    protected transient boolean forImport;
    @Nullable
    protected transient View view;
    
    protected ValueMappingsModelBase() {
    }

    /**
     * A null argument becomes an empty list, so the rest of the class can iterate valueMappings
     * without null checks.
     */
    public ValueMappingsModelBase(@Nullable StrictList<ValueMappingModel> valueMappings) {
        if (valueMappings == null) {
            this.valueMappings = new StrictListImpl<ValueMappingModel>();
        } else {
            this.valueMappings = valueMappings;
        }
    }
    
    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull final UiContext context) {
        // The view is built once; later calls return the same panel and do not rerun initialize.
        if (view == null) {
            view = new View(context);
            // Runs after the View exists so that the refresh at the end of initialize fills the
            // panel.
            initialize();
        }
        return getView().content;
    }
    
    @NotNull
    public View getView() {
        if (view != null) {
            return view;
        }
        throw new IllegalStateException("getUiProxy has to be called first to initialize view.");
    }

    public boolean isViewInitialized() {
        if (view != null) {
            return true;
        }
        return false;
    }
    
    public void hide(){
        getView().content.setVisible(false);
    }
    
    public void show(){
        getView().content.setVisible(true);
    }
    
    /**
     * Keeps the current rows but rebuilds their widgets and choices; validation children are
     * cleared and are re-added by refresh only when validation is active, so without a view the
     * handler stays empty.
     */
    protected void reset(){
        getValidationHandler().removeAllChildren();
        if (view != null){
            view.refresh(getFixedValues() == null);
        }
        initializeSelectableValues();
    }
    
    protected void initialize() {
        // Cleared first because updateValueMappingModles re-adds each row as a child.
        getValidationHandler().removeAllChildren();
        StrictList<OptionValue> allowedValues = getFixedValues();
        if (allowedValues != null) {
            // Must be read before the clear below, since it indexes the current rows by source
            // value so they can be reused.
            StrictMap<String, ValueMappingModel> existValueMappingModles = getExistValueMappingModles();
            valueMappings.clear();
            // Refills the list in the order of the fixed values, reusing a matching row or
            // creating a new one.
            StrictMap<String, ValueMappingModel> updatedValueMappingModles = updateValueMappingModles(allowedValues, existValueMappingModles);
            // Runs after the rebuild, so subclasses iterate only the rows for the current fixed
            // values.
            initializeTargetValues();
            initializeLabelAsFixedSource(allowedValues, updatedValueMappingModles);
        } else {
            initializeLabelAsTextSource();
        }
        initializeSelectableValues();
        if(view != null){
            // Add and delete rows appear only when there are no fixed values.
            view.refresh(allowedValues == null);
        }
    }
    
    @Nullable
    protected abstract StrictList<OptionValue> getFixedValues();
    
    @Nullable
    protected abstract ImmutableStrictList<OptionValue> getSelectableValues(@Nullable String reqIfValue);
    
    protected abstract void initializeTargetValues();
    
    protected abstract boolean isValidationActive();
    
    private void initializeLabelAsTextSource(){
        // Free-text mode: each existing row gets the current direction and a text source field.
        for (ValueMappingModel valueMapping : valueMappings){
            valueMapping.setDirection(forImport);
            valueMapping.initializeTextSource();
        }
    }

    /**
     * Looks each fixed value up by its id in the map keyed by source value and gives the found row
     * the option label as its source; fixed values without a row are skipped.
     */
    private void initializeLabelAsFixedSource(StrictList<OptionValue> allowedValues, StrictMap<String, ValueMappingModel> updatedValueMappingModles) {
        for (OptionValue optionValue : allowedValues) {
            ValueMappingModel valueMapping = updatedValueMappingModles.get(optionValue.getId());
            if (valueMapping != null){
                valueMapping.setDirection(forImport);
                valueMapping.initializeFixedSource(optionValue.getLabel());
            }
        }
    }

    @NotNull
    private StrictMap<String, ValueMappingModel> updateValueMappingModles(@NotNull StrictList<OptionValue> allowedValues, @NotNull StrictMap<String, ValueMappingModel> existValueMappingModles) {
        StrictMap<String, ValueMappingModel> result = new StrictMapImpl<>();
        for (OptionValue optionValue : allowedValues) {
            ValueMappingModel valueMapping = existValueMappingModles.get(optionValue.getId());
            if (valueMapping == null){
                valueMapping = new ValueMappingModel(optionValue.getId(), forImport);
            }
            String sourceValue = valueMapping.getSourceValue();
            getValidationHandler().addChild(valueMapping);
            if (sourceValue != null){
                valueMappings.add(valueMapping);
                result.put(sourceValue, valueMapping);
            }  
        }
        return result;
    }
    
    @NotNull
    private StrictMap<String, ValueMappingModel> getExistValueMappingModles(){
        StrictMap<String, ValueMappingModel> result = new StrictMapImpl<>();
        for (ValueMappingModel valueMappingModel : valueMappings){
            valueMappingModel.setDirection(forImport);
            String sourceValue = valueMappingModel.getSourceValue();
            if (sourceValue != null){
                result.put(sourceValue, valueMappingModel);
            }
        }
        return result;
    }
    
    protected void initializeSelectableValues() {
        // Choices are keyed on each row's reqIf value; a null result from the subclass is passed
        // on unchanged.
        for (ValueMappingModel valueMapping : valueMappings) {
            String reqIfValue = valueMapping.getReqIfValue();
            ImmutableStrictList<OptionValue> selectableValues = getSelectableValues(reqIfValue);
            valueMapping.initializeSelectableValues(selectableValues);
        }
    }
    
    public void setDefaultValueMapping(@NotNull StrictMap<String, String> defaultValueMapping){
        // Stores a new StrictMapImpl built from the argument; initializeDefaultValue removes
        // entries from this stored map.
        this.defaultValueMapping = new StrictMapImpl<String, String>(defaultValueMapping);
    }
    
    @Nullable
    public StrictMap<String, String> getDefaultValueMapping(){
        return defaultValueMapping;
    }
    
    @NotNull
    public StrictMap<String, String> getCustomOptionValuePairs(){
        StrictMap<String, String> customValueMapping = new StrictMapImpl<>();
        for(ValueMappingModel valueMappingModel : valueMappings){
            if (valueMappingModel.isCreateCustomValue()){
                String reqIfValue = valueMappingModel.getReqIfValue();
                String customOptionValue = valueMappingModel.getCustomValue();
                if (reqIfValue != null && customOptionValue != null){
                    customValueMapping.put(reqIfValue, customOptionValue);
                }
            }
        }
        return customValueMapping;
    }
    
    public void setDefaultCustomValueMapping(@NotNull StrictMap<String, String> defaultCustomValueMapping){
        this.defaultCustomValueMapping = new StrictMapImpl<String, String>(defaultCustomValueMapping);
    }
    
    /**
     * True only when a default target exists for the row's reqIf value; a row with a null reqIf
     * value gives false.
     */
    protected boolean isDefaultValuesExists(@NotNull ValueMappingModel valueMappingModel) {
        if (defaultValueMapping != null){
            String reqIfValue = valueMappingModel.getReqIfValue();
            if (reqIfValue != null){
                String selectedValue = ObjectUtils.notNull(defaultValueMapping).get(reqIfValue);
                if (selectedValue != null){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Applies the default target and the default custom value for the row's reqIf value, then
     * removes each used entry. Example: with defaults {A -> X}, the first row with reqIf value A
     * gets target X and A is dropped, so a later call for A changes nothing.
     */
    protected void initializeDefaultValue(@NotNull ValueMappingModel valueMappingModel) {
        String reqIfValue = valueMappingModel.getReqIfValue();
        if (reqIfValue != null){
            if (defaultValueMapping != null){
                String selectedValue = defaultValueMapping.get(reqIfValue);
                if (selectedValue != null){
                    valueMappingModel.setTargetValue(selectedValue);
                    removeToPreventRepeatingInit(defaultValueMapping, reqIfValue);
                }
            }
            if (defaultCustomValueMapping != null){
                String customValue = defaultCustomValueMapping.get(reqIfValue);
                if (customValue != null){
                    valueMappingModel.initializeCustomValue(customValue);
                    removeToPreventRepeatingInit(defaultCustomValueMapping, reqIfValue);
                }
            }
        }
    }
    
    private void removeToPreventRepeatingInit(@Nullable StrictMap<String, String> map, @NotNull String value){
        if(map != null){
            map.remove(value);
        }
    }
    
    @NotNull
    public StrictList<ValueMappingModel> getValueMappings(){
        return valueMappings;
    }
    
    @NotNull
    protected HierarchicValidationHandler getValidationHandler(){
        // Lazy, because the field is transient and neither constructor sets it.
        if (validationHandler == null){
            validationHandler = new HierarchicValidationHandler();
        }
        return ObjectUtils.notNull(validationHandler);
    }

    @Override
    public void registerValidationListener(@NotNull ICallback<Boolean> validationCallback) {
        getValidationHandler().registerValidationListener(validationCallback);
    }

    @Override
    public boolean isValid() {
        return getValidationHandler().isValid();
    }

    @Override
    public void enableValidation() {
        getValidationHandler().enableValidation();
    }
    
    /**
     * Gives subclasses the source-value index; building it also sets each row's direction.
     */
    @NotNull
    protected StrictMap<String, ValueMappingModel> getExistingValueMappingModels(){
        return getExistValueMappingModles();
    }
    
    /**
     * Panel with one widget per row plus, in add/delete mode, a trailing empty row; it reads and
     * edits the outer valueMappings and validation handler.
     */
    public class View {
        @NotNull
        private final SharedCompositePanel content;
        @NotNull
        private final SharedCompositePanel valueMappingsContainer;
        @NotNull
        private final UiContext context;
        @NotNull
        private ValueMappingModel emptyDummy;
        
        public View(@NotNull final UiContext context) {
            this.context = context;
            valueMappingsContainer = context.create().composite().flowPanel().addStyleName("cydevia-reqif-valueMappingsContainer");
            emptyDummy = new ValueMappingModel();
            // Takes the outer forImport value as it is when the View is constructed.
            emptyDummy.setDirection(forImport);
            content = context.create().composite().flowPanel()
                    .addStyleName("cydevia-reqif-valueMappings")
                    .add(valueMappingsContainer);
        }
        
        /**
         * Rebuilds the panel from scratch: clears widgets and validation children, then re-adds
         * every row, with delete only in add/delete mode and validation only when active.
         */
        public void refresh(boolean canAddAndDelete) {
            valueMappingsContainer.removeAll();
            getValidationHandler().removeAllChildren();
            for (final ValueMappingModel valueMapping : valueMappings) {
                valueMapping.setDirection(forImport);
                // Every listed row gets a null add callback; only the trailing empty row receives
                // a real one below.
                valueMapping.showAddButton(null);
                addValueMapping(valueMapping, canAddAndDelete);
                if (isValidationActive()){
                    getValidationHandler().addChild(valueMapping);
                }
            }
            if (canAddAndDelete) {
                // trailing empty row used to enter and add a new mapping
                emptyDummy.setDirection(forImport);
                addValueMapping(emptyDummy, canAddAndDelete);
                emptyDummy.initializeTextSource();
                // Choices for a row that has no reqIf value yet.
                emptyDummy.initializeSelectableValues(getSelectableValues(null));
                emptyDummy.showAddButton(new ICallback<Void>() {
                    @Override
                    public void callback(Void arg) {
                        // The empty row becomes a real mapping; a new empty row takes its place,
                        // and the full refresh gives the added row its widget, delete and
                        // validation.
                        valueMappings.add(emptyDummy);
                        emptyDummy = new ValueMappingModel();
                        refresh(true);
                    }
                });
            }
        }
        
        /**
         * Delete callbacks are registered only when showDelete is true; each removes the row from
         * the list, its widget from the panel and its validation entry, without a full refresh.
         */
        private void addValueMapping(@NotNull final ValueMappingModel valueMapping, boolean showDelete) {
            final SharedWidget valueMappingWidget = valueMapping.getUiProxy(context);
            if (showDelete){
                valueMapping.reqisterDeleteCallback(new ICallback<Void>() {
                    @Override
                    public void callback(Void arg) {
                        valueMappings.remove(valueMapping);
                        valueMappingsContainer.remove(valueMappingWidget);
                        getValidationHandler().removeChild(valueMapping);
                    }
                });
            }
            valueMappingsContainer.add(valueMappingWidget);
        }

        public UiContext getContext() {
            return context;
        }
    }
}

/*
 * Feeds the base mapping model from a map of reqIf options to the target options each may map to,
 * then decides each row's target. initializeData stores the map and flags and runs initialize,
 * which does nothing until the map is set. With a map, its keys are the fixed values, so the base
 * rebuilds one row per key and shows no add or delete rows. initializeTargetValues prefers stored
 * defaults, otherwise matches by label, and in option mode clears targets that are not among the
 * key's choices; getOptionValuePairs reads the resulting pairs back out.
 */
package com.cydevia.alm.shared.reqif;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ValueMappingsModelForAutoPage extends ValueMappingsModelBase{

    private static final long serialVersionUID = 1L;
    
    /**
     * When true, targets are free text: they are filled from the source label and never cleared
     * for not matching a choice.
     */
    private boolean isString;
    /**
     * Read by the base at each refresh; validatinOff and validationOn only take effect at the next
     * refresh.
     */
    private boolean isValidationActive = true;
    
    @Nullable
    private ReadOnlyStrictMap<OptionValue, ReadOnlyStrictList<OptionValue>> options;
    
    public ValueMappingsModelForAutoPage(StrictList<ValueMappingModel> valueMappings){
        super(valueMappings);
    }
    
    /**
     * Sets the state that initialize reads, then runs it; forImport is set first so the rows built
     * there get the right direction.
     */
    public void initializeData(@Nullable ReadOnlyStrictMap<OptionValue, ReadOnlyStrictList<OptionValue>> options ,boolean forImport, boolean isString, boolean isValidationActive){
        this.options = options;
        this.forImport = forImport;
        this.isString = isString;
        this.isValidationActive = isValidationActive;
        initialize();
    }
    
    public void validatinOff(){
        isValidationActive = false;
    }
    
    public void validationOn(){
        isValidationActive = true;
    }
    
    @Override
    @Nullable
    protected StrictList<OptionValue> getFixedValues(){
        if (options != null){
            // Builds a new list from the key set on every call.
            return new StrictListImpl<OptionValue>(options.keySet());
        }
        return null;
    }
    
    @Override
    @Nullable
    protected ImmutableStrictList<OptionValue> getSelectableValues(@Nullable String reqIfValue) {
        // Null for a row with no reqIf value, which includes the base's trailing empty row.
        if (reqIfValue == null){
            return null;
        }
        if (options != null){
            // Keys are OptionValue objects, so the id is matched by scanning; the first key with
            // that id wins, and a null value list gives null.
            for (Map.Entry<OptionValue, ReadOnlyStrictList<OptionValue>> entry : options.entrySet()){
                OptionValue reqIfOptionValue = entry.getKey();
                if (reqIfValue.equals(reqIfOptionValue.getId())){
                    ReadOnlyStrictList<OptionValue> optionValues = entry.getValue();
                    if (optionValues != null){
                        return new ImmutableStrictList<>(optionValues);
                    }
                }
            }
            return null;
        }
        return null;
    }

    @Override
    public void initialize(){
        // Without options nothing is built, so getUiProxy returns an empty panel until
        // initializeData runs.
        if (options == null){
            return;
        }
        super.initialize();
    }
    
    @Override
    protected void initializeTargetValues(){
        for (ValueMappingModel valueMappingModel : valueMappings){
            if (isDefaultValuesExists(valueMappingModel)){
                initializeDefaultValue(valueMappingModel);
                if (!isTargetValueExistsInNewSelectableValues(valueMappingModel)){
                    valueMappingModel.setDifferentTypes(true);
                }
            } else if (!isTargetValueExistsInNewSelectableValues(valueMappingModel)){
                if (isCompatibleWithOption()){
                    initializeMatchingValuesWithId(valueMappingModel);
                } else {
                    initializeMatchingValuesWithSourceLabel(valueMappingModel);
                }
            }
            if (!isTargetValueExistsInNewSelectableValues(valueMappingModel) && isCompatibleWithOption()){
                valueMappingModel.setTargetValue(null);
            }
        }
    }
    
    @Override
    protected boolean isValidationActive(){
        return isValidationActive;
    }
    
    /**
     * A target counts as present when it is the create-value marker or ends with the id of one of
     * the row's choices. Example: target "list.open" against choice id "open" gives true; a null
     * target, or a row whose reqIf value is no key, gives false.
     */
    protected boolean isTargetValueExistsInNewSelectableValues(ValueMappingModel valueMappingModel){
        if ("--Create Value--".equals(valueMappingModel.getTargetValue())){
            return true;
        }
        OptionValue sourceOptoinValue = getSourceOptoinValue(valueMappingModel);
        if(sourceOptoinValue != null){
            ImmutableStrictList<OptionValue> selectableValues = getSelectableValues(sourceOptoinValue.getId());
            if (selectableValues != null){
                String targetValue = valueMappingModel.getTargetValue();
                if (targetValue != null){
                    for (OptionValue optionValue : selectableValues){
                        if (targetValue.endsWith(optionValue.getId())){
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    
    protected boolean isCompatibleWithOption(){
        return !isString;
    }
    
    /**
     * Sets the target to the id of the first choice whose label equals the source label ignoring
     * case; leaves the target unchanged when none matches.
     */
    protected void initializeMatchingValuesWithId(@NotNull ValueMappingModel valueMappingModel){
        OptionValue sourceOptoinValue = getSourceOptoinValue(valueMappingModel);
        if(sourceOptoinValue != null){
            ImmutableStrictList<OptionValue> selectableValues = getSelectableValues(sourceOptoinValue.getId());
            if (selectableValues != null){
                OptionValue targetMatchingOptionValue = getMatchingOption(sourceOptoinValue, selectableValues);
                if(targetMatchingOptionValue != null){
                    valueMappingModel.setTargetValue(targetMatchingOptionValue.getId());
                }
            }
        }
    }
    
    /**
     * String mode copies the source label as the target text.
     */
    protected void initializeMatchingValuesWithSourceLabel(@NotNull ValueMappingModel valueMappingModel){
        OptionValue sourceOptoinValue = getSourceOptoinValue(valueMappingModel);
        if(sourceOptoinValue != null){
            valueMappingModel.setTargetValue(sourceOptoinValue.getLabel());
        }
    }
    
    @Nullable
    protected OptionValue getMatchingOption(@NotNull OptionValue sourceOptoinValue, @NotNull ImmutableStrictList<OptionValue> selectableValues){
        for(OptionValue optionValue : selectableValues){
            String sourceValue = sourceOptoinValue.getLabel();
            String selectableValue = optionValue.getLabel();
            if (sourceValue.equalsIgnoreCase(selectableValue)){
                return optionValue;
            }
        }
        return null;
    }
    
    @Nullable
    private OptionValue getSourceOptoinValue(@NotNull ValueMappingModel valueMappingModel){
        StrictList<OptionValue> fixedValues = getFixedValues();
        if (fixedValues != null){
            for (OptionValue optionValue : fixedValues){
                if (optionValue.getId().equals(valueMappingModel.getReqIfValue())){
                    return optionValue;
                }
            }
        }
        return null;
    }
    
    @NotNull
    public StrictMap<String, String> getOptionValuePairs(){
        StrictMap<String, String> valueMapping = new StrictMapImpl<>();
        for (ValueMappingModel valueMappingModel : valueMappings){
            String reqIfValue = valueMappingModel.getReqIfValue();
            String cydeviaValue = valueMappingModel.getCydeviaValue();
            if (reqIfValue != null && cydeviaValue != null){
                valueMapping.put(reqIfValue, cydeviaValue);
            }
        }
        return valueMapping;
    }
}

/*
 * Maps the values of one ReqIF attribute to the values of one Cydevia attribute. The direction
 * inherited from the base decides which attribute's allowed values become every row's selectable
 * target options and which become the fixed source values. Initialization is deferred until both
 * attributes are set, and clearing the Cydevia attribute resets the mappings instead.
 * getCustomValuesForCreate gathers the texts of rows whose target is the create-value sentinel.
 */
package com.cydevia.alm.shared.reqif;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.reqif.metadata.AttributeMetadata;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Pairs a ReqIF attribute with a Cydevia attribute. Nothing is initialized until both sides are
 * known.
 */
public class ValueMappingsModel extends ValueMappingsModelBase {

    private static final long serialVersionUID = 1L;

    @Nullable
    protected transient AttributeMetadata reqIfAttribute;

    @Nullable
    protected transient AttributeMetadata cydeviaAttribute;

    @SuppressWarnings("unused")
    private ValueMappingsModel() {
    }

    public ValueMappingsModel(@NotNull StrictList<ValueMappingModel> valueMappings) {
        super(valueMappings);
    }

    /**
     * Ignores the row's ReqIF value, so every row gets the same option list.
     */
    @Override
    @Nullable
    protected ImmutableStrictList<OptionValue> getSelectableValues(@Nullable final String reqIfValue) {
        return getSelectableValues();
    }

    /**
     * On import the targets come from the Cydevia attribute, and on export from the ReqIF
     * attribute. A null result means the target is free text.
     */
    @Nullable
    protected ImmutableStrictList<OptionValue> getSelectableValues() {
        // A null result means the target side has no allowed values and is entered as free text.
        final StrictList<OptionValue> allowedValues = this.forImport
                ? getAllowedValues(this.cydeviaAttribute)
                : getAllowedValues(this.reqIfAttribute);
        return allowedValues == null ? null : new ImmutableStrictList<OptionValue>(allowedValues);
    }

    @Override
    @Nullable
    protected StrictList<OptionValue> getFixedValues() {
        // The source side's allowed values: the ReqIF attribute on import, the Cydevia attribute
        // on export.
        return this.forImport ? getAllowedValues(this.reqIfAttribute) : getAllowedValues(this.cydeviaAttribute);
    }

    @Nullable
    private StrictList<OptionValue> getAllowedValues(@Nullable final AttributeMetadata attribute) {
        return (attribute == null) ? null : attribute.getAllowedValues();
    }

    /**
     * Sets the direction before initialize, because option selection depends on it.
     */
    public void initializeReqIf(@NotNull final AttributeMetadata reqIfAttribute, final boolean forImport) {
        this.reqIfAttribute = reqIfAttribute;
        this.forImport = forImport;
        initialize();
    }

    /**
     * Clearing the Cydevia attribute resets the mappings instead of initializing them.
     */
    public void initializeCydevia(@Nullable final AttributeMetadata cydeviaAttribute) {
        this.cydeviaAttribute = cydeviaAttribute;
        if (cydeviaAttribute == null) {
            reset();
        } else {
            initialize();
        }
    }

    @Override
    public void initialize() {
        // No-op until both attributes are known.
        if ((this.reqIfAttribute == null) || (this.cydeviaAttribute == null)) {
            return;
        }
        super.initialize();
    }

    @Override
    protected boolean isValidationActive() {
        // Validation only applies when the target side offers a list of options.
        return this.getSelectableValues() != null;
    }

    @Override
    protected void initializeTargetValues() {
        // Applies initializeDefaultValue to each row in list order.
        for (final ValueMappingModel valueMappingModel : this.valueMappings) {
            initializeDefaultValue(valueMappingModel);
        }
    }

    @NotNull
    public StrictHashSet<String> getCustomValuesForCreate() {
        // A set, so two rows asking to create "Urgent" yield one entry. Rows with the sentinel but
        // no custom text are skipped, and every row needs its direction set, since
        // isCreateCustomValue checks it.
        final StrictHashSet<String> result = new StrictHashSet<String>();
        String value;
        for (final ValueMappingModel valueMapping : this.valueMappings) {
            value = valueMapping.getCustomValue();
            if (valueMapping.isCreateCustomValue() && (value != null)) {
                result.add(value);
            }
        }
        return result;
    }

}

/*
 * Holds one mapping group: a type on the fixed side, a type chosen on the variable side, and the
 * per-attribute mappings between them, shown through a view that is built on demand. initialize
 * must run first. It builds the transient InitData (the loaded variable-side types and the
 * validation handlers), lets the subclass set up the fixed side, and reloads the variable side
 * when a type id is already set. It then records whether that id has metadata.
 * initializeReqIfAttributes rebuilds the attribute mappings and attaches each one to the
 * hierarchical validation handler, so isValid combines the type choice with every mapping. update
 * copies Cydevia ids and value mappings from a template group.
 */
package com.cydevia.alm.shared.reqif;

import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.reqif.metadata.AttributeMap;
import com.cydevia.alm.shared.reqif.metadata.AttributeMetadata;
import com.cydevia.alm.shared.reqif.metadata.CompatibleTypesData;
import com.cydevia.alm.shared.reqif.metadata.TypeMetadata;
import com.cydevia.alm.shared.reqif.validation.CanValidate;
import com.cydevia.alm.shared.reqif.validation.HierarchicValidationHandler;
import com.cydevia.alm.shared.reqif.validation.ValidationHandler;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.ui.shared.ICallback;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractMappingGroupModel implements CanValidate, HasUiProxy
{
    private static final long serialVersionUID = 1L;

    public static final String MISSING_TYPE_DEBUG_ID = AbstractMappingGroupModel.class.getName() + "-missing-type."; //$NON-NLS-1$

    public static final String VARIABLE_TYPE_COMBO = "variable-type-combo"; //$NON-NLS-1$

    /**
     * Id of the fixed-side type; together with selectableSideTypeId it is the only state that
     * equals and hashCode compare.
     */
    protected String fixedSideTypeId;

    /**
     * Id of the type chosen on the variable side, or null while none is chosen; the choice counts
     * as valid only when this id matches the id of a type loaded into InitData.
     */
    protected String selectableSideTypeId;

    /**
     * When update runs on a group with no mappings, this becomes the template's own list object,
     * so later changes affect both groups.
     */
    protected StrictList<AttributeMappingModel> attributeMappings;

    /**
     * Stays null until getUiProxy first runs; being transient, it is skipped when the object is
     * serialized.
     */
    protected transient AbstractMappingGroupView view;

    /**
     * Set by update; from then on initializeReqIfAttributes also calls the createAttributes hook.
     */
    private boolean useTemplate;

    @Nullable
    protected transient ReadOnlyStrictList<AttributeMetadata> reqifAttributes;
    
    /**
     * Init data, available after initialization.
     */
    @Nullable
    private transient InitData initData;


    /**
     * Data being initialized in {@link AbstractMappingGroupModel#initialize(MetadataInformation, TypeMetadata, boolean)}.
     */
    protected class InitData
    {
        @NotNull
        private final CompatibleTypesData compatibleTypes;

        @NotNull
        private final TypeMetadata fixedType;

        @NotNull
        private final AttributeMap attributeMap;

        private final boolean updateMetadata;

        /**
         * Root handler; it starts with only the type handler as its child, and
         * initializeValidationHandler adds every attribute mapping beside it.
         */
        @NotNull
        private final HierarchicValidationHandler validationHandler;

        @NotNull
        private final ValidationHandler typeValidationHandler;


        /**
         * Map of variable side types and their metadata (their attributes).
         *
         * Until it is initialized, it is empty.
         */
        @NotNull
        protected StrictMap<TypeItem, ReadOnlyStrictList<AttributeMetadata>> variableSideMetadata = new StrictMapImpl<>();


        /**
         * Runs before the outer initData field is assigned, so it must not reach getInitData; it
         * only stores its inputs and loads the variable types.
         */
        public InitData(MetadataInformation metadataInformation, TypeMetadata fixedType, boolean updateMetadata)
        {
            compatibleTypes = metadataInformation.getCompatibleTypes();
            attributeMap = metadataInformation.getAttributeMap();
            this.fixedType = fixedType;
            this.updateMetadata = updateMetadata;

            validationHandler = new HierarchicValidationHandler();
            typeValidationHandler = new ValidationHandler();
            // Attached at once so an invalid type choice already makes the whole group invalid
            // before any attribute mapping exists.
            validationHandler.addChild(typeValidationHandler);

            ImmutableStrictList<TypeMetadata> variableTypes = metadataInformation.getVariableTypes();
            loadVariableTypes(variableTypes);
        }


        protected void loadVariableTypes(@NotNull ReadOnlyStrictList<TypeMetadata> selectableSideMetadata)
        {
            for (TypeMetadata typeMetadata : selectableSideMetadata) {
                ReadOnlyStrictList<AttributeMetadata> attributes = typeMetadata.getContent();
                variableSideMetadata.put(typeMetadata.getType(), attributes);
            }
        }

        @NotNull
        public AttributeMap getAttributeMap ()
        {
            return attributeMap;
        }

        @NotNull
        public CompatibleTypesData getCompatibleTypes ()
        {
            return compatibleTypes;
        }

        /**
         * Clearing first drops types that are no longer offered. If the current id still has
         * metadata, the subclass is told about it as though that type had just been picked.
         */
        public void updateVariableTypes(@NotNull ReadOnlyStrictList<TypeMetadata> variablesTypes)
        {
            variableSideMetadata.clear();

            loadVariableTypes(variablesTypes);

            ReadOnlyStrictList<AttributeMetadata> variableTypeMetadata = getVariableTypeMetadata();
            if (variableTypeMetadata != null) {
                handleVariableTypeSelection(variableTypeMetadata);
            }
        }

        /**
         * Map of variable side types and their metadata (their attributes).
         *
         * Until it is initialized, it is empty.
         */
        public StrictMap<TypeItem, ReadOnlyStrictList<AttributeMetadata>> getVariableSideMetadata ()
        {
            return variableSideMetadata;
        }

        @NotNull
        public TypeMetadata getFixedType ()
        {
            return fixedType;
        }

        public boolean isUpdateMetadata ()
        {
            return updateMetadata;
        }

        /**
         * Rebuilds the children from scratch, with the type handler first, so that calling it
         * again after the mapping list changes leaves no stale mapping among the children.
         */
        public void initializeValidationHandler ()
        {
            validationHandler.removeAllChildren();
            validationHandler.addChild(getTypeValidationHandler());
            for (AttributeMappingModel attributeMappingModel : attributeMappings) {
                validationHandler.addChild(attributeMappingModel);
            }

        }

    }

    protected AbstractMappingGroupModel()
    {
    }

    /**
     * Throws IllegalStateException until initialize has run; every validation method, every
     * variable-side lookup and the view's constructor depend on this.
     */
    @NotNull
    protected InitData getInitData ()
    {
        if (initData == null) {
            throw new IllegalStateException("Call initialize first.");
        }

        return ObjectUtils.notNull(initData);
    }

    protected AbstractMappingGroupModel (@NotNull String fixedSideTypeId, @Nullable String selectableSideTypeId)
    {
        this.fixedSideTypeId = fixedSideTypeId;
        this.selectableSideTypeId = selectableSideTypeId;
        attributeMappings = new StrictListImpl<>();
    }

    @Override
    @NotNull
    public SharedWidget<?> getUiProxy (@NotNull UiContext context)
    {
        // The view is created only once; its constructor reads InitData, so initialize must come
        // before the first call.
        if (view == null) {
            view = createView(context);
        }
        return view.content;
    }

    /**
     * Get ReqIF attributes, if the model has already been initialized.
     */
    public ReadOnlyStrictList<AttributeMetadata> getReqifAttributes ()
    {
        return this.reqifAttributes;
    }

    @NotNull
    protected abstract AbstractMappingGroupView createView (@NotNull UiContext context);

    @NotNull
    public String getFixedSideTypeId ()
    {
        return fixedSideTypeId;
    }


    @Nullable
    public String getVariableSideTypeId ()
    {
        return this.selectableSideTypeId;
    }


    /**
     * Get type selected at this group mapping on variable side.
     * 
     * Must be used only after group models initialized.
     */
    @Nullable
    public TypeItem getVariableType ()
    {
        // Linear search by id over the loaded types; returns null when no id is set or no loaded
        // type has that id.
        Set<TypeItem> keySet = getInitData().getVariableSideMetadata().keySet();
        for (TypeItem variableType : keySet) {
            if (variableType.getId().equals(getVariableSideTypeId())) {
                return variableType;
            }
        }

        return null;
    }

    public void setVariableSideTypeId (@NotNull String id)
    {
        selectableSideTypeId = id;
        // Validity is recomputed at once so listeners on the type handler, such as the view's
        // error label, follow the new choice.
        getTypeValidationHandler().setValid(isVariableTypeValid());
    }

    private boolean isVariableTypeValid ()
    {
        final boolean result;
        if (getVariableTypeMetadata() != null) {
            result = true;// type for which we have metadata was selected (i.e. type that we can map)
        } else {
            result = false;// no type selected, or type that we cannot map
        }
        return result;
    }

    @Nullable
    public ReadOnlyStrictList<AttributeMetadata> getVariableTypeMetadata ()
    {
        // Same id search as getVariableType, but returns the attribute list; the null result for
        // an unknown or missing id is what marks the type choice invalid.
        Set<Map.Entry<TypeItem, ReadOnlyStrictList<AttributeMetadata>>> entrySet = getInitData().getVariableSideMetadata().entrySet();
        for (Map.Entry<TypeItem, ReadOnlyStrictList<AttributeMetadata>> typeMetadata : entrySet) {
            if (typeMetadata.getKey().getId().equals(selectableSideTypeId)) {
                return typeMetadata.getValue();
            }
        }

        return null;
    }

    @Override
    public void registerValidationListener (@NotNull final ICallback<Boolean> validationCallback)
    {
        getValidationHandler().registerValidationListener(validationCallback);
    }

    @NotNull
    HierarchicValidationHandler getValidationHandler ()
    {
        return getInitData().validationHandler;
    }
    
    /**
     * Validation handler for types selection.
     */
    @NotNull
    ValidationHandler getTypeValidationHandler ()
    {
        return getInitData().typeValidationHandler;
    }


    @Override
    public boolean isValid ()
    {
        return getValidationHandler().isValid();
    }

    @Override
    public void enableValidation ()
    {
        getValidationHandler().enableValidation();
    }

    @NotNull
    public StrictList<AttributeMappingModel> getAttributeMappings ()
    {
        return attributeMappings;
    }

    @Nullable
    public abstract String getCydeviaTypeId ();

    @Nullable
    public abstract String getReqIfTypeId ();

    /**
     * Create a copy of this model.
     * 
     * @return a copy of this model
     */
    @NotNull
    public abstract AbstractMappingGroupModel duplicate ();
    

    public void initialize (
            @NotNull MetadataInformation metadataInformation,
            @NotNull TypeMetadata fixedType,
            boolean updateMetadata)
    {
        // A repeated call replaces the handlers, so listeners registered through
        // registerValidationListener before it stay on the old ones.
        this.initData = new InitData(metadataInformation, fixedType, updateMetadata);
        initializeFixedSide(fixedType);
        // With a null id this step is skipped and the type choice is recorded as invalid below.
        if (selectableSideTypeId != null) {
            initializeVariableSide(metadataInformation.getVariableTypes());
        }
        getTypeValidationHandler().setValid(isVariableTypeValid());
    }

    /**
     * Reuses existing mapping objects by ReqIF id and re-initializes them, creates new ones for
     * unknown ids, and drops the rest. Example: with mappings for "a" and "b" and attributes "b"
     * and "c", the list becomes b (re-initialized) then c (new), in attribute order, and "a" is
     * discarded.
     */
    protected final void initializeReqIfAttributes (
            @NotNull ReadOnlyStrictList<AttributeMetadata> reqifAttributes,
            @NotNull CompatibleTypesData compatibleTypesData,
            boolean updateMetadata)
    {
        this.reqifAttributes = reqifAttributes;
        // create map of attribute mappings
        StrictMap<String, AttributeMappingModel> mappings = new StrictMapImpl<>();
        for (AttributeMappingModel mapping : attributeMappings) {
            mappings.put(mapping.getReqIfId(), mapping);
        }
        // remove all
        attributeMappings.clear();
        // and add them as needed
        for (final AttributeMetadata attribute : reqifAttributes) {
            // The attribute with id "attachments" is never given a mapping.
            if (attribute.getId().equals("attachments")) { //$NON-NLS-1$
                continue;
            }
            AttributeMappingModel model = mappings.get(attribute.getId());
            if (model == null) { // new attribute
                model = new AttributeMappingModel(attribute, compatibleTypesData, getInitData().getAttributeMap(), isForImport(), updateMetadata);
            } else {
                model.initialize(attribute, compatibleTypesData, getInitData().getAttributeMap(), isForImport(), updateMetadata);
            }
            this.attributeMappings.add(model);
        }

        // Runs after the list is rebuilt, so a subclass hook sees the final mappings.
        if (useTemplate) {
            createAttributes();
        }

        // Must follow the rebuild so the validation children match the current mappings.
        getInitData().initializeValidationHandler();
        // The view may not exist yet; when it is created, its constructor reads the mappings
        // itself.
        if (view != null) {
            view.initializeAttributes();
        }
    }

    /**
     * Hook that initializeReqIfAttributes calls only after update has run.
     */
    protected void createAttributes ()
    {
        // do nothing - for subclass
    }

    /**
     * Only the mappings present at the time receive the Cydevia attribute list, so this must
     * follow initializeReqIfAttributes.
     */
    protected final void initializeCydeviaAttributes (@NotNull ReadOnlyStrictList<AttributeMetadata> cydeviaAttributeList)
    {
        for (AttributeMappingModel attributeMappingModel : attributeMappings) {
            attributeMappingModel.initializeCydevia(cydeviaAttributeList);
        }
    }

    /**
     * Reloads the type map and, when a view exists, refreshes its combo with the new types.
     */
    public void initializeVariableSide (@NotNull ImmutableStrictList<TypeMetadata> selectableSideMetadata)
    {
        getInitData().updateVariableTypes(selectableSideMetadata);
        if (view != null) {
            view.initializeVariableSide();
        }
    }

    @NotNull
    protected AbstractMappingGroupView getView ()
    {
        if (view == null) {
            throw new IllegalStateException("Initialize view first!");
        }
        return view;
    }

    public abstract boolean isForImport ();

    protected abstract void initializeFixedSide (@NotNull TypeMetadata fixedType);

    protected abstract void handleVariableTypeSelection (@NotNull ReadOnlyStrictList<AttributeMetadata> selectedTypeMetadata);

    @Override
    public String toString ()
    {
        return "AbstractMappingGroupModel [fixedSideTypeId=" + fixedSideTypeId + ", selectableSideTypeId=" + selectableSideTypeId + ", isForImport()=" + isForImport()
                + "]";
    }

    /**
     * Mixes the two ids with prime 31; with both null the result is 31 * (31 * 1 + 0) + 0 = 961.
     * setVariableSideTypeId changes the hash, so an instance inside a hash-based collection must
     * not have its variable type changed while it is there.
     */
    @Override
    public int hashCode ()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + (fixedSideTypeId == null ? 0 : fixedSideTypeId.hashCode());
        result = prime * result + (selectableSideTypeId == null ? 0 : selectableSideTypeId.hashCode());
        return result;
    }

    @Override
    public boolean equals (Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison: groups of different subclasses are never equal, even with the
        // same ids.
        if (getClass() != obj.getClass()) {
            return false;
        }
        AbstractMappingGroupModel other = (AbstractMappingGroupModel) obj;
        if (fixedSideTypeId == null) {
            if (other.fixedSideTypeId != null) {
                return false;
            }
        } else if (!fixedSideTypeId.equals(other.fixedSideTypeId)) {
            return false;
        }
        if (selectableSideTypeId == null) {
            if (other.selectableSideTypeId != null) {
                return false;
            }
        } else if (!selectableSideTypeId.equals(other.selectableSideTypeId)) {
            return false;
        }
        return true;
    }

    public void update (@NotNull AbstractMappingGroupModel template)
    {
        // Flags the group so the next initializeReqIfAttributes also runs createAttributes.
        useTemplate = true;
        // With existing mappings, only matching ones are copied from the template, and unmatched
        // ones lose their Cydevia id and value mappings.
        if (!attributeMappings.isEmpty()) {
            for (AttributeMappingModel attributeMapping : attributeMappings) {
                // A mapping is matched to the template mapping whose ReqIF id equals this
                // mapping's ReqIF name.
                AttributeMappingModel templateAttribute = template.getAttributeMappingModel(attributeMapping);
                if (templateAttribute != null) {
                    attributeMapping.setCydeviaId(templateAttribute.getCydeviaId());
                    // Clear old value mappings
                    attributeMapping.getValueMappingsModel().getValueMappings().clear();
                    
                    // and add them as needed
                    for (ValueMappingModel templateMappedValue : templateAttribute.getValueMappingsModel().getValueMappings()) {
                        // Without allowed values, the template value mapping is copied as is;
                        // otherwise it is kept only when an option's label equals its ReqIF value.
                        StrictList<OptionValue> allowedValues = attributeMapping.getReqIfAttribute().getAllowedValues();
                        // not a list value
                        if (allowedValues == null) {
                            attributeMapping.getValueMappingsModel().getValueMappings().add(templateMappedValue);
                        } else {
                            for (OptionValue value : allowedValues) {
                                // if mapped value is present in current doc allowed values
                                if (value.getLabel().equals(templateMappedValue.getReqIfValue())) {
                                    // The template's value object is rewritten and then shared
                                    // with this group. Example: an option labelled "Open" with id
                                    // "o1" turns a template value of "Open" into "o1"; values with
                                    // no matching label are dropped.
                                    templateMappedValue.setReqIfValue(value.getId());
                                    attributeMapping.getValueMappingsModel().getValueMappings().add(templateMappedValue);
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // With no counterpart in the template, the mapping loses its Cydevia id and
                    // all value mappings.
                    attributeMapping.setCydeviaId(null);
                    attributeMapping.getValueMappingsModel().getValueMappings().clear();
                }
            }
        } else {
            // attach template attribute mappings
            attributeMappings = template.getAttributeMappings();
        }
    }

    @Nullable
    private AttributeMappingModel getAttributeMappingModel (@NotNull final AttributeMappingModel model)
    {
        // Linear search that returns the first match, or null.
        for (AttributeMappingModel attributeMappingModel : attributeMappings) {
            if (attributeMappingModel.getReqIfId().equals(model.getReqIfName())) {
                return attributeMappingModel;
            }
        }
        return null;
    }

    @Nullable
    public String getCydeviaIdFor (@NotNull final String reqIfId)
    {
        // Matches on the label, not the id: returns the id of the first loaded variable type whose
        // label equals the argument, or null.
        Set<TypeItem> typeItems = getInitData().getVariableSideMetadata().keySet();
        for (TypeItem typeItem : typeItems) {
            if (typeItem.getLabel().equals(reqIfId)) {
                return typeItem.getId();
            }
        }
        return null;
    }

}

/*
 * Holds the mapping of one ReqIF attribute id to one Cydevia attribute id, with a
 * ValueMappingsModel for the option-value mappings, and builds a lazily created View whose combo
 * picks the Cydevia target. The calls must come in order: a constructor, then initialize to set
 * the transient ReqIF metadata, then initializeCydevia to filter the compatible Cydevia
 * attributes. getUiProxy may come before or after initializeCydevia, because each side fills the
 * combo when the other already exists. Changing the combo selection rewrites cydeviaId, shows or
 * hides the value-mapping toggle and the custom-field input, and notifies the changed listeners.
 * Validation is delegated entirely to the value mappings model.
 */
package com.cydevia.alm.shared.reqif;

import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.reqif.metadata.AttributeMap;
import com.cydevia.alm.shared.reqif.metadata.AttributeMetadata;
import com.cydevia.alm.shared.reqif.metadata.CompatibleTypesData;
import com.cydevia.alm.shared.reqif.validation.CanValidate;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedToggleButton;
import com.cydevia.alm.shared.widget.composite.SharedCompositeFactory;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.input.SharedCombo;
import com.cydevia.alm.shared.widget.input.SharedInput;
import com.cydevia.alm.shared.widget.item.DeselectableSharedItemWrapper;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.shared.widget.simple.SharedSimpleWidgetFactory;
import com.cydevia.alm.ui.shared.ICallback;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Maps one ReqIF attribute to one Cydevia attribute, plus value mappings; equality and hash use
 * only reqIfId and cydeviaId.
 */
public class AttributeMappingModel implements HasUiProxy, CanValidate {
    private static final long serialVersionUID = 1L;
    /**
     * Non-static inner class, so it reads and writes the outer fields reqIfAttribute, cydeviaId,
     * compatibleFields, forImport, defaultCustomFieldName and the automap settings directly.
     */
    private class View {
        @NotNull
        private final SharedSimpleWidgetFactory simple;

        @NotNull
        private final SharedLocalization localization;

        @NotNull
        private final SharedCompositePanel content;

        @NotNull
        private final SharedCombo<DeselectableSharedItemWrapper<AttributeMetadata>> cydeviaAttributeCombo;

        @NotNull
        private final SharedLabel reqIfLabel;

        /**
         * Holds a target id that matched no listed attribute; the next initializeCydevia copies it
         * back into cydeviaId when cydeviaId is null, so it is tried again against the new list.
         */
        @Nullable
        private String invalidCydeviaId;

        /**
         * Keeps the selection handler from being added more than once when initializeCydevia runs
         * repeatedly, for example through refreshView.
         */
        private boolean cydeviaInitialized = false;

        @NotNull
        private final SharedInput customFieldNameInput;

        @NotNull
        private final SharedToggleButton valueMappingButton;        
        
        @NotNull
        private final UiContext context;

        public View(@NotNull UiContext context, final boolean forImport) {
            this.context = context;
            // initialize (or the metadata-taking constructor) must have run before the first
            // getUiProxy, otherwise construction fails here.
            if(reqIfAttribute == null) {
                throw new IllegalStateException("reqIFAttribute must be initialized first.");
            }
            simple = context.create().simple();
            localization = context.localization();

            final SharedCompositeFactory composite = context.create().composite();

            // The prompt uses the ignore-attribute text; an empty selection leaves cydeviaId null
            // through the selection handler.
            cydeviaAttributeCombo = (SharedCombo) context.create().input().combo().<DeselectableSharedItemWrapper<AttributeMetadata>>setWidth(200)
                .setPrompt(localization.getString("dialog.reqif.mainConfiguration.ignoreAttribute")).addStyleName("cydevia-reqif-cydeviaAttribute");
            // Stays hidden until the entry with id "--Create Custom Field--" is selected (see
            // checkCustomFiledNameControl).
            customFieldNameInput = context.create().input().plain().setVisible(false).addStyleName("cydevia-reqif-cydeviaAttributeCustomFieldInput");
            reqIfLabel = simple.label(reqIfAttribute.getLabel());
            reqIfLabel.addStyleName("cydevia-reqif-reqifAttribute");

            // The value-mapping panel starts hidden, and only the toggle button reveals it.
            final SharedWidget<?> valueMappings = valueMappingsModel.getUiProxy(context);
            valueMappings.setVisible(false);
            valueMappingButton = createValueMappingsButton();
            valueMappingButton.addStyleName("cydevia-reqif-toggleValueMappings");
            updateValueMappingsTooltip();
            valueMappingButton.addClickHandler(new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    valueMappings.setVisible(valueMappingButton.isToggled());
                    updateValueMappingsTooltip();
                }
            });
            
            // The panel is only opened on invalid input; this callback never closes it again.
            valueMappingsModel.registerValidationListener(new ICallback<Boolean>() {
                @Override
                public void callback(Boolean valid) {
                    if (!valid) {
                        // Show toggled value mappings panel for a busted mapping
                        valueMappingButton.setToggled(true);
                    }
                }
            });

            content = createContent(forImport, composite, valueMappings).addStyleName("cydevia-reqif-attributeMapping");
            
            // If Cydevia attributes arrived before the view existed, the combo is filled now;
            // otherwise the outer initializeCydevia fills it later.
            if (compatibleFields != null) {
                // Runs after content is built, so the combo and button it uses already exist.
                initializeCydevia(compatibleFields);
            }
        }
        
        private SharedCompositePanel createContent(final boolean forImport, @NotNull final SharedCompositeFactory composite,
                                                   @NotNull final SharedWidget<?> valueMappings) {
            final SharedPanel panel = context.create().composite().verticalPanel();
            panel.add(cydeviaAttributeCombo);
            panel.add(customFieldNameInput);
            // Without setDefaultCustomFieldName the ReqIF label becomes the default; for example,
            // a ReqIF attribute labelled "Priority" prefills the input with "Priority".
            if(defaultCustomFieldName == null) {
                defaultCustomFieldName = reqIfAttribute.getLabel();
            }
            customFieldNameInput.setValue(defaultCustomFieldName);
            // Lays out one row (ReqIF label, direction image, combo with custom input, toggle
            // button) with the value mappings widget below it. The image is leftright for import
            // and rightleft for export.
            SharedCompositePanel result = composite.flowPanel().add(composite.horizontalPanel()
                .add(reqIfLabel)
                .add(simple.image(forImport ? "/cydevia/ria/images/leftright.png" : "/cydevia/ria/images/rightleft.png").addStyleName("cydevia-reqif-attributeDirection"))
                .add(panel)
                .add(valueMappingButton))
                .add(valueMappings);
            return result;
            
        }

        private SharedToggleButton createValueMappingsButton() {
            // Starts hidden; it is only shown once a Cydevia attribute is selected.
            SharedToggleButton button = context.create().button().toggle().setVisible(false)
                    .setIcon("/cydevia/ria/images/control/hamburgericon.png");
            button.setStylePrimaryName("cydevia-dle-toolbar-Button");
            button.addStyleDependentName("enabled");
            return button;
        }

        private void updateValueMappingsTooltip() {
            // When toggled the button offers the hide title, otherwise the show title.
            valueMappingButton.setTitle(valueMappingButton.isToggled()
                    ? localization.getString("dialog.reqif.mainConfiguration.hideValueMappingsTitle")
                    : localization.getString("dialog.reqif.mainConfiguration.showValueMappingsTitle"));
        }
        

        /**
         * Linear search by id that returns the first match, or null if none matches.
         */
        private AttributeMetadata findAttributeMetadata(@NotNull final StrictList<AttributeMetadata> cydeviaAttributes,
                                                        @NotNull final String cydeviaId)
        {
            for(final AttributeMetadata attribute : cydeviaAttributes) {
                if(attribute.getId().equals(cydeviaId)) {
                    return attribute;
                }
            }
            return null;
        }

        /**
         * Matches on label and returns the first hit, so with duplicate labels the earliest
         * attribute in the list wins.
         */
        private AttributeMetadata findAttributeMetadataByName(@NotNull final StrictList<AttributeMetadata> cydeviaAttributes,
                                                              @NotNull final String cydeviaName)
        {
            for(final AttributeMetadata attribute : cydeviaAttributes) {
                if(attribute.getLabel().equals(cydeviaName)) {
                    return attribute;
                }
            }
            return null;
        }

        /**
         * Safe to call repeatedly: it registers the handler once, then rebuilds the combo contents
         * and the selection on every call.
         */
        public void initializeCydevia(@NotNull final StrictList<AttributeMetadata> cydeviaAttributes) {
            if(!cydeviaInitialized) {
                cydeviaAttributeCombo.addSelectionChangedHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable final SharedEvent event) {
                        DeselectableSharedItemWrapper<AttributeMetadata> item = cydeviaAttributeCombo.getSelectedItem();
                        // The deselect wrapper (isNotSelected) counts as no selection, just like a
                        // null item.
                        AttributeMetadata selected = (item == null || item.isNotSelected()) ? null : item.getItem();
                        checkCustomFiledNameControl(selected);
                        if(selected == null) {
                            setCydeviaId(null);
                            // Clearing the target also un-toggles the value-mapping button.
                            valueMappingButton.setToggled(false);
                        } else {
                            setCydeviaId(selected.getId());
                        }
                        initializeCydeviaAttribute(selected);
                        valueMappingButton.setVisible(selected != null);
                        // Listeners receive the new target, which may be null when the mapping is
                        // cleared.
                        for (ICallback<AttributeMetadata> callback : changedCallbacks) {
                            callback.callback(selected);
                        }
                    }
                });
                cydeviaInitialized = true;
            }
            if(cydeviaId == null) {
                cydeviaId = invalidCydeviaId;
            }
            
            StrictList<AttributeMetadata> attributes = new StrictListImpl<AttributeMetadata>(cydeviaAttributes);
            // forImport here is the outer field. The pseudo entry for creating a custom field is
            // offered only on import when early adoption is enabled; it takes the ReqIF
            // attribute's type and has no option values.
            if(forImport && context.config().canUseEarlyAdoption()) {
                String createCustomFieldAttributeLocalized = localization.getString("dialog.reqif.autoConfigureDialog.createCustomFieldAttribute");
                AttributeMetadata element = new AttributeMetadata("--Create Custom Field--", createCustomFieldAttributeLocalized, reqIfAttribute.getType(), new ImmutableStrictList<OptionValue>());
                attributes.add(element);
            }

            // Selection order: the stored cydeviaId, then an attribute with the recommended
            // label, then the default automap id.
            AttributeMetadata select = null;
            if(cydeviaId != null) {
                select = findAttributeMetadata(attributes, cydeviaId);
            }
            // The automap fallbacks are tried only when a recommended name is set; a default id
            // with a null name is never tried here.
            if(select == null &&  automapToThisAttributeName != null) { //Try to select by recommended name
                select = findAttributeMetadataByName(attributes, automapToThisAttributeName);
                if(select == null && defaultAutomapToThisAttributeId != null) {
                    select = findAttributeMetadata(attributes, defaultAutomapToThisAttributeId);
                    if(select == null) {
                        // If neither the recommended name nor the default id matches, the default
                        // id is remembered as invalid.
                        invalidCydeviaId = defaultAutomapToThisAttributeId;
                    }
                }
            }
            // An unmatched cydeviaId is kept in invalidCydeviaId; cydeviaId itself is left
            // unchanged.
            if(select == null && cydeviaId != null) {
                invalidCydeviaId = cydeviaId;
            }

            // Re-initializes the value mappings for the chosen target, or with null when nothing
            // matched.
            initializeCydeviaAttribute(select);
            checkCustomFiledNameControl(select);
            
            // Fills the combo with the list that may include the pseudo entry, and preselects the
            // chosen attribute.
            new DeselectableSharedItemWrapper.ComboConnector<AttributeMetadata>(cydeviaAttributeCombo, "", attributes).connect(select);
            valueMappingButton.setVisible(select != null);
        }

        private void checkCustomFiledNameControl(@Nullable AttributeMetadata selected) {
            // Visible only while the pseudo entry "--Create Custom Field--" is the selection.
            customFieldNameInput.setVisible(selected!=null && "--Create Custom Field--".equals(selected.getId()));
        }
        
        
    }

    private String reqIfId;
    
    @Nullable
    private String reqIfName;

    @Nullable
    private String cydeviaId;
    
    /**
     * Serialized with the model, unlike the transient UI state, so value mappings survive; both
     * public constructors create it.
     */
    private ValueMappingsModel valueMappingsModel;

    /**
     * Transient fields hold UI and metadata state that must be rebuilt through initialize and
     * initializeCydevia after deserialization.
     */
    @Nullable
    private transient View view;
    
    /**
     * Set only by initialize, and required by the View constructor, initializeCydevia and
     * initializeCydeviaAttribute.
     */
    private transient AttributeMetadata reqIfAttribute;
    private transient CompatibleTypesData compatibleTypes;
    private transient boolean forImport;
    private transient boolean updateMetadata;
    private transient AttributeMap attributeMap;
    /**
     * Null until initializeCydevia runs; setAutomappingAttribute iterates it and so requires that
     * call first.
     */
    private StrictList<AttributeMetadata> compatibleFields;
    @Nullable
    private transient String defaultCustomFieldName;
    @Nullable
    private transient String automapToThisAttributeName;
    @Nullable
    private transient String defaultAutomapToThisAttributeId;
    @NotNull
    private transient StrictList<ICallback<AttributeMetadata>> changedCallbacks = new StrictListImpl<ICallback<AttributeMetadata>>();

    @SuppressWarnings("unused")
    private AttributeMappingModel() {
    }
    
    /**
     * Does not call initialize; the caller must call initialize before getUiProxy or
     * initializeCydevia.
     */
    public AttributeMappingModel(@NotNull String reqIfId,
                                 @Nullable String cydeviaId,
                                 @NotNull StrictList<ValueMappingModel> valueMappings,
                                 boolean forImport) {
        this.reqIfId = reqIfId;
        this.cydeviaId = cydeviaId;
        this.valueMappingsModel = new ValueMappingsModel(valueMappings);
        this.forImport = forImport;
    }    
    
    /**
     * Takes the initial Cydevia target from the ReqIF attribute's mapTo value.
     */
    public AttributeMappingModel(
            @NotNull final AttributeMetadata reqIFAttribute,
            @NotNull final CompatibleTypesData compatibleTypes,
            @NotNull final AttributeMap attributeMap,
            final boolean forImport,
            final boolean updateMetadata) {
        this.forImport = forImport;
        this.reqIfId = reqIFAttribute.getId();
        this.reqIfName = reqIFAttribute.getLabel();
        // The ReqIF attribute's mapTo value becomes the initial target, and may be null.
        this.cydeviaId = reqIFAttribute.getMapTo();
        this.valueMappingsModel = new ValueMappingsModel(new StrictListImpl<ValueMappingModel>());
        this.initialize(reqIFAttribute, compatibleTypes, attributeMap, forImport, updateMetadata);
    }

    @NotNull
    public String getReqIfId() {
        return reqIfId;
    }
    
    public void setReqIfId(@NotNull String reqIfId) {
        this.reqIfId = reqIfId;
    }
    
    @Nullable
    public String getCydeviaId() {
        return cydeviaId;
    }
    public void setCydeviaId(@Nullable String cydeviaId) {
        this.cydeviaId = cydeviaId;
    }
    
    public void setDefaultCustomFieldName(@NotNull String defaultCustomFieldName) {
        this.defaultCustomFieldName = defaultCustomFieldName;
        // With a live view the input is updated at once; otherwise the value waits for
        // createContent to apply it.
        if(view!=null) {
            getView().customFieldNameInput.setValue(defaultCustomFieldName);
        }
    }
    
    /**
     * The two values are stored for the View's selection logic. cydeviaId becomes the id of the
     * first compatible field whose label equals the name, or else the default id, which may be
     * null. For example, the name "Status" matching an attribute with id "s1" sets cydeviaId to
     * "s1".
     */
    public void setAutomappingAttribute(@Nullable final String automapToThisAttributeName, @Nullable final String defaultAutomapToThisAttributeId) {
        this.automapToThisAttributeName = automapToThisAttributeName;
        this.defaultAutomapToThisAttributeId = defaultAutomapToThisAttributeId;
        for(AttributeMetadata item : compatibleFields) {
            if(item.getLabel().equals(automapToThisAttributeName)) {
                setCydeviaId(item.getId());
                return;
            }
        }
        setCydeviaId(defaultAutomapToThisAttributeId);
    }
    
    
    
    
    @NotNull
    public ValueMappingsModel getValueMappingsModel() {
        return valueMappingsModel;
    }

    public @Nullable String getAutomapToThisAttributeName() {
        return automapToThisAttributeName;
    }
    
    public @Nullable String getDefaultAutomapToThisAttributeId() {
        return defaultAutomapToThisAttributeId;
    }
    
    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull final UiContext context) {
        // The view is built once; later calls return the same content and ignore the context they
        // are given.
        if (view == null) {
            view = new View(context, forImport);
        }
        return this.getView().content;
    }

    public void initialize(
            @NotNull final AttributeMetadata reqIFAttribute,
            @NotNull final CompatibleTypesData compatibleTypes,
            @NotNull final AttributeMap attributeMap,
            final boolean forImport,
            final boolean updateMetadata) {
        this.forImport = forImport;
        this.updateMetadata = updateMetadata;        
        this.reqIfAttribute = reqIFAttribute;
        this.compatibleTypes = compatibleTypes;
        this.attributeMap = attributeMap;
        // Hands the ReqIF attribute and direction to the value mappings so they can be set up
        // before a target is known.
        valueMappingsModel.initializeReqIf(reqIFAttribute, forImport);
    }

    /**
     * Rebuilds compatibleFields: on import, writable Cydevia attributes that can receive the
     * ReqIF value; on export, those whose values fit the ReqIF attribute.
     */
    public void initializeCydevia(@NotNull final ReadOnlyStrictList<AttributeMetadata> cydeviaAttributes) {

        // Rebuilt from scratch on every call, so an earlier filtering result is discarded.
        compatibleFields = new StrictListImpl<AttributeMetadata>();

        final CompatibleTypesData.Types reqIfAttributeType = compatibleTypes.attribute(reqIfAttribute);

        for (final AttributeMetadata cydeviaAttribute : cydeviaAttributes) {
            
            // The currently mapped attribute is initialized before the compatibility filter, so it
            // is initialized even if the filter then leaves it out.
            if (cydeviaAttribute.getId().equals(cydeviaId)) {
                initializeCydeviaAttribute(cydeviaAttribute);
            }
            
            if(forImport) {
                if(!cydeviaAttribute.isReadOnly() && reqIfAttributeType.isCompatibleValueFor(cydeviaAttribute)) {
                    compatibleFields.add(cydeviaAttribute);
                }
            } else {
                // On export the check is reversed: the Cydevia attribute's type must supply a
                // compatible value for the ReqIF attribute.
                if (compatibleTypes.attribute(cydeviaAttribute).isCompatibleValueFor(reqIfAttribute)) {
                    compatibleFields.add(cydeviaAttribute);
                }
            }
        }

        // Without a view the list is just stored; the View constructor picks it up later.
        if (view != null) {
            view.initializeCydevia(compatibleFields);
        }
    }

    public void initializeDefaultOptionValues(@NotNull StrictMap<String, String> defaultValueMapping, @NotNull StrictMap<String, String> defaultCustomValueMapping) {
    	// Both maps go straight to the value mappings model.
    	valueMappingsModel.setDefaultValueMapping(defaultValueMapping);
    	valueMappingsModel.setDefaultCustomValueMapping(defaultCustomValueMapping);
    }
    
    /**
     * Reruns the View's matching and selection against the stored compatibleFields; does nothing
     * before getUiProxy has built a view.
     */
    public void refreshView() {
        if(view != null) {
            view.initializeCydevia(compatibleFields);
        }
    }
    
    public void initializeCydeviaAttribute(@Nullable final AttributeMetadata cydeviaAttribute) {
        // Attribute values are synchronized only on export with updateMetadata set and a non-null
        // target; the value mappings are initialized in every case, including with null.
        if (!forImport && updateMetadata && cydeviaAttribute != null) {
            attributeMap.synchronizeAttributeValues(reqIfAttribute, cydeviaAttribute);
        }
        valueMappingsModel.initializeCydevia(cydeviaAttribute);
    }
    
    @NotNull
    public View getView() {
        // Throws until getUiProxy has created the view.
        if(view == null) {
            throw new IllegalStateException("Initialize view first.");
        }
        
        return ObjectUtils.<View>notNull(view);
    }    

    @Nullable
    public String getReqIfName() {
        // Prefers the stored name, then the label of the transient attribute, and returns null
        // when neither is set, for example after the id-only constructor before initialize.
        if(reqIfName !=null) {
            return reqIfName;
        } else if(reqIfAttribute!=null){
            return reqIfAttribute.getLabel();
        } else {
            return null;
        }
    }
    
    @NotNull
    public AttributeMetadata getReqIfAttribute() {
        // Null until initialize runs, despite the annotation.
        return reqIfAttribute;
    }
    
    @Nullable
    public StrictList<AttributeMetadata> getCompatibleFields() {
        return this.compatibleFields;
    }

    public boolean isNeedToCreateCustomField() {
        // True exactly when the pseudo entry for creating a custom field is the target.
        return "--Create Custom Field--".equals(cydeviaId);
    }

    @Nullable
    public String getCustomFieldName() {
        // Reads the live input while a view exists, otherwise returns the stored default.
        if(view!=null) {
            return getView().customFieldNameInput.getValue();
        } else {
            return defaultCustomFieldName;
        }
    }

    @Override
	public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash depends on cydeviaId, which setCydeviaId and the combo selection change over
        // the object's life.
        result = prime * result + ((cydeviaId == null) ? 0 : ObjectUtils.notNull(cydeviaId).hashCode());
        result = prime * result + ((reqIfId == null) ? 0 : reqIfId.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AttributeMappingModel other = (AttributeMappingModel) obj;
        if (cydeviaId == null) {
            if (other.cydeviaId != null) {
                return false;
            }
        } else if (!ObjectUtils.notNull(cydeviaId).equals(other.cydeviaId)) {
            return false;
        }
        if (reqIfId == null) {
            if (other.reqIfId != null) {
                return false;
            }
        } else if (!reqIfId.equals(other.reqIfId)) {
            return false;
        }
        return true;
    }
    
    @Override
    public String toString() {
        return "AttributeMappingModel [reqIfId=" + reqIfId + ", cydeviaId=" + cydeviaId + "]";
    }
    @Override
    public void registerValidationListener(@NotNull ICallback<Boolean> validationCallback) {
        // Validation state lives entirely in the value mappings model; this model adds no checks
        // of its own.
        this.valueMappingsModel.registerValidationListener(validationCallback);
    }
    @Override
    public boolean isValid() {
        return this.valueMappingsModel.isValid();
    }
    @Override
    public void enableValidation() {
        this.valueMappingsModel.enableValidation();
    }

    public void initReqIfName() {
        // Copies the label into the serialized reqIfName so getReqIfName still has a value once
        // the transient attribute is gone.
        if(reqIfAttribute!=null){
            this.reqIfName = reqIfAttribute.getLabel();
        }
    }
    
    public void registerChangedListener(@NotNull ICallback<AttributeMetadata> callback) {
        // Callbacks run from the combo selection handler with the newly selected metadata.
        changedCallbacks.add(callback);
    }
    
    public boolean unregisterChangedListener(@NotNull ICallback<AttributeMetadata> callback) {
        // Returns whether the list held the callback and removed it.
        return changedCallbacks.remove(callback);
    }
}

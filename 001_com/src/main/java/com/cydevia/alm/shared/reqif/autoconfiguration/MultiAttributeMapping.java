/*
 * Combines several ReqIF-to-Cydevia attribute mapping models that share one ReqIF attribute into a
 * single editable row, and writes the user's choice back into each model. Callers add every
 * grouped model with addAttributeMappingModel and then call initializationCydeviaAttribute, which
 * derives one common Cydevia target id and a merged default value mapping. getUiProxy builds the
 * View once and chooses the value-mapping layout, and configure later pushes the current selection
 * into a given model. The outer object and the View share selectedCydeviaId, and a combo selection
 * overwrites it and notifies the container. Every method that reaches the view throws
 * IllegalStateException until getUiProxy has run.
 */
package com.cydevia.alm.shared.reqif.autoconfiguration;

import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictMap;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.reqif.AttributeItem;
import com.cydevia.alm.shared.reqif.AttributeMappingModel;
import com.cydevia.alm.shared.reqif.OptionValue;
import com.cydevia.alm.shared.reqif.ValueMappingModel;
import com.cydevia.alm.shared.reqif.ValueMappingsModelForAutoPage;
import com.cydevia.alm.shared.reqif.metadata.AttributeMetadata;
import com.cydevia.alm.shared.reqif.validation.CanValidate;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedToggleButton;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.input.SharedCombo;
import com.cydevia.alm.shared.widget.input.SharedInput;
import com.cydevia.alm.shared.widget.item.DeselectableSharedItemWrapper;
import com.cydevia.alm.shared.widget.item.DeselectableSharedItemWrapper.ComboConnector;
import com.cydevia.alm.ui.shared.ICallback;

import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MultiAttributeMapping implements CanValidate, HasUiProxy
{
	/**
	 * Sentinel id for the combo entry shown when the grouped models point at different Cydevia
	 * ids. While it is selected, configure leaves models untouched. The code below compares
	 * against the same literal text, not this constant, so the two must stay equal.
	 */
	public static final String DIFFERENT_MAPPINGS_ID = "--Different Mappings--";
	/**
	 * Sentinel id for the combo entry that creates a new custom field, whose name is taken from
	 * the custom-field text input.
	 */
	public static final String CREATE_CUSTOM_FIELD_ID = "--Create Custom Field--";
	private static final long serialVersionUID = 1L;
	public static final int ATTRIBUTENAME_LABEL_WIDTH = 200;
	public static final int COMBO_WIDTH = 135;
	/**
	 * The View appends reqIFSideLabel to the combo and button debug ids, but uses the custom-field
	 * input id unchanged.
	 */
	public static final String COMBO_DEBUG_ID = "AutoConfigurationAttributeMappingData_Combo";
	public static final String CUSTOM_FIELD_INPUT_DEBUG_ID = "AutoConfigurationAttributeMappingData_CustomFieldInput";
	public static final String VALUE_MAPPING_BUTTON = "AutoConfigurationAttributeMappingData_valueMappingButton";
	@NotNull
	private MultiAttributeMappingContainer multiAttributeMappingContainer;
	@Nullable
	private AttributeMetadata reqIfAttribute;
	@Nullable
	private ReadOnlyStrictList<AttributeMetadata> possibleCydeviaAttributes;
	@NotNull
	private ValueMappingsModelForAutoPage valueMappingsModel = new ValueMappingsModelForAutoPage(new StrictListImpl<ValueMappingModel>());
	@Nullable
	private String reqIFSideLabel;
	/**
	 * reqIfId, reqIFSideLabel and reqIfAttribute are overwritten by each added model, so they hold
	 * the values of the last model added.
	 */
	@Nullable
	private String reqIfId;
	/**
	 * Holds null, a candidate Cydevia id, or one of the two sentinels. It is set by
	 * populateAttribute and by combo selection changes.
	 */
	@Nullable
	private String selectedCydeviaId;
	/**
	 * Supplied from outside through setAttributeOptions. getOptions returns the entry whose key id
	 * equals reqIfId.
	 */
	@Nullable
	private transient StrictMap<AttributeMetadata, StrictMap<OptionValue, ReadOnlyStrictList<OptionValue>>> attributeOptions;
	/**
	 * Created lazily by getUiProxy and reused afterwards.
	 */
	@Nullable
	private transient View view;
	@NotNull
	private StrictList<AttributeMappingModel> attributeMappingModels = new StrictListImpl();

	public MultiAttributeMapping(@NotNull MultiAttributeMappingContainer multiAttributeMappingContainer) {
		this.multiAttributeMappingContainer = multiAttributeMappingContainer;
	}

	/**
	 * Duplicates are not checked. A model added after initializationCydeviaAttribute does not
	 * affect selectedCydeviaId or the default value mapping until that method runs again.
	 */
	public void addAttributeMappingModel(@NotNull AttributeMappingModel attributeMappingModel) {
		this.reqIfId = attributeMappingModel.getReqIfId();
		this.reqIFSideLabel = attributeMappingModel.getReqIfName();
		this.reqIfAttribute = attributeMappingModel.getReqIfAttribute();
		this.attributeMappingModels.add(attributeMappingModel);
	}

	/**
	 * The order matters: populateAttribute reads the new candidates, and the combo is rebuilt only
	 * when a view already exists. Otherwise the View constructor builds the combo later from the
	 * same fields.
	 */
	public void initializationCydeviaAttribute(@NotNull ReadOnlyStrictList<AttributeMetadata> possibleCydeviaAttributes) {
		this.possibleCydeviaAttributes = possibleCydeviaAttributes;
		this.populateAttribute();
		this.populateValueOptoins();
		if (this.isViewInitialized()) {
			this.getView().configureCombo();
		}

	}

	@Nullable
	public ReadOnlyStrictList<AttributeMetadata> getPossibleCydeviaAttributes() {
		return this.possibleCydeviaAttributes;
	}

	/**
	 * Runs over every grouped model and stores the combined id. It must run after
	 * possibleCydeviaAttributes is set, because both the label lookup and the validity check read
	 * that field.
	 */
	private void populateAttribute() {
		// Maps candidate label to id. getCydeviaIdForReqIFName uses it to match a ReqIF name
		// against Cydevia labels.
		StrictMap<String, String> cydeviaMappings = this.loadCydeviaMappings();
		String selectedCydeviaIdNew = null;
		Iterator iterator = this.attributeMappingModels.iterator();

		while(iterator.hasNext()) {
			AttributeMappingModel attributeMappingModel = (AttributeMappingModel)iterator.next();
			if (attributeMappingModel != null) {
				selectedCydeviaIdNew = this.findSelectedCydeviaIdByAttribute(attributeMappingModel, cydeviaMappings, selectedCydeviaIdNew);
			}
		}

		// An empty model list leaves the result null, which clears any earlier selection.
		this.selectedCydeviaId = selectedCydeviaIdNew;
	}

	/**
	 * Merges the value mappings of all grouped models. Earlier models take precedence. For
	 * example, model A maps "High" to "h1", and model B maps "High" to "h2" and "Low" to "l". The
	 * result is {"High":"h1","Low":"l"}.
	 */
	private void populateValueOptoins() {
		StrictMap<String, String> defaultValueMapping = new StrictMapImpl();
		Iterator iterator = this.attributeMappingModels.iterator();

		while(iterator.hasNext()) {
			AttributeMappingModel attributeMappingModel = (AttributeMappingModel)iterator.next();
			if (attributeMappingModel != null) {
				defaultValueMapping = this.findDefaultValueMappingByAttribute(attributeMappingModel, defaultValueMapping);
			}
		}

		this.valueMappingsModel.setDefaultValueMapping(defaultValueMapping);
	}

	/**
	 * Folds one model into the id chosen so far across all grouped models. If two models carry
	 * different valid Cydevia ids, the result becomes "--Different Mappings--" and stays there. A
	 * model with no valid id only fills an empty result from its ReqIF name. A model with neither
	 * an id nor a name resets the result to null, so the order of the models matters.
	 */
	@Nullable
	private String findSelectedCydeviaIdByAttribute(@NotNull AttributeMappingModel reqIFAttributeMappingModel, @NotNull StrictMap<String, String> cydeviaMappings, @Nullable String selectedCydeviaIdNew) {
		String reqIfName = reqIFAttributeMappingModel.getReqIfName();
		String cydeviaId = reqIFAttributeMappingModel.getCydeviaId();
		// An id counts only if it is among the possible Cydevia attributes. "--Create Custom
		// Field--" counts only once the view exists. Before that, a stored custom-field id is
		// treated like a missing id.
		if (cydeviaId != null && this.isContainsInPossibleCydeviaAttrs(cydeviaId)) {
			if (selectedCydeviaIdNew == null || cydeviaId.equals(selectedCydeviaIdNew)) {
				selectedCydeviaIdNew = cydeviaId;
			} else {
				// Trace for models with valid ids "status", "status", "priority": the result goes
				// "status", then "status", then the sentinel. A later "status" differs from the
				// sentinel, so the result stays on the sentinel.
				selectedCydeviaIdNew = "--Different Mappings--";
			}
		} else if (reqIfName != null) {
			if (selectedCydeviaIdNew != null) {
				// A result already chosen from an earlier model, whether valid or name-based, is
				// kept over a guess from this name.
				selectedCydeviaIdNew = selectedCydeviaIdNew;
			} else {
				// The fixed name table is consulted before labels. The returned id is not checked
				// against the candidates here.
				selectedCydeviaIdNew = this.getCydeviaIdForReqIFName(reqIfName, cydeviaMappings);
			}
		} else {
			selectedCydeviaIdNew = null;
		}

		return selectedCydeviaIdNew;
	}

	@NotNull
	private StrictMap<String, String> findDefaultValueMappingByAttribute(@NotNull AttributeMappingModel attributeMappingModel, @NotNull StrictMap<String, String> defaultValueMapping) {
		// Copies the accumulated map so the caller's map is not changed. Each model adds only keys
		// that are still missing.
		StrictMap<String, String> defaultValueMappingNew = new StrictMapImpl(defaultValueMapping);
		Iterator iterator = attributeMappingModel.getValueMappingsModel().getValueMappings().iterator();

		while(iterator.hasNext()) {
			ValueMappingModel valueMappingsModle = (ValueMappingModel)iterator.next();
			String reqIfValue = valueMappingsModle.getReqIfValue();
			String cydeviaValue = valueMappingsModle.getCydeviaValue();
			// the first mapping found for a ReqIF value wins
			if (reqIfValue != null && cydeviaValue != null && defaultValueMappingNew.get(reqIfValue) == null) {
				defaultValueMappingNew.put(reqIfValue, cydeviaValue);
			}
		}

		return defaultValueMappingNew;
	}

	@NotNull
	private StrictMap<OptionValue, ReadOnlyStrictList<OptionValue>> getOptions() {
		if (this.attributeOptions != null) {
			Iterator iterator = this.attributeOptions.entrySet().iterator();

			while(iterator.hasNext()) {
				Map.Entry<AttributeMetadata, StrictMap<OptionValue, ReadOnlyStrictList<OptionValue>>> entry = (Map.Entry)iterator.next();
				String id = entry.getKey().getId();
				if (id.equals(this.reqIfId)) {
					return (StrictMap)entry.getValue();
				}
			}
		}

		return new StrictMapImpl();
	}

	/**
	 * Lists each allowed ReqIF value as a key with a null list. It is used only for the
	 * string-input layout.
	 */
	@Nullable
	private StrictMap<OptionValue, ReadOnlyStrictList<OptionValue>> getOptionStrings() {
		StrictMap<OptionValue, ReadOnlyStrictList<OptionValue>> options = new StrictMapImpl();
		if (this.reqIfAttribute != null && this.reqIfAttribute.getAllowedValues() != null) {
			Iterator iterator = this.reqIfAttribute.getAllowedValues().iterator();

			while(iterator.hasNext()) {
				OptionValue optionValue = (OptionValue)iterator.next();
				options.put(optionValue, null);
			}
		}

		return options;
	}

	/**
	 * Same keys as getOptionStrings, but each value is an empty list instead of null.
	 */
	@Nullable
	private StrictMap<OptionValue, ReadOnlyStrictList<OptionValue>> getOptionEmpty() {
		StrictMap<OptionValue, ReadOnlyStrictList<OptionValue>> options = new StrictMapImpl();
		if (this.reqIfAttribute != null && this.reqIfAttribute.getAllowedValues() != null) {
			Iterator iterator = this.reqIfAttribute.getAllowedValues().iterator();

			while(iterator.hasNext()) {
				OptionValue optionValue = (OptionValue)iterator.next();
				options.put(optionValue, new StrictListImpl());
			}
		}

		return options;
	}

	private boolean isViewInitialized() {
		return this.view != null;
	}

	/**
	 * The five predicates split on three conditions: whether a Cydevia id is selected, whether the
	 * ReqIF attribute has options, and whether the Cydevia target has options. Only the first two
	 * predicates also look at whether the option map is empty.
	 */
	private boolean isComboBox(boolean reqIfAttributeContainOptions, boolean cydeviaAttributeContainOptoins, @NotNull StrictMap<OptionValue, ReadOnlyStrictList<OptionValue>> option) {
		return this.selectedCydeviaId != null && reqIfAttributeContainOptions && cydeviaAttributeContainOptoins && !option.isEmpty();
	}

	private boolean isComboBoxWithoutItems(boolean reqIfAttributeContainOptions, boolean cydeviaAttributeContainOptoins, @NotNull StrictMap<OptionValue, ReadOnlyStrictList<OptionValue>> option) {
		return this.selectedCydeviaId != null && reqIfAttributeContainOptions && cydeviaAttributeContainOptoins && option.isEmpty();
	}

	private boolean isEmptyLabel(boolean reqIfAttributeContainOptions) {
		return this.selectedCydeviaId == null && reqIfAttributeContainOptions;
	}

	private boolean isStringInput(boolean reqIfAttributeContainOptions, boolean cydeviaAttributeContainOptoins) {
		return this.selectedCydeviaId != null && reqIfAttributeContainOptions && !cydeviaAttributeContainOptoins;
	}

	private boolean isHide(boolean reqIfAttributeContainOptions) {
		return this.selectedCydeviaId != null && !reqIfAttributeContainOptions;
	}

	/**
	 * Does nothing until the view exists, because each branch toggles the view's button.
	 */
	public void initializeMappings() {
		if (this.isViewInitialized()) {
			boolean reqIfAttributeContainOptions = this.isReqIfAttributeContainOptions();
			boolean cydeviaAttributeContainOptoins = this.isCydeviaAttributeContainOptoins();
			StrictMap<OptionValue, ReadOnlyStrictList<OptionValue>> options = this.getOptions();
			// Exactly one branch matches unless no id is selected and the ReqIF attribute has no
			// options. In that case initializeData is not called and the button keeps its previous
			// visibility.
			if (this.isComboBox(reqIfAttributeContainOptions, cydeviaAttributeContainOptoins, options)) {
				this.valueMappingsModel.initializeData(options, true, false, true);
				this.getView().getValueMappingButton().setVisible(true);
			} else if (this.isComboBoxWithoutItems(reqIfAttributeContainOptions, cydeviaAttributeContainOptoins, options)) {
				this.valueMappingsModel.initializeData(this.getOptionEmpty(), true, false, true);
				this.getView().getValueMappingButton().setVisible(true);
			} else if (this.isStringInput(reqIfAttributeContainOptions, cydeviaAttributeContainOptoins)) {
				this.valueMappingsModel.initializeData(this.getOptionStrings(), true, true, true);
				this.getView().getValueMappingButton().setVisible(true);
			} else if (this.isEmptyLabel(reqIfAttributeContainOptions)) {
				this.valueMappingsModel.initializeData(this.getOptionEmpty(), true, false, false);
				this.getView().getValueMappingButton().setVisible(false);
			} else if (this.isHide(reqIfAttributeContainOptions)) {
				this.valueMappingsModel.initializeData(ImmutableStrictMap.EMPTY, true, false, false);
				this.getView().getValueMappingButton().setVisible(false);
			}

			// Runs after the layout is chosen, so validity reflects the freshly initialized data.
			this.showOrHideByValidationStatus();
		}
	}

	/**
	 * Invalid mappings are expanded with the toggle pressed, and valid ones are collapsed with the
	 * toggle released. This requires the view.
	 */
	private void showOrHideByValidationStatus() {
		if (this.isValid()) {
			this.valueMappingsModel.hide();
		} else {
			this.valueMappingsModel.show();
		}

		this.getView().getValueMappingButton().setToggled(!this.isValid());
	}

	@Nullable
	private AttributeMetadata getCydeviaAttr(@Nullable String cydeviaId) {
		// The custom-field sentinel resolves to the View's metadata, which copies the ReqIF
		// attribute's type. Without a view it falls through to the candidate search, where the
		// sentinel finds nothing.
		if ("--Create Custom Field--".equals(cydeviaId) && this.isViewInitialized()) {
			return this.getView().getCustomAttributeMetadata();
		} else {
			if (this.possibleCydeviaAttributes != null) {
				Iterator iterator = this.possibleCydeviaAttributes.iterator();

				while (iterator.hasNext()) {
					AttributeMetadata attr = (AttributeMetadata) iterator.next();
					// A null cydeviaId never equals a candidate id, so the method returns null.
					if (attr.getId().equals(cydeviaId)) {
						return attr;
					}
				}
			}
			return null;
		}
	}

	private boolean isContainsInPossibleCydeviaAttrs(@Nullable String cydeviaId) {
		AttributeMetadata cydeviaAttr = this.getCydeviaAttr(cydeviaId);
		return cydeviaAttr != null;
	}

	/**
	 * When true, it fills every unmapped target with "--Create Value--". When false, it clears
	 * only targets carrying that marker, including ones the user set to it. The model is then
	 * re-initialized.
	 */
	public void createMissingAttributes(boolean createCustomField) {
		Iterator iterator = this.valueMappingsModel.getValueMappings().iterator();

		while(iterator.hasNext()) {
			ValueMappingModel valueMappingModel = (ValueMappingModel)iterator.next();
			if (createCustomField && valueMappingModel.getTargetValue() == null) {
				valueMappingModel.setTargetValue("--Create Value--");
			} else if (!createCustomField && "--Create Value--".equals(valueMappingModel.getTargetValue())) {
				valueMappingModel.setTargetValue((String)null);
			}
		}

		this.valueMappingsModel.initialize();
	}

	@NotNull
	private StrictMap<String, String> loadCydeviaMappings() {
		StrictMap<String, String> cydeviaLabelToCydeviaId = new StrictMapImpl();
		if (this.possibleCydeviaAttributes != null) {
			Iterator iterator = this.possibleCydeviaAttributes.iterator();

			while(iterator.hasNext()) {
				AttributeMetadata attributeMetadata = (AttributeMetadata)iterator.next();
				cydeviaLabelToCydeviaId.put(attributeMetadata.getLabel(), attributeMetadata.getId());
			}
		}

		return cydeviaLabelToCydeviaId;
	}

	@Nullable
	private String getCydeviaIdForReqIFName(@NotNull String reqIFName, @NotNull StrictMap<String, String> cydeviaMappings) {
		// Example: "Object Heading" returns "title" from the fixed table. An unlisted name such as
		// "Priority" returns the id of the candidate labelled "Priority", or null.
		String cydeviaId = getReqIfLabel2CydeviaIdDefaultMapping(reqIFName);
		return cydeviaId != null ? cydeviaId : cydeviaMappings.get(reqIFName);
	}

	@Nullable
	public static String getReqIfLabel2CydeviaIdDefaultMapping(@NotNull String reqIFName) {
		// Maps a few well-known ReqIF attribute names to fixed Cydevia ids, for example
		// "ReqIF.Text" to "description". Each case label is the String.hashCode of the literal it
		// compares against. The equals check is still needed because different strings can share a
		// hash. Any name not listed returns null.
		switch(reqIFName.hashCode()) {
			case 34057477:
				if (reqIFName.equals("ReqIF.ChapterName")) {
					return "title";
				}
				break;
			case 331537774:
				if (reqIFName.equals("Object Text")) {
					return "description";
				}
				break;
			case 630288929:
				if (reqIFName.equals("Object Heading")) {
					return "title";
				}
				break;
			case 682944832:
				if (reqIFName.equals("ReqIF.Text")) {
					return "description";
				}
		}

		return null;
	}

	/**
	 * The custom-field sentinel always counts as having options. Otherwise the selected candidate
	 * must have the type name "option". A null or unknown id gives false.
	 */
	private boolean isCydeviaAttributeContainOptoins() {
		if ("--Create Custom Field--".equals(this.selectedCydeviaId)) {
			return true;
		} else {
			if (this.possibleCydeviaAttributes != null) {
				Iterator iterator = this.possibleCydeviaAttributes.iterator();

				while(iterator.hasNext()) {
					AttributeMetadata attributeMetadata = (AttributeMetadata)iterator.next();
					if (attributeMetadata.getId().equals(this.selectedCydeviaId) && "option".equals(attributeMetadata.getType().getTypeName())) {
						return true;
					}
				}
			}

			return false;
		}
	}

	/**
	 * A null or empty allowed-values list means the ReqIF attribute has no options.
	 */
	private boolean isReqIfAttributeContainOptions() {
		if (this.reqIfAttribute != null) {
			StrictList<OptionValue> allowedValues = this.reqIfAttribute.getAllowedValues();
			if (allowedValues != null && !allowedValues.isEmpty()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Only the first uiContext is used to build the view. Each call reruns initializeMappings and
	 * returns the same content widget.
	 */
	public SharedWidget<?> getUiProxy(@NotNull UiContext uiContext) {
		if (this.view == null) {
			this.view = new View(uiContext);
		}

		this.initializeMappings();
		return this.getView().content;
	}

	private void updateValueMappingsTooltip(@NotNull UiContext uiContext) {
		// When toggled, the title offers to hide the mappings. Otherwise it offers to show them.
		this.getView().getValueMappingButton().setTitle(this.getView().getValueMappingButton().isToggled() ? uiContext.localization().getString("dialog.reqif.mainConfiguration.hideValueMappingsTitle") : uiContext.localization().getString("dialog.reqif.mainConfiguration.showValueMappingsTitle"));
	}

	@Nullable
	public AttributeItem getSelected() {
		// Requires the view. It returns null when nothing is selected or the wrapper holds no
		// item.
		SharedCombo<DeselectableSharedItemWrapper<AttributeItem>> combo = this.getView().combo;
		DeselectableSharedItemWrapper<AttributeItem> selected = combo.getSelectedItem();
		return selected != null ? selected.getItem() : null;
	}

	public void select(@Nullable String cydeviaId) {
		this.getView().selectCombo(cydeviaId);
	}

	/**
	 * It is skipped when no id is selected or the models differ. It always reads the custom-field
	 * input first, so it needs the view even for non-custom targets.
	 */
	public void configure(@NotNull AttributeMappingModel attributeMappingModel) {
		if (this.selectedCydeviaId != null && !this.selectedCydeviaId.equals("--Different Mappings--")) {
			attributeMappingModel.setDefaultCustomFieldName(this.getCustomFieldName());
			attributeMappingModel.initializeDefaultOptionValues(this.valueMappingsModel.getOptionValuePairs(), this.valueMappingsModel.getCustomOptionValuePairs());
			AttributeMetadata selectedCydeviaAttribute;
			if (this.selectedCydeviaId != null && this.selectedCydeviaId.equals("--Create Custom Field--")) {
				String createCustomFieldAttributeLocalized = this.getView().uiContext.localization().getString("dialog.reqif.autoConfigureDialog.createCustomFieldAttribute");
				// Builds metadata that mirrors the View's custom attribute: same sentinel id,
				// localized label, type of reqIfAttribute and no allowed values.
				selectedCydeviaAttribute = new AttributeMetadata("--Create Custom Field--", createCustomFieldAttributeLocalized, ObjectUtils.notNull(this.reqIfAttribute).getType(), new ImmutableStrictList(new OptionValue[0]));
				attributeMappingModel.getValueMappingsModel().initializeCydevia(selectedCydeviaAttribute);
				// For a custom field, the name comes from the input text and the sentinel is
				// passed as the second argument.
				attributeMappingModel.setAutomappingAttribute(this.getCustomFieldName(), "--Create Custom Field--");
			} else {
				selectedCydeviaAttribute = null;

				// The target attribute is searched only among this model's compatible fields. If
				// the selected id is not among them, initializeCydevia receives null.
				Iterator iterator;
				AttributeMetadata attr;
				if (attributeMappingModel.getCompatibleFields() != null) {
					iterator = attributeMappingModel.getCompatibleFields().iterator();

					while(iterator.hasNext()) {
						attr = (AttributeMetadata)iterator.next();
						if (attr.getId().equals(this.selectedCydeviaId)) {
							selectedCydeviaAttribute = attr;
							break;
						}
					}
				}

				attributeMappingModel.getValueMappingsModel().initializeCydevia(selectedCydeviaAttribute);
				// If no candidate has the selected id, the raw id is passed on as the display
				// name.
				String selectedCydeviaName = this.selectedCydeviaId;
				if (this.possibleCydeviaAttributes != null) {
					iterator = this.possibleCydeviaAttributes.iterator();

					while(iterator.hasNext()) {
						attr = (AttributeMetadata)iterator.next();
						if (attr.getId().equals(this.selectedCydeviaId)) {
							selectedCydeviaName = attr.getLabel();
							break;
						}
					}
				}

				attributeMappingModel.setAutomappingAttribute(selectedCydeviaName, (String)null);
			}

			// Copies each aggregated value mapping onto the model's value mapping with the same
			// source value. Aggregated entries with a null source value are skipped.
			Iterator automapIterator = this.valueMappingsModel.getValueMappings().iterator();

			while(automapIterator.hasNext()) {
				ValueMappingModel automapValueMappingModel = (ValueMappingModel)automapIterator.next();
				Iterator valueMappingIterator = attributeMappingModel.getValueMappingsModel().getValueMappings().iterator();

				// only the first value mapping with the same source value is updated
				while(valueMappingIterator.hasNext()) {
					ValueMappingModel valueMappingModel = (ValueMappingModel)valueMappingIterator.next();
					if (automapValueMappingModel.getSourceValue() != null && ObjectUtils.notNull(automapValueMappingModel.getSourceValue()).equals(valueMappingModel.getSourceValue())) {
						// A custom value is passed as its text together with the "--Create
						// Value--" marker.
						if (automapValueMappingModel.isCreateCustomValue()) {
							valueMappingModel.setAutomappingValue(automapValueMappingModel.getCustomValue(), "--Create Value--");
						} else {
							// The stored Cydevia value is an option id, but setAutomappingValue
							// receives the label. If no selectable value matches, it receives
							// null.
							String valueNameToSelect = null;
							if (valueMappingModel.getSelectableValues() != null) {
								Iterator valueIterator = ObjectUtils.notNull(valueMappingModel.getSelectableValues()).iterator();

								while(valueIterator.hasNext()) {
									OptionValue value = (OptionValue)valueIterator.next();
									if (value.getId().equals(automapValueMappingModel.getCydeviaValue())) {
										valueNameToSelect = value.getLabel();
										break;
									}
								}
							}

							valueMappingModel.setAutomappingValue(valueNameToSelect, (String)null);
						}
						break;
					}
				}
			}
		}

	}

	@NotNull
	public String getCustomFieldName() {
		// Requires the view. The input starts with reqIFSideLabel and can be edited by the user.
		return this.getView().customFieldNameInput.getValue();
	}

	@NotNull
	public String getReqIFSideLabel() {
		// reqIFSideLabel is set by addAttributeMappingModel, so this needs at least one model to
		// have been added.
		return ObjectUtils.notNull(this.reqIFSideLabel);
	}

	@NotNull
	public StrictList<AttributeMappingModel> getAttributeMappingModels() {
		return this.attributeMappingModels;
	}

	@Nullable
	public ValueMappingsModelForAutoPage getValueMappingsModel() {
		return this.valueMappingsModel;
	}

	@Nullable
	public String getReqIfId() {
		return this.reqIfId;
	}

	public AttributeMetadata getReqIfAttribute() {
		return this.reqIfAttribute;
	}

	public void setReqIfAttribute(AttributeMetadata reqIfAttribute) {
		this.reqIfAttribute = reqIfAttribute;
	}

	public void registerValidationListener(@NotNull ICallback<Boolean> validationCallback) {
		this.valueMappingsModel.registerValidationListener(validationCallback);
	}

	public boolean isValid() {
		// The value-mapping model alone decides validity. showOrHideByValidationStatus and the
		// validation listeners depend on it.
		return this.valueMappingsModel.isValid();
	}

	public void enableValidation() {
		this.valueMappingsModel.enableValidation();
	}

	@Nullable
	public String getSelectedCydeviaId() {
		return this.selectedCydeviaId;
	}

	@Nullable
	public StrictMap<AttributeMetadata, StrictMap<OptionValue, ReadOnlyStrictList<OptionValue>>> getAttributeOptions() {
		return this.attributeOptions;
	}

	public void setAttributeOptions(@NotNull StrictMap<AttributeMetadata, StrictMap<OptionValue, ReadOnlyStrictList<OptionValue>>> attributeOptions) {
		this.attributeOptions = attributeOptions;
	}

	@NotNull
	private View getView() {
		// Guards every view access for callers that skipped getUiProxy.
		if (this.view == null) {
			throw new IllegalStateException("Call getUiProxy first.");
		} else {
			return ObjectUtils.notNull(this.view);
		}
	}

	/**
	 * Owns the widgets of one mapping row. Its constructor dereferences reqIFSideLabel and
	 * reqIfAttribute through notNull, so at least one model must have been added before
	 * getUiProxy.
	 */
	private final class View {
		@NotNull
		private final UiContext uiContext;
		@NotNull
		private final SharedToggleButton valueMappingButton;
		@NotNull
		private final SharedCombo<DeselectableSharedItemWrapper<AttributeItem>> combo;
		private ComboConnector<AttributeItem> comboConnector;
		@NotNull
		private final SharedInput customFieldNameInput;
		@NotNull
		private final AttributeMetadata customAttributeMetadata;
		@NotNull
		private final SharedWidget content;

		protected View(@NotNull UiContext uiContext) {
			this.uiContext = uiContext;
			// Must come before createContent, because configureCombo adds this metadata as a combo
			// entry.
			this.customAttributeMetadata = this.createCustomAttributeMetadata();
			// Created before the content, because createContent places the button in the row.
			this.valueMappingButton = this.createValueMappingsButton(uiContext);
			SharedCombo plainCombo = (SharedCombo)uiContext.create().input().combo();
			this.combo = (SharedCombo)plainCombo.addStyleName("cydevia-Combo cydevia-reqif-cydeviaAttribute");
			this.customFieldNameInput = this.uiContext.create().input().plain().ensureDebugId("AutoConfigurationAttributeMappingData_CustomFieldInput").addStyleName("cydevia-reqif-cydeviaAttributeCustomFieldInput");
			// Stays hidden until the custom-field entry is selected. The input is prefilled with
			// the ReqIF label as the default field name.
			this.customFieldNameInput.setVisible(false);
			this.customFieldNameInput.setValue(ObjectUtils.notNull(MultiAttributeMapping.this.reqIFSideLabel));
			// Built last, because it reads the combo, the input, the button and the custom
			// metadata created above.
			this.content = this.createContent();
		}

		@NotNull
		private AttributeMetadata createCustomAttributeMetadata() {
			return new AttributeMetadata("--Create Custom Field--", this.uiContext.localization().getString("dialog.reqif.autoConfigureDialog.createCustomFieldAttribute"), ((AttributeMetadata)ObjectUtils.notNull(MultiAttributeMapping.this.reqIfAttribute)).getType(), new ImmutableStrictList(new OptionValue[0]));
		}

		@NotNull
		private SharedWidget createContent() {
			SharedWidget<?> valueMappings = MultiAttributeMapping.this.valueMappingsModel.getUiProxy(this.uiContext);
			// Row layout: the ReqIF label, a direction image, the combo with the custom input, and
			// the toggle. The value-mapping editor sits below them.
			SharedPanel mainPanel = this.uiContext.create().composite().horizontalPanel().addStyleName("cydevia-reqif-attributeMapping").add(this.uiContext.create().simple().label(MultiAttributeMapping.this.reqIFSideLabel).addStyleName("cydevia-reqif-reqifAttribute")).add(this.uiContext.create().simple().image("/cydevia/ria/images/leftright.png").addStyleName("cydevia-reqif-attributeDirection")).add(this.generateAttributeCombo()).add(this.valueMappingButton);
			SharedPanel rowPanel = this.uiContext.create().composite().verticalPanel();
			rowPanel.add(mainPanel);
			rowPanel.add(valueMappings);
			return rowPanel;
		}

		@NotNull
		private SharedToggleButton createValueMappingsButton(@NotNull final UiContext uiContext) {
			// Starts hidden. initializeMappings decides whether it appears.
			SharedToggleButton button = uiContext.create().button().toggle().ensureDebugId("AutoConfigurationAttributeMappingData_valueMappingButton" + MultiAttributeMapping.this.reqIFSideLabel).setVisible(false).setIcon("/cydevia/ria/images/control/hamburgericon.png").setStylePrimaryName("cydevia-dle-toolbar-Button").addStyleName("cydevia-reqif-toggleValueMappings").addStyleDependentName("enabled");
			button.addClickHandler(new SharedEventHandler() {
				public void handle(@Nullable SharedEvent event) {
					// Reads the toggle state after the click, so a pressed button shows the
					// mappings.
					if (View.this.getValueMappingButton().isToggled()) {
						MultiAttributeMapping.this.valueMappingsModel.show();
					} else {
						MultiAttributeMapping.this.valueMappingsModel.hide();
					}

					MultiAttributeMapping.this.updateValueMappingsTooltip(uiContext);
				}
			});
			return button;
		}

		@NotNull
		private SharedWidget generateAttributeCombo() {
			SharedPanel panel = this.uiContext.create().composite().verticalPanel();
			// The initial selection is made before the change handler is registered.
			this.configureCombo();
			this.addHandlerToCombo();
			panel.add(this.combo);
			panel.add(this.customFieldNameInput);
			this.combo.ensureDebugId("AutoConfigurationAttributeMappingData_Combo" + MultiAttributeMapping.this.reqIFSideLabel);
			return panel;
		}

		/**
		 * Entries in order: every candidate, the custom-field entry, and the different-mappings
		 * entry only while it is the current id. Each call replaces the connector and reselects
		 * selectedCydeviaId.
		 */
		public void configureCombo() {
			StrictList<AttributeItem> attributes = new StrictListImpl();
			if (MultiAttributeMapping.this.possibleCydeviaAttributes != null) {
				Iterator iterator = MultiAttributeMapping.this.possibleCydeviaAttributes.iterator();

				while(iterator.hasNext()) {
					AttributeMetadata attributeMetadata = (AttributeMetadata)iterator.next();
					attributes.add(new AttributeItem(attributeMetadata.getId(), attributeMetadata.getLabel()));
				}
			}

			attributes.add(new AttributeItem(this.customAttributeMetadata.getId(), this.customAttributeMetadata.getLabel()));
			if ("--Different Mappings--".equals(MultiAttributeMapping.this.selectedCydeviaId)) {
				String differentMappings = this.uiContext.localization().getString("dialog.reqif.autoConfigureDialog.differentMapping");
				attributes.add(new AttributeItem("--Different Mappings--", differentMappings));
			}

			this.comboConnector = new ComboConnector(this.combo, "", attributes);
			this.selectCombo(MultiAttributeMapping.this.selectedCydeviaId);
		}

		private void addHandlerToCombo() {
			this.combo.addSelectionChangedHandler(new SharedEventHandler() {
				public void handle(@Nullable SharedEvent event) {
					// The wrapper is required to be non-null, but its item may be null, and then
					// the id becomes null.
					AttributeItem selected = (AttributeItem)((DeselectableSharedItemWrapper)ObjectUtils.notNull((DeselectableSharedItemWrapper)View.this.combo.getSelectedItem())).getItem();
					View.this.changeVisibilityForCustomInput(selected);
					MultiAttributeMapping.this.selectedCydeviaId = selected == null ? null : selected.getId();
					// The container is notified only after the id is stored, so it sees the new
					// selection.
					MultiAttributeMapping.this.multiAttributeMappingContainer.attributeWasChanged(MultiAttributeMapping.this);
				}
			});
		}

		public void selectCombo(@Nullable String selectedItemId) {
			// Linear search by id. A null or unmatched id connects null, which clears the
			// selection.
			Iterator iterator = this.comboConnector.getItems().iterator();

			AttributeItem attributeItem;
			do {
				if (!iterator.hasNext()) {
					this.comboConnector.connect(null);
					return;
				}

				DeselectableSharedItemWrapper<AttributeItem> item = (DeselectableSharedItemWrapper)iterator.next();
				attributeItem = item.getItem();
			} while(attributeItem == null || !attributeItem.getId().equals(selectedItemId));

			this.comboConnector.connect(attributeItem);
		}

		private void changeVisibilityForCustomInput(@Nullable AttributeItem selected) {
			// Visible only while the custom-field sentinel is selected.
			this.customFieldNameInput.setVisible(selected != null && "--Create Custom Field--".equals(selected.getId()));
		}

		@NotNull
		public AttributeMetadata getCustomAttributeMetadata() {
			return this.customAttributeMetadata;
		}

		@NotNull
		public SharedToggleButton getValueMappingButton() {
			return this.valueMappingButton;
		}
	}
}

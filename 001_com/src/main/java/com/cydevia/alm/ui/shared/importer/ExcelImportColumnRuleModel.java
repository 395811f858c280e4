/*
 * Holds the import rule for one spreadsheet column. The rule covers the target field, whether
 * advanced mapping of column values to allowed enum values is on, that mapping, and a comment
 * title. State comes from a Loader, goes to a Persistor, and is checked against an oracle that
 * classifies fields. After connect, the view reports choices through fieldSelected and
 * usedAdvancedMappingChanged, and handleStateChange pushes the resulting state back. The view is
 * transient, so it is not serialized.
 */
package com.cydevia.alm.ui.shared.importer;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.ListAllowedValues;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ExcelImportColumnRuleModel implements IsSerializable {

	public static interface Loader {
		String getFieldId();
		LinkedHashMap<String, String> getEnumMapping();
		String getCommentTitle();
	}

	public static interface Persistor {
		void setFieldId(String fieldId);
		void setEnumMapping(Map<String, String> mapping);
		void setCommentTitle(String commentTitle);
	}

	private ExcelImportColumnInfo columnInfo;
	private ExcelImportFieldOracle oracle;
	private transient ExcelImportColumnRuleView view;

	private String fieldId;
	private boolean advancedMappingUsed;
	/**
	 * Keys are column values; each value is the allowed value chosen for it, or null when none
	 * matched.
	 */
	private LinkedHashMap<String, String> enumMapping;
	private String commentTitle;

	//only for gwt serialization
	public ExcelImportColumnRuleModel() {
	}

	public ExcelImportColumnRuleModel(ExcelImportColumnInfo columnInfo, ExcelImportFieldOracle oracle) {
		this.columnInfo = columnInfo;
		this.oracle = oracle;
	}

	public ExcelImportColumnRuleModel(ArrayList<String> columnValues, ExcelImportFieldOracle oracle) {
		this.columnInfo = new ExcelImportColumnInfo(columnValues, null);
		this.oracle = oracle;
	}

	/**
	 * The copy shares columnInfo and oracle with this model, gets its own copy of the mapping, and
	 * has no view attached.
	 */
	public ExcelImportColumnRuleModel myClone() {
		ExcelImportColumnRuleModel result = new ExcelImportColumnRuleModel(columnInfo, oracle);
		result.fieldId = fieldId;
		result.advancedMappingUsed = advancedMappingUsed;
		result.enumMapping = enumMapping != null ? new LinkedHashMap<String, String>(enumMapping) : null;
		result.commentTitle = commentTitle;
		return result;
	}

	public void loadFrom(Loader loader) {
		fieldId = loader.getFieldId();
		enumMapping = loader.getEnumMapping();
		commentTitle = loader.getCommentTitle();

		// For enum fields advanced mapping is on exactly when a non-empty mapping was loaded; for
		// other fields the flag keeps its current value.
		if (oracle.isEnum(fieldId)) {
			advancedMappingUsed = enumMapping != null && !enumMapping.isEmpty();
		}

		checkAndFixEnumMapping();
	}

	/**
	 * Swaps in a new oracle and drops a field it no longer allows; with a view attached, the
	 * view's state is read first and the view is then reconnected so it shows the new allowed
	 * fields.
	 */
	public void convert(ExcelImportFieldOracle oracle) {
		this.oracle = oracle;

		if (fieldId != null && !oracle.getAllowedFields().keySet().contains(fieldId)) {
			fieldId = null;
		}

		if (this.view == null) {
			checkAndFixEnumMapping();
		} else {
			readStateFromView();
			connect(this.view);
		}
	}

	/**
	 * Must run before fieldSelected or handleStateChange, which call the view without a null
	 * check.
	 */
	public void connect(ExcelImportColumnRuleView view) {
		this.view = view;
		view.connect(this);
		view.setFieldAndAllowed(fieldId, oracle.getAllowedFields());
		handleStateChange();
	}

	public void persist(Persistor persistor) {
		persistor.setFieldId(fieldId);
		persistor.setEnumMapping(enumMapping);
		persistor.setCommentTitle(commentTitle);
	}

	/**
	 * Any non-null field id, even an empty string, makes the rule persisted, whereas
	 * isFieldSelected treats an empty id as unselected.
	 */
	public boolean shouldBePersisted() {
		if (fieldId != null) {
			return true;
		}
		return false;
	}

	/**
	 * Choosing the same field again does nothing; a new field that supports advanced mapping turns
	 * it on in both model and view before the view state is read.
	 */
	public void fieldSelected(String fieldId) {
		if (JSSharedUtil.areEqual(this.fieldId, fieldId)) {
			return;
		}
		this.fieldId = fieldId;

		if (allowsAdvancedMapping()) {
			advancedMappingUsed = true;
			view.setAdvancedMapping(true, true);
		}

		readStateFromView();
		handleStateChange();
	}

	public void usedAdvancedMappingChanged(boolean value) {
		if (advancedMappingUsed == value) {
			return;
		}
		advancedMappingUsed = value;

		handleStateChange();
	}

	private boolean allowsAdvancedMapping() {
		// Categories and assignee accept raw or split values, author needs raw values, and
		// multi-enum fields need split values when lazy-loaded, otherwise raw values. Lazily
		// loaded allowed values need only column data; a loaded list must also be non-empty.
		boolean hasSplittedValues = columnInfo.splittedValues != null && !columnInfo.splittedValues.isEmpty();
		boolean hasValues = columnInfo.values != null && !columnInfo.values.isEmpty();

		if ("categories".equals(fieldId) || "assignee".equals(fieldId)) {
			IAllowedValues allowedValues = oracle.getEnumAllowedValues(fieldId);
			boolean hasSomeValues = hasSplittedValues || hasValues;
			if (hasSomeValues && allowedValues != null && allowedValues.isLazyLoaded()) {
				return true;
			}
			boolean hasAllowedValues = allowedValues != null && allowedValues.get() != null && !allowedValues.get().isEmpty();
			if (hasSomeValues && hasAllowedValues) {
				return true;
			}
			return false;
		} else if ("author".equals(fieldId)) {
			IAllowedValues allowedValues = oracle.getEnumAllowedValues(fieldId);
			if (hasValues && allowedValues != null && allowedValues.isLazyLoaded()) {
				return true;
			}
			boolean hasAllowedValues = allowedValues != null && allowedValues.get() != null && !allowedValues.get().isEmpty();
			if (hasValues && hasAllowedValues) {
				return true;
			}
			return false;
		} else if (oracle.isMultiEnum(fieldId)) {
			IAllowedValues allowedValues = oracle.getEnumAllowedValues(fieldId);
			if (hasSplittedValues && allowedValues != null && allowedValues.isLazyLoaded()) {
				return true;
			}
			if (hasValues && allowedValues != null && allowedValues.get() != null && !allowedValues.get().isEmpty()) {
				return true;
			}
			return false;
		} else if (oracle.isEnum(fieldId)) {
			IAllowedValues allowedValues = oracle.getEnumAllowedValues(fieldId);
			if (hasValues && allowedValues != null && allowedValues.isLazyLoaded()) {
				return true;
			}
			if (hasValues && allowedValues != null && allowedValues.get() != null && !allowedValues.get().isEmpty()) {
				return true;
			}
			return false;
		} else {
			return false;
		}
	}

	private void handleStateChange() {
		boolean allowsAdvancedMapping = allowsAdvancedMapping();
		// Advanced mapping stays on only while the current field allows it, so switching to a
		// field without enum values turns it off.
		advancedMappingUsed = advancedMappingUsed && allowsAdvancedMapping;
		view.setAdvancedMapping(allowsAdvancedMapping, advancedMappingUsed);

		if (advancedMappingUsed && oracle.isEnum(fieldId)) {
			checkAndFixEnumMapping();
			view.setEnumMappingAndAllowed(enumMapping, oracle.getEnumAllowedValues(fieldId));
		}

		// Always updated, with a flag telling the view whether the field takes a comment title.
		view.setCommentTitle(commentTitle, oracle.isComment(fieldId));
	}

	protected void checkAndFixEnumMapping() {
		// Does nothing while advanced mapping is off, so the mapping is left as it is, possibly
		// null.
		if (!advancedMappingUsed) {
			return;
		}

		// Multi-enum fields map the split values, other fields the raw cell values.
		ArrayList<String> initialColumnValues = oracle.isMultiEnum(fieldId) ? columnInfo.splittedValues : columnInfo.values;
		List<String> columnValues = initialColumnValues != null ? new ArrayList<String>(initialColumnValues) : new ArrayList<String>();

		List<String> remainingValues = new ArrayList<String>(columnValues);

		// Example: column values [A, B, C] and mapping {A=X, D=Y}: D is dropped because the column
		// lacks it, A keeps X, and B and C remain. With a list of allowed values containing only
		// an option with id B the result is {A=X, B=B, C=null}; with any other kind of allowed
		// values it is {A=X, B=B, C=C}.
		if (enumMapping != null) {
			Set<String> keysToRemove = new LinkedHashSet<String>();
			for (String value : enumMapping.keySet()) {
				if (!columnValues.contains(value)) {
					keysToRemove.add(value);
				}
			}
			for (String key : keysToRemove) {
				enumMapping.remove(key);
			}
			remainingValues.removeAll(enumMapping.keySet());
		} else {
			enumMapping = new LinkedHashMap<String, String>();
		}

		IAllowedValues allowedValues = oracle.getEnumAllowedValues(fieldId);
		if (allowedValues instanceof ListAllowedValues) {
			ListAllowedValues listAllowedValues = (ListAllowedValues) allowedValues;
			for (String value : remainingValues) {
				if (isAllowedValueDefined(listAllowedValues.get(), value)) {
					enumMapping.put(value, value);
				} else {
					enumMapping.put(value, null);
				}
			}
		} else {
			if (enumMapping == null) {
				enumMapping = new LinkedHashMap<String, String>();
			}
			for (String value : remainingValues) {
				enumMapping.put(value, value);
			}
		}
	}

	private boolean isAllowedValueDefined(List<IJSUIValue> allowedValues, String value) {
		if (allowedValues == null) {
			return false;
		}
		for (IJSUIValue option : allowedValues) {
			if (option instanceof JSEnumOption) {
				JSEnumOption enumOption = (JSEnumOption) option;
				// Matches by option id only; entries that are not JSEnumOption are ignored.
				if ((value != null) && (enumOption != null) && value.equals(enumOption.id)) return true;
			}
		}
		return false;
	}

	public void readStateFromView() {
		if (this.view == null) {
			return;
		}
		// Cleared first, so the mapping ends up null unless advanced mapping is on for an enum
		// field.
		enumMapping = null;
		if (advancedMappingUsed) {
			if (oracle.isEnum(fieldId)) {
				enumMapping = view.getEnumMapping();
			}
		} else {
			// The comment title is refreshed only when advanced mapping is off; otherwise it keeps
			// its previous value.
			if (oracle.isComment(fieldId)) {
				commentTitle = view.getCommentTitle();
			} else {
				commentTitle = null;
			}
		}
	}

	public boolean isFieldSelected() {
		return !JSSharedUtil.isEmptyString(fieldId);
	}

	public String getFieldId() {
		return fieldId;
	}

	public boolean TestStepFieldSelected() {
		return oracle.isTestStep(fieldId);
	}
}

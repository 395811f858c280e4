/*
 * Keeps per-field facts for an import: label and tooltip info, enum allowed values, test-step ids
 * and multi-enum ids. The public setters fill them, and the oracle interface methods read them
 * back. A field counts as an enum only once allowed values are set for its id.
 */
package com.cydevia.alm.ui.shared.importer;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.portal.shared.IAllowedValues;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ExcelImportFieldOracleImpl implements ExcelImportFieldOracle, IsSerializable
{

	public static class FieldInfoImpl implements ExcelImportFieldOracle.FieldInfo, IsSerializable
	{

		/**
		 * GWT RPC serialization needs a no-argument constructor; both values start null.
		 */
		@SuppressWarnings("unused")
		private FieldInfoImpl()
		{
			this(null, null);
		}

		public FieldInfoImpl(String fieldLabel, String fieldTooltip)
		{
			this.label = fieldLabel;
			this.tooltip = fieldTooltip;
		}

		private String label;
		private String tooltip;

		@Override
		public String getLabel()
		{
			return label;
		}

		@Override
		public String getTooltip()
		{
			return tooltip;
		}
	}

	/**
	 * Returns the live map rather than a copy, so a caller's changes alter this oracle; entries
	 * keep the order in which setFieldLabel added them.
	 */
	@Override
	public LinkedHashMap<String, FieldInfo> getAllowedFields()
	{
		return allowedFields;
	}

	@Override
	public boolean isMultiEnum(String fieldId)
	{
		return multiEnums.contains(fieldId);
	}

	public void addMultiEnum(String multiEnum)
	{
		multiEnums.add(multiEnum);
	}

	@Override
	public boolean isEnum(String id)
	{
		return enumAllowedValues.keySet().contains(id);
	}

	@Override
	public boolean isComment(String id)
	{
		// Fixed id, independent of anything set on this object.
		return "comments".equals(id);
	}

	@Override
	public boolean isTestStep(String id)
	{
		return testStepFieldIds.contains(id);
	}

	@Override
	public boolean hasTestSteps()
	{
		// True after at least one setTestStepField call.
		return !testStepFieldIds.isEmpty();
	}

	@Override
	public IAllowedValues getEnumAllowedValues(String id)
	{
		return enumAllowedValues.get(id);
	}

	public void setEnumAllowedValues(String fieldId, IAllowedValues allowedValues)
	{
		enumAllowedValues.put(fieldId, allowedValues);
	}

	/**
	 * A repeated id replaces the earlier info but keeps its original position in the map.
	 */
	public void setFieldLabel(String fieldId, FieldInfo fieldInfo)
	{
		allowedFields.put(fieldId, fieldInfo);
	}

	public void setTestStepField(String fieldId)
	{
		// Duplicates are kept in the list; contains checks still answer correctly.
		testStepFieldIds.add(fieldId);
	}

	private LinkedHashMap<String, FieldInfo> allowedFields = new LinkedHashMap<String, FieldInfo>();
	private LinkedHashMap<String, IAllowedValues> enumAllowedValues = new LinkedHashMap<String, IAllowedValues>();
	private List<String> testStepFieldIds = new ArrayList<String>();
	private List<String> multiEnums = new ArrayList<String>();

}

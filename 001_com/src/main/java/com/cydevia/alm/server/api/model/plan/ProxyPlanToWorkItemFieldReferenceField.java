/*
 * A field-reference field on a plan whose referenced ids are work-item fields, with labels
 * resolved through the plan's own custom-field rules. Label lookup falls back to the raw field id
 * whenever no custom field is found or its name is blank.
 */
package com.cydevia.alm.server.api.model.plan;

import com.cydevia.alm.server.api.model.fields.ProxyFieldReferenceField;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.tracker.web.server.transformer.PlanWorkItemCustomFieldsCollector;
import com.cydevia.subterra.base.data.model.ICustomField;

import org.jetbrains.annotations.NotNull;

public class ProxyPlanToWorkItemFieldReferenceField extends ProxyFieldReferenceField {

	public ProxyPlanToWorkItemFieldReferenceField(@NotNull String id, @NotNull IPlan object, @NotNull InternalReadOnlyTransaction transaction) {
		super(id, object, PrototypeEnum.WorkItem, transaction);
	}
	
	
	/**
	 * Example: for id "severity" with no matching custom field, or with one named "  ", the label
	 * is "severity"; otherwise the custom field's name is returned as it is.
	 */
	@Override
	@NotNull
	protected String getCustomFieldLabel(@NotNull String fieldId) {
		// Here We Have Special Plan-Related Rules To Resolve Field Label, So Using This Utility Class:
		ICustomField customField = new PlanWorkItemCustomFieldsCollector((IPlan) object).getCustomField(fieldId);
		if (customField == null) {
			return fieldId;
		} else {
			String name = customField.getName();
			return StringUtils.isEmptyTrimmed(name) ? fieldId : name;
		}
	}
}

/*
 * Classifies data-model IType values and resolves work item field types and display names. The
 * predicates test the interface type (or, in isListOfStruct, the concrete StructType class) and
 * then compare the primitive type name with a Java class name or a struct id. Field type lookup
 * checks the "WorkItem" prototype's built-in keys first and custom field definitions second. The
 * overloads without a work item type merge results across every type and return null when the
 * types disagree. Display names come from localization keys, with a camel-case split of the field
 * id as the fallback.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.ICustomFieldsService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IPrimitiveType;
import com.cydevia.subterra.base.data.model.IReferenceType;
import com.cydevia.subterra.base.data.model.IStructType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.internal.StructType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TypeHelper {

	public static boolean isEnumSingle(IType type) {
		return type instanceof IEnumType;
	}

	/**
	 * enumId must be non-null because equals is called on it; a type of any other kind yields
	 * false.
	 */
	public static boolean isEnumSingle(IType type, String enumId) {
		if (type instanceof IEnumType) {
			if (enumId.equals(((IEnumType) type).getEnumerationId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True only for a list whose item type is a single-valued enum, whatever its enumeration id.
	 */
	public static boolean isEnumMulti(IType type) {
		if (isList(type)) {
			if (isEnumSingle(((IListType) type).getItemType())) {
				return true;
			}
		}
		return false;
	}

	public static boolean isReference(IType type) {
		return type instanceof IReferenceType;
	}

	public static boolean isList(IType type) {
		return type instanceof IListType;
	}

	public static boolean isReference(IType type, String proto) {
		if (isReference(type)) {
			if (proto.equals(((IReferenceType) type).getPrototype())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches only a list of references to the given prototype; a plain reference to it yields
	 * false.
	 */
	public static boolean isMultiReference(IType type, String proto) {
		if (type instanceof IListType) {
			IListType listType = (IListType) type;
			return isReference(listType.getItemType(), proto);
		}
		return false;
	}

	/**
	 * Checks the concrete StructType class, so a list item that implements IStructType through
	 * another class does not match.
	 */
	public static boolean isListOfStruct(@NotNull IType type, @NotNull String structureId) {
		if (type instanceof IListType) {
			IListType listType = (IListType) type;
			IType itemType = listType.getItemType();
			if (itemType instanceof StructType) {
				StructType struct = (StructType) itemType;
				return structureId.equals(struct.getStructTypeId());
			}
		}
		return false;
	}

	public static boolean isStruct(@NotNull IType type, @NotNull String structureId) {
		if (type instanceof IStructType) {
			IStructType struct = (IStructType) type;
			return structureId.equals(struct.getStructTypeId());
		}
		return false;
	}

	public static boolean isPrimitive(IType type) {
		return type instanceof IPrimitiveType;
	}

	public static boolean isBoolean(IType type) {
		if (isPrimitive(type)) {
			if (Boolean.class.getName().equals(((IPrimitiveType) type).getTypeName())) {
				return true;
			}
		}
		return false;
	}

	public static boolean isDate(IType type) {
		if (isPrimitive(type)) {
			if (Date.class.getName().equals(((IPrimitiveType) type).getTypeName())) {
				return true;
			}
		}
		return false;
	}

	public static boolean isFloat(IType type) {
		if (isPrimitive(type)) {
			if (Float.class.getName().equals(((IPrimitiveType) type).getTypeName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only the Float and Integer type names count as numeric; other number classes yield false.
	 */
	public static boolean isNumeric(IType type) {
		if (isPrimitive(type)) {
			if (isFloat(type) || Integer.class.getName().equals(
					((IPrimitiveType) type).getTypeName())) {
				return true;
			}
		}
		return false;
	}

	public static boolean isDateOnly(IType type) {
		if (isPrimitive(type)) {
			if (DateOnly.class.getName().equals(((IPrimitiveType) type).getTypeName())) {
				return true;
			}
		}
		return false;
	}

	public static boolean isString(IType type) {
		if (!isPrimitive(type)) {
			return false;
		}
		String typeName = ((IPrimitiveType) type).getTypeName();
		return String.class.getName().equals(typeName);
	}

	/**
	 * Accepts the plain string type and the Text type, whatever the Text subtype.
	 */
	public static boolean isStringOrText(IType type) {
		if (!isPrimitive(type)) {
			return false;
		}
		String typeName = ((IPrimitiveType) type).getTypeName();
		if (String.class.getName().equals(typeName) || Text.class.getName().equals(typeName)) {
			return true;
		}
		return false;
	}

	/**
	 * Example: a Text field with subtype "plain" returns false, while a subtype of null or "html"
	 * returns true.
	 */
	public static boolean isRichText(@NotNull IType type) {
		if (!isText(type)) {
			return false;
		}
		String subtypeName = ((IPrimitiveType) type).getSubtype();
		// null for a workitem, html for a custom field
		if (subtypeName != null && !"html".equals(subtypeName)) {
			return false;
		}
		return true;
	}

	/**
	 * Unlike isRichText, a null subtype yields false here, so only "html" passes.
	 */
	public static boolean isRichTextCustomField(@NotNull IType type) {
		if (!isText(type)) {
			return false;
		}
		String subtypeName = ((IPrimitiveType) type).getSubtype();
		return "html".equals(subtypeName);
	}

	public static boolean isText(@NotNull IType type) {
		if (!isPrimitive(type)) {
			return false;
		}
		IPrimitiveType primitiveType = (IPrimitiveType) type;
		String typeName = primitiveType.getTypeName();
		// The type name is expected to be non-null, since equals is called on it rather than on
		// the constant.
		return typeName.equals(Text.class.getName());
	}

	/**
	 * The check is by struct id only, so any struct type registered as "TestSteps" matches.
	 */
	public static boolean isTestSteps(IType type) {
		if (type instanceof IStructType) {
			if ("TestSteps".equals(((IStructType) type).getStructTypeId())) {
				return true;
			}
		}
		return false;
	}

	public static boolean isFeatureSelection(@NotNull IType type) {
		if (type instanceof IStructType) {
			if ("FeatureSelection".equals(((IStructType) type).getStructTypeId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Resolves one work item type's field type using the project's own data service and context
	 * id.
	 */
	public static IType getFieldType(String fieldId, ITypeOpt workItemType, ITrackerProject project) {
		IDataService dataService = project.getDataSvc();
		return getFieldType(fieldId, workItemType, project.getContextId(), dataService);
	}

	/**
	 * Starts from the type-less result and then checks every work item type. A null result is
	 * skipped, and the first non-null result is adopted. Example: a field defined as string for
	 * one type and float for another returns null, while a field defined for only one type returns
	 * that type.
	 */
	public static IType getFieldType(String fieldId, IContextId contextId, IDataService dataService) {
		IType fieldType = getFieldType(fieldId, null, contextId, dataService);
		IEnumeration typeEnum = dataService.getEnumerationForKey("WorkItem", "type", contextId);
		List<ITypeOpt> types = typeEnum.getAllOptions();
		for (ITypeOpt type: types) {
			IType anotherFieldType = getFieldType(fieldId, type, contextId, dataService);
			if (fieldType == null) {
				fieldType = anotherFieldType;
			} else if (anotherFieldType != null) {
				if (!fieldType.equals(anotherFieldType)) {
					return null;
				}
			}
		}
		return fieldType;
	}

	/**
	 * A built-in key of the WorkItem prototype wins outright. Otherwise custom fields without a
	 * type are searched before those of workItemType, and the first id match ends the search. A
	 * null workItemType makes both queries the same.
	 */
	public static IType getFieldType(String fieldId, ITypeOpt workItemType, IContextId contextId, IDataService dataService) {
		IPrototype prototype = dataService.getPrototype("WorkItem");
		IType type = prototype.getKeyType(fieldId);
		if (type == null) {
			ICustomFieldsService customFieldsService = dataService.getCustomFieldsService();
			List<ICustomField> customFields = new ArrayList<ICustomField>();
			customFields.addAll(customFieldsService.getDefinedCustomFields("WorkItem", contextId, null));
			customFields.addAll(customFieldsService.getDefinedCustomFields("WorkItem", contextId, workItemType));
			for (ICustomField customField : customFields) {
				if (fieldId.equals(customField.getId())) {
					type = customField.getType();
					break;
				}
			}
		}
		return type;
	}

	/**
	 * Built-in keys use their localized label. Other ids are searched in the custom fields of
	 * every work item type, with the trailing null entry standing for fields defined without a
	 * type. A blank custom name, or no match at all, falls back to deriveFieldName.
	 */
	public String getFieldName(String fieldId, IContextId contextId, IDataService dataService) {
		IPrototype prototype = dataService.getPrototype("WorkItem");
		if (prototype.isKeyDefined(fieldId)) {
			return getFieldLabel("WorkItem", fieldId);
		}
		ICustomFieldsService customFieldsService = dataService.getCustomFieldsService();
		List<ITypeOpt> types = getWorkItemTypes(contextId, dataService, true);
		for (ITypeOpt type : types) {
			List<ICustomField> customFields = customFieldsService.getDefinedCustomFields("WorkItem", contextId, type);
			for (ICustomField customField : customFields) {
				if (fieldId.equals(customField.getId())) {
					String name = customField.getName();
					if (ObjectUtils.emptyString(name)) {
						name = deriveFieldName(customField.getId());
					}
					return name;
				}
			}
		}
		return deriveFieldName(fieldId);
	}

	/**
	 * Example: proto "WorkItem" and fieldId "status" look up "field.WorkItem.status.label". A null
	 * fieldId uses "_proto" in the key instead.
	 */
	public static String getFieldLabel(String proto, String fieldId) {
		if (proto == null) {
			return deriveFieldName(fieldId);
		}
		String f = fieldId != null ? fieldId : "_proto";
		String key = "field." + proto + "." + f + ".label";
		return Localization.keyExists(key) ? Localization.getString(key) : deriveFieldName(fieldId);
	}

	/**
	 * A few reserved ids map to fixed localized names, and "module" joins the space and document
	 * names around a slash label.
	 */
	private static String deriveFieldName(String fieldId) {
		if ("id".equals(fieldId)) {
			return Localization.getString("definition.id");
		}
		if ("_document".equals(fieldId)) {
			return Localization.getString("definition.document");
		}
		if ("_space".equals(fieldId)) {
			return Localization.getString("definition.space");
		}
		if ("module".equals(fieldId)) {
			return Localization.getString("definition.space") + " " + Localization.getString("definition.slash") + " "
					+ Localization.getString("definition.document");
		}
		// Each uppercase letter gets a space before it and the first character is upper-cased:
		// "dueDate" → "D","u","e"," D","a","t","e" → "Due Date".
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < fieldId.length(); i++) {
			char ch = fieldId.charAt(i);
			if (Character.isUpperCase(ch)) {
				buff.append(" ");
			}
			if (i == 0) {
				ch = Character.toUpperCase(ch);
			}
			buff.append(ch);
		}
		return buff.toString();
	}

	/**
	 * The list is a copy, so appending the null "no type" entry leaves the enumeration untouched;
	 * callers pass that null as the work item type to reach type-less custom fields.
	 */
	public static List<ITypeOpt> getWorkItemTypes(IContextId contextId, IDataService dataService, boolean includeNoType) {
		IEnumeration typeEnum = dataService.getEnumerationForKey("WorkItem", "type", contextId);
		List<ITypeOpt> options = new ArrayList<ITypeOpt>(typeEnum.getAllOptions());
		if (includeNoType) {
			options.add(null);
		}
		return options;
	}

	/**
	 * Same disagreement rule as the context-based overload, but it reads the options from the
	 * project's work item type enum and resolves each through the project.
	 */
	public static IType getFieldType(String fieldId, ITrackerProject project) {
		IType fieldType = getFieldType(fieldId, null, project);
		List<ITypeOpt> types = project.getWorkItemTypeEnum().getAllOptions();
		for (ITypeOpt type: types) {
			IType anotherFieldType = getFieldType(fieldId, type, project);
			if (fieldType == null) {
				fieldType = anotherFieldType;
			} else if (anotherFieldType != null) {
				if (!fieldType.equals(anotherFieldType)) {
					return null;
				}
			}
		}
		return fieldType;
	}

}

/*
 * Decides which prototype fields and custom fields get enumeration bubbles, and builds their
 * descriptors. A field qualifies when its type is an enum type, or a list, possibly nested, whose
 * innermost item type is an enum type. The built-in "priority" and "previousStatus" fields are
 * excluded. Each descriptor maps its enum id to a project set, and a scoped custom field adds its
 * scope id there. mergeDescriptors combines several descriptors, and an empty project set, which
 * means no project restriction, wins over any listed projects.
 */
package com.cydevia.alm.server.services.bubble;

import com.cydevia.alm.shared.tracker.query.BubbleQueryContext;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IType;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class EnumerationFieldCollector extends FieldCollector {

	public EnumerationFieldCollector(BubbleQueryContext context, IPrototype prototype) {
		super(context, prototype);

	}

	@Override
	protected boolean collect(@NotNull String fieldId) {
		// these fields are excluded from enumeration bubbles
		if ("priority".equals(fieldId)) {
			return false;
		}
		if ("previousStatus".equals(fieldId)) {
			return false;
		}
		IType keyType = this.prototype.getKeyType(fieldId);
		return isValidType(keyType);
	}

	@Override
	protected boolean collect(@NotNull ICustomField customField) {
		return isValidType(customField.getType());
	}

	private boolean isValidType(IType keyType) {
		// Recursion unwraps nested lists, so a list of lists of an enum also qualifies.
		if (keyType instanceof IListType) {
			IListType listType = (IListType) keyType;
			return isValidType(listType.getItemType());
		}
		return keyType instanceof IEnumType;
	}

	private IType getElementType(@NotNull IType keyType) {
		if (keyType instanceof IListType) {
			IListType listType = (IListType) keyType;
			return getElementType(listType.getItemType());
		}
		return keyType;
	}

	@Override
	@NotNull
	protected FieldDescriptor createDescriptor(@NotNull String id) {
		return createDescriptor(this.prototype.getKeyType(id));
	}

	@Override
	@NotNull
	protected FieldDescriptor createDescriptor(@NotNull CustomField customField) {
		EnumerationFieldDescriptor descriptor = createDescriptor(customField.field.getType());
		String scopeId = customField.scopeId;
		if (scopeId != null) {
			// The cast relies on the field's element type being an enum, as collect requires.
			IEnumType enumType = (IEnumType) getElementType(customField.field.getType());
			// createDescriptor(IType) put exactly this enum id with a fresh empty set, so the
			// scope id lands in that set.
			HashSet<String> projects = descriptor.getEnumIds().get(enumType.getEnumerationId());
			projects.add(scopeId);
		}
		return descriptor;
	}

	@NotNull
	private EnumerationFieldDescriptor createDescriptor(@NotNull IType type) {
		IEnumType enumType = (IEnumType) getElementType(type);
		EnumerationFieldDescriptor result = new EnumerationFieldDescriptor();
		result.getEnumIds().put(enumType.getEnumerationId(), new HashSet<String>());
		return result;
	}

	@Override
	protected FieldDescriptor mergeDescriptors(List<FieldDescriptor> descriptors) {
		LinkedHashMap<String, HashSet<String>> enumIds = new LinkedHashMap<String, HashSet<String>>();
		for (FieldDescriptor fieldDescriptor : descriptors) {
			EnumerationFieldDescriptor currentfieldDescriptor = (EnumerationFieldDescriptor) fieldDescriptor;
			for (Map.Entry<String, HashSet<String>> entry : currentfieldDescriptor.getEnumIds().entrySet()) {
				HashSet<String> projectIds = enumIds.get(entry.getKey());
				if (projectIds == null) {
					// The first occurrence is copied, so later merges never change an input
					// descriptor's set.
					projectIds = new HashSet<String>(entry.getValue());
					enumIds.put(entry.getKey(), projectIds);
				} else if (projectIds.isEmpty() || entry.getValue().isEmpty()) {
					projectIds.clear();
				} else {
					projectIds.addAll(entry.getValue());
				}
			}
		}
		// The first descriptor keeps its field id and label and receives the merged map. The list
		// must not be empty.
		EnumerationFieldDescriptor result = (EnumerationFieldDescriptor) descriptors.get(0);
		result.setEnumIds(enumIds);
		return result;
	}
}

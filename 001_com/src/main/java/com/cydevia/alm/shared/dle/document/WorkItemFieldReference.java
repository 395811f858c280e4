/*
 * An immutable value naming one field of a work item along with how it should be rendered, with
 * factory methods for the title and description fields. Equality and hashing use only the work
 * item and the field id, so instances can serve as map keys whatever their render type.
 */
package com.cydevia.alm.shared.dle.document;

import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.ui.shared.FieldRenderType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WorkItemFieldReference {

	@NotNull
	private final WorkItemReference workItem;

	@NotNull
	private final String fieldId;

	@NotNull
	private final FieldRenderType fieldRenderType;

	public WorkItemFieldReference(@NotNull WorkItemReference workItem, @NotNull String fieldId) {
		this.workItem = workItem;
		this.fieldId = fieldId;
		// This constructor always uses IMGTXT, while the three-argument one uses DEFAULT when
		// given null.
		this.fieldRenderType = FieldRenderType.IMGTXT;
	}

	public WorkItemFieldReference(@NotNull WorkItemReference workItem, @NotNull String fieldId, @Nullable FieldRenderType fieldRenderType) {
		this.workItem = workItem;
		this.fieldId = fieldId;
		this.fieldRenderType = (fieldRenderType != null) ? fieldRenderType : FieldRenderType.DEFAULT;
	}

	@NotNull
	public static WorkItemFieldReference createForTitle(@NotNull WorkItemReference workItem) {
		return new WorkItemFieldReference(workItem, "title");
	}

	@NotNull
	public static WorkItemFieldReference createForDescription(@NotNull WorkItemReference workItem) {
		return new WorkItemFieldReference(workItem, "description");
	}

	@NotNull
	public WorkItemReference getWorkItem() {
		return this.workItem;
	}

	@NotNull
	public String getFieldId() {
		return this.fieldId;
	}

	@NotNull
	public FieldRenderType getFieldRenderType() {
		return this.fieldRenderType;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + this.workItem.hashCode();
		result = prime * result + this.fieldId.hashCode();
		return result;
	}

	@Override
	public boolean equals(@Nullable Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof WorkItemFieldReference) {
			final WorkItemFieldReference other = (WorkItemFieldReference) obj;
			// Two references with the same work item and field id but different render types
			// compare equal.
			if (!this.workItem.equals(other.workItem)) {
				return false;
			}
			if (!this.fieldId.equals(other.fieldId)) {
				return false;
			}
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		// The render type is not part of the text.
		return "WorkItemFieldReference [workItem=" + this.workItem + ", fieldId=" + this.fieldId + "]";
	}

}

/*
 * Represents one category value of a field used to split a dataset: the field id, the trimmed
 * option value, a display label and an optional color. Equality and hashing use only the field id
 * and the value, so instances that differ only in label or color are equal. decorateLuceneQuery
 * turns the category into a Lucene clause, adding ".KEY" for custom fields.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset;

import com.cydevia.alm.shared.api.model.rp.parameter.SeparateByCategory;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SeparateByCategoryImpl implements SeparateByCategory {
	@NotNull
	private final String fieldId;
	private final boolean isCustomField;
	@NotNull
	private final String value;
	private String label;
	@Nullable
	private String color;

	public SeparateByCategoryImpl(@NotNull String fieldId, boolean isCustomField, @NotNull String value) {
		this.isCustomField = isCustomField;
		// Both values are trimmed, so " status " and "status" compare equal and produce the same
		// clause.
		this.fieldId = fieldId.trim();
		this.value = value.trim();
	}

	@NotNull
	public SeparateByCategoryImpl setLabel(@NotNull String label) {
		this.label = label;
		return this;
	}

	@Override
	@NotNull
	public String label() {
		// A missing or blank label falls back to the category value.
		return (label == null || StringUtils.isEmptyTrimmed(label)) ? value : label.trim();
	}

	@NotNull
	public SeparateByCategoryImpl setColor(@Nullable String color) {
		this.color = color;
		return this;
	}

	@Override
	@Nullable
	public String color() {
		return color;
	}

	@NotNull
	public String decorateLuceneQuery(@Nullable String query) {
		// Example: field "severity", custom, value "major" and query "type:task" give (type:task)
		// AND severity.KEY:"major". A null or blank query gives just the clause.
		String decoration = fieldId;
		if (isCustomField) {
			decoration += ".KEY";
		}
		decoration += ":\"" + value + "\"";
		if (query == null || StringUtils.isEmptyTrimmed(query)) {
			return decoration;
		} else {
			return "(" + query + ") AND " + decoration;
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Matches equals by hashing only fieldId and value. The constructor trims both, so neither
		// is null here.
		result = prime * result + ((fieldId == null) ? 0 : fieldId.hashCode());
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj instanceof SeparateByCategoryImpl) {
			SeparateByCategoryImpl other = (SeparateByCategoryImpl)obj;
			if (ObjectUtils.areEqual(fieldId, other.fieldId) &&
					ObjectUtils.areEqual(value, other.value)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public String toString() {
		return new StringBuilder("SeparateByCategoryImpl [fieldId=").append(fieldId).append(", value=").append(value).append(", label=").append(label).append(
				", color=").append(color).append("]").toString();
	}

}

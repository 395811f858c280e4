package com.cydevia.alm.shared.reqif.metadata;

import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.reqif.OptionValue;
import com.cydevia.alm.shared.widget.item.SharedItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Attribute of a work item type or ReqIF specification type: id, label, type, the allowed values
 * of an enumerated attribute, and the attribute it is mapped to.
 */
public class AttributeMetadata implements SharedItem {

	private static final long serialVersionUID = 1L;

	private String id;
	private String label;
	private FieldTypeData type;
	private StrictList<OptionValue> allowedValues;
	private String mapTo;
	private boolean readOnly;

	@SuppressWarnings("unused")
	private AttributeMetadata() {
	}

	public AttributeMetadata(@NotNull String id, @NotNull String label, @NotNull FieldTypeData type) {
		// Without allowed values the list is empty, never null.
		this(id, label, type, null);
	}

	/**
	 * With allowed values for an enumerated attribute; they are copied.
	 */
	public AttributeMetadata(@NotNull String id, @NotNull String label, @NotNull FieldTypeData type, @Nullable ReadOnlyStrictList<OptionValue> allowedValues) {
		this.id = id;
		this.label = label;
		this.type = type;
		// A fresh list, so later changes to the argument do not reach this attribute. The
		// OptionValue objects themselves are shared, not copied.
		this.allowedValues = new StrictListImpl<OptionValue>();
		if (allowedValues != null) {
			for (OptionValue value : allowedValues) {
				this.allowedValues.add(value);
			}
		}
	}

	/**
	 * As above, also telling whether the attribute may only be read.
	 */
	public AttributeMetadata(@NotNull String id, @NotNull String label, @NotNull FieldTypeData type, @Nullable ReadOnlyStrictList<OptionValue> allowedValues, boolean readOnly) {
		this(id, label, type, allowedValues);
		// Set after delegating, because the four-argument constructor leaves readOnly false.
		this.readOnly = readOnly;
	}

	@NotNull
	public String getId() {
		return id;
	}

	@NotNull
	@Override
	public String getLabel() {
		return label;
	}

	@Nullable
	@Override
	public String getIcon() {
		return null;
	}

	@Nullable
	@Override
	public String getTooltip() {
		// The tooltip shows the id while the label is what is displayed.
		return id;
	}

	@NotNull
	public FieldTypeData getType() {
		return type;
	}

	@NotNull
	public StrictList<OptionValue> getAllowedValues() {
		// The internal list itself, so changes made through it alter this attribute.
		return allowedValues;
	}

	@Nullable
	public String getMapTo() {
		return mapTo;
	}

	public void setMapTo(@Nullable String mapTo) {
		this.mapTo = mapTo;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	@Override
	public boolean equals(Object obj) {
		// Only the id takes part, so type, allowed values, mapping and readOnly do not affect
		// equality or the hash.
		return obj instanceof AttributeMetadata && id != null && id.equals(((AttributeMetadata) obj).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public String toString() {
		return label;
	}
}

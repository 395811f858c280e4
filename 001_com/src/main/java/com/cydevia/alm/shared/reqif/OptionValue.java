package com.cydevia.alm.shared.reqif;

import com.cydevia.alm.shared.widget.item.SharedItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One allowed value of an enumerated attribute: id and label, and the value it is mapped to.
 */
public class OptionValue implements SharedItem {

	private static final long serialVersionUID = 1L;

	private String id;
	private String label;
	private String mapTo;

	/**
	 * Kept for serialization, which builds an instance with no arguments and fills the fields
	 * afterwards.
	 */
	@SuppressWarnings("unused")
	private OptionValue() {
	}

	public OptionValue(@NotNull String id, @NotNull String label) {
		this.id = id;
		this.label = label;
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
		return null;
	}

	/**
	 * Id of the value this one is mapped to, or null when unmapped.
	 */
	@Nullable
	public String getMapTo() {
		return mapTo;
	}

	public void setMapTo(@Nullable String mapTo) {
		this.mapTo = mapTo;
	}

	@Override
	public boolean equals(Object obj) {
		// Only the id takes part in equality and hashing. A relabelled or remapped value still
		// matches an old copy with the same id in sets and maps.
		return obj instanceof OptionValue && id != null && id.equals(((OptionValue) obj).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public String toString() {
		// Printing gives the label, not the id.
		return label;
	}
}

/*
 * Parses a length typed by a user into a LengthProperty and checks its unit against an allowed
 * set. fromValue returns a DimensionReadResult that carries a dimension, or one of the two
 * configured messages, or neither when the input is blank. The inner result class is non-static,
 * so it can use the reader's default unit when it turns a unit-less dimension back into text.
 */
package com.cydevia.alm.server.api.model.rp.widget;

import com.cydevia.alm.shared.html.style.LengthProperty;
import com.cydevia.alm.shared.html.style.Unit;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DimensionReader {

	@NotNull
	private final Unit defaultUnit;
	@NotNull
	private final Collection<Unit> acceptedUnits;
	@NotNull
	private final String badUnitMessage;
	@NotNull
	private final String invalidValueMessage;

	public DimensionReader(@NotNull Unit defaultUnit, @NotNull Collection<Unit> acceptedUnits, @NotNull String badUnitMessage, @NotNull String invalidValueMessage) {
		this.defaultUnit = defaultUnit;
		this.acceptedUnits = acceptedUnits;
		this.badUnitMessage = badUnitMessage;
		this.invalidValueMessage = invalidValueMessage;
	}
	
	/**
	 * The unit is checked before the number. A value whose unit is outside acceptedUnits gets
	 * badUnitMessage even if its number parses. A unit-less value passes if a length parses, and
	 * later takes defaultUnit.
	 */
	@NotNull
	public DimensionReadResult fromValue(@Nullable String value) {
		if (!StringUtils.isEmptyTrimmed(value)) {
			LengthProperty lengthProperty = LengthProperty.createByValue(ObjectUtils.notNull(value));
			if (lengthProperty.getUnit() != null && !acceptedUnits.contains(lengthProperty.getUnit())) {
				return new DimensionReadResult(null, this.badUnitMessage);
			} else {
				Double length = lengthProperty.getLength();
				if (length != null) {
					return new DimensionReadResult(lengthProperty, null);
				} else {
					return new DimensionReadResult(null, this.invalidValueMessage);
				}
			}
			
		} else {
			
			// Null or blank input is not treated as an error: both fields stay null.
			return new DimensionReadResult(null, null);
		}
	}
	
	public class DimensionReadResult {
		
		@Nullable
		private final String message;
		@Nullable
		private final LengthProperty dimension;

		private DimensionReadResult(@Nullable LengthProperty dimension, @Nullable String message) {
			this.dimension = dimension;
			this.message = message;
		}
		
		@Nullable
		public String errorMessage() {
			return this.message;
		}
		
		@Nullable
		public LengthProperty dimension() {
			return this.dimension;
		}
		
		@Nullable
		public String dimensionString() {
			if (this.dimension == null) {
				return null;
			}
			
			// The length cannot be null here, because fromValue only stores a dimension whose
			// length parsed.
			Double length = ObjectUtils.notNull(ObjectUtils.notNull(this.dimension).getLength());
			Unit unit = ObjectUtils.notNull(this.dimension).getUnit();
			if (unit == null) {
				unit = defaultUnit;
			}
			
			// Double.toString keeps a fraction, so a length of 12 becomes "12.0" before the unit's
			// type string is appended.
			return length.toString() + unit.getType();
		}
	}

}

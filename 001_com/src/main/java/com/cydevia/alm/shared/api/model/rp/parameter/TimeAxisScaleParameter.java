/*
 * A parameter holding just a ScaleType and an int baseDate, set through Setter or Builder.
 */
package com.cydevia.alm.shared.api.model.rp.parameter;

import org.jetbrains.annotations.NotNull;

public interface TimeAxisScaleParameter extends RichPageParameter {

	@NotNull ScaleType scale();

	int baseDate();

	@NotNull Setter set();

	interface Setter {

		/**
		 * ScaleType.isCompatible gives the accepted ranges, and ScaleType.getDefault gives 1 for
		 * day and week and 31 for month.
		 */
		@NotNull Setter baseDate(int baseDate);

		@NotNull Setter scale(@NotNull ScaleType scale);

		@NotNull Setter scaleDay();

		@NotNull Setter scaleWeek();

		@NotNull Setter scaleMonth();
	}

	interface Builder extends Setter, RichPageParameter.Builder<TimeAxisScaleParameter, Builder> {

		@Override
		@NotNull Builder baseDate(int baseDate);

		@Override
		@NotNull Builder scale(@NotNull ScaleType scale);

		@Override
		@NotNull Builder scaleDay();

		@Override
		@NotNull Builder scaleWeek();

		@Override
		@NotNull Builder scaleMonth();
	}
}

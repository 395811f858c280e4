/*
 * Enumerates the preset day offsets a relative date can take. Each constant pairs a localized
 * label with a signed shift in days. A shift value can be mapped back to its preset, and a preset
 * can be turned into a shared item for the UI.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.date;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.SharedLocalization;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

enum RelativeShift {

    today {

        @Override
        public @NotNull String getLabel(@NotNull SharedLocalization localization) {
            return localization.getString("richpages.parameter.date.relativeDate.today");
        }

        @Override
        public int getShiftValue() {
            return 0;
        }

    },
    yesterday {

        @Override
        public @NotNull String getLabel(@NotNull SharedLocalization localization) {
            return localization.getString("richpages.parameter.date.relativeDate.yesterday");
        }

        @Override
        public int getShiftValue() {
            return -1;
        }

    },
    back30 {

        @Override
        public @NotNull String getLabel(@NotNull SharedLocalization localization) {
            // The message gets the size of the shift as text, so -30 is passed as "30".
            return localization.getString("richpages.parameter.date.relativeDate.back", String.valueOf(Math.abs(getShiftValue())));
        }

        @Override
        public int getShiftValue() {
            return -30;
        }

    },
    backHalfYear {

        @Override
        public @NotNull String getLabel(@NotNull SharedLocalization localization) {
            return localization.getString("richpages.parameter.date.relativeDate.backHalfYear");
        }

        @Override
        public int getShiftValue() {
            return -180;
        }

    },
    backYear {

        @Override
        public @NotNull String getLabel(@NotNull SharedLocalization localization) {
            return localization.getString("richpages.parameter.date.relativeDate.backYear");
        }

        @Override
        public int getShiftValue() {
            return -365;
        }

    };

    /**
     * Linear search over all constants. The shift values are distinct, so at most one matches. It
     * returns null for a shift that is not a preset, such as -7, so callers must handle custom
     * shifts.
     */
    public @Nullable static RelativeShift getRelativeShift(int shiftValue) {
        for (RelativeShift relativeShift : RelativeShift.values()) {
            if (relativeShift.getShiftValue() == shiftValue) {
                return relativeShift;
            }
        }
        return null;
    }

    public abstract @NotNull String getLabel(@NotNull SharedLocalization localization);

    /**
     * The label is resolved once, here, in the context's current localization, and stored in the
     * item next to the shift.
     */
    public @NotNull RelativeShiftSharedItem createItem(@NotNull UiContext context) {
        return new RelativeShiftSharedItemImpl(getLabel(context.localization()), getShiftValue());
    }

    /**
     * Days relative to today; zero or negative for every constant.
     */
    public abstract int getShiftValue();

}

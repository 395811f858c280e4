package com.cydevia.alm.shared.html.style;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Style property holding a length such as "12px", "50%", "1.5" or "auto".
 */
public class LengthProperty extends StyleProperty {

    private static final String AUTO = "auto";

    public LengthProperty(@NotNull String name, @NotNull String displayName, @NotNull HtmlStyleProxy proxy) {
        super(name, displayName, proxy);
    }

    public LengthProperty(@NotNull String name, @NotNull String displayName, @Nullable String value) {
        super(name, displayName, value);
    }

    /**
     * A length bound to no element, read from the given CSS value.
     */
    @NotNull
    public static LengthProperty createByValue(@NotNull String value) {
        return new LengthProperty("length", "length", value);
    }

    /**
     * The number of the length, or null when the property is unset, "auto" or not a number.
     */
    @Nullable
    public Double getLength() {
        String value = getValue();
        if (value == null || isAuto()) {
            return null;
        }
        String number = value.trim();
        Unit unit = Unit.extractUnit(number);
        if (unit != null) {
            number = number.substring(0, number.length() - unit.getType().length()).trim();
        }
        try {
            return Double.valueOf(number);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The unit of the length, or null for a unitless number or an unset property.
     */
    @Nullable
    public Unit getUnit() {
        return Unit.extractUnit(getValue());
    }

    public boolean isAuto() {
        String value = getValue();
        return value != null && AUTO.equalsIgnoreCase(value.trim());
    }

    public void setAuto() {
        setRawValue(AUTO);
    }

    /**
     * Sets the length; a null length clears the property, a null unit writes a unitless number.
     */
    public void setValue(@Nullable Double length, @Nullable Unit unit) {
        if (length == null) {
            clear();
            return;
        }
        double value = length.doubleValue();
        String number = value == Math.rint(value) && !Double.isInfinite(value) ? Long.toString((long) value) : Double.toString(value);
        setRawValue(unit == null ? number : number + unit.getType());
    }

    /**
     * Same for a primitive length, so int and Integer lengths are accepted as well.
     */
    public void setValue(double length, @Nullable Unit unit) {
        setValue(Double.valueOf(length), unit);
    }

    /**
     * Rewrites a pixel length in points (1px = 0.75pt); other units are left alone.
     */
    public void convertToPoints() {
        Double length = getLength();
        if (length != null && getUnit() == Unit.PX) {
            setValue(Double.valueOf(length.doubleValue() * 0.75), Unit.PT);
        }
    }

    @NotNull
    @Override
    public StyleProperty cloneWithoutProxy() {
        return new LengthProperty(name, displayName, getValue());
    }
}

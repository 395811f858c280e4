package com.cydevia.alm.shared.html.style;

import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One property of an element's inline style. A property bound to a proxy reads and writes the
 * element; one cloned without proxy only keeps its value.
 */
public abstract class StyleProperty {

    @NotNull
    protected final String name;
    @NotNull
    protected final String displayName;
    @Nullable
    protected final HtmlStyleProxy proxy;
    @Nullable
    private String value;

    protected StyleProperty(@NotNull String name, @NotNull String displayName, @NotNull HtmlStyleProxy proxy) {
        this.name = name;
        this.displayName = displayName;
        this.proxy = proxy;
    }

    protected StyleProperty(@NotNull String name, @NotNull String displayName, @Nullable String value) {
        this.name = name;
        this.displayName = displayName;
        this.proxy = null;
        this.value = value;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public String getDisplayName() {
        return displayName;
    }

    /**
     * The raw CSS value, or null when the property is not set.
     */
    @Nullable
    public String getValue() {
        return proxy != null ? proxy.getProperty(name) : value;
    }

    /**
     * Sets the raw CSS value; null or blank clears the property.
     */
    protected void setRawValue(@Nullable String newValue) {
        if (newValue == null || StringUtils.isEmptyTrimmed(newValue)) {
            clear();
        } else if (proxy != null) {
            proxy.setProperty(name, newValue.trim());
        } else {
            value = newValue.trim();
        }
    }

    public boolean isDefined() {
        String current = getValue();
        return current != null && !StringUtils.isEmptyTrimmed(current);
    }

    public void clear() {
        if (proxy != null) {
            proxy.clearProperty(name);
        } else {
            value = null;
        }
    }

    /**
     * Appends "display-name: value;" when the property is set.
     */
    public void appendTo(@NotNull StringBuilder builder) {
        if (isDefined()) {
            builder.append(displayName).append(": ").append(getValue()).append(';');
        }
    }

    /**
     * Whether both properties hold the same value.
     */
    public boolean hasSameValue(@Nullable StyleProperty other) {
        return other != null && ObjectUtils.areEqual(getValue(), other.getValue());
    }

    /**
     * A copy holding the current value and bound to no element.
     */
    @NotNull
    public abstract StyleProperty cloneWithoutProxy();

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        appendTo(builder);
        return builder.toString();
    }
}

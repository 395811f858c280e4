package com.cydevia.alm.shared.html.style;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Style property whose value is one of the keywords its factory knows.
 */
public class StateProperty<T extends PropertyState> extends StyleProperty {

    @NotNull
    private final StateFactory<T> factory;

    public StateProperty(@NotNull StateFactory<T> factory, @NotNull HtmlStyleProxy proxy) {
        super(factory.getName(), factory.getDisplayName(), proxy);
        this.factory = factory;
    }

    public StateProperty(@NotNull StateFactory<T> factory, @Nullable String value) {
        super(factory.getName(), factory.getDisplayName(), value);
        this.factory = factory;
    }

    /**
     * The current keyword, or null when unset or unknown.
     */
    @Nullable
    public T getState() {
        return factory.parseState(getValue());
    }

    /**
     * Sets the keyword; null clears the property.
     */
    public void setState(@Nullable T state) {
        setRawValue(state == null ? null : state.toString());
    }

    @NotNull
    @Override
    public StyleProperty cloneWithoutProxy() {
        return new StateProperty<T>(factory, getValue());
    }
}

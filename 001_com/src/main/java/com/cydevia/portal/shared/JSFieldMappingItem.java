/*
 * Pairs one source value with the target value it maps to, as one item of a field mapping; both
 * values can be replaced through setters.
 */
package com.cydevia.portal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

import org.jetbrains.annotations.NotNull;

/**
 * One item in the field mapping. Maps a source value to a target value.
 * @eclipseNotAccessibleDefault
 * @eclipseNotAccessibleThis
 */
public class JSFieldMappingItem implements IsSerializable {

    private String from;
    private String to;

    /**
     * Leaves both values null until the setters or GWT deserialization fill them.
     */
    public JSFieldMappingItem() {}

    public JSFieldMappingItem(@NotNull final String from, @NotNull final String to) {
        super();
        this.from = from;
        this.to = to;
    }

    @NotNull
    public String getFromValue() {
        return from;
    }

    public void setFromValue(@NotNull String from) {
        this.from = from;
    }

    @NotNull
    public String getToValue() {
        return to;
    }

    public void setToValue(@NotNull String to) {
        this.to = to;
    }

}

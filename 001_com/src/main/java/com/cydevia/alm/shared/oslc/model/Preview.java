/*
 * Serializable set of four optional strings: a preview URL, a height hint, a width hint and an
 * initial height. OslcCompactResource holds two of these. All values are kept as raw strings and
 * never parsed or checked.
 */
package com.cydevia.alm.shared.oslc.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public class Preview implements IsSerializable, Serializable {
    private static final long serialVersionUID = 1L;
    @Nullable
    private String previewUrl;
    @Nullable
    private String hintHeight;
    @Nullable
    private String hintWidth;
    @Nullable
    private String initialHeight;

    /**
     * Public no-argument constructor that leaves all four fields null. OslcCompactResource's
     * deserialization constructor uses it to create its empty previews.
     */
    public Preview() {
    }

    public Preview(@Nullable String aPreviewUrl, @Nullable String aHintHeight, @Nullable String aHintWidth, @Nullable String aInitialHeight) {
        this.previewUrl = aPreviewUrl;
        this.hintHeight = aHintHeight;
        this.hintWidth = aHintWidth;
        this.initialHeight = aInitialHeight;
    }

    @Nullable
    public String getPreviewUrl() {
        return this.previewUrl;
    }

    @Nullable
    public String getHintHeight() {
        return this.hintHeight;
    }

    @Nullable
    public String getHintWidth() {
        return this.hintWidth;
    }

    @Nullable
    public String getInitialHeight() {
        return this.initialHeight;
    }
}

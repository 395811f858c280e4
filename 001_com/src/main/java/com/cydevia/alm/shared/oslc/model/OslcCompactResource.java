/*
 * Serializable value holder for the compact form of a resource: an icon URL, a full and a short
 * title, and two optional previews. Values are fixed at construction and read back through
 * getters. The type implements both GWT RPC and Java serialization.
 */
package com.cydevia.alm.shared.oslc.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * Compact form of the resource
 */
public class OslcCompactResource implements IsSerializable, Serializable {
    private static final long serialVersionUID = 1L;
    @Nullable
    private String iconUrl;
    @Nullable
    private String title;
    @Nullable
    private String shortTitle;
    @Nullable
    private Preview smallPreview;
    @Nullable
    private Preview largePreview;

    /**
     * The deserialization constructor sets both previews to empty Preview objects, whose fields
     * are all null, instead of leaving them null. The text fields stay null here.
     */
    @SuppressWarnings("unused")
    private OslcCompactResource() {
        this.smallPreview = new Preview();
        this.largePreview = new Preview();
    }

    /**
     * Stores every argument as given, with no checks. Any of them, including either preview, may
     * be null, which is why each getter is marked Nullable.
     */
    public OslcCompactResource(@Nullable String aIconUrl, @Nullable String aTitle, @Nullable String aShortTitle, @Nullable Preview aSmallPreview, @Nullable Preview aLargePreview) {
        this.iconUrl = aIconUrl;
        this.title = aTitle;
        this.shortTitle = aShortTitle;
        this.smallPreview = aSmallPreview;
        this.largePreview = aLargePreview;
    }

    @Nullable
    public String getIconUrl() {
        return this.iconUrl;
    }

    @Nullable
    public String getTitle() {
        return this.title;
    }

    @Nullable
    public String getShortTitle() {
        return this.shortTitle;
    }

    @Nullable
    public Preview getSmallPreview() {
        return this.smallPreview;
    }

    @Nullable
    public Preview getLargePreview() {
        return this.largePreview;
    }
}

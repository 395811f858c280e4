/*
 * Enumerates how a feature relates to a variant, each constant with its stored link id and its
 * sidebar color. NONE carries no id. fromLinkTypeId compares ids with JSSharedUtil.areEqual and
 * returns null when no constant matches.
 */
package com.cydevia.alm.shared.tracker.sidebar.variant.impl;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Variant link types. ID, color.
 */
public enum VariantLinkType implements Serializable, IsSerializable {
    INCLUDED(VariantConstants.INCLUDED, "#48a74c"),
    EXCLUDED(VariantConstants.EXCLUDED, "#de6267"),
    /**
     * No stored id: NONE stands for the absence of an include or exclude link.
     */
    NONE(null, "#dddddd");
    
    @Nullable
    private String id;
    @NotNull
    private String color;
    
    private VariantLinkType(@Nullable String id, @NotNull String color) {
        this.id= id;
        this.color= color;
    }
    
    @Nullable
    public String getId() {
        return id;
    }

    @NotNull
    public String getColor() {
        return color;
    }
    
    @Nullable
    public static VariantLinkType fromLinkTypeId(@Nullable String linkTypeId) {
        for (VariantLinkType linkType : values()) {
            if (JSSharedUtil.areEqual(linkType.getId(), linkTypeId)) {
                return linkType;
            }
        }
        return null;
    }
}

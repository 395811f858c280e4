/*
 * Lists the ReqIF format versions a user can choose, each with a display label and a flag marking
 * the RIF variants. As a SharedItem it provides the label and has no icon or tooltip.
 */
package com.cydevia.alm.shared.reqif;

import com.cydevia.alm.shared.widget.item.SharedItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum ReqIfVersionData implements SharedItem {
    /**
     * REQIF is the only constant whose isRif flag is false.
     */
    REQIF("ReqIF", false),
    RIF_12("RIF 1.2", true),
    RIF_11A("RIF 1.1a", true);

    private String label;

    private boolean isRif;

    @Override
    @Deprecated
    @Nullable
    public String getIcon() {
        return null;
    }

    @Override
    @NotNull
    public String getLabel() {
        return label;
    }

    public boolean isRif() {
        return isRif;
    }

    @Override
    @Nullable
    public String getTooltip() {
        return null;
    }

    private ReqIfVersionData() {
    }

    private ReqIfVersionData(String label, boolean isRif) {
        this.label = label;
        this.isRif = isRif;
    }
}

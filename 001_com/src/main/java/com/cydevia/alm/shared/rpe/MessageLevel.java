/*
 * Message severities, each pairing a CSS class for the message container with the icon classes
 * shown beside it.
 */
package com.cydevia.alm.shared.rpe;

import org.jetbrains.annotations.NotNull;

public enum MessageLevel {
    
    /**
     * The icon strings are Font Awesome classes: the base fa class plus one icon name.
     */
    INFO ("cydevia-rp-widget-info","fa fa-info-circle"),
    WARNING ("cydevia-rp-widget-warning","fa fa-warning"),
    ERROR ("cydevia-rp-widget-error","fa fa-times-circle");

    @NotNull
    private final String containerClass;
    @NotNull
    private final String iconClass;

    private MessageLevel(@NotNull String containerClass,@NotNull String iconClass) {
        this.containerClass = containerClass;
        this.iconClass = iconClass;
    }
    
    @NotNull
    public String getContainerClass(){
        return containerClass;
    }

    @NotNull
    public String getIconClass(){
        return iconClass;
    }

}

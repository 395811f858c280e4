/*
 * Mutable action of a decoration, with fluent setters that each return this so calls can be
 * chained on the instance from BaseDecoration.addAction. All string fields and both handlers start
 * as null, and both flags start as false until set.
 */
package com.cydevia.alm.shared.tracker.decorators;

import com.cydevia.alm.shared.SharedEventHandler;

public class BaseAction implements Decoration.Action {

    private String id;
    private String icon;
    private String label;
    private String tooltip;
    private String className;
    /**
     * False by default, so a new action is enabled.
     */
    private boolean disabled;
    /**
     * Can only be switched on; setAutoSelect takes no argument and nothing here resets it.
     */
    private boolean autoselect;
    private SharedEventHandler clickHandler;
    private SharedEventHandler mouseDownHandler;

    @Override
    public String getId() {
        return id;
    }

    public BaseAction setId(String id) {
        this.id = id;
        return this;
    }

    @Override
    public String getIcon() {
        return icon;
    }

    public BaseAction setIcon(String icon) {
        this.icon = icon;
        return this;
    }

    @Override
    public String getLabel() {
        return label;
    }

    public BaseAction setLabel(String label) {
        this.label = label;
        return this;
    }

    @Override
    public String getTooltip() {
        return tooltip;
    }

    public BaseAction setTooltip(String tooltip) {
        this.tooltip = tooltip;
        return this;
    }

    @Override
    public String getClassName() {
        return className;
    }

    public BaseAction setClassName(String className) {
        this.className = className;
        return this;
    }

    @Override
    public boolean isDisabled() {
        return disabled;
    }

    public BaseAction setDisabled(boolean disabled) {
        this.disabled = disabled;
        return this;
    }

    @Override
    public boolean isAutoselect() {
        return autoselect;
    }

    /**
     * There is no way to pass false, so once set, autoselect stays true for this instance.
     */
    public BaseAction setAutoSelect() {
        this.autoselect = true;
        return this;
    }

    @Override
    public SharedEventHandler getClickHandler() {
        return clickHandler;
    }

    /**
     * Stored as given, so null clears a previously set handler.
     */
    public BaseAction setClickHandler(SharedEventHandler clickHandler) {
        this.clickHandler = clickHandler;
        return this;
    }

    @Override
    public SharedEventHandler getMouseDownHandler() {
        return mouseDownHandler;
    }

    public BaseAction setMouseDownHandler(SharedEventHandler mouseDownHandler) {
        this.mouseDownHandler = mouseDownHandler;
        return this;
    }

}

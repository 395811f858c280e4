/*
 * Implements the SharedWidget contract by forwarding every call to the widget returned by
 * getDelegate(), so a subclass only has to supply that inner widget. Style, title, visibility and
 * debug-id setters return the wrapper cast to U. Size, style-property, scroll, listener and
 * drag-and-drop methods return it cast to T. Either way, chained calls continue on the wrapper
 * rather than on the delegate. Sizes, positions, title and attach state are read straight from the
 * delegate, and the wrapper keeps no fields of its own. Only setStylePrimaryName,
 * addMouseMoveListener, addAttachListener, disableDragAndDrop and htmlTooltip are not final.
 */
package com.cydevia.alm.shared.widget;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.widget.decorators.SharedHtmlTooltip;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * U extends T lets a subclass name its own type so that fluent setters return it. The casts are
 * unchecked, so a subclass that is not an instance of U fails with ClassCastException where the
 * caller assigns the result.
 */
public abstract class SharedDelegateWidget<T extends SharedWidget, U extends T> implements SharedWidget<T> {

    protected SharedDelegateWidget() {
    }
    
    /**
     * Called anew by each forwarding method rather than cached, so a different return value
     * redirects all later calls. Every method dereferences the result directly, so it must not be
     * null.
     */
    protected abstract SharedWidget<?> getDelegate();
    
    @Override
    @SuppressWarnings("unchecked")
    public @NotNull U setStylePrimaryName(@NotNull String style) {
        getDelegate().setStylePrimaryName(style);
        return (U) this;
    }

    @Override
    @SuppressWarnings("unchecked")    
    public final @NotNull U addStyleName(@NotNull String style) {
        getDelegate().addStyleName(style);
        return (U) this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final @NotNull U removeStyleName(@NotNull String style) {
        getDelegate().removeStyleName(style);
        return (U) this;
    }

    @Override
    @SuppressWarnings("unchecked")    
    public final @NotNull U addStyleDependentName(@NotNull String style) {
        getDelegate().addStyleDependentName(style);
        return (U) this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final @NotNull U removeStyleDependentName(@NotNull String style) {
        getDelegate().removeStyleDependentName(style);
        return (U) this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final @NotNull U setStyleDependentName(@NotNull String styleSuffix, boolean add) {
        getDelegate().setStyleDependentName(styleSuffix, add);
        return (U) this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final @NotNull U setTitle(@Nullable String tooltip) {
        getDelegate().setTitle(tooltip);
        return (U) this;
    }

    @Override
    @SuppressWarnings("unchecked")    
    public final @NotNull U ensureDebugId(@NotNull String debugId) {
        getDelegate().ensureDebugId(debugId);
        return (U) this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final @NotNull U setVisible(boolean visible) {
        getDelegate().setVisible(visible);
        return (U) this;
    }

    @Override
    public final boolean isVisible() {
        return getDelegate().isVisible();
    }

    @Override
    public final int getClientWidth() {
        return getDelegate().getClientWidth();
    }

    @Override
    public final int getClientHeight() {
        return getDelegate().getClientHeight();
    }

    @Override
    public final int getOffsetWidth() {
        return getDelegate().getOffsetWidth();
    }

    @Override
    public final int getOffsetHeight() {
        return getDelegate().getOffsetHeight();
    }

    @Override
    public final int getAbsoluteTop() {
        return getDelegate().getAbsoluteTop();
    }

    @Override
    public final int getAbsoluteBottom() {
        return getDelegate().getAbsoluteBottom();
    }

    @Override
    public final int getAbsoluteLeft() {
        return getDelegate().getAbsoluteLeft();
    }

    @Override
    @SuppressWarnings("unchecked")
    public final @NotNull T setHeight(@Nullable Integer heightInPX) {
        getDelegate().setHeight(heightInPX);
        return (T) this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final @NotNull T setWidth(@Nullable Integer widthInPX) {
        getDelegate().setWidth(widthInPX);
        return (T) this;
    }

    @Override
    public final String getTitle() {
        return getDelegate().getTitle();
    }

    @Override
    public final Integer getHeight() {
        return getDelegate().getHeight();
    }

    @Override
    public final Integer getWidth() {
        return getDelegate().getWidth();
    }

    @Override
    @SuppressWarnings("unchecked")
    public final @NotNull T setStyleProperty(@NotNull String property, @Nullable String value) {
        getDelegate().setStyleProperty(property, value);
        return (T) this;
    }

    @Override
    public final boolean isStillAttached() {
        return getDelegate().isStillAttached();
    }

    @Override
    public final boolean isAttached() {
        return getDelegate().isAttached();
    }

    @Override
    @SuppressWarnings("unchecked")
    public final @NotNull T scrollIntoView() {
        getDelegate().scrollIntoView();
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T addMouseMoveListener(@NotNull SharedEventHandler handler) {
        getDelegate().addMouseMoveListener(handler);
        return (T) this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final T addMouseOverListener(@NotNull SharedEventHandler handler) {
        getDelegate().addMouseOverListener(handler);
        return (T) this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final T addMouseOutListener(@NotNull SharedEventHandler handler) {
        getDelegate().addMouseOutListener(handler);
        return (T) this;
    }

    @SuppressWarnings("unchecked")    
    @Override
    public T addAttachListener(@NotNull SharedAttachEventHandler handler) {
        getDelegate().addAttachListener(handler);
        return (T) this;
    }

    @Override
    @SuppressWarnings("unchecked")   
    public @NotNull T disableDragAndDrop() {
        getDelegate().disableDragAndDrop();
        return (T) this;
    }

    @Override
    public @NotNull SharedHtmlTooltip htmlTooltip() {
        return getDelegate().htmlTooltip();
    }

}

package com.cydevia.alm.shared.widget;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.widget.decorators.SharedHtmlTooltip;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface which is base for most of the shared widgets. 
 */

public interface SharedWidget<T extends SharedWidget> extends CanBeVisible<T>, WidgetSize, HasStyles {
    
    
    /**
     * Set the primary style name for shared widget.
     * 
     * @param primaryStyle the new primary style name to be set
     * @see #addStyleDependentName(String)
     * @see #removeStyleDependentName(String)
     */
    public @NotNull T setStylePrimaryName(@NonNls @NotNull String primaryStyle);
    
    /**
     * Overrides the HasStyles methods to narrow the return type from Object to T for chaining.
     */
    @Override
    public @NotNull T addStyleName(@NonNls @NotNull String primaryStyle);
    
    @Override
    public @NotNull T removeStyleName(@NonNls @NotNull String primaryStyle);

//** Add a secondary style name to the current primary style name, so that it can be used in CSS selectors.
    public @NotNull T addStyleDependentName(@NonNls @NotNull String styleSuffix);
//** Removes a secondary style name to the current primary style name. Works in a similar way to {@link #addStyleDependentName(String)}.

    public @NotNull T removeStyleDependentName(@NonNls @NotNull String styleSuffix);
    
//** Sets or removes a secondary style name to the current primary style name.*
    public @NotNull T setStyleDependentName(@NonNls @NotNull String styleSuffix, boolean add);
    
    /**
     * Sets the text shown when hovering over an item.
     */
    public @NotNull T setTitle(@Nullable String tooltip);
    
    /**
     * May be null when no title has been set.
     */
    public @Nullable String getTitle();

    /**
     * Returns the html tooltip of this widget.
     */
    public @NotNull SharedHtmlTooltip htmlTooltip();
    
    
    /**
     * Set a style property on the element or widget.
     * <p>
     * This method sets a named style property to a given value on the element or
     * widget.
     * </p>
     * @param property the styling property to be set, form of {@code propertyName}
     * @param value the value to set to the option
     */
    public @NotNull T setStyleProperty(@NotNull String property, @Nullable String value);
    
    /**
     * Returns T so it can be chained after construction.
     */
    public @NotNull T ensureDebugId(@NotNull String debugId);

    /**
     * Null means no explicit size is set, matching the nullable arguments of the setters below.
     */
    public Integer getHeight();
    public Integer getWidth();
    /**
     * Values are in pixels; passing null clears the explicit size.
     */
    public @NotNull T setWidth(@Nullable Integer widthInPX);
    public @NotNull T setHeight(@Nullable Integer heightInPX);
    
    /**
     * Method used to detect what is rendered.
     * @return <code>true</code> if the element is still attached, otherwise <code>false</code>.
     */
    public boolean isStillAttached();

    /**
     * Method used to detect attach state.
     * 
     * @return <code>true</code> if the element is attached, otherwise <code>false</code>.
     */    
    public boolean isAttached();
   
    /**
     * Scrolls the element into view on the screen.
     */
    public @NotNull T scrollIntoView();

    /**
     * Adds a mouse move listener to the element or widget.
     * 
     */
    public T addMouseMoveListener(@NotNull SharedEventHandler handler);

    /**
     * Adds a mouse over listener to the element or widget.
     * 
     */
    public T addMouseOverListener(@NotNull SharedEventHandler handler);

    /**
     * Adds a mouse out listener to the element or widget.
     * 
     */
    public T addMouseOutListener(@NotNull SharedEventHandler handler);

    /**
     * Adds an attach listener to the element or widget.
     * 
     */
    public T addAttachListener(@NotNull SharedAttachEventHandler handler);

    /**
     * Disable drag and drop on this widget
     */
    public @NotNull T disableDragAndDrop();
}

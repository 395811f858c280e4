/*
 * Declares a tooltip whose text, HTML or widget content and position can be set, with setters
 * returning the tooltip for chaining, and which can be attached to a widget or hidden.
 */
package com.cydevia.alm.shared.widget.composite;

import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SharedTooltip extends SharedWidget<SharedTooltip>{
	@NotNull
	SharedTooltip setText(@NotNull String text);
	@NotNull
	SharedTooltip setHtml(@NotNull String html);
    @NotNull
    SharedTooltip setPosition(@NotNull Position position);
	void attachTo(@NotNull SharedWidget widget);
    @NotNull
    SharedTooltip setContent(@Nullable SharedWidget<?> content);
    void hide();

    /**
     * Позиция подсказки
     */
    public enum Position {
        /**
         * Позиция под указателем
         */
        CURSOR,
        /**
         * Под виджетом
         */
        BELOW_LEFT,
        /**
         * The remaining constants name a side of the widget and an alignment along that side, such
         * as ABOVE_RIGHT.
         */
        BELOW_CENTER,
        BELOW_RIGHT,

        ABOVE_LEFT,
        ABOVE_CENTER,
        ABOVE_RIGHT,

        LEFT_TOP,
        LEFT_MIDDLE,
        LEFT_BOTTOM,

        RIGHT_TOP,
        RIGHT_MIDDLE,
        RIGHT_BOTTOM
    }
}

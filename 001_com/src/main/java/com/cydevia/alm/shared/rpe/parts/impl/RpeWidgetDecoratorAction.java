package com.cydevia.alm.shared.rpe.parts.impl;

import com.cydevia.alm.shared.api.utils.SharedLocalization;

import org.jetbrains.annotations.NotNull;

/**
 * How a widget is to be marked.
 */
public enum RpeWidgetDecoratorAction {
    /**
     * Each constant calls exactly one decorator method. A new marking needs both a new constant
     * here and a new method in RpeWidgetDecorator.
     */
    SELECTED {
        @Override
        public void execute(@NotNull RpeWidgetDecorator decorator, @NotNull SharedLocalization localization) {
            decorator.decorateAsSelected(localization);
        }
    },
    DIRTY {
        @Override
        public void execute(@NotNull RpeWidgetDecorator decorator, @NotNull SharedLocalization localization) {
            decorator.decorateAsDirty(localization);
        }
    },
    CLEAR {
        @Override
        public void execute(@NotNull RpeWidgetDecorator decorator, @NotNull SharedLocalization localization) {
            decorator.clearDecorations(localization);
        }
    };

    /**
     * Applies this marking to the decorator.
     */
    public abstract void execute(@NotNull RpeWidgetDecorator decorator, @NotNull SharedLocalization localization);
}

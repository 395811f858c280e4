package com.cydevia.alm.shared.rpe.parts.impl;

import com.cydevia.alm.shared.api.utils.SharedLocalization;

import org.jetbrains.annotations.NotNull;

/**
 * Something on a rich page that can be marked as the selected widget or as one with unsaved
 * changes.
 */
public interface RpeWidgetDecorator {

    /**
     * RpeWidgetDecoratorAction maps SELECTED, DIRTY and CLEAR one-to-one onto these three methods.
     */
    void decorateAsSelected(@NotNull SharedLocalization localization);

    void decorateAsDirty(@NotNull SharedLocalization localization);

    void clearDecorations(@NotNull SharedLocalization localization);
}

package com.cydevia.alm.shared.widget.composite;

import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Панель с единственным элементом.
 */
public interface SharedSimplePanel extends SharedWidget<SharedSimplePanel> {
    /**
     * Задает содержимое панели
     */
    @NotNull
    SharedSimplePanel setContent(@Nullable SharedWidget<?> widget);
}

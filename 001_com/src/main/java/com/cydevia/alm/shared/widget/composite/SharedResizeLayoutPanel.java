package com.cydevia.alm.shared.widget.composite;

import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Панель с содержимым, отслеживающая изменение размера
 */
public interface SharedResizeLayoutPanel extends SharedWidget<SharedResizeLayoutPanel> {
    /**
     * Задает содержимое панели
     * @param content Содержимое
     * @return Текущий экземпляр панели
     */
    @NotNull
    SharedResizeLayoutPanel setContent(@Nullable SharedWidget<?> content);

    /**
     * Добавляет обработчик события изменения размера
     */
    @NotNull
    SharedResizeLayoutPanel addResizeHandler(@NotNull final Runnable handler);
}

package com.cydevia.alm.shared.widget.composite;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;

/**
 * Панель, разделяющая контент на 5 частей
 */
public interface SharedSplitLayoutPanel extends SharedWidget<SharedSplitLayoutPanel> {
    /**
     * Добавляет виджет с севера
     * @param north Виджет
     * @param height Размер
     */
    @NotNull
    SharedSplitLayoutPanel addNorth(@NotNull SharedWidget<?> north, double height);

    /**
     * Добавляет виджет с востока
     * @param east Виджет
     * @param width Размер
     */
    @NotNull
    SharedSplitLayoutPanel addEast(@NotNull SharedWidget<?> east, double width);

    /**
     * Добавляет виджет с юга
     * @param south Виджет
     * @param height Размер
     */
    @NotNull
    SharedSplitLayoutPanel addSouth(@NotNull SharedWidget<?> south, double height);

    /**
     * Добавляет виджет с запада
     * @param west Виджет
     * @param width Размер
     */
    @NotNull
    SharedSplitLayoutPanel addWest(@NotNull SharedWidget<?> west, double width);

    /**
     * Задает размер виджета по аналогии с add-методами
     */
    @NotNull
    SharedSplitLayoutPanel setWidgetSize(@NotNull SharedWidget<?> widget, double size);

    /**
     * Задает минимальный размер виджета
     * @param minSizeInPixels Минимальный размер в пикселях
     */
    @NotNull
    SharedSplitLayoutPanel setWidgetMinSize(@NotNull SharedWidget<?> widget, int minSizeInPixels);

    /**
     * Задает содержимое центральной части
     * @return Возвращает текущий экземпляр панели
     */
    @NotNull
    SharedSplitLayoutPanel setCenter(@NotNull SharedWidget<?> widget);

    /**
     * Удаляет ранее добавленный виджет из панели
     * @return Возвращает текущий экземпляр панели
     */
    @NotNull
    SharedSplitLayoutPanel remove(@NotNull SharedWidget<?> widget);
    
    /**
     * Устанавливает обработчик события изменения размера.
     * @return Возвращает текущий экземпляр панели
     */
    @NotNull
    SharedSplitLayoutPanel setResizeListener(@NotNull SharedEventHandler listener);
}

package com.cydevia.alm.shared.widget.composite;

import com.google.gwt.dom.client.Style;
import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Панель с встроенной возможностью прокрутки контента.
 */
public interface SharedScrollPanel extends SharedWidget<SharedScrollPanel> {
    /**
     * Задает содержимое панели
     */
    @NotNull
    SharedScrollPanel setContent(@Nullable SharedWidget<?> content);

    /**
     * Разрешить отображение полосы прокрутки по горизонтали
     */
    @NotNull
    SharedScrollPanel setHorizontalScrollbarCanBeVisible(boolean canBe);

    /**
     * Разрешить отображение полосы прокрутки по вертикали
     */
    @NotNull
    SharedScrollPanel setVerticalScrollbarCanBeVisible(boolean canBe);

    /**
     * Задает стиль overflow по горизонтали.
     *
     * В случае, когда контент шире панели для отображения контента можно использовать значение {@link Style.Overflow#AUTO} и
     * внутри панели возникнет полоса прокрутки. Значение {@link Style.Overflow#VISIBLE} позволяет избавиться от скроллбара,
     * но контент будет заезжать на родительский элемент. Значение {@link Style.Overflow#HIDDEN} вообще обрезает переполнение.
     * @param mode overflow
     */
    @NotNull
    SharedScrollPanel setOverflowX(Style.Overflow mode);

    /**
     * Задает позицию ползунка прокрутки по горизонтали.
     * @param position Позиция в пикселях
     */
    @NotNull
    SharedScrollPanel setHorizontalScrollPosition(int position);

    /**
     * Задает позицию ползунка прокрутки по вертикали.
     * @param position Позиция в пикселях
     */
    @NotNull
    SharedScrollPanel setVerticalScrollPosition(int position);

    /**
     * Прокручивает панель до отображения указанного дочернего виджета.
     */
    void scrollIntoView(@NotNull SharedWidget<?> child);
}

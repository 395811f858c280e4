package com.cydevia.alm.shared.widget.composite;

import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Панель, размещающая дочерние элементы в ячейках.
 */
public interface SharedPanel extends SharedWidget<SharedPanel>, WithNaturalSize {
    /**
     * Управляет горизонтальным выравниванием дочерних элементов
     */
    @NotNull
    SharedHorizontalAlignment<SharedPanel> horizontalAlignment();

    /**
     * Управляет вертикальным выравниванием дочерних элементов
     */
    @NotNull
    SharedVerticalAlignment<SharedPanel> verticalAlignment();

    /**
     * Задает размеры ячейки для переданного виджета
     */
    @NotNull
    SharedPanel setSize(@NotNull SharedWidget<?> widget, String size);

    /**
     * Задает стиль на ячейку содержащую указанный виджет
     */
    @NotNull
    SharedPanel setStyleNameFor(@NotNull SharedWidget<?> widget, @Nullable String styleName);

    /**
     * Добавляет дочерний элемент
     * @param child Элемент
     */
    @NotNull
    SharedPanel add(@NotNull SharedWidget<?> child);

    /**
     * Добавляет дочерний элемент по указанному индексу
     */
    @NotNull
    SharedPanel insert(@NotNull SharedWidget<?> widget, int beforeIndex);

    /**
     * Удаляет дочерний элемент
     */
    void remove(@NotNull SharedWidget<?> child);

    /**
     * Удаляет все дочерние элементы.
     */
    void removeAll();

	/**
	 * Hides overflow of the cell holding the given widget.
	 */
	@NotNull
	SharedPanel setOverflowHidden(@NotNull SharedWidget<?> widget);
}

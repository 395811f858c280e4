package com.cydevia.alm.shared.widget.composite;

import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;

/**
 * Панель делит свое содержимое на секции
 */
public interface SharedSectionedPanel extends SharedWidget<SharedSectionedPanel> {
    /**
     * Добавляет секцию в контент панели
     */
    @NotNull
    SharedSection addSection(@NotNull SharedSection section);

    /**
     * Добавляет в панель специальную последнюю секцию, которая будет занимать все доступное пространство.
     */
    @NotNull
    SharedSection addLastSection(@NotNull SharedSection section);
}

package com.cydevia.alm.shared.widget.composite;

import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;

/**
 * Панель, которая отображает HTML код и позволяет вкладывать в него элементы из SharedWidget.
 * Пример HTML кода с элементом SharedWidget. Обратите внимание, что заглушка должна быть помещена внутрь какого-либо контейнера.
 * {@code
 * <div>...<span id='widget-id'/>...</div>
 * }
 * После создания панели добавьте элемент используя метод {@link #add(SharedWidget)}.
 */
public interface SharedHtmlPanel extends SharedWidget<SharedHtmlPanel> {
    /**
     * Добавляет дочерний элемент на указанную заглушку.
     * @param child Добавляемый элемент
     * @return Возвращает текущий экземпляр панели
     */
    @NotNull
    SharedHtmlPanel add(@NotNull SharedWidget<?> child);

    /**
     * Удаляет указанный элемент.
     * @param child Удаляемый элемент
     */
    void remove(@NotNull SharedWidget<?> child);
}

package com.cydevia.alm.shared.widget.composite;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.input.SharedRichTextArea;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Всплывающее окно.
 */
public interface SharedPopupPanel extends SharedWidget<SharedPopupPanel> {
    /**
     * Отображено ли всплывающее окно
     */
    boolean isShown();

    /**
     * Отображает всплывающее окно рядом с виджетом
     */
    void showRelativeTo(@NotNull SharedWidget<?> widget);

    /**
     * Задает элемент, относительно которого будет позиционироваться попап
     */
    void setOffsetArea(@NotNull SharedRichTextArea textArea);

    /**
     * Задает смещения попапа от offsetArea
     * @param x Смещение по оси X
     * @param y Смещение по оси Y
     */
    void setOffsetPoint(int x, int y);

    /**
     * Отображает всплывающее окно рядом с элементом
     */
    void showRelativeTo(@NotNull final HtmlElement element);

    /**
     * Shows the popup below the element; updatePositionUnder recomputes that placement, for
     * example after the content changes size.
     */
    void showUnder(@NotNull final HtmlElement element);
    void updatePositionUnder();

    /**
     * Задает ID родительского скроллпэйна, если у попапов вложенные скроллпэйны
     */
    void setParentScrollPaneId(@Nullable String panelId);
    
    /**
     * The callback receives the popup's offset width and height, so it can choose a position that
     * depends on the popup's own size.
     */
    void setPositionAndShow(@NotNull PositionCallback callback);
    void setPosition(int left, int top);
    
    void show();
    void hide();


    /**
     * Включает или выключает автоматическое закрытие всплывающего окна
     */
    @NotNull
    SharedPopupPanel setAutoHide(boolean autoHide);

    /**
     * Задает содержимое окна
     */
    @NotNull
	SharedPopupPanel setContent(@Nullable SharedWidget<?> content);

    /**
     * Задает обработчик закрытия окна
     */
    @NotNull
    SharedPopupPanel setCloseHandler(@NotNull SharedEventHandler handler);

    /**
     * Добавляет виджет, при нажатии на который не происходит автоматического скрытия окна
     */
    @NotNull
    SharedPopupPanel addAutoHidePartner(@NotNull SharedWidget<?> widget);
    
    /**
     * Отображает всплывающее окно рядом с курсором, вызвавшим событие
     * @param event Событие, вызвавшее показ окна
     */
    void showRelativeToMouse(@NotNull SharedEvent event);
    
    /**
     * Called with the popup's measured width and height; it is expected to set the position from
     * them.
     */
    public static interface PositionCallback {
    	void setPosition(int offsetWidth, int offsetHeight);
    }
}
